/*
 * Serves as the only key manager in the SSLContexts built by SSLProcessor and SSLSocketHelper,
 * backed by one PKCS12 key store. Server-side calls and lookups of chains and private keys go
 * straight to the base manager, so an alias chosen by the fallback search must also be known to
 * that manager, which holds the same store. The search is a linear scan, and a key store error
 * during it is logged and treated as no match.
 */
package com.quavovel.http;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.log4j.Logger;

/**
 * Delegates to the SunX509 key manager and, when it picks no client alias,
 * searches the key store for a certificate matching key type and issuers.
 */

public class SingleKeyManager extends X509ExtendedKeyManager {
    private static final Logger logger = Logger.getLogger(SingleKeyManager.class.getName());
    
    /**
     * Key manager created from the same key store and password, which answers all calls first.
     */
    private X509ExtendedKeyManager base;

    /**
     * The store scanned by findCert; the same one the base manager was initialized with.
     */
    private KeyStore keyStore;

    public SingleKeyManager(KeyStore keyStore, char[] password) throws NoSuchAlgorithmException,
                                                                           KeyStoreException,
                                                                           UnrecoverableKeyException {
        this.keyStore = keyStore;
        // The SunX509 factory must exist, and the password must unlock the store's keys, or the
        // constructor throws.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

        kmf.init(keyStore, password);

        base = (X509ExtendedKeyManager)kmf.getKeyManagers()[0];
    }

    /**
     * Returns the first alias, in key store order, whose key algorithm and chain fit; null when
     * none fits or reading the store fails. Example: key types {"RSA", "EC"} and an alias holding
     * an EC key match on type, and with null issuers that alias is returned.
     */
    private String findCert(String[] keyType, Principal[] issuers) {
        // Search for the first cert that matches the keytype and issuer(s).
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);

                boolean foundKeyType = false;

                for (int i = 0; i < keyType.length; i++) {
                    // Key types are compared with the public key's algorithm name, such as RSA or
                    // EC.
                    String type = cert.getPublicKey().getAlgorithm();
                    if (keyType[i].equals(type)) {
                        foundKeyType = true;
                        break;
                    }
                }

                if (foundKeyType) {
                    // No issuers specified; return the cert at this point.
                    if (null == issuers) {
                        return alias;
                    }

                    // Otherwise, make sure at least one of the issuers matches
                    if (cert instanceof X509Certificate) {
                        Certificate[] certChain = keyStore.getCertificateChain(alias);
                        HashSet<String> certIssuers = new HashSet<String>();
                        // Collects the issuer name of every certificate in the chain, so an issuer
                        // in the request may match any link, not just the leaf.
                        for (Certificate c : certChain) {
                            certIssuers.add(((X509Certificate)c).getIssuerX500Principal().getName());
                        }

                        for (int i = 0; i < issuers.length; i++) {
                            // Names are compared as exact strings from getName on each side.
                            if (certIssuers.contains(issuers[i].getName())) {
                                return alias; /* found one */
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to find matching certificate due to KeyStoreException", e);

        }
        // No match found :(
        return null;
    }

    /**
     * The search runs only when the base manager finds no alias for the engine.
     */
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        String alias = base.chooseEngineClientAlias(keyType, issuers, engine);

        if (null == alias) {
            alias = findCert(keyType, issuers);
        }

        return alias;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return base.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return base.getPrivateKey(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return base.getClientAliases(keyType, issuers);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return base.getServerAliases(keyType, issuers);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return base.chooseEngineServerAlias(keyType, issuers, engine);
    }

    /**
     * Socket-based counterpart of the engine method, with the same fallback to the key store scan.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        String alias = base.chooseClientAlias(keyType, issuers, socket);

        if (null == alias) {
            alias = findCert(keyType, issuers);
        }

        return alias;
    }

    public String chooseServerAlias(String keyTypes, Principal[] issuers, Socket socket) {
        return base.chooseServerAlias(keyTypes, issuers, socket);
    }
}
