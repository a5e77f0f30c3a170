/*
 * Robolectric tests for the app's certificate store, crypto provider, signature checks and
 * biometric features, which check return codes and the arguments that reach native code. Each test
 * builds its own RSA keys and DER certificates with BouncyCastle's ASN.1 classes, then calls
 * CryptoStore, CryptoProvider or Biometrics directly. start() runs before each test and clears the
 * static store state, the saved store file and any pending biometric callback, so tests don't see
 * each other's certificates or requests. Asynchronous biometric and secure-storage results are
 * read afterwards from NativeCore's call log.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import keystore.AndroidKeyStoreProvider;
import nativecore.NativeCore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Static state in CryptoStore and Biometrics outlives a test, so the class resets it in start()
 * rather than relying on fresh objects.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest extends AppRun {

    /**
     * Milliseconds in one day; cert() multiplies its day offsets by this value.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Static, so each certificate made in the JVM gets its own serial number, even across tests;
     * lookups by serial number need that.
     */
    private static int serial = 1;

    @Before
    public void start() {
        // Security.addProvider does nothing if a provider of that name is already installed, so
        // the old entry is removed first to make the test provider take effect.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        startApp(null);
        // The in-memory store is emptied before the saved file is deleted, so neither copy carries
        // over.
        CryptoStore.clearKeyStore();
        // Clears the store's unsaved-changes flag by reflection, since no public setter is used
        // for it.
        ReflectionHelpers.setStaticField(CryptoStore.class, "dirty", false);
        // A callback left over from an earlier test's biometric request would otherwise receive
        // this test's results.
        ReflectionHelpers.setStaticField(Biometrics.class, "pendingCallback", null);
        // Deleting the saved store means CryptoStore.create(...) in each test starts from an empty
        // store.
        new File(app.getFilesDir(), "crypto.store").delete();
    }

    static KeyPair keys() throws Exception {
        // Each call makes a fresh 2048-bit RSA pair; RSA encryption with such a key gives 256
        // bytes of output, as cryptoProviderHashesAndCiphers expects.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A certificate for subject's key, signed by issuerKey, valid from..to days from now. */
    static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey, int from, int to) throws Exception {
        // Offsets are in days from now: with from = -60 the start date is now - 60 × 86,400,000 =
        // now - 5,184,000,000 ms; from is promoted to long before the multiply, so it can't
        // overflow.
        long now = System.currentTimeMillis();
        // The same algorithm identifier goes inside the TBS part and beside the signature, as
        // X.509 requires the two to match.
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(serial++));
        g.setIssuer(new X500Name(issuer));
        g.setSubject(new X500Name(subject));
        g.setStartDate(new Time(new Date(now + from * DAY)));
        g.setEndDate(new Time(new Date(now + to * DAY)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()));
        g.setSignature(alg);
        TBSCertificate tbs = g.generateTBSCertificate();
        // An X.509 certificate is the SEQUENCE of the TBS part, the signature algorithm and the
        // signature as a BIT STRING; the signature is computed over the DER of the TBS part with
        // SHA256withRSA, matching the identifier.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(sign(issuerKey, tbs.getEncoded()))}).getEncoded();
        // The DER goes through the store's own parser, so the tests use certificates as the app
        // itself would read them.
        return CryptoStore.parseCertificate(der, null);
    }

    static X509Certificate selfSigned(String name, KeyPair k) throws Exception {
        // Valid from 60 days ago to 365 days ahead, and signed by its own key, so it can serve as
        // a trust anchor.
        return cert(name, k, name, k.getPrivate(), -60, 365);
    }

    static byte[] pkcs12(PrivateKey key, X509Certificate cert, String password) throws Exception {
        KeyStore p = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; load(null, null) creates an empty
        // one.
        p.load(null, null);
        // The key and the container share one password, which is the one importCryptoKeysContainer
        // is given later.
        p.setKeyEntry("me", key, password.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, password.toCharArray());
        return out.toByteArray();
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /**
     * Turns each recorded native call named "Biometrics." + name into a List of its arguments, in
     * call order, so a whole run can be compared with nested Arrays.asList values.
     */
    private List<Object> results(String name) {
        List<Object> r = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls("Biometrics." + name))
            r.add(Arrays.asList(c.args));
        return r;
    }

    @Test
    public void certificateChainIsCheckedAgainstTheAppStore() throws Exception {
        // otherKeys sign only the stranger certificate, whose issuer is not in the store.
        KeyPair rootKeys = keys(), otherKeys = keys(), leafKeys = keys();
        X509Certificate root = selfSigned("CN=Root", rootKeys);
        X509Certificate leaf = cert("CN=Leaf", leafKeys, "CN=Root", rootKeys.getPrivate(), -1, 30);
        X509Certificate expired = cert("CN=Old", leafKeys, "CN=Root", rootKeys.getPrivate(), -30, -1);
        X509Certificate early = cert("CN=New", leafKeys, "CN=Root", rootKeys.getPrivate(), 1, 30);
        X509Certificate stranger = cert("CN=Leaf", leafKeys, "CN=Other", otherKeys.getPrivate(), -1, 30);
        // Only the root is imported; the other certificates must be chained to it by vc().
        assertTrue(CryptoStore.create("t", "pw").importCertificate(root.getEncoded()));
        CryptoProvider p = CryptoProvider.create(null);

        // A leaf signed by the stored root, inside its validity dates, gives 0.
        assertEquals(0, p.vc(leaf.getEncoded(), false, true, true, "pw"));
        // Issued by "CN=Other", which has no anchor in the store, this certificate gives 2.
        assertEquals(2, p.vc(stranger.getEncoded(), false, true, true, "pw"));
        // checked at today's date, with or without checkValidStore, an expired or not yet valid one fails
        assertEquals(3, p.vc(expired.getEncoded(), true, true, true, "pw"));
        assertEquals(3, p.vc(expired.getEncoded(), false, true, true, "pw"));
        assertEquals(3, p.vc(early.getEncoded(), false, true, true, "pw"));
        // reaching the root without checkRevocation answers 1, as verifyChain documents
        assertEquals(1, p.vc(leaf.getEncoded(), false, true, false, "pw"));
        // Bytes that don't parse as a certificate give 1, the same code as the
        // unchecked-revocation case above.
        assertEquals(1, p.vc(new byte[] {1, 2, 3}, false, true, true, "pw"));

        // a saved store opened with a wrong password gives no anchors: only the platform's count
        CryptoStore.save("pw");
        // Only the in-memory store is cleared here; the file written by save stays.
        CryptoStore.clearKeyStore();
        // A wrong password can't open the saved store, so create returns null instead of an empty
        // store.
        assertNull(CryptoStore.create("t", "wrong"));
        // vc opens the saved store with the password it is given, so with "wrong" the root is
        // missing and the leaf fails like the stranger.
        assertEquals(2, p.vc(leaf.getEncoded(), false, true, true, "wrong"));
        // With "pw" the same leaf passes again, showing the root was read back from the saved
        // file.
        assertEquals(0, p.vc(leaf.getEncoded(), false, true, true, "pw"));
    }

    @Test
    public void cryptoProviderHashesAndCiphers() throws Exception {
        CryptoProvider def = CryptoProvider.create(null);
        // With a null name the provider reports itself as "Default".
        assertEquals("Default", def.getName());
        assertEquals("BC", CryptoProvider.create("BC").getName());
        // An unknown provider name gives null rather than an exception.
        assertNull(CryptoProvider.create("NoSuch"));
        assertTrue(Arrays.asList(def.getHashAlgorithms()).contains("SHA-256"));
        assertTrue(def.setHashAlgorithm("SHA-256"));
        assertFalse(def.setHashAlgorithm("NOPE"));
        assertArrayEquals(new String[] {"RSA"}, def.getSignAlgorithms());
        // Lower-case "rsa" and "aes128/cbc" are accepted, so algorithm names are matched
        // regardless of case.
        assertTrue(def.setSignAlgorithm("rsa"));
        assertTrue(Arrays.asList(def.getEncryptAlgorithms()).containsAll(Arrays.asList("AES256/CBC", "3DES/ECB")));
        assertTrue(def.setEncryptAlgorithm("aes128/cbc"));
        assertFalse(def.setEncryptAlgorithm("ROT13"));

        KeyPair k = keys();
        X509Certificate c = selfSigned("CN=Enc", k);
        // edwc encrypts with the public key from the certificate's DER; the output is 256 bytes
        // because the RSA key is 2048 bits (2048 / 8).
        byte[] secret = def.edwc("secret".getBytes(), c.getEncoded());
        assertEquals(256, secret.length);
        // ddwk reverses it with the matching private key.
        assertEquals("secret", new String(def.ddwk(secret, k.getPrivate())));
        // A certificate that can't be parsed gives null, not an exception.
        assertNull(def.edwc("x".getBytes(), new byte[] {5}));

        // 16-byte key, so AES-128, and a 16-byte IV, one AES block.
        byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
        // Exactly 32 bytes, two AES blocks, as NoPadding requires.
        byte[] plain = "thirty-two bytes of plain text!!".getBytes();
        CryptoProvider bc = CryptoProvider.create("BC");
        // Encrypted with the BC provider and decrypted below with the default one, so both must
        // use the same key and IV for CBC.
        byte[] enc = bc.ende(bc.gci("AES/CBC/NoPadding", key, iv, true, false), plain);
        // With NoPadding the ciphertext is the same length as the plain text: 32 bytes.
        assertEquals(32, enc.length);
        assertArrayEquals(plain, def.ende(def.gci("AES/CBC/NoPadding", key, iv, false, false), enc));
        // ende only updates: with ECB and 20 bytes, only the first full block comes out
        assertEquals(16, def.ende(def.gci("AES", key, null, true, true), Arrays.copyOf(plain, 20)).length);
    }

    @Test
    public void appStoreImportsFindsSavesAndDeletes() throws Exception {
        // Alice and Bob are certificates only; Me also has a private key, imported through a
        // PKCS#12 container.
        KeyPair ak = keys(), bk = keys(), mk = keys();
        X509Certificate alice = selfSigned("CN=Alice", ak), bob = selfSigned("CN=Bob", bk), me = selfSigned("CN=Me", mk);
        byte[] p12 = pkcs12(mk.getPrivate(), me, "changeit");
        CryptoStore s = CryptoStore.create("p1", "pw");

        assertTrue(s.importCertificate(alice.getEncoded()));
        assertTrue(s.importCertificate(bob.getEncoded()));
        // Importing the same certificate twice returns false.
        assertFalse(s.importCertificate(alice.getEncoded()));
        assertTrue(s.importCryptoKeysContainer(p12, "changeit", "k".toCharArray()));
        // The same container imported again returns false.
        assertFalse(s.importCryptoKeysContainer(p12, "changeit", "k".toCharArray()));
        // A wrong container password throws rather than returning false.
        assertThrows(Exception.class, () -> s.importCryptoKeysContainer(p12, "wrong", new char[0]));

        byte[][] all = s.getCertificates();
        // Three certificates, returned as pairs, so 3 × 2 = 6 entries.
        assertEquals(6, all.length);
        // Steps over the pairs: the second entry of a pair is an empty non-null array for the
        // certificate with a private key, Me, and not for the others.
        for (int i = 0; i < all.length; i += 2)
            assertEquals(Arrays.equals(all[i], me.getEncoded()), all[i + 1] != null && all[i + 1].length == 0);
        // The thumbprint is the SHA-1 digest of the certificate's DER.
        assertArrayEquals(bob.getEncoded(), s.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(bob.getEncoded())));
        assertArrayEquals(alice.getEncoded(), s.findBySubject("CN=Alice")[0]);
        // The serial number is passed as BigInteger bytes along with a name string.
        assertArrayEquals(me.getEncoded(), s.findBySerialNumber(me.getSerialNumber().toByteArray(), "Me")[0]);
        // No certificate made here has serial 999, so the result is an empty array, not null.
        assertEquals(0, s.findBySerialNumber(BigInteger.valueOf(999).toByteArray(), "").length);

        // A one-element array that findAllWithPrivateKey fills and getKeyByAlias reads back; the
        // key is then fetched by its index, 0.
        Object[] handle = new Object[1];
        assertArrayEquals(me.getEncoded(), s.findAllWithPrivateKey(handle)[0]);
        assertArrayEquals(mk.getPrivate().getEncoded(), ((PrivateKey) s.getKeyByAlias(handle, 0)).getEncoded());
        // The Signature comes from the store, ready to sign with Me's private key.
        Signature sig = s.createSignatureByCertificate(me.getEncoded(), "SHA256withRSA", null);
        sig.update("abc".getBytes());
        // Verification uses only Me's certificate, so signing and checking meet in the key pair
        // alone.
        assertTrue(CryptoStore.vs("SHA256", "RSA", me.getEncoded(), null, "abc".getBytes(), sig.sign(), null));

        // A second delete of the same certificate returns false.
        assertTrue(s.deleteCertificate(bob.getEncoded(), false));
        assertFalse(s.deleteCertificate(bob.getEncoded(), false));
        // The save after the delete must persist the delete: the reopened store has no Bob.
        CryptoStore.save("pw");
        CryptoStore.clearKeyStore();
        CryptoStore again = CryptoStore.create("p1", "pw");
        // Alice and Me remain: 2 × 2 = 4 entries.
        assertEquals(4, again.getCertificates().length);
        assertEquals(0, again.findBySubject("CN=Bob").length);
        // Deleting a container removes the certificate and key it brought; the second delete finds
        // nothing.
        assertTrue(again.deleteCryptoKeysContainer(p12, "changeit"));
        assertFalse(again.deleteCryptoKeysContainer(p12, "changeit"));
        // Only Alice is left: one pair, 2 entries.
        assertEquals(2, again.getCertificates().length);
    }

    @Test
    public void signatureIsVerifiedAndAlteredDataRejected() throws Exception {
        KeyPair k = keys();
        byte[] cert = selfSigned("CN=Signer", k).getEncoded();
        // Signed with the test helper, not through the store, so vs checks a signature made
        // outside the app.
        byte[] sig = sign(k.getPrivate(), "abc".getBytes());

        assertTrue(CryptoStore.vs("SHA256", "RSA", cert, null, "abc".getBytes(), sig, null));
        // Same data passed in the fourth argument instead of the fifth, with the BC provider, and
        // still accepted.
        assertTrue(CryptoStore.vs("SHA256", "RSA", cert, "abc".getBytes(), null, sig, CryptoProvider.create("BC")));
        // One changed byte in the data makes vs return false.
        assertFalse(CryptoStore.vs("SHA256", "RSA", cert, null, "abd".getBytes(), sig, null));
        // An unknown hash name gives false rather than an exception.
        assertFalse(CryptoStore.vs("NOPE", "RSA", cert, null, "abc".getBytes(), sig, null));
    }

    @Test
    public void userVerificationByBiometricPromptAndDeviceCredential() {
        // Without the USE_BIOMETRIC permission method 0 is unsupported, and the request started
        // next is refused: the first entry of the expected list below.
        assertFalse(Biometrics.isVerificationMethodSupported(0));
        Biometrics.beginVerification(0, "Pay 10", 1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        // the permission alone, with no biometric hardware or none enrolled, is not enough
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        assertFalse(Biometrics.isVerificationMethodSupported(0));
        bm.setCanAuthenticate(true);
        assertTrue(Biometrics.isVerificationMethodSupported(0));
        // Protection method 2 is supported once biometrics are available; method 9 is not.
        assertTrue(Biometrics.isProtectionMethodSupported(2, 0));
        assertFalse(Biometrics.isProtectionMethodSupported(9, 0));
        assertEquals(2, Biometrics.getCurrentBiometricVerificationMethod());
        // The current verification method is read from the secure setting
        // "biometrics_prompt_type", so changing it changes the answer from 2 to 3.
        Settings.Secure.putInt(app.getContentResolver(), "biometrics_prompt_type", 7);
        assertEquals(3, Biometrics.getCurrentBiometricVerificationMethod());

        // A prompt that succeeds reports (0, null, 2); the idle after each outcome lets its
        // callback run before the next request begins.
        Biometrics.beginVerification(0, "Pay 10", 2);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        Biometrics.beginVerification(0, "Pay 20", 3);
        // The prompt's error message is passed on as given, so the result is (2, "Locked", 3).
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked");
        idle();

        KeyguardManager kgm = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Method 1 needs a secure keyguard and device; with both set it starts an activity for
        // result instead of a prompt.
        shadowOf(kgm).setIsKeyguardSecure(true);
        shadowOf(kgm).setIsDeviceSecure(true);
        Biometrics.beginVerification(1, "PIN", 4);
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // Request code 6000 links the returned result back to the pending verification.
        assertEquals(6000, asked.requestCode);
        // RESULT_OK reports (0, null, 4); the RESULT_CANCELED below reports (1, null, 5).
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Biometrics.beginVerification(1, "PIN", 5);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Results in request order; the last value of each is the request number as a long.
        assertEquals(Arrays.asList(Arrays.asList(2, "IDS_VERIFICATION_METHOD_NOT_SUPPORTED", 1L), Arrays.asList(0, null, 2L),
                Arrays.asList(2, "Locked", 3L), Arrays.asList(0, null, 4L), Arrays.asList(1, null, 5L)), results("verificationFinished"));
    }

    @Test
    public void secureStoragePutsGetsAndDeletes() throws Exception {
        // Method 0 needs no permission; the stored preference string must not hold the plain text.
        Biometrics.beginPutData("k1", "secret", 0, 0, 1);
        Biometrics.beginPutData("k2", "Привет", 1, 0, 2);
        assertTrue(Biometrics.containsKey("k1"));
        // The stored string starts with the protection method, "1," for k2, then a comma.
        assertTrue(app.getPreferences(0).getString("k2", "").startsWith("1,"));
        assertFalse(app.getPreferences(0).getString("k1", "").contains("secret"));
        // Both values read back unchanged, including the non-ASCII one.
        Biometrics.beginGetData("k1", "d", 3);
        Biometrics.beginGetData("k2", "d", 4);

        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        // Method 2 needs USE_BIOMETRIC, granted just above; its stored string starts with "2,".
        Biometrics.beginPutData("k3", "bio", 2, 0, 5);
        assertTrue(app.getPreferences(0).getString("k3", "").startsWith("2,"));
        // Reading a method-2 value waits for a prompt: success gives the value, a cancel gives (1,
        // null, null, 7).
        Biometrics.beginGetData("k3", "d", 6);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        Biometrics.beginGetData("k3", "d", 7);
        ShadowBiometricPrompt.cancelCurrentSession();
        idle();

        // Deleting removes both the preference and the Android keystore entry with the same alias
        // as the data key.
        Biometrics.beginDeleteData("k1", 8);
        assertFalse(Biometrics.containsKey("k1"));
        KeyStore aks = KeyStore.getInstance("AndroidKeyStore");
        aks.load(null);
        assertFalse(aks.containsAlias("k1"));
        // After the delete, both a get and a second delete report
        // IDS_SECURE_STORAGE_DATA_NOT_FOUND.
        Biometrics.beginGetData("k1", "d", 9);
        Biometrics.beginDeleteData("k1", 10);
        // Protection method 9 is refused with IDS_PROTECTION_METHOD_NOT_SUPPORTED, and nothing is
        // stored.
        Biometrics.beginPutData("k4", "x", 9, 0, 11);

        // Each put reports (code, message, request); each get adds the value before the request;
        // each delete matches the put form.
        assertEquals(Arrays.asList(Arrays.asList(0, null, 1L), Arrays.asList(0, null, 2L), Arrays.asList(0, null, 5L),
                Arrays.asList(2, "IDS_PROTECTION_METHOD_NOT_SUPPORTED", 11L)), results("putDataComplete"));
        assertEquals(Arrays.asList(Arrays.asList(0, null, "secret", 3L), Arrays.asList(0, null, "Привет", 4L),
                Arrays.asList(0, null, "bio", 6L), Arrays.asList(1, null, null, 7L),
                Arrays.asList(2, "IDS_SECURE_STORAGE_DATA_NOT_FOUND", null, 9L)), results("getDataComplete"));
        assertEquals(Arrays.asList(Arrays.asList(0, null, 8L), Arrays.asList(2, "IDS_SECURE_STORAGE_DATA_NOT_FOUND", 10L)),
                results("deleteDataComplete"));
    }
}
