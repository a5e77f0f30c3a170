/*
 * Wraps a JCA security provider, or the platform default when none is named, to report supported
 * hash, signature and symmetric algorithms and to perform certificate-based RSA encryption,
 * private-key decryption, streaming symmetric ciphering and certificate chain checks. Instances
 * come from create, which leaves provider null for the default case; every other method branches
 * on that null to use either the named provider or the global Security registry. Algorithm lists
 * are built lazily on first request and cached in the instance fields, and the set methods only
 * check names against those lists or probe availability. Failures are mostly caught and printed,
 * leaving null or false as the result.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider {
    private String[] hashAlgorithms;
    private String[] signAlgorithms;
    private String[] encryptAlgorithms;
    /**
     * Null means the default provider set is used; getCipher, the list builders and certificate
     * parsing all branch on this.
     */
    Provider provider;

    //создает провайдера по имени
    @Keep
    public static CryptoProvider create(String provider_name){
        CryptoProvider cryptoProvider = new CryptoProvider();
        // A null or empty name keeps the default provider and still returns an instance; only a
        // non-empty name unknown to Security yields null.
        if (provider_name != null && provider_name.length() > 0) {
            if (!cryptoProvider.loadProvider(provider_name)) cryptoProvider = null;
        }
        return cryptoProvider;
    }
    private boolean loadProvider(String provider_name){
        provider = Security.getProvider(provider_name);
        return provider != null;
    }

    /**
     * Matches a transformation split on "/" against an algorithm and mode, accepting a bare
     * algorithm name, or algorithm/mode, or algorithm/mode/NoPadding. For example "AES" alone
     * matches any mode, "AES/CBC/NoPadding" matches CBC, and "AES/CBC/PKCS5Padding" does not
     * match.
     */
    private static boolean matchesAlgorithm(String[] splitAlgorithm, String algName, String transform){
        if (algName.compareToIgnoreCase(splitAlgorithm[0]) == 0) {
            // A bare algorithm name is taken to support every mode, so a provider listing just
            // "AES" produces both CBC and ECB entries.
            if (splitAlgorithm.length == 1) return true;
            else if (transform.compareToIgnoreCase(splitAlgorithm[1]) == 0){
                return splitAlgorithm.length == 2 || "NoPadding".compareToIgnoreCase(splitAlgorithm[2]) == 0;
            }
        }
        return false;
    }
    private Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException{
        return provider != null ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
    }

    @Keep
    boolean setHashAlgorithm(String hash_algorithm){
        // Nothing is stored; the call only checks that a digest of that name can be instantiated,
        // so the result is a pure availability test.
        if(hash_algorithm != null && hash_algorithm.length() > 0) {
            try {
                if (provider != null) MessageDigest.getInstance(hash_algorithm, provider);
                else MessageDigest.getInstance(hash_algorithm);
                return true;
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return false;
    }
    @Keep
    public String getName(){
        // "Default" is reported when no named provider was loaded.
        return provider != null ? provider.getName() : "Default";
    }
    @Keep
    public String[] getHashAlgorithms(){
        // Built once per instance and reused; later provider changes are not reflected.
        if(hashAlgorithms == null){
            if(provider != null) {
                List<String> list = new ArrayList<>();
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("MessageDigest") == 0) {
                        String alg = service.getAlgorithm();
                        // Only names starting with "SHA" are kept, so digests such as MD5 are
                        // never listed even when available.
                        if (alg.startsWith("SHA")) {
                            list.add(alg);
                        }
                    }
                }
                hashAlgorithms = new String[list.size()];
                list.toArray(hashAlgorithms);
            }else{
                // Without a provider, the names come from all installed providers combined.
                Set<String> algorithms = Security.getAlgorithms("MessageDigest");
                List<String> list = new ArrayList<>();
                for (String algorithm : algorithms) {
                    if (algorithm.startsWith("SHA"))
                        list.add(algorithm);
                }
                hashAlgorithms = new String[list.size()];
                list.toArray(hashAlgorithms);
            }
        }
        return hashAlgorithms;
    }
    @Keep
    public String[] getSignAlgorithms(){
        if(signAlgorithms == null){
            // The result is either {"RSA"} or empty: any signature algorithm whose name contains
            // "WITHRSA" in any case, such as "SHA256withRSA", enables RSA.
            boolean useRsa = false;
            if(provider != null) {
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("Signature") == 0) {
                        String alg = service.getAlgorithm();
                        if (alg.toUpperCase().contains("WITHRSA")){
                            useRsa = true;
                            break;
                        }
                    }
                }
            }else{
                Set<String> algorithms = Security.getAlgorithms("Signature");
                for (String algorithm : algorithms) {
                    if (algorithm.toUpperCase().contains("WITHRSA")){
                        useRsa = true;
                        break;
                    }
                }
            }
            signAlgorithms = useRsa ? new String[]{"RSA"} : new String[0];
        }
        return signAlgorithms;
    }
    @Keep
    public boolean setSignAlgorithm(String sign_algorithm){
        if(sign_algorithm != null && sign_algorithm.length() > 0) {
            // The comparison ignores case, so "rsa" is accepted whenever "RSA" is listed.
            for (String algorithm : getSignAlgorithms()) {
                if (sign_algorithm.compareToIgnoreCase(algorithm) == 0)
                    return true;
            }
        }
        return false;
    }
    @Keep
    public String[] getEncryptAlgorithms(){
        if(encryptAlgorithms == null){
            // A set collapses duplicates, since several provider entries, for example "AES" and
            // "AES/CBC/NoPadding", can map to the same output names.
            Set<String> algorithms_set = new HashSet<>();
            Set<String> algorithms;
            if (provider != null) {
                algorithms = new HashSet<>();
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("Cipher") == 0) {
                        algorithms.add(service.getAlgorithm());
                    }
                }
            }else algorithms = Security.getAlgorithms("Cipher");
            for (String algorithm : algorithms) {
                // A name without "/" yields a one-element array, which matchesAlgorithm treats as
                // a bare algorithm.
                String[] splitAlg = algorithm.split("/");
                if(matchesAlgorithm(splitAlg, "DES", "CBC"))
                    algorithms_set.add("DES/CBC");
                if(matchesAlgorithm(splitAlg, "DES", "ECB"))
                    algorithms_set.add("DES/ECB");
                if(matchesAlgorithm(splitAlg, "DESEDE", "CBC"))
                    algorithms_set.add("3DES/CBC");
                if(matchesAlgorithm(splitAlg, "DESEDE", "ECB"))
                    algorithms_set.add("3DES/ECB");
                // One AES match is expanded into three key-size names; the key size is not checked
                // against the provider here.
                if(matchesAlgorithm(splitAlg, "AES", "CBC")) {
                    algorithms_set.add("AES128/CBC");
                    algorithms_set.add("AES192/CBC");
                    algorithms_set.add("AES256/CBC");
                }
                if(matchesAlgorithm(splitAlg, "AES", "ECB")) {
                    algorithms_set.add("AES128/ECB");
                    algorithms_set.add("AES192/ECB");
                    algorithms_set.add("AES256/ECB");
                }
                // The empty mode means only a bare "ARC4" entry counts, since a split entry with a
                // mode would fail the mode comparison.
                if(matchesAlgorithm(splitAlg, "ARC4", ""))
                    algorithms_set.add("RC4");
                if(matchesAlgorithm(splitAlg, "BLOWFISH", "CBC"))
                    algorithms_set.add("Blowfish/CBC");
                if(matchesAlgorithm(splitAlg, "BLOWFISH", "ECB"))
                    algorithms_set.add("Blowfish/ECB");
            }
            encryptAlgorithms = new String[algorithms_set.size()];
            algorithms_set.toArray(encryptAlgorithms);
        }
        return encryptAlgorithms;
    }
    /**
     * Like setSignAlgorithm this only validates against the cached list and stores nothing.
     */
    @Keep
    public boolean setEncryptAlgorithm(String encrypt_algorithm){
        if(encrypt_algorithm != null && encrypt_algorithm.length() > 0) {
            for (String algorithm : getEncryptAlgorithms()) {
                if (encrypt_algorithm.compareToIgnoreCase(algorithm) == 0)
                    return true;
            }
        }
        return false;
    }

    // encrypts data with the public key of the given certificate
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] edwc(byte[] data, byte[] cert) {
        byte[] result = null;
        PublicKey pk;
        try {
            X509Certificate certificate;
            // Parsing goes through CryptoStore with the same provider, so a provider that cannot
            // parse the certificate makes the method return null.
            certificate = CryptoStore.parseCertificate(cert, provider);
            pk = certificate.getPublicKey();
            Cipher c;
            String algorithm = pk.getAlgorithm();
            // Non-RSA keys use the key algorithm name as the transformation; RSA tries the ECB
            // form first and falls back to the NONE form when the provider lacks the first.
            if(algorithm.compareToIgnoreCase("RSA") != 0) c = getCipher(algorithm);
            else try {c = getCipher("RSA/ECB/PKCS1Padding");}catch (Exception e){
                c = getCipher("RSA/NONE/PKCS1Padding");
            }
            // Encryption is done in a single doFinal, so the data must fit within one block of the
            // key's cipher.
            c.init(Cipher.ENCRYPT_MODE, pk);
            result = c.doFinal(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    // decrypts data with the given private key, retrying without padding on a padding error
    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] ddwk(byte[] data, Object privateKey) {
        byte[] result = null;
        try {
            // A non-PrivateKey argument raises ClassCastException, which the outer catch turns
            // into a null result.
            PrivateKey pk = (PrivateKey)privateKey;
            Cipher c;
            String algorithm = pk.getAlgorithm();
            if(algorithm.compareToIgnoreCase("RSA") != 0) c = getCipher(algorithm);
            else try {c = getCipher("RSA/ECB/PKCS1Padding");}catch (Exception e){
                c = getCipher("RSA/NONE/PKCS1Padding");
            }
            try {
                c.init(Cipher.DECRYPT_MODE, pk);
                result = c.doFinal(data);
            }catch (BadPaddingException e){
                // The retry rebuilds the cipher without padding, so for RSA the output is the raw
                // decrypted block, including any padding bytes.
                if(algorithm.compareToIgnoreCase("RSA") != 0) c = getCipher(algorithm);
                else try {c = getCipher("RSA/ECB/NoPadding");}catch (Exception e2){
                    c = getCipher("RSA/NONE/NoPadding");
                }
                c.init(Cipher.DECRYPT_MODE, pk);
                result = c.doFinal(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @Keep
    public byte[] ende(Object cipher, byte[] data){
        byte[] result = null;
        try {
            Cipher c = (Cipher) cipher;
            // Uses update rather than doFinal, so the cipher stays open for further chunks and
            // buffered bytes of an incomplete block are not returned yet; update may return null
            // when no output is produced.
            result = c.update(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    // creates a symmetric cipher; returns it even if its initialization failed
    @Keep
    public Object gci(String algorithm_mode_padding, byte[] key, byte[] iv, boolean encrypt, boolean useEcb){
        Cipher c = null;
        try {
            // Only the first segment names the key algorithm for SecretKeySpec; a null algorithm
            // string causes an exception and a null result.
            String[] splitAlgorithm = algorithm_mode_padding.split("/");
            String algorithm = splitAlgorithm[0];
            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
            String transformation;
            // With useEcb the requested mode and padding are replaced by ECB without padding, so
            // the IV is ignored and input must be block-aligned.
            if(useEcb) transformation = algorithm + "/ECB/NoPadding";
            else transformation = algorithm_mode_padding;
            c = provider != null ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
            // An IV is only passed in non-ECB mode; a null IV falls back to init without
            // parameters.
            if (iv != null && !useEcb)
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            else
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return c;
    }

    @Keep
    public int vc(byte[] cert, boolean checkValidStore, boolean checkValid, boolean checkRevocation, String keyStorePassword) {
        try {
            X509Certificate certificate = CryptoStore.parseCertificate(cert, provider);
            // A single certificate is passed as the chain, and the password is handed to
            // CertificateValidator with the three check flags.
            return new CertificateValidator(keyStorePassword).verifyChain(new X509Certificate[]{certificate}, checkValidStore, checkValid, checkRevocation);
        }catch (CertificateException e){
            // Any parse failure maps to the fixed code 1 instead of the validator's result.
            return 1;
        }
    }
}
