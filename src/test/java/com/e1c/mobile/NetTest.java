package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.webkit.CookieManager;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import nativecore.NativeCore;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** HTTP(S), WebSocket, raw TLS socket and network information, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTest extends AppRun {
    /**
     * Prefixes for the names under which NativeCore records callbacks from HTTPConnectionImpl and
     * WebSocketClientConnection, for example H + "NativeWriteResult".
     */
    static final String H = "HTTPConnectionImpl.", W = "WebSocketClientConnection.";
    /**
     * The one password for every generated PKCS#12 file and key entry; pair() and send() pass the
     * same text as a String.
     */
    static final char[] PW = "changeit".toCharArray();
    /**
     * ISO maps each char to exactly one byte, so the raw HTTP text written by serve() and
     * response() has as many bytes as chars. LE is the UTF-16LE encoding that NTLM applies to
     * passwords and names.
     */
    static final Charset ISO = StandardCharsets.ISO_8859_1, LE = StandardCharsets.UTF_16LE;
    /** trusted: in the platform trust store; other: trusted by nobody; client: a client key. */
    static KeyStore trusted, other, client;
    static File dir;
    /**
     * Per-test servers that daemon() and wsServer() register and stopServers() closes.
     */
    final List<Closeable> servers = new ArrayList<>();

    /**
     * Runs once before all tests: generates the three key pairs and makes a PKCS#12 trust store
     * holding only the "trusted" certificate. It then sets the javax.net.ssl.trustStore*
     * properties so that default trust managers accept servers keyed by trusted and reject those
     * keyed by other.
     */
    @BeforeClass
    public static void certificates() throws Exception {
        dir = java.nio.file.Files.createTempDirectory("net").toFile();
        trusted = pair("trusted");
        other = pair("other");
        client = pair("client");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("a", cert(trusted));
        ts.store(new FileOutputStream(new File(dir, "trust.p12")), PW);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A key pair for 127.0.0.1 made by keytool. */
    static KeyStore pair(String name) throws Exception {
        File f = new File(dir, name + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA",
                "-dname", "CN=" + name, "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Drains the merged output before waitFor() so the child cannot block on a full pipe; a
        // non-zero exit fails the test at once.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(f), PW);
        return ks;
    }

    /**
     * Each keystore from pair() is self-signed under the alias "k", so this certificate is both
     * its leaf and its own issuer.
     */
    static X509Certificate cert(KeyStore ks) throws Exception {
        return (X509Certificate) ks.getCertificate("k");
    }

    /** A Conscrypt server context with the key of ks, trusting trust (when not null). */
    static SSLContext tls(KeyStore ks, KeyStore trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With trust null the factory loads the default store, but the ternary below passes null
        // trust managers, so the context falls back to the platform defaults.
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), trust == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }

    @After
    public void stopServers() throws Exception {
        // Closing a ServerSocket makes the accept() in serve() throw, and its loop then stops
        // because isClosed() is true.
        for (Closeable c : servers)
            c.close();
        // Drops the TLS configurations HTTPConnectionImpl cached during the test, so one test's
        // certificates and settings are not reused by the next.
        HTTPConnectionImpl.clearSslCache();
    }

    /** One request as the server read it: the head (request line and headers), the body, the peer's certificate. */
    static final class Req {
        String head;
        byte[] body;
        java.security.cert.Certificate peer;

        /**
         * Matches "name:" case-insensitively at the start of each head line and returns the first
         * value trimmed, or null when absent. For example, with "Content-Length: 10" in the head,
         * header("content-length") returns "10".
         */
        String header(String name) {
            for (String line : head.split("\r\n"))
                if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                    return line.substring(name.length() + 1).trim();
            return null;
        }
    }

    /**
     * The thread is a daemon so that a server still blocked in accept() never keeps the JVM alive;
     * the server is also registered for closing after the test.
     */
    void daemon(Closeable server, Runnable run) {
        servers.add(server);
        Thread t = new Thread(run);
        t.setDaemon(true);
        t.start();
    }

    /** Serves each connection on ss (one request each) with what the handler answers; the requests are kept. */
    List<Req> serve(ServerSocket ss, Function<Req, String> handler) {
        // Synchronized because the server thread adds to it while the test thread reads it.
        List<Req> requests = Collections.synchronizedList(new ArrayList<>());
        daemon(ss, () -> {
            // Connections are served one at a time. Any exception, such as a read timeout or a
            // client dropping the handshake, is swallowed so that the loop goes on to the next
            // accept().
            while (!ss.isClosed())
                try (Socket s = ss.accept()) {
                    // Keeps a client that sends nothing from holding the single server thread
                    // forever.
                    s.setSoTimeout(5000);
                    Req r = new Req();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads byte by byte until the blank line that ends the headers, so no byte of
                    // the body is consumed into the head.
                    for (int b; !head.toString().endsWith("\r\n\r\n") && (b = s.getInputStream().read()) >= 0; )
                        head.write(b);
                    r.head = head.toString();
                    // Reads exactly Content-Length bytes, or none when the header is missing;
                    // chunked bodies are not understood.
                    r.body = s.getInputStream().readNBytes(r.header("Content-Length") == null ? 0 : Integer.parseInt(r.header("Content-Length")));
                    // Peer certificates are asked for only when the server demanded client
                    // authentication, because otherwise the session has none.
                    if (s instanceof SSLSocket && ((SSLSocket) s).getNeedClientAuth())
                        r.peer = ((SSLSocket) s).getSession().getPeerCertificates()[0];
                    requests.add(r);
                    String answer = handler.apply(r);
                    // A null answer writes nothing; the try-with-resources then closes the socket,
                    // which the client sees as an empty reply.
                    if (answer != null)
                        s.getOutputStream().write(answer.getBytes(ISO));
                } catch (Exception ignored) {
                }
        });
        return requests;
    }

    static ServerSocket plain() throws IOException {
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    static ServerSocket secure(KeyStore key, KeyStore trust) throws Exception {
        SSLServerSocket ss = (SSLServerSocket) tls(key, trust).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Client certificates are required exactly when a trust store for them is given.
        ss.setNeedClientAuth(trust != null);
        return ss;
    }

    static String response(String status, String headers, String body) {
        // Content-Length counts chars, which equals bytes because serve() writes with ISO.
        // Connection: close means one request per connection, which matches serve().
        return "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    static String url(ServerSocket ss, String path) {
        // The scheme follows the socket type, so secure() servers get https URLs.
        return (ss instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + ss.getLocalPort() + path;
    }

    static String body(long h) {
        StringBuilder sb = new StringBuilder();
        // Joins, in call order, every NativeWriteResult chunk for handle h, taking only the first
        // arg(2) bytes of each buffer.
        for (NativeCore.Call c : NativeCore.calls(H + "NativeWriteResult"))
            if ((long) c.arg(0) == h)
                sb.append(new String((byte[]) c.arg(1), 0, (int) c.arg(2), ISO));
        return sb.toString();
    }

    /** The statuses and "message/code" errors native got for h. */
    static List<Object> results(long h) {
        List<Object> r = new ArrayList<>();
        // A status callback has two args (handle, status) and an error has three (handle, message,
        // code). For example, a refused connect on handle 2 becomes "Connection refused/7".
        for (NativeCore.Call c : NativeCore.calls())
            if ((c.name.endsWith("ResultStatus") || c.name.endsWith("NativeError")) && (long) c.arg(0) == h)
                r.add(c.args.length == 2 ? c.arg(1) : c.arg(1) + "/" + c.arg(2));
        return r;
    }

    /** Native's request: create, a header, a body, then send with the given TLS settings. */
    static HTTPConnectionImpl send(long h, String url, String method, byte[] body, byte[] pfx, boolean untrusted, byte[][] certs) {
        HTTPConnectionImpl c = HTTPConnectionImpl.create(h, url, method);
        c.addRequestHeader("X-A", "1");
        c.setBody(body);
        // The PKCS#12 password is passed only with a PKCS#12. The third argument stays false here,
        // and the fourth is the untrusted flag.
        c.sendRequest(pfx, pfx == null ? null : "changeit", false, untrusted, null, certs);
        return c;
    }

    static boolean await(BooleanSupplier c) throws InterruptedException {
        // Polls every 20 ms for up to 250 rounds, about 5 s. It returns one final evaluation so
        // the caller can assert on it.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++)
            Thread.sleep(20);
        return c.getAsBoolean();
    }

    @Test
    public void httpRequestsReportStatusHeadersAndBody() throws Exception {
        // Primes the stub to answer true to every NativeWriteResult call.
        NativeCore.answer(H + "NativeWriteResult", a -> true);
        ServerSocket ss = plain();
        // GET /missing gets an empty 404 and any other GET gets 25000 'z'. Other methods get
        // "length:first three bytes", so the 10-byte POST yields "10:012". Every answer echoes X-A
        // back as X-Echo.
        List<Req> got = serve(ss, r -> r.head.startsWith("GET /missing") ? response("404 Not Found", "", "")
                : response("200 OK", "X-Echo: " + r.header("X-A") + "\r\n", r.head.startsWith("GET") ? "z".repeat(25000) : r.body.length + ":" + new String(r.body, 0, 3)));
        send(1, url(ss, "/a"), "GET", null, null, false, null);
        send(2, url(ss, "/p"), "POST", "0123456789".getBytes(), null, false, null);
        // The PUT body is streamed from a native file: handle 77 is primed with 3000 'f', so the
        // server answers "3000:fff".
        HTTPConnectionImpl file = HTTPConnectionImpl.create(3, url(ss, "/f"), "PUT");
        NativeCore.put(77L, "Contents", "f".repeat(3000).getBytes());
        file.setBodyFromFile(new NativeFileInputStream(77), 3000);
        file.setTimeout(3000);
        file.sendRequest(null, null, false, false, null, null);
        send(4, url(ss, "/missing"), "GET", null, null, false, null);

        assertEquals(List.of(200), results(1));
        assertEquals(25000, body(1).length());
        assertTrue(NativeCore.calls(H + "NativeAddResponseHeader").stream().anyMatch(c -> c.arg(1).equals("X-Echo: 1")));
        assertEquals("10:012", body(2));
        assertEquals("3000:fff", body(3));
        // Each send returns only after its exchange, so requests arrive in call order and index 2
        // is the PUT.
        assertTrue(got.get(2).head.startsWith("PUT /f"));
        // an error status with an empty body is a status, not an error
        assertEquals(List.of(404), results(4));
    }

    @Test
    public void httpErrorsCarryTheirCodes() throws Exception {
        ServerSocket silent = plain(), closed = plain();
        // The handler stalls for 1500 ms and answers nothing, which outlasts the 300 ms timeout
        // set below.
        serve(silent, r -> {
            sleep(1500);
            return null;
        });
        // Closing at once leaves a port with no listener, so connecting to it is refused.
        closed.close();
        HTTPConnectionImpl slow = HTTPConnectionImpl.create(1, url(silent, "/"), "GET");
        slow.setTimeout(300);
        slow.sendRequest(null, null, false, false, null, null);
        send(2, url(closed, "/"), "GET", null, null, false, null);
        // "htp:/x" is not a URL the connection can open, and it is reported as an error rather
        // than thrown.
        HTTPConnectionImpl.create(3, "htp:/x", "GET").sendRequest(null, null, false, false, null, null);
        assertEquals(List.of("Read timed out/28"), results(1));
        assertEquals(List.of("Connection refused/7"), results(2));
        assertEquals(List.of("unknown protocol: htp/90"), results(3));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The server challenge placed in type2() and used again by type3(); both must see the same
     * bytes.
     */
    static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

    /** An NTLM type-2 message: flags with target info, CHALLENGE, target info DOM/SRV/timestamp. */
    static String type2() throws IOException {
        ByteArrayOutputStream ti = new ByteArrayOutputStream(), m = new ByteArrayOutputStream();
        // Builds the target info that the existing comment lists: IDs 2 and 1 carry the names and
        // ID 7 the timestamp.
        HTTPConnectionImpl.NtlmFields f = new HTTPConnectionImpl.NtlmFields();
        f.setString(2, "DOM");
        f.setString(1, "SRV");
        f.setLong(7, 5L);
        f.write(ti);
        // The constant signature comes first. The 64-bit 2 fills bytes 8 to 15, which hold message
        // type 2 and an empty target-name length pair, and the next int32 is that name's offset.
        HTTPConnectionImpl.writeInt64(m, 0x005053534D4C544EL);
        HTTPConnectionImpl.writeInt64(m, 2);
        HTTPConnectionImpl.writeInt32(m, 0);
        // Only the target-info flag is set, which tells the client to read the target-info buffer
        // written below.
        HTTPConnectionImpl.writeInt32(m, 0x00800000);
        m.write(CHALLENGE);
        HTTPConnectionImpl.writeInt64(m, 0);
        // Puts the size into both 16-bit halves as length and maximum length. For example, a
        // 30-byte ti gives 0x001E001E.
        HTTPConnectionImpl.writeInt32(m, ti.size() * 0x10001);
        // Offset of ti: the header is 8+8+4+4+8+8+4+4 = 48 bytes, so ti follows it directly.
        HTTPConnectionImpl.writeInt32(m, 48);
        ti.writeTo(m);
        return Base64.getEncoder().encodeToString(m.toByteArray());
    }

    /** Checks an NTLMv2 type-3 message for DOM\\user with password pw; answers the blob's time in ms, or -1. */
    static long type3(byte[] m) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        // The NT response buffer has its 16-bit length at offset 20 and its 32-bit offset at 24.
        byte[] nt = Arrays.copyOfRange(m, b.getInt(24), b.getInt(24) + b.getShort(20));
        Mac mac = Mac.getInstance("HmacMD5");
        // The key is MD4 of the UTF-16LE password, from the Bouncy Castle provider. Keying
        // HMAC-MD5 with it over "USERDOM" gives the NTLMv2 hash for user "user" in domain DOM.
        mac.init(new SecretKeySpec(MessageDigest.getInstance("MD4", "BC").digest("pw".getBytes(LE)), "HmacMD5"));
        mac.init(new SecretKeySpec(mac.doFinal("USERDOM".getBytes(LE)), "HmacMD5"));
        mac.update(CHALLENGE);
        // The first 16 bytes of the NT response must equal HMAC-MD5 of the challenge followed by
        // the rest of the response, the blob.
        boolean ok = Arrays.equals(mac.doFinal(Arrays.copyOfRange(nt, 16, nt.length)), Arrays.copyOf(nt, 16));
        // The blob's timestamp is at blob offset 8, which is response offset 24. Its 100-ns count
        // is divided by 10,000 to get ms, and the offset from the FILETIME epoch to the Unix epoch
        // is subtracted.
        return ok ? ByteBuffer.wrap(nt, 24, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() / 10_000L - 11644473600000L : -1;
    }

    @Test
    public void authenticationFollowsTheServersScheme() throws Exception {
        long[] stamp = {0};
        ServerSocket ss = plain();
        serve(ss, r -> {
            // The path picks the scheme the server asks for: /neg Negotiate, /ntlm NTLM, anything
            // else Basic.
            String auth = r.header("Authorization"), scheme = r.head.contains("/neg") ? "Negotiate" : r.head.contains("/ntlm") ? "NTLM" : "Basic";
            try {
                if (auth == null)
                    return response("401 Unauthorized", "WWW-Authenticate: " + scheme + (scheme.equals("Basic") ? " realm=\"x\"" : "") + "\r\n", "");
                // Only this exact Basic credential succeeds; any other credential falls through to
                // the NTLM parsing below.
                if (auth.equals("Basic dXNlcjpwdw=="))
                    return response("200 OK", "", "basic");
                // Strips the scheme name and its space, for example "NTLM ", before decoding the
                // token.
                byte[] m = Base64.getDecoder().decode(auth.substring(scheme.length() + 1));
                // Byte 8 is the message type. A type-1 message is answered with the type-2
                // challenge, and anything else is checked as a type-3.
                if (m[8] == 1)
                    return response("401 Unauthorized", "WWW-Authenticate: " + scheme + " " + type2() + "\r\n", "");
                stamp[0] = type3(m);
                // type3() returns -1 on a bad proof, which gives a 403. A good proof returns the
                // scheme name as the body, so handles 2 and 3 read "NTLM" and "Negotiate".
                return stamp[0] > 0 ? response("200 OK", "", scheme) : response("403 Forbidden", "", "");
            } catch (Exception e) {
                return response("500 Error", "", e.toString());
            }
        });
        NativeCore.answer(H + "NativeWriteResult", a -> true);
        // Each row is a path, the auth value given to setAuth(), and the user name. The test
        // expects the same value back through NativeSetEffectiveAuth once the request succeeds.
        String[][] cases = {{"/basic", "1", "user"}, {"/ntlm", "72", "DOM\\user"}, {"/neg", "132", "DOM\\user"}};
        for (int i = 0; i < cases.length; i++) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(i + 1, url(ss, cases[i][0]), "GET");
            c.setAuth(Integer.parseInt(cases[i][1]), 0, cases[i][2], "pw");
            c.sendRequest(null, null, false, false, null, null);
            assertEquals(List.of(200), results(i + 1));
            assertEquals(Integer.parseInt(cases[i][1]), NativeCore.last(H + "NativeSetEffectiveAuth").arg(1));
        }
        assertEquals("NTLMNegotiate", body(2) + body(3));
        // The MD4 of the password is requested from native, given the UTF-16LE password bytes.
        assertArrayEquals("pw".getBytes(LE), (byte[]) NativeCore.last(H + "NativeCalcMD4").arg(0));
        // the blob's FILETIME is the time of the request (the app's clock)
        assertEquals(ShadowSystem.currentTimeMillis(), stamp[0], 1000);
    }

    @Test
    public void httpsTrustsThePlatformTheExtraCertificatesOrAnything() throws Exception {
        NativeCore.answer(H + "NativeWriteResult", a -> true);
        // good is keyed by the certificate in the default trust store; bad is keyed by one no
        // store holds.
        ServerSocket good = secure(trusted, null), bad = secure(other, null);
        serve(good, r -> response("200 OK", "", "good"));
        serve(bad, r -> response("200 OK", "", "bad"));
        send(1, url(good, "/"), "GET", null, null, false, null);
        send(2, url(bad, "/"), "GET", null, null, false, null);
        // Supplying the other certificate as an extra trusted certificate lets handle 3 pass where
        // handle 2 failed.
        send(3, url(bad, "/"), "GET", null, null, false, new byte[][] {cert(other).getEncoded()});
        // The untrusted flag skips the server check entirely.
        send(4, url(bad, "/"), "GET", null, null, true, null);
        assertEquals(List.of(200), results(1));
        // An untrusted server ends in an error whose code is 60.
        assertTrue(results(2).get(0).toString().endsWith("/60"));
        // the same settings with other extra certificates are another configuration
        assertEquals(List.of(200), results(3));
        assertEquals(List.of(200), results(4));
        // a list of CAs for a client certificate turns no server check off
        HTTPConnectionImpl.create(7, url(bad, "/"), "GET").sendRequest(null, null, false, false, new byte[][] {cert(trusted).getIssuerX500Principal().getEncoded()}, null);
        assertTrue(results(7).get(0).toString().endsWith("/60"));
        // Clears the TLS configurations cached by the sends above; the private static map sslCache
        // must then be empty.
        HTTPConnectionImpl.clearSslCache();
        assertTrue(((Map<?, ?>) ReflectionHelpers.getStaticField(HTTPConnectionImpl.class, "sslCache")).isEmpty());

        // a client key from a PKCS#12, chosen by native among the CAs the server names
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // The server trusts only the self-signed client certificate, so that certificate's subject
        // is the one CA name the server offers. The native chooser must receive that name as
        // cas[0].
        trust.setCertificateEntry("c", cert(client));
        ServerSocket ss = secure(trusted, trust);
        List<Req> got = serve(ss, r -> response("200 OK", "", "hello"));
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        client.store(pfx, PW);
        send(5, url(ss, "/"), "GET", null, pfx.toByteArray(), false, null);
        assertEquals(List.of(200), results(5));
        assertEquals(cert(client), got.get(0).peer);
        byte[][] cas = (byte[][]) NativeCore.last(H + "NativeChooseClientCertificate").arg(1);
        assertArrayEquals(cert(client).getSubjectX500Principal().getEncoded(), cas[0]);

        // the same key from the app store, beside two CA certificates
        App.sActivity = Robolectric.buildActivity(App.class).get();
        CryptoStore.clearKeyStore();
        CryptoStore s = CryptoStore.create("t", "pw");
        // The container brings one key entry and each import brings one certificate, so three
        // entries are expected.
        assertTrue(s.importCryptoKeysContainer(pfx.toByteArray(), "changeit", null) && s.importCertificate(cert(trusted).getEncoded()) && s.importCertificate(cert(other).getEncoded()));
        assertEquals(3, CryptoStore.exportKeyStore(new char[0]).size());
        // With the third flag true the client key comes from the app's CryptoStore rather than a
        // PKCS#12, and the server must see the same client certificate.
        HTTPConnectionImpl.create(6, url(ss, "/"), "GET").sendRequest(null, null, true, false, null, null);
        assertEquals(List.of(200), results(6));
        assertEquals(cert(client), got.get(1).peer);
        // Empties the app store again so that no later test finds these entries.
        CryptoStore.clearKeyStore();
    }

    @Test
    public void lastAllowedRedirectIsSentAsTheRequest() throws Exception {
        NativeCore.answer(H + "NativeWriteResult", a -> true);
        // The redirect target uses the untrusted other key, which is why the request is sent with
        // untrusted true.
        ServerSocket tls = secure(other, null), ss = plain();
        List<Req> got = serve(tls, r -> response("200 OK", "", r.header("X-A") + ":" + new String(r.body)));
        serve(ss, r -> response("302 Found", "Location: " + url(tls, "/ok") + "\r\n", ""));
        HTTPConnectionImpl c = HTTPConnectionImpl.create(1, url(ss, "/r"), "POST");
        // One redirect is allowed, so the 302 is followed exactly once.
        c.setRedirectsNum(1);
        c.addRequestHeader("X-A", "1");
        c.setBody("body".getBytes());
        c.sendRequest(null, null, false, true, null, null);
        assertEquals(List.of(200), results(1));
        assertEquals("1:body", body(1));
        // The followed request is still a POST and carries the original X-A header and body, as
        // "1:body" shows.
        assertTrue(got.get(0).head.startsWith("POST /ok"));
    }

    @Test
    public void clearCookiesEmptiesTheWebViewCookies() {
        CookieManager.getInstance().setCookie("http://127.0.0.1", "a=1");
        CookieManager.getInstance().setCookie("http://127.0.0.1", "b=2");
        HTTPConnectionImpl.clearCookies();
        // clearCookies() removes every cookie that was set, so none remain for the host.
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1"));
    }

    /** A WebSocket server that greets with "hello" and {1,2,3}, and closes with "bye-reason" on "bye"; got keeps what it receives. */
    String wsServer(SSLContext ctx, List<Object> got) throws Exception {
        // Released in onStart(), so the returned URL is not used before the server is listening.
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer s = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake h) {
                conn.send("hello");
                conn.send(new byte[] {1, 2, 3});
            }

            public void onMessage(WebSocket conn, String message) {
                got.add(message);
                if (message.equals("bye"))
                    conn.close(1000, "bye-reason");
            }

            public void onMessage(WebSocket conn, ByteBuffer message) {
                // Binary frames are recorded by length, so the client's {9, 8} appears as 2.
                got.add(message.remaining());
            }

            public void onStart() {
                started.countDown();
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }
        };
        if (ctx != null)
            s.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        s.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Registered as a Closeable so stopServers() stops it, waiting up to 1000 ms.
        servers.add(() -> {
            try {
                s.stop(1000);
            } catch (InterruptedException ignored) {
            }
        });
        return (ctx == null ? "ws" : "wss") + "://127.0.0.1:" + s.getPort();
    }

    @Test
    public void webSocketsDeliverTextBinaryAndClose() throws Exception {
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        String[] urls = {wsServer(null, got), wsServer(tls(trusted, null), got)};
        for (int h = 1; h <= 2; h++) {
            // Copied to an effectively final local for use in the lambdas below.
            long handle = h;
            WebSocketClientConnection c = WebSocketClientConnection.connect(urls[h - 1], h);
            // NativeCore keeps calls from earlier iterations, so the count reaching the handle
            // number means this connection's greeting has arrived.
            assertTrue(await(() -> NativeCore.calls(W + "NativeOnWebSocketOnBinaryMessageEvent").size() == handle));
            c.send("ping");
            c.send(new byte[] {9, 8});
            c.send("bye");
            assertTrue(await(() -> NativeCore.calls(W + "NativeOnWebSocketClose").size() == handle));
            // Sent after the close; "late" must never reach the server, as the list checked below
            // shows.
            c.send("late");
        }
        StringBuilder expected = new StringBuilder();
        for (int h = 1; h <= 2; h++)
            expected.append(String.format("OnOpenEvent(%d)OnMessageEvent(%d, \"hello\")OnBinaryMessageEvent(%d, [1, 2, 3])"
                    + "Close(%d, \"bye-reason\")Error(%d, null)", h, h, h, h, h));
        // The complete callback log must match, so any extra, missing or reordered native callback
        // fails the test.
        assertEquals(expected.toString(), NativeCore.calls().stream().map(c -> c.toString().replace(W + "NativeOnWebSocket", "")).reduce("", String::concat));
        // Each connection delivers "ping", the 2-byte binary and "bye", in that order, and nothing
        // after the close.
        assertEquals(List.of("ping", 2, "bye", "ping", 2, "bye"), got);
    }

    @Test
    public void webSocketErrorsAndClose() throws Exception {
        // A string that is not a URI gives null instead of a connection.
        assertNull(WebSocketClientConnection.connect("not a uri", 1));
        ServerSocket closed = plain();
        closed.close();
        WebSocketClientConnection.connect("ws://127.0.0.1:" + closed.getLocalPort(), 2);
        // A refused connect still ends with a Close callback, after an Error carrying the message.
        assertTrue(await(() -> NativeCore.calls(W + "NativeOnWebSocketClose").size() == 1));
        assertEquals("Connection refused", NativeCore.last(W + "NativeOnWebSocketError").arg(1));
        WebSocketClientConnection c = WebSocketClientConnection.connect(wsServer(null, new ArrayList<>()), 3);
        assertTrue(await(() -> NativeCore.calls(W + "NativeOnWebSocketOnBinaryMessageEvent").size() == 1));
        // after close native hears no more of it
        c.close();
        // Leaves time for any late callback; the Close count must stay at the single one from the
        // refused connect.
        Thread.sleep(300);
        assertEquals(1, NativeCore.calls(W + "NativeOnWebSocketClose").size());
    }

    @Test
    public void tlsSocketEchoes() throws Exception {
        ServerSocket good = secure(trusted, null), bad = secure(other, null);
        for (ServerSocket ss : new ServerSocket[] {good, bad})
            daemon(ss, () -> {
                try (Socket s = ss.accept()) {
                    // Echoes each chunk straight back until the client closes.
                    byte[] b = new byte[64];
                    for (int n; (n = s.getInputStream().read(b)) > 0; )
                        s.getOutputStream().write(b, 0, n);
                } catch (IOException ignored) {
                }
            });
        SimpleSSLSocket s = new SimpleSSLSocket();
        // Reading before Connect fails with -1.
        assertEquals(-1, s.ReadBytes(new byte[4], 4));
        // Fails because bad is keyed by a certificate the default trust store lacks.
        assertFalse(new SimpleSSLSocket().Connect("127.0.0.1", bad.getLocalPort()));
        assertTrue(s.Connect("127.0.0.1", good.getLocalPort()));
        assertEquals(4, s.SendBytes("PING".getBytes(), 4));
        byte[] buf = new byte[16];
        assertEquals(4, s.ReadBytes(buf, 16));
        assertEquals("PING", new String(buf, 0, 4));
        assertEquals(6, s.SendBytes("HELLO!".getBytes(), 6));
        // a worker failing with other than IOException reports -1 instead of leaving the caller waiting
        Future<Integer> f = Executors.newSingleThreadExecutor().submit(() -> s.SendBytes(new byte[2], 5));
        assertEquals(-1, (int) f.get(5, TimeUnit.SECONDS));
        s.Disconnect();
        // Disconnect takes effect asynchronously, so the test polls until neither direction is
        // available.
        assertTrue(await(() -> !s.isReadable() && !s.isWritable()));
    }

    @Test
    public void networkInformationFollowsTheActiveNetwork() {
        App.sActivity = Robolectric.buildActivity(App.class).get();
        ConnectivityManager cm = App.sActivity.getSystemService(ConnectivityManager.class);
        InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();
        // The arguments are detailed state, type, subtype, availability and state. Type 0 with
        // subtype 13 is kept in lte for reuse below.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 0, 13, true, State.CONNECTED);
        // Each row is the active NetworkInfo followed by the expected connection type, speed and
        // roaming value. For example, type 0 with subtype 2 expects 0, 75 and 1, and no network or
        // a disconnected one expects -1, 0 and 2.
        Object[][] cases = {{ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, State.CONNECTED), 1, 2000, 2},
                {lte, 0, 15000, 1}, {ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 0, 2, true, State.CONNECTED), 0, 75, 1},
                {null, -1, 0, 2}, {ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, 1, 0, true, State.DISCONNECTED), -1, 0, 2}};
        for (Object[] c : cases) {
            // info is built once and queried again after each change, so it must read the active
            // network on every call.
            shadowOf(cm).setActiveNetworkInfo((NetworkInfo) c[0]);
            assertArrayEquals(new int[] {(int) c[1], (int) c[2], (int) c[3]},
                    new int[] {info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage()});
        }
        // The same LTE info, now roaming, changes the roaming result from 1 to 0.
        lte.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(lte);
        assertEquals(0, info.getRoamingUsage());
    }
}
