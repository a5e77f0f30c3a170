package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Android's "AndroidKeyStore" KeyStore provider, which Robolectric lacks. Keys are
 * kept in memory by the provider instance (a new instance is an empty store), whatever protection
 * (KeyProtection, a password or none) they were set with, and are read back with any password.
 * A run registers it with Security.addProvider.
 */
public final class AndroidKeyStoreProvider extends Provider {

    private final Map<String, KeyStore.Entry> entries = new LinkedHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Spi(entries);
            }
        });
    }

    static final class Spi extends KeyStoreSpi {
        private final Map<String, KeyStore.Entry> entries;

        Spi(Map<String, KeyStore.Entry> entries) {
            this.entries = entries;
        }

        /**
         * Any stream is ignored here, whereas AndroidKeyStore rejects a non-null stream with
         * IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            entries.put(alias, entry);
        }

        @Override
        public synchronized Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = entries.get(alias);
            if (e instanceof KeyStore.SecretKeyEntry)
                return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            if (e instanceof KeyStore.PrivateKeyEntry)
                return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            return null;
        }

        @Override
        public synchronized Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = entries.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        @Override
        public synchronized Certificate engineGetCertificate(String alias) {
            KeyStore.Entry e = entries.get(alias);
            if (e instanceof KeyStore.TrustedCertificateEntry)
                return ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate();
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificate() : null;
        }

        /**
         * Answers the current time on every call, whereas AndroidKeyStore answers when the entry
         * was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return entries.containsKey(alias) ? new Date() : null;
        }

        /**
         * Throws here, whereas AndroidKeyStore stores a key given with no password.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * AndroidKeyStore throws KeyStoreException here instead of UnsupportedOperationException.
         */
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public synchronized String engineGetCertificateAlias(Certificate cert) {
            for (String alias : entries.keySet())
                if (cert.equals(engineGetCertificate(alias)))
                    return alias;
            return null;
        }

        @Override
        public synchronized void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public synchronized Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public synchronized boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public synchronized int engineSize() {
            return entries.size();
        }

        @Override
        public synchronized boolean engineIsKeyEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.SecretKeyEntry || entries.get(alias) instanceof KeyStore.PrivateKeyEntry;
        }

        @Override
        public synchronized boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }
    }
}
