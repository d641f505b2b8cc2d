/*
 * Hostname verification that hands every check to the JVM's default HttpsURLConnection verifier,
 * whose answer decides acceptance.
 */
package com.fenbetor.upp.sdk.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名验证（主机名与证书不符时才会调用，交给默认验证器，即拒绝）
 */ 
public class MyHostnameVerifier implements HostnameVerifier {
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
