/*
 * Sends one request body over HTTP or HTTPS and returns the reply parsed from JSON into a map.
 * When a stage fails, it returns a map with only errorcode and message. Both methods map failures
 * the same way: setup or parse failure gives 84, failure while writing the body gives 83, and
 * failure while reading the reply gives 80. Connections use a 5 s connect timeout and a 25 s read
 * timeout and are disconnected in finally.
 */
package com.fenbetor.upp.sdk.utils;

import com.fenbetor.upp.sdk.enums.UppRespose;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpRequest {
    static{
        // A system property, so it applies to every HttpsURLConnection in the JVM once this class
        // is initialized.
        System.setProperty("https.protocols","TLSv1.2,TLSv1.3");
    }
    private final static int REQ_CON_TIMEOUT = 5000; //连接超时时间5s
    private final static int RES_READ_TIMEOUT = 25000; //读取超时时间25s

    public static Map<String, Object> httpsRequest(String requestUrl, String requestMethod, String outputStr,String contentType) {
        Map<String, Object> retMap = null;
        StringBuffer buffer = new StringBuffer();
        HttpsURLConnection httpUrlConn = null;
        try {
            // 创建SSLContext对象，并使用我们指定的信任管理器初始化
            TrustManager[] tm = { new MyX509TrustManager() };
            // Initialized with MyX509TrustManager in place of the default trust managers, so that
            // class decides which server certificates are accepted.
            SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
            sslContext.init(null, tm, new SecureRandom());
            // 从上述SSLContext对象中得到SSLSocketFactory对象
            SSLSocketFactory ssf = sslContext.getSocketFactory();

            URL url = new URL(requestUrl);
            httpUrlConn = (HttpsURLConnection) url.openConnection();
            httpUrlConn.setSSLSocketFactory(ssf);
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setDoInput(true);
            httpUrlConn.setUseCaches(false);
            httpUrlConn.setInstanceFollowRedirects(true);
            httpUrlConn.setHostnameVerifier(new MyHostnameVerifier());
            httpUrlConn.setConnectTimeout(REQ_CON_TIMEOUT);
            httpUrlConn.setReadTimeout(RES_READ_TIMEOUT);
            httpUrlConn.setRequestMethod(requestMethod);
            // Only text/xml and application/json set headers here. Any other contentType adds
            // none.
            if("text/xml".equals(contentType)){
                httpUrlConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            }else if("application/json".equals(contentType)){
                httpUrlConn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                httpUrlConn.addRequestProperty("Accept", "application/json; charset=utf-8");
            }

            // Only GET connects here, inside the outer try, so its connect failure is 84. For POST
            // the connection opens in getOutputStream, so a connect timeout is 83, or 80 when
            // there is no body and getInputStream opens it.
            if ("GET".equalsIgnoreCase(requestMethod)) 
                httpUrlConn.connect();

            try {
                // A null outputStr sends no body.
                if (null != outputStr) {
                    OutputStream outputStream = httpUrlConn.getOutputStream();
                    // 注意编码格式
                    outputStream.write(outputStr.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                retMap = new HashMap<>();
                retMap.put("errorcode", UppRespose.RETCODE_NETWORK_CONNECTION_FAIL);
                retMap.put("message", "网络连接失败！"+e.getMessage());
                return retMap;
            }

            // 解析返回内容,取到的结果放入到返回串里面去
            try {
                // getInputStream throws for an HTTP status of 400 or above, so such replies are
                // reported as 80, the same as a read timeout.
                InputStream inputStream = httpUrlConn.getInputStream();
                // 读取输入流
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((line = bufferedReader.readLine()) != null) 
                    buffer.append(line);
                // 释放资源
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
                retMap = new HashMap<>();
                retMap.put("errorcode", UppRespose.RETCODE_NETWORK_READ_FAIL);
                retMap.put("message", "网取读取超时！"+e.getMessage());
                return retMap;
            }

            // This runs inside the outer try, so a reply that is not valid JSON becomes 84. An
            // empty body makes Gson return null, and that null is what the method returns.
            retMap = SignUtils.convertStringToObject(buffer.toString());

        } catch (Exception e) {
            retMap = new HashMap<>();
            retMap.put("errorcode", UppRespose.RETCODE_NETWORK_HTTP_REQUEST_FAIL);
            retMap.put("message", "请求失败！"+e.getMessage());
            return retMap;
        } finally  {
            // Returns from the catch blocks still run this, so the connection is released on every
            // path.
            if (httpUrlConn != null) 
                httpUrlConn.disconnect();
        }

        return retMap;
    }

    /**
     * A plain-HTTP twin of httpsRequest, with the same stages and error codes. Its JSON headers
     * carry no charset, while the body is still written as UTF-8.
     */
    public static Map<String, Object> httpRequest(String requestUrl, String requestMethod, String outputStr,String contentType) {
        Map<String, Object> retMap = null;
        StringBuffer buffer = new StringBuffer();
        URL httpurl = null;
        HttpURLConnection httpConn = null;
        try {
            httpurl = new URL(requestUrl);
            httpConn = (HttpURLConnection) httpurl.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);
            httpConn.setConnectTimeout(REQ_CON_TIMEOUT);
            httpConn.setReadTimeout(RES_READ_TIMEOUT);
            httpConn.setRequestMethod(requestMethod);
            if("text/xml".equals(contentType)){
                httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            }else if("application/json".equals(contentType)){
                httpConn.addRequestProperty("Content-Type", "application/json");
                httpConn.addRequestProperty("Accept", "application/json");
            }

            if ("GET".equalsIgnoreCase(requestMethod)) 
                httpConn.connect();

            try {
                if (null != outputStr) {
                    OutputStream outputStream = httpConn.getOutputStream();
                    // 注意编码格式
                    outputStream.write(outputStr.getBytes("UTF-8"));
                    outputStream.close();
                }
            } catch (Exception e) {
                retMap = new HashMap<>();
                retMap.put("errorcode", UppRespose.RETCODE_NETWORK_CONNECTION_FAIL);
                retMap.put("message", "网络连接失败！"+e.getMessage());
                return retMap;
            }

            // 解析返回内容,取到的结果放入到返回串里面去
            try {
                // As in httpsRequest, an HTTP status of 400 or above and a read timeout both give
                // 80.
                InputStream inputStream = httpConn.getInputStream();
                // 读取输入流
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = bufferedReader.readLine()) != null) 
                    buffer.append(line);
                // 释放资源
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
                retMap = new HashMap<>();
                retMap.put("errorcode", UppRespose.RETCODE_NETWORK_READ_FAIL);
                retMap.put("message", "网取读取超时！"+e.getMessage());
                return retMap;
            }

            retMap = SignUtils.convertStringToObject(buffer.toString());

        } catch (Exception e) {
            retMap = new HashMap<>();
            retMap.put("errorcode", UppRespose.RETCODE_NETWORK_HTTP_REQUEST_FAIL);
            retMap.put("message", "请求失败！"+e.getMessage());
            return retMap;
        } finally {
            if (httpConn != null) 
                httpConn.disconnect();
        }

        return retMap;
    }


}
