/*
 * Checks certificates purely by delegation: the constructor builds the platform default
 * X509TrustManager, and all three interface methods forward to it unchanged, so a chain passes
 * only if the JVM trust store accepts it.
 */
package com.fenbetor.upp.sdk.utils;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 证书信任管理器（按 JVM 信任库校验证书：javax.net.ssl.trustStore，默认 cacerts）
 */ 
public class MyX509TrustManager implements X509TrustManager {
    private X509TrustManager defaultTrustManager;

    public MyX509TrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory resolve the default store during this call, so each
        // new instance follows the trust-store setting current at construction.
        tmf.init((KeyStore) null);
        defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
