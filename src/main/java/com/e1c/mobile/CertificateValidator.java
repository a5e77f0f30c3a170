/*
 * Checks an X.509 certificate chain against trust anchors taken from the platform trust store and
 * the app key store, and returns an int status. Anchors are indexed by subject name in
 * trustAnchors, and the static helpers look them up either by a certificate's issuer, checking its
 * signature, or by its subject, matching its public key. verifyChain first calls buildChain, which
 * orders the given certificates so that each issuer follows its subject, cuts the chain at the
 * first certificate that is already trusted, and collects the anchors it meets. It then runs PKIX
 * validation of the cut chain against those anchors.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class CertificateValidator {
    private CertificateFactory certificateFactory;
    private CertPathValidator pathValidator;
    /**
     * Several anchors may share a subject name, so each name maps to a list.
     */
    private final Map<X500Principal, List<TrustAnchor>> trustAnchors = new HashMap<>();

    /**
     * Anchors come from the platform default trust store and then from the app's key store, opened
     * with the given password. Setup failures are only logged, so fields may stay unset.
     */
    public CertificateValidator(String keyStorePassword) {
        try {
            this.certificateFactory = CertificateFactory.getInstance("X509");
            this.pathValidator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs. Only the
            // first trust manager is read, cast to X509TrustManager.
            trustManagerFactory.init((KeyStore) null);
            for (X509Certificate cert : ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()) {
                addTrustAnchor(this.trustAnchors, new TrustAnchor(cert, null));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        loadAnchors(CryptoStore.loadKeyStore(keyStorePassword));
    }

    /**
     * An anchor made from a certificate is keyed by that certificate's subject, otherwise by its
     * CA name. Nothing is deduplicated, so adding the same anchor twice lists it twice.
     */
    static void addTrustAnchor(Map<X500Principal, List<TrustAnchor>> map, TrustAnchor anchor) {
        X509Certificate cert = anchor.getTrustedCert();
        X500Principal subject = cert != null ? cert.getSubjectX500Principal() : anchor.getCA();
        List<TrustAnchor> bySubject = map.get(subject);
        if (bySubject == null) {
            bySubject = new ArrayList<>(1);
            map.put(subject, bySubject);
        }
        bySubject.add(anchor);
    }

    /**
     * Returns the first anchor named as cert's issuer whose public key verifies cert's signature.
     * Any failed verify moves on to the next candidate, and null means none matched.
     */
    static TrustAnchor findIssuerAnchor(Map<X500Principal, List<TrustAnchor>> map, X509Certificate cert) {
        List<TrustAnchor> byIssuer = map.get(cert.getIssuerX500Principal());
        if (byIssuer != null) {
            for (TrustAnchor potentialIssuer : byIssuer) {
                try {
                    X509Certificate issuerCert = potentialIssuer.getTrustedCert();
                    PublicKey issuerPublicKey = issuerCert != null ? issuerCert.getPublicKey() : potentialIssuer.getCAPublicKey();
                    cert.verify(issuerPublicKey);
                    return potentialIssuer;
                } catch (Exception e) {
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns an anchor with cert's subject name and an equal public key, meaning cert itself is
     * trusted. No signature is checked here, and any exception skips the candidate.
     */
    static TrustAnchor findSubjectAnchor(Map<X500Principal, List<TrustAnchor>> map, X509Certificate cert) {
        List<TrustAnchor> bySubject = map.get(cert.getSubjectX500Principal());
        if (bySubject != null) {
            PublicKey publicKey = cert.getPublicKey();
            for (TrustAnchor candidate : bySubject) {
                try {
                    X509Certificate anchorCert = candidate.getTrustedCert();
                    if ((anchorCert != null ? anchorCert.getPublicKey() : candidate.getCAPublicKey()).equals(publicKey)) {
                        return candidate;
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Entries without a certificate are skipped. On a keystore error, or with no keystore (it could
     * not be loaded), the anchors loaded so far are kept, and false is returned.
     */
    private boolean loadAnchors(KeyStore keystore) {
        if (keystore == null)
            return false;
        try {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                // Aliases are looked up one by one; an alias with no certificate gives null and is
                // skipped.
                X509Certificate cert = (X509Certificate) keystore.getCertificate(aliases.nextElement());
                if (cert != null) {
                    addTrustAnchor(this.trustAnchors, new TrustAnchor(cert, null));
                }
            }
            return true;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    // Orders the chain so that each certificate is followed by its issuer, then cuts it at the first trusted one
    private X509Certificate[] buildChain(X509Certificate[] certificates, Set<TrustAnchor> anchors) {
        X509Certificate[] chain = certificates;
        // When the loop ends, i is the index of the last certificate reached by following issuer
        // names from chain[0]; anything after it is not linked in.
        int i = 0;
        while (i < chain.length) {
            boolean sorted = false;
            int j = i + 1;
            int j2 = j;
            while (true) {
                if (j2 >= chain.length) {
                    break;
                } else if (chain[i].getIssuerDN().equals(chain[j2].getSubjectDN())) {
                    sorted = true;
                    if (j2 != j) {
                        // The caller's array is copied before it is reordered
                        if (chain == certificates) {
                            chain = certificates.clone();
                        }
                        X509Certificate cert = chain[j2];
                        chain[j2] = chain[j];
                        chain[j] = cert;
                    }
                    break;
                } else {
                    j2++;
                }
            }
            if (!sorted) {
                break;
            }
            i++;
        }
        // Walks from index 0 up to i and stops at the first certificate that is itself an anchor.
        // Example: with the root trusted in [leaf, intermediate, root], validLength is 2, the
        // chain becomes [leaf, intermediate], and the root is collected. A trusted leaf gives an
        // empty chain.
        int validLength = 0;
        while (true) {
            if (validLength <= i) {
                TrustAnchor anchor = findSubjectAnchor(this.trustAnchors, chain[validLength]);
                if (anchor != null) {
                    anchors.add(anchor);
                    break;
                }
                validLength++;
            } else {
                break;
            }
        }
        if (validLength != chain.length) {
            chain = Arrays.copyOf(chain, validLength);
        }
        // When no certificate in the chain is an anchor, the last kept certificate is checked for
        // a trusted issuer by signature.
        if (anchors.isEmpty()) {
            TrustAnchor issuerAnchor = findIssuerAnchor(this.trustAnchors, chain[validLength - 1]);
            if (issuerAnchor != null) {
                anchors.add(issuerAnchor);
            }
        }
        return chain;
    }

    /**
     * Returns 0 when the chain validates or was cut to nothing, 1 on a certificate error or a
     * self-issuing anchor without disableCheckClientTrusted, 2 when no anchor is found or
     * validation fails with revocation checks on, and 3 when validation fails with them off.
     */
    public int verifyChain(X509Certificate[] certificates, boolean isServer, boolean disableOCSP, boolean disableCheckClientTrusted) {
        Set<TrustAnchor> anchors = new HashSet<>();
        X509Certificate[] chain = buildChain(certificates, anchors);
        List<X509Certificate> fullChain = new ArrayList<>(Arrays.asList(chain));
        for (TrustAnchor anchor : anchors) {
            fullChain.add(anchor.getTrustedCert());
        }
        // From the top of fullChain, trusted issuers are followed upward and appended to it.
        X509Certificate last = fullChain.get(fullChain.size() - 1);
        while (true) {
            TrustAnchor issuer = findIssuerAnchor(this.trustAnchors, last);
            if (issuer == null) {
                break;
            }
            X509Certificate issuerCert = issuer.getTrustedCert();
            // A self-signed anchor finds itself as issuer, and the same object comes back. That
            // returns 1 unless disableCheckClientTrusted is set, in which case the walk simply
            // ends.
            if (issuerCert != last) {
                fullChain.add(issuerCert);
                last = issuerCert;
            } else if (!disableCheckClientTrusted) {
                return 1;
            } else {
                break;
            }
        }
        try {
            // The path holds only the cut chain; the anchors are passed separately as PKIX trust
            // anchors.
            CertPath certPath = this.certificateFactory.generateCertPath(Arrays.asList(chain));
            // An empty chain means the leaf itself is an anchor, and this counts as valid.
            if (chain.length == 0) {
                return 0;
            }
            if (anchors.isEmpty()) {
                return 2;
            }
            try {
                // Validated at the current date
                PKIXParameters pkixParams = new PKIXParameters(anchors);
                // Revocation checking is on unless disableOCSP is set, and that flag also decides
                // between codes 2 and 3 on failure.
                pkixParams.setRevocationEnabled(!disableOCSP);
                this.pathValidator.validate(certPath, pkixParams);
                return 0;
            } catch (Exception e) {
                return disableOCSP ? 3 : 2;
            }
        } catch (CertificateException e) {
            return 1;
        }
    }
}
