/*
 * Drives UppClient over real HTTP and HTTPS against in-process UppStubServer instances that share
 * this app id and key, so the client's encryption and signing match the server's. Each test checks
 * errorcode, message and merged entity fields such as balance. Every server started is stopped
 * after each test. One test uses a socket that drops every connection.
 */
package com.fenbetor.upp.sdk;

import com.fenbetor.upp.sdk.enums.UppTrans;
import com.fenbetor.upp.stub.UppStubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** UppClient 对 stubs/ 中的 UPP/CMS 替身（进程内启动）的调用 */
class UppClientStubTest {
    private static final String APP_ID = "testApp";
    private static final String DES_KEY = "MTWdPUS5Sai8HQWjDlT7Eop1MYFfIoM3";
    private final List<UppStubServer> servers = new ArrayList<>();

    /**
     * Opens new cards at 100.00; ports 0 ask for free ports, and registering the server lets
     * stopServers shut it down.
     */
    private UppStubServer start(boolean plain, boolean lostReply) throws Exception {
        UppStubServer server = new UppStubServer(APP_ID, DES_KEY, "100.00", plain, lostReply);
        server.start(0, 0);
        servers.add(server);
        return server;
    }

    @AfterEach
    void stopServers() {
        servers.forEach(UppStubServer::stop);
    }

    /**
     * keyValues alternates name and value; an odd count throws ArrayIndexOutOfBoundsException.
     * Each call builds a new UppClient.
     */
    private static Map<String, String> call(String url, String desKey, String func, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new UppClient(url).execute(func, APP_ID, "token", desKey, params);
    }

    @Test
    void enc1QueryShowsTheBalanceThatDownloadsMove() throws Exception {
        String url = start(false, false).httpUrl();
        Map<String, String> res = call(url, DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1");
        assertEquals("00", res.get("errorcode"));
        assertEquals("100.00", res.get("balance"));

        res = call(url, DES_KEY, UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, "cardNo", "C1", "amount", "30.00", "outDownNo", "D1");
        assertEquals("00", res.get("errorcode"));
        assertEquals("70.00", res.get("balance"));
        assertEquals("70.00", call(url, DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1").get("availableBalance"));

        res = call(url, DES_KEY, UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, "cardNo", "C1", "amount", "70.01", "outDownNo", "D2");
        assertEquals("99", res.get("errorcode"));
        assertEquals("余额不足", res.get("message"));
    }

    @Test
    void plainModeEntityIsMerged() throws Exception {
        // In plain mode the reply entity is a JSON object, not ciphertext, and balance must still
        // reach the result.
        Map<String, String> res = call(start(true, false).httpUrl(), DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1");
        assertEquals("00", res.get("errorcode"));
        assertEquals("100.00", res.get("balance"));
    }

    @Test
    void queryWorksOverHttpsOnlyWithATrustedCertificateForTheHost() throws Exception {
        String url = start(false, false).httpsUrl();
        Map<String, String> res = call(url, DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1");
        assertEquals("00", res.get("errorcode"), res.get("message"));
        assertEquals("100.00", res.get("balance"));

        // 证书只写了 localhost
        assertEquals("83", call(url.replace("localhost", "127.0.0.1"), DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1").get("errorcode"));
        // 默认信任库（cacerts）中没有替身的证书
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            assertEquals("83", call(url, DES_KEY, UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1").get("errorcode"));
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    @Test
    void lostRepliesAreRecoveredThroughTheResultQuery() throws Exception {
        String url = start(false, true).httpUrl();
        // The server books this download but closes the connection without answering; the client
        // is still expected to return 00, a traceNo and 70.00.
        Map<String, String> res = call(url, DES_KEY, UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, "cardNo", "C1", "amount", "30.00", "outDownNo", "D1");
        assertEquals("00", res.get("errorcode"));
        assertNotNull(res.get("traceNo"));
        assertEquals("70.00", res.get("balance"));

        res = call(url, DES_KEY, UppTrans.FUNC_UPP_TRADE_BALANCE_RETURN, "cardNo", "C1", "amount", "5.00", "outReturnNo", "R1");
        assertEquals("00", res.get("errorcode"));
        assertEquals("75.00", res.get("balance"));

        res = call(url, DES_KEY, UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, "cardNo", "C1", "amount", "999.00", "outDownNo", "D2");
        // This over-limit download is dropped too, yet the expected result is 99 with 余额不足.
        assertEquals("99", res.get("errorcode"));
        assertEquals("余额不足", res.get("message"));
    }

    @Test
    void lostReplyStays80WhenTheResultQueryFailsToo() throws Exception {
        // 接受连接后立即断开，下载与结果查询都收不到应答
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Loops until try-with-resources closes the socket, which makes accept throw; as a
            // daemon the thread cannot keep the JVM alive.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        dropping.accept().close();
                    }
                } catch (IOException e) {
                    // 测试结束时关闭
                }
            });
            thread.setDaemon(true);
            thread.start();
            Map<String, String> res = call("http://127.0.0.1:" + dropping.getLocalPort() + "/", DES_KEY,
                    UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, "cardNo", "C1", "amount", "1.00", "outDownNo", "D1");
            assertEquals("80", res.get("errorcode"));
        }
    }

    @Test
    void otherDesKeyGetsTheStubs99() throws Exception {
        // A key other than the server's makes its decrypt or sign check fail, which it reports as
        // 99.
        Map<String, String> res = call(start(false, false).httpUrl(), "YWJjZGVmZ2hpamtsbW5vcHFyc3R1dnd4",
                UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, "cardNo", "C1");
        assertEquals("99", res.get("errorcode"));
    }

    @Test
    void cmsMergesTheEntityOnSuccessOnly() throws Exception {
        String cmsUrl = start(false, false).httpUrl() + "cms";
        Map<String, String> params = new HashMap<>();
        params.put("cardNo", "C1");
        Map<String, String> res = new UppClient().executeCms(cmsUrl, params);
        // The server answers with respCode, respMsg and entity; the client is expected to expose
        // errorcode and merge balance.
        assertEquals("000000", res.get("errorcode"));
        assertEquals("100.00", res.get("balance"));

        res = new UppClient().executeCms(cmsUrl, new HashMap<>());
        assertEquals("999999", res.get("errorcode"));
        assertEquals("缺少卡号cardNo！", res.get("message"));
    }
}
