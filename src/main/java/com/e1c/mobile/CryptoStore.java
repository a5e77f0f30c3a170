/*
 * Keeps one key store shared by the whole process, loaded lazily from the crypto.store file in the
 * data directory and written back by save only after a change. Each CryptoStore instance reads and
 * edits that store through its alias prefix: entries it adds are named prefix, colon, and the
 * lowercase hex SHA-1 of the certificate's encoding, and its lookups skip aliases without that
 * prefix. Certificate and PKCS12 private-key imports and deletions each set the shared dirty flag
 * and clear the SSL cache of HTTPConnectionImpl. loadKeyStore, directly or through create, must
 * succeed before any instance method runs, since those methods use the static keyStore without a
 * null check. Static helpers parse certificates, verify signatures, and copy or export entries
 * into other key stores.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
    /**
     * Shared by every instance; null until loadKeyStore succeeds, and null again after
     * clearKeyStore, so the next load rereads the file.
     */
    private static KeyStore keyStore;
    /**
     * Set by markDirty after each successful change and reset by save; while it is false, save
     * writes nothing.
     */
    private static boolean dirty = false;

    /**
     * Starts every alias this instance creates, and only aliases starting with it are seen by the
     * lookup methods.
     */
    private String aliasPrefix;

    @Keep
    private CryptoStore(String aliasPrefix) {
        this.aliasPrefix = aliasPrefix;
    }

    /**
     * Returns the cached store, or on the first call builds one of the platform default type from
     * the file; the password matters only for that first successful load, and any failure is
     * printed and yields null.
     */
    public static KeyStore loadKeyStore(String keyStorePassword) {
        if (keyStore == null)
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                loadFromFile(ks, keyStorePassword);
                // Assigned only after a successful load, so a failed load leaves keyStore null and
                // is retried on the next call.
                keyStore = ks;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return keyStore;
    }

    @Keep
    public static CryptoStore create(String aliasPrefix, String keyStorePassword) {
        // Gives null instead of an instance when the store cannot be loaded, so no instance exists
        // without a loaded store.
        return loadKeyStore(keyStorePassword) != null ? new CryptoStore(aliasPrefix) : null;
    }

    /**
     * Drops the cached store without saving; dirty keeps its value, but save does nothing while
     * keyStore is null.
     */
    public static void clearKeyStore() {
        keyStore = null;
    }

    @Keep
    public static void save(String keyStorePassword) {
        // Runs only when there are unsaved changes; errors are printed, and dirty is reset whether
        // or not the write succeeded.
        if (dirty && keyStore != null) {
            // Save key store content to file
            File file = new File(Utils.getDataDirectory(), "crypto.store");
            FileOutputStream fos = null;
            try {
                if (keyStore.size() <= 0) {
                    // An empty store removes the file instead of writing an empty one;
                    // loadFromFile then starts an empty store.
                    file.delete();
                } else {
                    if (!file.exists())
                        file.createNewFile();
                    fos = new FileOutputStream(file);
                    // Written with the same password that loadFromFile must later be given to read
                    // the file back.
                    keyStore.store(fos, keyStorePassword.toCharArray());
                }
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            } catch (CertificateException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            dirty = false;
        }
    }

    /**
     * A missing file, or one that ends early with EOFException (an empty file, for example), gives
     * an empty initialized store; a wrong password or other read failure propagates to
     * loadKeyStore.
     */
    private static void loadFromFile(KeyStore ks, String keyStorePassword)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        File file = new File(Utils.getDataDirectory(), "crypto.store");
        FileInputStream fis = null;
        try {
            if (!file.exists()) {
                ks.load(null, null);
                return;
            }
            fis = new FileInputStream(file);
            try {
                ks.load(fis, keyStorePassword.toCharArray());
            } catch (EOFException e) {
                ks.load(null, null);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Prefers an X.509 factory from the given provider and falls back to the default one when that
     * provider offers none; any failure, including a non-X.509 result failing the cast, is
     * rethrown unchanged through sneakyThrow.
     */
    public static X509Certificate parseCertificate(byte[] encoded, Provider provider) throws CertificateException {
        InputStream is = null;
        try {
            CertificateFactory cf = null;
            if (provider != null)
                try {
                    cf = CertificateFactory.getInstance("X.509", provider);
                } catch (CertificateException e) {
                }
            if (cf == null)
                cf = CertificateFactory.getInstance("X.509");
            is = new ByteArrayInputStream(encoded);
            return (X509Certificate) cf.generateCertificate(is);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private static String toHex(byte[] data) {
        char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        // Two characters per byte, so a 20-byte SHA-1 digest becomes a 40-character string.
        StringBuilder sb = new StringBuilder(2 * data.length);
        for (byte b : data) {
            // b is sign-extended to int, and masking before the shift keeps both indexes in
            // 0..15; for example, byte -1 gives 0xF0 >> 4 = 15 and 0x0F = 15, so "ff", and byte 10
            // gives "0a".
            sb.append(hex[(b & 0xF0) >> 4]).append(hex[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Lowercase hex SHA-1 of the given bytes; it is the suffix of every alias aliasFor builds and
     * what the lookups compare alias endings against.
     */
    private static String thumbprint(byte[] encoded) {
        try {
            MessageDigest sha1= MessageDigest.getInstance("SHA-1");
            sha1.update(encoded);
            return toHex(sha1.digest());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private String aliasFor(byte[] encoded) {
        // For prefix "p" and a digest starting 0a ff, this gives "p:0aff..." with 40 hex
        // characters after the colon.
        return aliasPrefix + ':' + thumbprint(encoded);
    }

    /**
     * Called only after a change has been made to keyStore, never before it.
     */
    private void markDirty() {
        dirty = true;
        HTTPConnectionImpl.clearSslCache();
    }

    /**
     * Opens the PKCS12 bytes with one password for both the container and its key, and returns the
     * entry of the first alias in enumeration order that holds a key, or null if none does; load
     * and password errors are rethrown unchecked.
     */
    private KeyStore.Entry loadPkcs12Entry(byte[] encoded, String password) {
        try {
            InputStream is = new ByteArrayInputStream(encoded);
            KeyStore pks = KeyStore.getInstance("PKCS12");
            pks.load(is, password.toCharArray());
            Enumeration<String> e = pks.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (pks.isKeyEntry(alias))
                    return pks.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
        return null;
    }

    /**
     * Copies the certificate of every entry, ignoring prefixes, into dst, replacing any entry with
     * the same alias, while altDst only receives aliases it does not have yet; for a key entry the
     * copied certificate is the first of its chain.
     */
    public static void copyCertificates(KeyStore dst, KeyStore altDst) {
        if (keyStore != null)
            try {
                Enumeration<String> e = keyStore.aliases();
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();
                    Certificate c = keyStore.getCertificate(alias);
                    if (c != null) {
                        dst.setCertificateEntry(alias, c);
                        if (altDst != null && !altDst.containsAlias(alias))
                            altDst.setCertificateEntry(alias, c);
                    }
                }
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Builds a fresh store of the same type holding every entry of every prefix; returns null when
     * no store is loaded, when the copy is empty, or when any entry cannot be read.
     */
    public static KeyStore exportKeyStore(char[] password) {
        if (keyStore != null) {
            try {
                KeyStore dst = KeyStore.getInstance(keyStore.getType());
                if (dst != null) {
                    Enumeration<String> e = keyStore.aliases();
                    KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password);
                    dst.load(null, null);
                    while (e.hasMoreElements()) {
                        String alias = e.nextElement();
                        // The same password both reads each key entry and protects the copy;
                        // certificate entries take no protection.
                        KeyStore.PasswordProtection pp = keyStore.isCertificateEntry(alias) ? null : protection;
                        // A key entry protected by a different password makes getEntry throw,
                        // which ends the whole export with null.
                        KeyStore.Entry entry = keyStore.getEntry(alias, pp);
                        if (!dst.containsAlias(alias))
                            dst.setEntry(alias, entry, pp);
                    }
                    return dst.size() > 0 ? dst : null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Checks the signature against the public key of signingCert using the algorithm name algOID +
     * "WITH" + hashGOST, so "A" and "B" give "AWITHB". A profile provider, when present, supplies
     * both the certificate factory and the Signature. pureData is verified when it is non-null,
     * otherwise nonce. Any exception, such as an unknown algorithm or an unparsable certificate,
     * is printed and reported as false, the same as a signature that does not match.
     */
    @Keep
    public static boolean vs(String algOID, String hashGOST, byte[] signingCert, byte[] nonce,
            byte[] pureData, byte[] signature, CryptoProvider profile) {
        Utils.logDebug("CryptoStore.verifySignature( " + algOID + ", " + hashGOST + " )");
        try {
            Provider provider = profile != null ? profile.provider : null;
            X509Certificate cert = parseCertificate(signingCert, provider);
            boolean valid = false;
            String algorithmName = algOID + "WITH" + hashGOST;
            Signature sig = null;
            if (provider != null)
                sig = Signature.getInstance(algorithmName, provider);
            else
                sig = Signature.getInstance(algorithmName);
            Utils.logDebug("algorithm = " + algorithmName);
            sig.initVerify(cert.getPublicKey());
            sig.update(pureData != null ? pureData : nonce);
            valid = sig.verify(signature);
            Utils.logDebug("sig.verify(signature) = " + valid);
            return valid;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false without change when the alias is already taken, which happens when this
     * certificate is present under this prefix as either a certificate or a key entry; parse and
     * store errors are printed and rethrown unchecked.
     */
    @Keep
    public boolean importCertificate(byte[] encoded) {
        try {
            try {
                X509Certificate cert = parseCertificate(encoded, keyStore.getProvider());
                String alias = aliasFor(encoded);
                if (keyStore.containsAlias(alias))
                    return false;
                keyStore.setCertificateEntry(alias, cert);
                markDirty();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public boolean deleteCertificate(byte[] thumbprint, boolean privateKeyOnly) {
        try {
            try {
                // The alias is the prefix plus the SHA-1 of the argument bytes, so it matches only
                // the entry whose certificate encoding is exactly these bytes.
                String alias = aliasFor(thumbprint);
                if (!keyStore.containsAlias(alias))
                    return false;
                // Removes a certificate entry only when privateKeyOnly is false and a key entry
                // only when it is true; any other combination returns false and leaves the entry
                // in place.
                if (keyStore.isCertificateEntry(alias) && !privateKeyOnly || keyStore.isKeyEntry(alias) && privateKeyOnly) {
                    keyStore.deleteEntry(alias);
                    markDirty();
                    return true;
                }
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public boolean importCryptoKeysContainer(byte[] data, String containerPassword, char[] certPassword) {
        try {
            try {
                // Only the first key entry of the container is taken; a container without one
                // returns false.
                KeyStore.Entry entry = loadPkcs12Entry(data, containerPassword);
                if (entry == null)
                    return false;
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                // The alias comes from the entry's own certificate, so a later importCertificate
                // of that same certificate under this prefix returns false.
                String alias = aliasFor(pke.getCertificate().getEncoded());
                if (keyStore.containsAlias(alias))
                    return false;
                // The key is stored under an empty password, the one createSignatureByCertificate
                // and getKeyByAlias read keys back with.
                KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection("".toCharArray());
                keyStore.setEntry(alias, entry, pp);
                markDirty();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public boolean deleteCryptoKeysContainer(byte[] data, String containerPassword) {
        try {
            try {
                // The container is opened again only to work out the alias it was stored under, so
                // the same data and password used at import are needed.
                KeyStore.Entry entry = loadPkcs12Entry(data, containerPassword);
                if (entry == null)
                    return false;
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                String alias = aliasFor(pke.getCertificate().getEncoded());
                if (!keyStore.containsAlias(alias))
                    return false;
                // A plain certificate entry under the same alias is left alone; only a key entry
                // is removed.
                if (!keyStore.isKeyEntry(alias))
                    return false;
                keyStore.deleteEntry(alias);
                markDirty();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public byte[][] getCertificates() {
        // Returns a flat array of pairs: for each prefixed entry with a certificate, its encoding
        // and then an empty array for a key entry or null for a certificate entry, so two
        // certificate entries give [c1, null, c2, null]. Errors give null.
        try {
            Enumeration<String> e = keyStore.aliases();
            ArrayList<Object> list = new ArrayList<Object>();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (!alias.startsWith(aliasPrefix))
                    continue;
                Certificate c = keyStore.getCertificate(alias);
                if (c != null) {
                    list.add(c.getEncoded());
                    list.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
                }
            }
            return list.toArray(new byte[list.size()][]);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (CertificateEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Keep
    public byte[] findByThumbprint(byte[] thumbprint) {
        try {
            // Matches when the argument is the raw SHA-1 digest that aliasFor hex-encoded; the
            // first prefixed alias ending with it wins, and no match gives null.
            String hexThumb = toHex(thumbprint);
            Enumeration<String> e = keyStore.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (!alias.startsWith(aliasPrefix))
                    continue;
                if (alias.endsWith(hexThumb)) {
                    Certificate c = keyStore.getCertificate(alias);
                    return c.getEncoded();
                }
            }
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (CertificateEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Find the certificates by Serial Number
     *
     * @param encodedSerial
     *            the certificate Serial Number
     * @param strIssuer
     *            optional part of the issuer name
     * @return the encoded certificates
     */
    @Keep
    public byte[][] findBySerialNumber(byte[] encodedSerial, String strIssuer) {
        // A null or empty issuer turns the issuer filter off.
        boolean hasIssuer = strIssuer != null && strIssuer.length() > 0;
        try {
            // The bytes are read as a big-endian two's-complement number, so {0x00, 0x80} is 128
            // while {0x80} alone is -128.
            BigInteger serialNumber = new BigInteger(encodedSerial);
            Enumeration<String> e = keyStore.aliases();
            ArrayList<Object> list = new ArrayList<Object>();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (!alias.startsWith(aliasPrefix))
                    continue;
                X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                // Issuer matching is a case-sensitive substring test on the issuer DN string.
                if (c != null && c.getSerialNumber().equals(serialNumber) &&
                        (!hasIssuer || c.getIssuerDN().getName().contains(strIssuer)))
                        list.add(c.getEncoded());
            }
            return list.toArray(new byte[list.size()][]);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (CertificateEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Keep
    public byte[][] findBySubject(String strSubject) {
        try {
            // Keeps each prefixed certificate whose subject DN string contains strSubject; an
            // empty strSubject matches all of them.
            Enumeration<String> e = keyStore.aliases();
            ArrayList<Object> list = new ArrayList<Object>();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (!alias.startsWith(aliasPrefix))
                    continue;
                X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                if (c != null && c.getSubjectDN().getName().contains(strSubject))
                    list.add(c.getEncoded());
            }
            return list.toArray(new byte[list.size()][]);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (CertificateEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Keep
    public Signature createSignatureByCertificate(byte[] signingCert, String algorithm, CryptoProvider profile)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Finds the first prefixed alias ending with the certificate's SHA-1 and reads its key
        // with the empty password used at import. The result is a Signature ready for update and
        // sign, or null when no key is found or the algorithm is unknown. A certificate-only entry
        // under that alias has no key, so it also gives null.
        String thumbprint = thumbprint(signingCert);
        PrivateKey privateKey = null;
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            if (!alias.startsWith(aliasPrefix))
                continue;
            if (alias.endsWith(thumbprint)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
                break;
            }
        }
        Signature signature = null;
        if (privateKey != null)
            try {
                signature = profile != null && profile.provider != null ?
                    Signature.getInstance(algorithm, profile.provider) : Signature.getInstance(algorithm);
                signature.initSign(privateKey);
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
        return signature;
    }

    //--- keys

    @Keep
    public byte[][] findAllWithPrivateKey(Object handle[]) {
        try {
            // Lists the certificate of every key entry across all prefixes and stores their
            // aliases in handle[0] in the same order, so getKeyByAlias(handle, i) returns the key
            // for the i-th certificate. handle needs at least one slot, and any error returns
            // null.
            Enumeration<String> e = keyStore.aliases();
            ArrayList<Object> list = new ArrayList<Object>();
            ArrayList<Object> aliases = new ArrayList<Object>();
            while (e.hasMoreElements()) {
               String alias = e.nextElement();
               if (keyStore.isKeyEntry(alias)) {
                   X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                   list.add(c.getEncoded());
                   aliases.add(alias);
               }
            }
            handle[0] = aliases;
            return list.toArray(new byte[list.size()][]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Keep
    Object getKeyByAlias(Object handle[], int index) {
        // handle must come from findAllWithPrivateKey; an index outside that list throws, while a
        // failure reading the key is printed and gives null.
        ArrayList<Object> aliases = (ArrayList<Object>)handle[0];
        String alias = (String)aliases.get(index);
        PrivateKey key = null;
        try {
            key = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return key;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T passes the original exception on unchanged; the method never
        // returns normally, and callers write throw sneakyThrow(t) only to end the statement.
        throw (T) thrown;
    }

}
