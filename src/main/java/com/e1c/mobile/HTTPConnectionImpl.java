/*
 * Runs one HTTP or HTTPS request on behalf of native code, which creates an instance through
 * create, sets headers, body, timeout, auth and redirect limits, then calls sendRequest and gets
 * the status, headers, body chunks and errors back through the native callbacks. sendRequest
 * loops: it prepares the connection, adds an auth header, applies a cached TLS setup, sends the
 * body, and then either retries, restarts the auth handshake, follows a redirect, or forwards the
 * response. Basic, NTLM and Negotiate are handled by building the NTLM messages by hand. TLS
 * setups are cached by a digest of their inputs and evicted after 30 idle minutes. All instances
 * share one static copy buffer, guarded by a static lock.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

@SuppressWarnings("unused")
public class HTTPConnectionImpl {
    /**
     * Flat list of header pairs: even indexes hold names and odd indexes hold values.
     * prepareRequest reads it two entries at a time.
     */
    private final List<String> requestHeaders = new ArrayList<>(10);
	private String user, password;
    /**
     * redirectsNum is 0 for no following, positive for a remaining count, and negative for no
     * limit, since handleRedirect only decrements positive values. A timeout of 0 or less means
     * prepareRequest uses 1000000 ms.
     */
    private int redirectsNum, timeout;
    /**
     * Set only by setBody or setBodyFromFile. followUrl rewinds it with reset() so that a retry,
     * auth round or redirect can send it again.
     */
    private InputStream body;
    private HttpURLConnection connection;
    private String method;

    /**
     * Per-configuration TLS objects shared through sslCache. Requests that use the same
     * certificates and flags therefore reuse one socket factory.
     */
    static class SslConfig {
        HostnameVerifier hostnameVerifier;
        SSLSocketFactory sslSocketFactory;
        /**
         * Stamped by getSslConfig on every lookup. Entries whose stamp is more than 30 minutes old
         * are removed.
         */
        long lastUsedTimeMillis;
		/**
		 * Set by sendRequest while a request runs and reset to 0 in its finally block. This lets a
		 * client-certificate prompt reach the native side of the request that is in flight.
		 */
		long nativeHandle;

		/**
		 * Receives the DER-encoded issuer names the server accepts, or null. It returns an index
		 * into ClientKeyManager's alias list, or an out-of-range value to send no certificate.
		 */
		int chooseClientCertificate(byte[][] req_cert_authts) {
			return NativeChooseClientCertificate(nativeHandle, req_cert_authts);
		}
    }

    /**
     * Offers the client keys of the given PKCS#12 blob, or with sysCerts the app's key store
     * entries; native picks one through SslConfig.chooseClientCertificate. getKeyStore holds the
     * app's certificates for AcceptAllTrustManager.
     */
    static class ClientKeyManager implements X509KeyManager
    {
        private final KeyStore keyStore;
        private final KeyStore keys;
        private final char[] password;
        private final SslConfig cfg;
        private final List<String> aliases = new ArrayList<>();

        /**
         * Opens the PKCS#12 blob with pwd when pfx is given. Otherwise, when sysCerts is set, it
         * exports the app's store. With neither, keys stays null and no aliases are offered.
         */
        ClientKeyManager(byte[] pfx, String pwd, boolean sysCerts, SslConfig cfg) throws Exception
        {
            this.cfg = cfg;
            // A null password becomes an empty char array so that both KeyStore.load and getKey
            // get a usable value.
            password = pwd != null ? pwd.toCharArray() : new char[0];
            KeyStore keys = null;
            if (pfx != null)
            {
                keys = KeyStore.getInstance("PKCS12");
                keys.load(new ByteArrayInputStream(pfx), password);
            }
            else if (sysCerts)
                keys = CryptoStore.exportKeyStore(password);
            this.keys = keys;

            // Starts as an empty key store of the default type. It receives the certificates from
            // keys, and later AcceptAllTrustManager adds the extra certs to this same object.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            CryptoStore.copyCertificates(keyStore, keys);

            // native answers with an index into this list
            if (keys != null)
                for (Enumeration<String> e = keys.aliases(); e.hasMoreElements(); )
                {
                    String alias = e.nextElement();
                    if (keys.isKeyEntry(alias))
                        aliases.add(alias);
                }
        }

        /**
         * Returns the live store rather than a copy, so entries added by the trust manager land in
         * the object this manager holds.
         */
        KeyStore getKeyStore()
        {
            return keyStore;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers)
        {
            // Returning null instead of an empty array tells JSSE there is no client alias.
            return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
        {
            // The issuers are converted to their DER encodings, because native code receives them
            // as raw byte arrays.
            byte[][] cas = null;
            if (issuers != null)
            {
                cas = new byte[issuers.length][];
                for (int i = 0; i < issuers.length; i++)
                    cas[i] = ((X500Principal) issuers[i]).getEncoded();
            }
            int index = cfg.chooseClientCertificate(cas);
            // A negative or too-large answer from native maps to null, so the handshake continues
            // without a client certificate.
            return index >= 0 && index < aliases.size() ? aliases.get(index) : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
        {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias)
        {
            try
            {
                // The key store's chain is copied into an X509Certificate array because the
                // interface requires that element type.
                Certificate[] chain = keys.getCertificateChain(alias);
                return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            }
            catch (KeyStoreException e)
            {
                return null;
            }
        }

        @Override
        public PrivateKey getPrivateKey(String alias)
        {
            try
            {
                // Uses the same password the PKCS#12 blob or export was opened with. Any failure
                // returns null, which leaves the alias unusable.
                return (PrivateKey) keys.getKey(alias, password);
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    /**
     * With ignoreCertificateErrors every server chain is accepted. Otherwise a chain must be
     * trusted by the platform, or by the extra certs and the certificates of keyStore.
     */
    static class AcceptAllTrustManager implements X509TrustManager
    {
        private final boolean ignoreCertificateErrors;
        private final X509TrustManager platform;
        private final X509TrustManager extra;

        AcceptAllTrustManager(byte[][] certs, byte[][] req_cert_authts, boolean ignoreCertificateErrors, KeyStore keyStore) throws Exception
        {
            this.ignoreCertificateErrors = ignoreCertificateErrors;
            // Each extra cert is stored under the alias "cert" plus its index, for example cert0
            // and cert1, in the key manager's store. These aliases overwrite any earlier entries
            // with the same names.
            if (certs != null)
                for (int i = 0; i < certs.length; i++)
                    keyStore.setCertificateEntry("cert" + i, CryptoStore.parseCertificate(certs[i], null));
            // platform is built from the default CA set. extra is built only from keyStore, which
            // holds the copied app certificates and the certs above.
            platform = trustManager(null);
            extra = trustManager(keyStore);
        }

        private static X509TrustManager trustManager(KeyStore keyStore) throws Exception
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            factory.init(keyStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // When ignoreCertificateErrors is set, the check returns without throwing, so every
            // chain is accepted.
            if (ignoreCertificateErrors)
                return;
            try
            {
                platform.checkClientTrusted(chain, authType);
            }
            catch (CertificateException e)
            {
                // Reached only when the platform rejects the chain. If extra rejects it too, its
                // CertificateException propagates and fails the handshake.
                extra.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (ignoreCertificateErrors)
                return;
            try
            {
                platform.checkServerTrusted(chain, authType);
            }
            catch (CertificateException e)
            {
                extra.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // The accepted issuers are the union of both managers, platform CAs first.
            List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(platform.getAcceptedIssuers()));
            issuers.addAll(Arrays.asList(extra.getAcceptedIssuers()));
            return issuers.toArray(new X509Certificate[0]);
        }
    }

    /**
     * Enables TLSv1.1 and TLSv1.2 on every socket, which older platforms leave off by default.
     */
    static class TlsSocketFactory extends SSLSocketFactory
    {
        private final SSLSocketFactory delegate;

        TlsSocketFactory(SSLSocketFactory delegate)
        {
            this.delegate = delegate;
        }

        /**
         * Assumes the delegate always returns SSLSocket instances. Only these two protocol
         * versions are enabled on each socket.
         */
        private static Socket enableTls(Socket socket)
        {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
        {
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    /**
     * Callbacks into native code keyed by the handle from create. NativeWriteResult returns false
     * to stop body delivery early.
     */
    static native boolean NativeWriteResult(long objHandle, byte[] buffer, int len);
    static native void NativeResultStatus(long objHandle, int code);
    static native void NativeError(long objHandle, String message, int code);
    static native void NativeAddResponseHeader(long objHandle, String header);
    static native void NativeSetEffectiveAuth(long objHandle, int auth);
    /**
     * Writes the 16-byte MD4 digest of data into md4. buildType3 uses it to derive the NTLM
     * password hash.
     */
    static native void NativeCalcMD4(byte[] data, byte[] md4);
	static native int NativeChooseClientCertificate(long objHandle, byte[][] req_cert_authts);

    /**
     * Entry point for native code. Errors from URL parsing or opening are reported through
     * NativeError, and the connection then stays null, so later setters and sendRequest do
     * nothing.
     */
    @SuppressWarnings("unused")  // used in native code
    @Keep public static HTTPConnectionImpl create(long nativeHandle, String address, String method)
    {
        return new HTTPConnectionImpl(nativeHandle, address, method);
    }

    private HTTPConnectionImpl(long nativeHandle, String address, String method)
    {
        Utils.logDebug("HTTPConnectionImpl( " + address + ", " + method +  " )");
        this.nativeHandle = nativeHandle;
        try {
        	this.method = method;
			openConnection(address);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Picks the first non-null of the localized message, the message and toString() as the
     * description. The exception class then chooses the numeric code passed to native.
     */
    private void reportError(Exception e)
    {
        Utils.logWarning(this + ".onError( " + e + " )");

		String description = e.getLocalizedMessage();
		if (description == null)
			description = e.getMessage();
		if (description == null)
			description = e.toString();

		// InterruptedIOException is checked first, so SocketTimeoutException, its subclass, gets
		// the same code as other interrupts.
		int code;
		if (e instanceof InterruptedIOException)
			code = 28;
		else if (e instanceof ConnectException || e instanceof UnknownHostException)
			code = 7;
		else if (e instanceof SSLPeerUnverifiedException || e instanceof SSLHandshakeException)
			code = 60;
		else
			code = 90;

		NativeError(nativeHandle, description, code);
    }

    /**
     * Bodies under 1024 bytes get no fixed-length mode, so HttpURLConnection buffers them whole.
     * Larger ones are streamed with a known Content-Length. For example, 1023 bytes are buffered
     * and 1024 are streamed.
     */
    private void setFixedLengthBody(long length)
    {
        final int BLOCK_SIZE = 1024;
        if (length >= BLOCK_SIZE)
            connection.setFixedLengthStreamingMode(length);
    }

 	/**
 	 * Reopens the same URL. Auth rounds pass true so the 401 body is consumed first, while
 	 * shouldRetry passes false because that response never arrived.
 	 */
 	private void reconnect(boolean drainResponse) throws IOException
	{
		followUrl(connection.getURL().toString(), drainResponse);
	}

	private void followRedirect(String loc) throws IOException
	{
		followUrl(loc, true);
	}

	/**
	 * Draining the old response lets its body be read to the end before disconnect. The new
	 * connection must then get the body flags again, because openConnection builds a fresh
	 * HttpURLConnection.
	 */
	private void followUrl(String location, boolean drainResponse) throws IOException
	{
		if (drainResponse)
		{
			// drain the pending response before reconnecting
			InputStream is = null;
			// getResponseCode is read before getInputStream because error statuses make
			// getInputStream throw. The code decides whether to fall back to the error stream.
			int code = connection.getResponseCode();
			try
			{
				is = connection.getInputStream();
			}
			catch (IOException e)
			{
				// ignore
			}

			try {
				// The error stream is used only for non-2xx statuses. For a 2xx status with no
				// input stream there is nothing to drain.
				if (is == null && (code < 200 || code >= 300))
				{
					is = connection.getErrorStream();
				}

				if (is != null)
				{
					// The shared static buffer is used only under lock, because every instance
					// reads into the same array.
					synchronized (lock)
					{
						while (is.read(buffer) != -1)
							;
					}
				}
			} finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
            }
		}

 		// The connection must be dropped before openConnection replaces the field, or the old
 		// connection would never be disconnected.
 		disconnect();
        openConnection(location);

        // Since body was already sent once, reset() rewinds it, and available() supplies the
        // length again for the streaming mode of the new connection.
        if (body != null){
            connection.setDoOutput(true);
            body.reset();
            setFixedLengthBody(body.available());
        }
	}

    /**
     * Called at the start of every attempt, since each reconnect creates a connection with none of
     * these settings.
     */
    private void prepareRequest() throws IOException
    {
        connection.setRequestMethod(method);

        connection.setConnectTimeout(timeout > 0 ? timeout : 1000000);
        connection.setReadTimeout(timeout > 0 ? timeout : 1000000);

        // Headers are added and not set, so repeated names from addRequestHeader all go out. The
        // list is never cleared, so every attempt carries the same set.
        if(requestHeaders.size() > 0)
            for (int i = 0; i < requestHeaders.size(); i += 2)
                connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i+1));
    }

    /**
     * Gives identical inputs identical keys so getSslConfig can reuse a TLS setup. The boolean
     * flags go in as single bytes 0 or 1, and null arrays and null elements are skipped.
     */
    private static String cacheKey(byte[] pfx, String pwd, boolean sysCerts, boolean allowUntrusted, byte[][] req_cert_authts, byte[][] certs) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        if (pfx != null)
            digest.update(pfx);
        if (pwd != null)
            digest.update(pwd.getBytes(StandardCharsets.UTF_8));
        digest.update((byte)(sysCerts ? 1 : 0));
        digest.update((byte)(allowUntrusted ? 1 : 0));
        if (req_cert_authts != null)
        {
            for (byte[] ca : req_cert_authts)
                if (ca != null)
                    digest.update(ca);
        }
        if (certs != null)
        {
            for (byte[] cert : certs)
                if (cert != null)
                    digest.update(cert);
        }
        // The 16-byte MD5 digest becomes a 24-character Base64 string without line breaks.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
    /**
     * Builds the key manager first because the trust manager needs its key store. On API levels
     * below Lollipop it wraps the socket factory to enable TLS 1.1 and 1.2.
     */
    private SslConfig createSslConfig(byte[] pfx, String pwd, boolean sysCerts, boolean allowUntrusted, byte[][] req_cert_authts, byte[][] certs) throws Exception
    {
        SslConfig cfg = new SslConfig();
        // The hostname verifier is replaced only in untrusted mode. Otherwise cfg.hostnameVerifier
        // stays null and applySsl keeps the connection's default.
        boolean ignoreCertificateErrors = allowUntrusted;
        if (ignoreCertificateErrors)
            cfg.hostnameVerifier = TRUSTING_HOSTNAME_VERIFIER;
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // cfg is passed in so the key manager can later reach the native handle that sendRequest
        // stores on it.
        ClientKeyManager keyManager = new ClientKeyManager(pfx, pwd, sysCerts, cfg);
        KeyManager[] keyManagers = new KeyManager[] { keyManager };

        TrustManager[] trustManagers = new TrustManager[] { new AcceptAllTrustManager(certs, req_cert_authts, ignoreCertificateErrors, keyManager.getKeyStore()) };
        sslContext.init(keyManagers, trustManagers, null);

        cfg.sslSocketFactory = sslContext.getSocketFactory();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			cfg.sslSocketFactory = new TlsSocketFactory(cfg.sslSocketFactory);

        return cfg;
    }

	/**
	 * Empties the cache so the next request rebuilds its TLS setup from the current inputs.
	 */
	static void clearSslCache()
	{
		synchronized (sslCache)
		{
			sslCache.clear();
		}
	}

    /**
     * The lookup, creation and eviction all happen under the sslCache monitor. Two threads with
     * the same key therefore never build two configs.
     */
    private SslConfig getSslConfig(byte[] pfx, String pwd, boolean sysCerts, boolean allowUntrusted, byte[][] req_cert_authts, byte[][] certs) throws Exception
    {
		SslConfig result;
		String key = cacheKey(pfx, pwd, sysCerts, allowUntrusted, req_cert_authts, certs);
		assert key != null;
		synchronized (sslCache)
		{
			if ((result = sslCache.get(key)) == null)
			{
				result = createSslConfig(pfx, pwd, sysCerts, allowUntrusted, req_cert_authts, certs);
				sslCache.put(key, result);
			}

            // The current entry is stamped before the sweep, so it is never evicted in the same
            // pass.
            long currentTimeMillis = System.currentTimeMillis();
            result.lastUsedTimeMillis = currentTimeMillis;
            // That is 1,800,000 ms. An entry last used at t=0 survives a lookup at t=1,800,000 and
            // is removed by one at t=1,800,001.
            final long REMOVE_OLDER_THAN_MILLIS = 30 * 60 * 1000;
            Iterator<Map.Entry<String, SslConfig>> it = sslCache.entrySet().iterator();
            while (it.hasNext())
            {
                SslConfig val = it.next().getValue();
                if (currentTimeMillis - val.lastUsedTimeMillis > REMOVE_OLDER_THAN_MILLIS)
                    it.remove();
            }
		}

        return result;
    }

    /**
     * Returns null for plain HTTP. For HTTPS it installs the cached factory and, in untrusted
     * mode, the accepting verifier on this connection.
     */
    private SslConfig applySsl(byte[] pfx, String pwd, boolean sysCerts, boolean allowUntrusted, byte[][] req_cert_authts, byte[][] certs) throws Exception {
        SslConfig result = null;
        if (connection instanceof HttpsURLConnection)
        {
			result = getSslConfig(pfx, pwd, sysCerts, allowUntrusted, req_cert_authts, certs);
			HttpsURLConnection https = (HttpsURLConnection) connection;
            if (result.hostnameVerifier != null)
                https.setHostnameVerifier(result.hostnameVerifier);
			https.setSSLSocketFactory(result.sslSocketFactory);
        }
        return result;
    }

    /**
     * One 10,000-byte buffer is shared by all instances. Every read into it (drain, upload and
     * download) holds lock, so transfers across all connections run one at a time.
     */
    private static final Object lock = new Object();
	private static final byte[] buffer = new byte[10000];
	private final long nativeHandle;

	/**
	 * Does nothing without a body or when doOutput is off. Opening the output stream is what sends
	 * the request headers.
	 */
	private void pipeBody() throws IOException {
        if (body != null && connection.getDoOutput())
		{
            OutputStream os = null;
			try
			{
				os = connection.getOutputStream();
				synchronized (lock)
				{
					int cnt;
					while((cnt = body.read(buffer)) != -1)
						os.write(buffer, 0, cnt);
				}
				os.flush();
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
        }
    }

	/**
	 * Follows only 301 and 302 with a non-empty Location, and only when redirects are allowed.
	 * After the first redirect, a limit of 1 drops to 0 and stops further following.
	 */
	private boolean handleRedirect() throws IOException
	{
		if (redirectsNum != 0)
		{
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				String loc = connection.getHeaderField("Location");
				if (loc != null && loc.length() > 0)
				{
					followRedirect(loc);
					// Negative limits are never decremented, so they allow unlimited redirects.
					if (redirectsNum > 0)
						redirectsNum--;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the low 16 bits in little-endian order. For example, 0x1234 becomes the bytes 0x34
	 * then 0x12.
	 */
	static void writeUInt16(OutputStream os, int val) throws IOException
    {
        os.write(val & 255);
		os.write((val >> 8) & 255);
    }

	/**
	 * Writes the low half, then the high half, producing 4 little-endian bytes. writeInt64 builds
	 * 8 bytes from two such halves in the same way.
	 */
	static void writeInt32(OutputStream os, int val) throws IOException
    {
        writeUInt16(os, val & 0xffff);
        writeUInt16(os, (val >> 16) & 0xffff);
    }

	static void writeInt64(OutputStream os, long val) throws IOException
    {
        writeInt32(os, (int)(val & 0xffffffffL));
        writeInt32(os, (int)((val >> 32) & 0xffffffffL));
    }

	private static void writeUtf16String(OutputStream os, String str) throws IOException
    {
        os.write(str.getBytes(StandardCharsets.UTF_16LE));
    }

	/**
	 * Throws IOException on end of stream, so truncated NTLM data fails instead of yielding a
	 * partial value.
	 */
	static int readUInt16(InputStream is) throws IOException
    {
        int b1 = is.read();
        int b2 = is.read();
        if (b1 == -1 || b2 == -1)
            throw new IOException();
        return b1 | (b2 << 8);
    }

	/**
	 * Combines two little-endian halves. The bytes 0x01 0x00 0x00 0x80 give 0x80000001, which is
	 * negative as an int.
	 */
	static int readInt32(InputStream is) throws IOException
    {
        int b1 = readUInt16(is);
        int b2 = readUInt16(is);
        return b1 | (b2 << 16);
    }

	static long readInt64(InputStream is) throws IOException
    {
        long b1 = readInt32(is);
        long b2 = readInt32(is);
        // The low half is masked so its sign does not spread into the high 32 bits. Any sign bits
        // of b2 are shifted out.
        return (b1 & 0xffffffffL) | (b2 << 32);
    }

    /**
     * Serializes items in order: byte arrays as-is, Short as 2 bytes, Integer as 4, Long as 8, all
     * little-endian, and strings as UTF-16LE without a length. Other types throw RuntimeException.
     */
    private static byte[] buildMessage(Object... items)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            for (Object item : items) {
                if (item instanceof byte[]) {
                    os.write((byte[]) item);
                } else if (item instanceof Short) {
                    writeUInt16(os, (Short) item);
                } else if (item instanceof Integer) {
                    writeInt32(os, (Integer) item);
                } else if (item instanceof Long) {
                    writeInt64(os, (Long) item);
                } else if (item instanceof String) {
                    writeUtf16String(os, (String) item);
                } else {
                    throw new RuntimeException();
                }
            }
            os.close();
        } catch (IOException ignored)
        {
        }
        return os.toByteArray();
    }

    /**
     * First NTLM message: the signature also checked by NtlmChallenge, message type 1, a flags
     * word, then two 8-byte zero fields.
     */
    private static byte[] buildEmptyNegotiate()
    {
		return buildMessage(0x005053534D4C544EL, 1, (1 | 2 | 4 | 512 | 32768 | 524288), 0L, 0L);
    }

    /**
     * Computes the NTLMv2 and LMv2 responses from the parsed challenge and the stored credentials.
     * It then lays out the type 3 message, with a fixed header followed by the payloads.
     */
    private byte[] buildType3(NtlmChallenge challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        // NTLMv2 response
        SecureRandom secureRandom = new SecureRandom();
        byte[] clientChallenge = new byte[8];
        secureRandom.nextBytes(clientChallenge);


        String targetName = challenge.fields.getString(2);

        String domainName, userName;
        int pos = user.indexOf('\\');
        if (pos != -1)
        {
            domainName = user.substring(0, pos).toUpperCase();
            userName = user.substring(pos + 1);
        }
        else if ((pos = user.lastIndexOf('@')) != -1)
        {
            domainName = user.substring(pos + 1).toUpperCase();
            userName = user.substring(0, pos);
        }
        else
        {
			domainName = targetName;
            userName = user;
        }

        // Copies fields 1 to 5 and 7 from the challenge. Absent strings stay null and are not
        // written, but field 7 is always written, as 0 if the challenge lacked it.
        NtlmFields ti = new NtlmFields();
        ti.setString(3, challenge.fields.getString(3));
        ti.setString(4, challenge.fields.getString(4));
        ti.setString(1, challenge.fields.getString(1));
        ti.setString(2, challenge.fields.getString(2));
        ti.setString(5, challenge.fields.getString(5));
        ti.setLong(7, challenge.fields.getLong(7));
        byte[] targetInfo = ti.toBytes();

        final int NTLMV2_BLOB_HEADER = 0x00000101;

        // The blob holds a header, a reserved int, a timestamp, the 8-byte client challenge, a
        // zero int, the target info and a trailing zero int. The timestamp adds the offset divided
        // by 10,000 to the millisecond clock, then multiplies by 10,000, giving units 10,000 times
        // finer than a millisecond.
        byte[] blob = buildMessage(
                NTLMV2_BLOB_HEADER, 0 /* reserved */,
				(System.currentTimeMillis() + 116444736000000000L / 10_000L) * 10_000L /* timestamp */,
                clientChallenge,
                0 /* unknown */,
                targetInfo,
                0 /* unknown */);

        final byte[] md4hash = new byte[16];
        // The password hash is the native MD4 digest of the UTF-16LE password. It keys an HMAC-MD5
        // over the upper-cased user name followed by the domain.
        NativeCalcMD4(password.getBytes(StandardCharsets.UTF_16LE), md4hash);
        final String HMAC_MD5 = "HmacMD5";
        Mac hmacMD5 = Mac.getInstance(HMAC_MD5);
        hmacMD5.init(new SecretKeySpec(md4hash, hmacMD5.getAlgorithm()));
        byte[] NTLMv2Hash = hmacMD5.doFinal((userName.toUpperCase() + domainName).getBytes(StandardCharsets.UTF_16LE));

        hmacMD5.init(new SecretKeySpec(NTLMv2Hash, hmacMD5.getAlgorithm()));
        // The NT response is HMAC-MD5 under the NTLMv2 hash of the server challenge plus the blob,
        // followed by the blob itself. serverChallenge goes back out as the same 8 bytes it was
        // read from, because both directions are little-endian.
        byte[] ntChallengeResponse = hmacMD5.doFinal(buildMessage(challenge.serverChallenge, blob));
        ntChallengeResponse = buildMessage(ntChallengeResponse, blob);

		// Mac.reset keeps the NTLMv2 key. The LM response is therefore a 16-byte HMAC plus the
		// 8-byte client challenge, 24 bytes in all.
		hmacMD5.reset();
		byte[] lmChallengeResponse = hmacMD5.doFinal(buildMessage(challenge.serverChallenge, clientChallenge));
        lmChallengeResponse = buildMessage(lmChallengeResponse, clientChallenge);

        // AUTHENTICATE message
        final byte[] domainBytes = domainName.getBytes(StandardCharsets.UTF_16LE);
        final byte[] userBytes = userName.getBytes(StandardCharsets.UTF_16LE);
        final byte[] workstationBytes = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

        // 8 + 4 + 8 * 6 + 4 = 64, so the payloads start at byte 64. Each offset adds the lengths
        // of the earlier payloads, for example the NT response sits at 64 + 24 = 88.
        final int NTLMSSP_TYPE3_HEADER_LEN = 8 + 4 + (2 + 2 + 4) * 6 + 4;
        // Five security buffers are followed by 0L, an empty sixth buffer of 8 bytes, then the
        // flags word. This fills exactly the 64-byte header before the payloads.
        return buildMessage(
                0x005053534D4C544EL, 3,
                (short)lmChallengeResponse.length, (short)lmChallengeResponse.length, NTLMSSP_TYPE3_HEADER_LEN,
                (short)ntChallengeResponse.length, (short)ntChallengeResponse.length, NTLMSSP_TYPE3_HEADER_LEN + lmChallengeResponse.length,
                (short)domainBytes.length, (short)domainBytes.length, NTLMSSP_TYPE3_HEADER_LEN + lmChallengeResponse.length + ntChallengeResponse.length,
                (short)userBytes.length, (short)userBytes.length, NTLMSSP_TYPE3_HEADER_LEN + lmChallengeResponse.length + ntChallengeResponse.length + domainBytes.length,
                (short)workstationBytes.length, (short)workstationBytes.length, NTLMSSP_TYPE3_HEADER_LEN + lmChallengeResponse.length + ntChallengeResponse.length + domainBytes.length + userBytes.length,
                0L, (1 | 4 | 512 | 32768 | 524288), lmChallengeResponse, ntChallengeResponse, domainBytes, userBytes, workstationBytes);
    }


    /**
     * Holds what buildType3 needs from the server's type 2 message: the target info fields and the
     * 8-byte server challenge.
     */
    static class NtlmChallenge
    {
        NtlmFields fields = new NtlmFields();
        long serverChallenge;

        /**
         * Reads the fixed header in order: signature, type, target name buffer, flags, challenge
         * and 8 skipped bytes. It throws IOException on a wrong signature, a wrong type or
         * truncated data.
         */
        NtlmChallenge(byte[] data) throws IOException
        {

            // parse CHALLENGE message
            InputStream is = new ByteArrayInputStream(data);
            final long NTLMSSP_SIGNATURE = 0x005053534D4C544EL;
            if (readInt64(is) != NTLMSSP_SIGNATURE || readInt32(is) != 2 /* type 2 */)
                throw new IOException();
            int targetNameLen = readUInt16(is);
            readUInt16(is); // targetNameAllocatedLen
            int targetNameOffset = readInt32(is);

            // The target name is decoded only when its length is above zero, from the offset the
            // buffer gives.
            String targetName = targetNameLen > 0 ? new String(data, targetNameOffset, targetNameLen, StandardCharsets.UTF_16LE) : null;
            int negotiationFlags = readInt32(is);
            serverChallenge = readInt64(is);
            readInt64(is);

            int targetInfoOffset = 0;
            // The target info buffer is present only with this flag. Without it, fields stays
            // empty and buildType3 falls back to nulls and 0.
            final boolean NTLMSSP_TARGET_INFO = (negotiationFlags & 0x00800000) != 0;
            if (NTLMSSP_TARGET_INFO)
            {
                readUInt16(is);
                readUInt16(is);
                targetInfoOffset = readInt32(is);
            }

            // When this flag bit is set, 8 more bytes follow the header and are skipped.
            if ((negotiationFlags & 0x02000000) != 0)
                readInt64(is);

            if (NTLMSSP_TARGET_INFO)
            {
                // Target info is parsed from its offset to the end of the data, and parsing stops
                // at the first type 0 entry.
                InputStream ti = new ByteArrayInputStream(data, targetInfoOffset, data.length - targetInfoOffset);
                fields.read(ti);
            }
        }
    }

    /**
     * Type-length-value list used by NTLM target info. The slot index is the entry type from 0 to
     * 10, and each slot holds a String, Integer, Long or byte[] depending on the type.
     */
    static class NtlmFields
    {
        private final Object[] values = new Object[11];

        /**
         * Reads entries until type 0. Types 1 to 5 and 9 are UTF-16LE strings, 6 is a 4-byte int,
         * 7 an 8-byte long, and 8 and 10 raw bytes. Any other type is read and dropped.
         */
        void read(InputStream is) throws IOException
        {
            for ( ; ; )
            {
                int type = readUInt16(is);
                if (type == 0)
                    break;
                int len = readUInt16(is);
                byte[] bytes = new byte[len];
                is.read(bytes);

                switch (type)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                        values[type] = new String(bytes, StandardCharsets.UTF_16LE);
                        break;

                    // The value is read as little-endian, matching the write side in write(), so
                    // values survive a round trip unchanged.
                    case 6:
                    {
						ByteBuffer bb = ByteBuffer.wrap(bytes);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						values[type] = bb.getInt();
                        break;
                    }

                    case 7:
                    {
						ByteBuffer bb = ByteBuffer.wrap(bytes);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						values[type] = bb.getLong();
                        break;
                    }

                    case 8:
                    case 10:
                        values[type] = bytes;
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Writes set slots in ascending type order, each as type, length and value. The final
         * writeInt32 of 0 emits the type 0, length 0 terminator.
         */
        void write(OutputStream os) throws IOException
        {
            for (int type = 0; type < values.length; ++type)
            {
                if (values[type] == null)
                    continue;
                writeUInt16(os, type);
                switch (type)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    {
                        final byte[] bytes = ((String)values[type]).getBytes(StandardCharsets.UTF_16LE);
                        writeUInt16(os, bytes.length);
                        os.write(bytes);
                        break;
                    }

                    case 6:
                    {
                        writeUInt16(os, 4);
                        writeInt32(os, (Integer) values[type]);
                        break;
                    }

                    case 7:
                    {
                        writeUInt16(os, 8);
                        writeInt64(os, (Long) values[type]);
                        break;
                    }

                    case 8:
                    case 10:
                        writeUInt16(os, ((byte[]) values[type]).length);
                        os.write((byte[]) values[type]);
                        break;
                }
            }
            writeInt32(os, 0);
        }

        byte[] toBytes() throws IOException
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            write(os);
            return os.toByteArray();
        }

        String getString(int index) {
            return (String) values[index];
        }

        void setString(int index, String value) {
            values[index] = value;
        }

        long getLong(int index) {
            // A missing entry reads as 0 rather than null, which lets buildType3 copy field 7
            // unconditionally.
            return values[index] == null ? 0L : (Long) values[index];
        }

        void setLong(int index, long value) {
            values[index] = value;
        }
    }

    /**
     * Adds no header without a user name or a chosen scheme. For NTLM and Negotiate, authState[0]
     * decides between the empty type 1 message and the type 3 reply to a parsed challenge.
     */
    private void addAuthHeader(Object[] authState) {
        if (user == null || user.isEmpty() || authInUse == 0)
            return;
        String passwd = password != null ? password : "";
        // Basic matches only an exact AUTH_BASIC value. The user:password pair is encoded with the
        // platform default charset and Base64 without line breaks.
        if (authInUse == AUTH_BASIC)
            connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + passwd).getBytes(), Base64.NO_WRAP));
		else if ((authInUse & (AUTH_NTLM | AUTH_NEGOTIATE)) != 0)
		{
			// Any Negotiate bit selects the Negotiate prefix, even though the token is always an
			// NTLM message.
			String authPrefix = (authInUse & AUTH_NEGOTIATE) != 0 ? "Negotiate" : "NTLM";
			try {
				// If building the token throws, the trace is printed and the request goes out
				// without an Authorization header.
				String token = Base64.encodeToString(
						authState[0] == null ?
								buildEmptyNegotiate() :
								buildType3((NtlmChallenge)authState[0]),
						Base64.NO_WRAP);
				connection.addRequestProperty("Authorization", authPrefix + " " + token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when it has reconnected for another auth round. authState[0] is null before the
	 * first token, this after Basic was sent, and an NtlmChallenge once the server's challenge is
	 * parsed.
	 */
	private boolean retryWithAuth(Object[] authState) throws IOException
	{
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authMask != 0)
		{
			boolean initial = false;
			// Only an unchosen scheme is picked from WWW-Authenticate. The headers are scanned in
			// server order, and the first one whose scheme the mask allows wins.
			if (authInUse == 0)
			{
				initial = true;

				List<String> authenticate = connection.getHeaderFields().get("WWW-Authenticate");
				if (authenticate != null)
					for (String header : authenticate)
					{
						int n = header.indexOf(' ');
						if (n >= 0)
							header = header.substring(0, n);
						// Keeps only the Negotiate bits the caller allowed. With AUTH_NEGOTIATE at
						// 132, a mask of 132 yields 132 and a mask of 4 yields 4.
						if (header.equals("Negotiate") && (authMask & AUTH_NEGOTIATE) != 0)
						{
							authInUse = authMask & AUTH_NEGOTIATE;
							NativeSetEffectiveAuth(nativeHandle, authInUse);
							break;
						}
						if (header.equals("NTLM") && (authMask & AUTH_NTLM) != 0)
						{
							authInUse = authMask & AUTH_NTLM;
							NativeSetEffectiveAuth(nativeHandle, authInUse);
							break;
						}
						if (header.equals("Basic") && (authMask & AUTH_BASIC) != 0)
						{
							authInUse = AUTH_BASIC;
							NativeSetEffectiveAuth(nativeHandle, authInUse);
							break;
						}
					}
			}

			// Without a user name there are no credentials to send, so the 401 is passed to the
			// caller as is.
			if (authInUse != 0 && user != null && !user.isEmpty())
			{
				if (authInUse == AUTH_BASIC)
				{
					// Basic retries once. After that authState[0] is non-null, so a second 401
					// returns false and is reported.
					if (initial && authState[0] == null)
					{
						reconnect(true);
						authState[0] = this;
						return true;
					}
					else
					{
						// A preset Basic scheme already sent its header on the first attempt, so
						// the 401 is final.
						authState[0] = this;
						return false;
					}
				}
				else
				{
					// For a freshly chosen NTLM or Negotiate, the first reconnect sends the empty
					// negotiate. The later 401 then carries the challenge parsed below.
					if (initial)
					{
						reconnect(true);
						return true;
					}
					else
					{
						// The first header with a space is taken as the challenge, with the text
						// after that space decoded from Base64.
						List<String> authenticate = connection.getHeaderFields().get("WWW-Authenticate");
						if (authenticate != null)
							for (String header: authenticate)
							{
								int pos = header.indexOf(' ');
								if (pos == -1)
									continue;
								authState[0] = new NtlmChallenge(Base64.decode(header.substring(pos + 1), Base64.DEFAULT));
								reconnect(true);
								return true;
							}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Sends each value as a separate "name: value" line, so a header with several values produces
	 * several native calls.
	 */
	private void forwardResponseHeaders()
	{
		Map<String, List<String>> headers = connection.getHeaderFields();
		if (headers.size() > 0)
			for (String name: headers.keySet())
			{
				List<String> items = headers.get(name);
				if (items != null)
					for (String val: items)
					{
						forwardHeader(name + ": " + val);
					}
			}
	}

	/**
	 * For a non-2xx status the error stream is read instead. For a 2xx status, a failing input
	 * stream is rethrown and reported as an error.
	 */
	private void forwardResponseBody(int code) throws IOException
	{
		InputStream is = null;
		try
		{
			try
			{
				is = connection.getInputStream();
			}
			catch (IOException e)
			{
				if (code >= 200 && code < 300)
					throw e;
				is = connection.getErrorStream();
				// an error status with an empty body has no error stream
				if (is == null)
					return;
			}
			synchronized (lock)
			{
				int cnt;
				// Copies in chunks of up to 10,000 bytes. Reading stops at end of stream or as
				// soon as native returns false.
				while ((cnt = is.read(buffer)) != -1 && NativeWriteResult(nativeHandle, buffer, cnt))
					;
			}
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * getResponseCode performs the actual exchange. Connection refusals and timeouts fail at once,
	 * while other I/O errors return true for retries 0 to 2 and throw on the fourth attempt.
	 */
	private boolean shouldRetry(int retry) throws IOException {
		try {
			connection.getResponseCode();
			return false;
		}
		catch (ConnectException | SocketTimeoutException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			if (retry != 3)
				return true;
			throw e;
		}
	}

	private void reportStatus(int code)
	{
		NativeResultStatus(nativeHandle, code);
	}

	private void forwardHeader(String header)
	{
		NativeAddResponseHeader(nativeHandle, header);
	}

	/**
	 * Clearing the field makes a second call a no-op, so both followUrl and the finally block in
	 * sendRequest can call it.
	 */
	private void disconnect()
	{
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}

    /**
     * Clears every cookie in the app's WebView cookie store. Lollipop MR1 and later use the
     * asynchronous removal and flush, and failures are ignored.
     */
    @Keep public static void clearCookies() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try {
                CookieManager mgr = CookieManager.getInstance();
                mgr.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                });
                mgr.flush();
            } catch (Throwable ignored) {
            }
        }
        else
        {
            // Older levels sync through CookieSyncManager around the removal. It needs
            // App.sActivity as its context.
            @SuppressWarnings("deprecation")
            CookieSyncManager mgr = CookieSyncManager.createInstance(App.sActivity);
            mgr.startSync();
            try {
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();
                cm.removeSessionCookie();
            } catch (Throwable ignored){
            }
            mgr.stopSync();
            mgr.sync();
        }
    }

    /**
     * Every connection starts with caching and automatic redirects off, so handleRedirect controls
     * redirects. It also rebuilds whatever settings prepareRequest and followUrl reapply.
     */
    public void openConnection(String address) throws IOException {
        URL url = new URL(address);
        connection = (HttpURLConnection) url.openConnection();

        // disable java cache
        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);

        connection.setInstanceFollowRedirects(false);

        connection.setDoInput(true);
    }

	/**
	 * Only the current connection gets the follow flag. Reconnects made by followUrl use
	 * openConnection's setting, which is off.
	 */
	@Keep public void setRedirectsNum(int num){
		if(connection != null) {
			connection.setInstanceFollowRedirects(num != 0);
			redirectsNum = num;
		}
	}

    /**
     * The value pair is stored and applied on every attempt by prepareRequest.
     */
    @Keep public void addRequestHeader(String name, String value){
        requestHeaders.add(name);
        requestHeaders.add(value);
    }

	/**
	 * A non-zero inUse skips scheme discovery, so the first request already carries Basic
	 * credentials or the NTLM negotiate message. mask limits which schemes retryWithAuth may pick
	 * from a 401.
	 */
	@Keep public void setAuth(int mask, int inUse, String user, String password) {
		this.authMask = mask;
		this.authInUse = inUse;
		this.user = user;
		this.password = password;
	}

	/**
	 * The array is wrapped in a stream so followUrl can rewind it. A null array or a missing
	 * connection leaves the request without a body.
	 */
	@Keep public void setBody(byte[] contents){
        if(connection != null && contents != null){
            body = new ByteArrayInputStream(contents);
            connection.setDoOutput(true);
            setFixedLengthBody(contents.length);
        }
    }

    /**
     * length only chooses between buffering and fixed-length streaming. The stream itself must
     * support reset() to be resent after a redirect or auth round.
     */
    @Keep public void setBodyFromFile(NativeFileInputStream input, long length){
        if(connection != null){
            body = input;
            connection.setDoOutput(true);
            setFixedLengthBody(length);
        }
    }

    @Keep public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    /**
     * Runs the whole exchange and reports the outcome only through native callbacks. It always
     * clears the config handle and disconnects at the end, even on failure.
     */
    @Keep public void sendRequest(byte[] pfx, String pwd, boolean sysCerts, boolean allowUntrusted, byte[][] req_cert_authts, byte[][] certs) {
        if (connection != null) {
            SslConfig cfg = null;
            try {
                requestLoop:
                while (true) {
					// Created fresh for each pass of the outer loop, so a followed redirect starts
					// its auth handshake from the beginning.
					Object[] authState = new Object[1];
                    // Counts transport retries for the current URL. shouldRetry allows three
                    // before it throws.
                    int retry = 0;
                    while (true) {
                        prepareRequest();
						addAuthHeader(authState);

                        // SSL is reapplied after every reconnect because each new
                        // HttpURLConnection has its own factory and verifier.
                        cfg = applySsl(pfx, pwd, sysCerts, allowUntrusted, req_cert_authts, certs);
                        // The cached config is shared, so the handle is set on each attempt to
                        // route client-certificate prompts to this request.
                        if (cfg != null)
							cfg.nativeHandle = nativeHandle;
                        pipeBody();

                        // A retried attempt reconnects without draining, because no response was
                        // received.
                        if (shouldRetry(retry)) {
                            retry++;
                            reconnect(false);
                            continue;
                        }

						// Auth handling comes before redirects, so a 401 is never treated as a
						// redirect and a 3xx is only examined once auth is settled.
						if (!retryWithAuth(authState))
						{
							// a followed redirect starts over with a fresh auth state
							if (handleRedirect())
								continue requestLoop;

							// The status goes out first, then the headers, then the body, and each
							// step needs the one before it.
							int code = connection.getResponseCode();
							reportStatus(code);
							forwardResponseHeaders();
							forwardResponseBody(code);
							break requestLoop;
						}
                    }
                }
            } catch (Exception e) {
                reportError(e);
            } finally {
				if (cfg != null)
					cfg.nativeHandle = 0;
				disconnect();
            }
        }
    }

	/**
	 * Each scheme constant is a bit mask. AUTH_NTLM is 8 | 64 = 72 and AUTH_NEGOTIATE is 4 | 128 =
	 * 132, so tests use & to accept either bit.
	 */
	static private final int AUTH_BASIC = 1;
	static private final int AUTH_NTLM = (1 << 3) | (1 << 6);
	static private final int AUTH_NEGOTIATE = (1 << 2) | (1 << 7);

	/**
	 * authMask holds the schemes the caller allows. authInUse holds the one in effect, where 0
	 * means none is chosen yet.
	 */
	private int authMask;
	private int authInUse;

    /**
     * Accepts any host name for any session. createSslConfig installs it only when allowUntrusted
     * is set.
     */
    private static final HostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Keyed by cacheKey output and accessed only while holding its own monitor.
     */
    private static final Map<String, SslConfig> sslCache = new HashMap<>();

}
