/*
 * UPP 平台及 CMS 的替身（stand-in），仅供示例和测试使用：真实的 UPP 支付平台无法在此获得，也不在此重建。
 * 只接受一组 appId/desKey；卡和交易保存在内存中，新卡以启动时给定的期初余额开户。
 * UPP 接口在 "/"，CMS 接口在 "/cms"，同时监听 127.0.0.1 上的 http 与 https 端口。
 * 启动参数：httpPort httpsPort appId desKey openingBalance [plain] [lost]
 *   plain：以明文模式应答（entity 为 JSON 对象），默认 ENC1 加密应答；
 *   lost：余额下载/返划照常记账后直接断开连接、不应答，模拟应答丢失。
 * https 证书为 stubs/localhost.p12（CN=localhost，密码 changeit），由 keytool 生成；客户端以 localhost 访问，并把它作为信任库。
 */
package com.fenbetor.upp.stub;

import com.fenbetor.upp.sdk.enums.UppTrans;
import com.fenbetor.upp.sdk.utils.EncryptUtils;
import com.fenbetor.upp.sdk.utils.SignUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UppStubServer {
    private static final Gson gson = new Gson();
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final String appId;
    private final String desKey;
    private final BigDecimal openingBalance;
    private final boolean plain;
    private final boolean lostReply;
    private final Map<String, BigDecimal> cards = new HashMap<>();
    private final Map<String, Map<String, String>> trades = new HashMap<>();
    private long traceNo = 0;
    private HttpServer httpServer;
    private HttpsServer httpsServer;

    public UppStubServer(String appId, String desKey, String openingBalance, boolean plain, boolean lostReply) {
        this.appId = appId;
        this.desKey = desKey;
        this.openingBalance = new BigDecimal(openingBalance);
        this.plain = plain;
        this.lostReply = lostReply;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println("用法：UppStubServer httpPort httpsPort appId desKey openingBalance [plain] [lost]");
            return;
        }
        List<String> options = Arrays.asList(args).subList(5, args.length);
        UppStubServer server = new UppStubServer(args[2], args[3], args[4], options.contains("plain"), options.contains("lost"));
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("UPP http:  " + server.httpUrl() + "   CMS: " + server.httpUrl() + "cms");
        System.out.println("UPP https: " + server.httpsUrl() + "   CMS: " + server.httpsUrl() + "cms");
    }

    /** 端口为 0 时使用空闲端口 */
    public void start(int httpPort, int httpsPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{httpServer, httpsServer}) {
            server.createContext("/", this::handleUpp);
            server.createContext("/cms", this::handleCms);
            server.start();
        }
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    public String httpsUrl() {
        return "https://localhost:" + httpsServer.getAddress().getPort() + "/";
    }

    public void stop() {
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    private synchronized void handleUpp(HttpExchange exchange) {
        Map<String, Object> res;
        String method = null;
        try {
            Map<String, String> req = gson.fromJson(readBody(exchange), STRING_MAP);
            method = req.get("method");
            Map<String, String> params = EncryptUtils.decrypt(req.get("param"), appId, desKey);
            String sign = SignUtils.sign(params, appId, req.get("time"), desKey);
            if (!appId.equals(req.get("appId")) || !sign.equals(req.get("sign"))) {
                res = fail("验签失败！");
            } else {
                res = answer(method, params);
            }
        } catch (Exception e) {
            res = fail(e.getMessage());
        }
        if (lostReply && (UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD.equals(method) || UppTrans.FUNC_UPP_TRADE_BALANCE_RETURN.equals(method))) {
            exchange.close();   // 已记账，不应答
            return;
        }
        reply(exchange, res);
    }

    private Map<String, Object> answer(String method, Map<String, String> params) throws Exception {
        if (UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY.equals(method)) {
            return success(cardEntity(params.get("cardNo")));
        } else if (UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD.equals(method)) {
            return trade(UppTrans.TRANS_TRADE_PAY, params.get("outDownNo"), params.get("cardNo"), new BigDecimal(params.get("amount")));
        } else if (UppTrans.FUNC_UPP_TRADE_BALANCE_RETURN.equals(method)) {
            return trade(UppTrans.TRANS_TRADE_DEPOSIT, params.get("outReturnNo"), params.get("cardNo"), new BigDecimal(params.get("amount")));
        } else if (UppTrans.FUNC_UPP_TRADE_RESULT_QUERY.equals(method)) {
            Map<String, String> trade = trades.get(params.get("tradeType") + ":" + params.get("outTradeNo"));
            return trade == null ? fail("交易不存在！") : success(trade);
        }
        return fail("不支持的方法：" + method);
    }

    /** 03 余额下载（扣款），01 余额返划（入账）；同一笔交易（如 HTTP 重发）只记账一次 */
    private Map<String, Object> trade(String tradeType, String outTradeNo, String cardNo, BigDecimal amount) throws Exception {
        String key = tradeType + ":" + outTradeNo;
        Map<String, String> trade = trades.get(key);
        if (trade == null) {
            trade = new HashMap<>();
            trade.put("amount", amount.toPlainString());
            BigDecimal balance = balance(cardNo);
            BigDecimal after = UppTrans.TRANS_TRADE_PAY.equals(tradeType) ? balance.subtract(amount) : balance.add(amount);
            if (after.signum() < 0) {
                trade.put("tradeStatus", "04");
                trade.put("tradeStatusDesc", "交易失败");
                trade.put("resultDesc", "余额不足");
            } else {
                cards.put(cardNo, after);
                trade.put("tradeStatus", "02");
                trade.put("tradeStatusDesc", "交易成功");
                trade.put("resultDesc", "成功");
                trade.put("origTraceNo", String.valueOf(++traceNo));
                trade.put("origTraceTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                trade.put("origBalance", after.toPlainString());
                trade.put("origAvailableBalance", after.toPlainString());
            }
            trades.put(key, trade);
        }
        if (!"02".equals(trade.get("tradeStatus"))) {
            return fail(trade.get("resultDesc"));
        }
        Map<String, String> entity = new HashMap<>();
        entity.put("traceNo", trade.get("origTraceNo"));
        entity.put("traceTime", trade.get("origTraceTime"));
        entity.put("balance", trade.get("origBalance"));
        entity.put("availableBalance", trade.get("origAvailableBalance"));
        entity.put("amount", trade.get("amount"));
        return success(entity);
    }

    private synchronized void handleCms(HttpExchange exchange) {
        Map<String, Object> res = new HashMap<>();
        try {
            Map<String, String> req = gson.fromJson(readBody(exchange), STRING_MAP);
            String cardNo = req == null ? null : req.get("cardNo");
            if (cardNo == null || "".equals(cardNo)) {
                res.put("respCode", "999999");
                res.put("respMsg", "缺少卡号cardNo！");
            } else {
                res.put("respCode", "000000");
                res.put("respMsg", "成功");
                res.put("entity", cardEntity(cardNo));
            }
        } catch (Exception e) {
            res.put("respCode", "999999");
            res.put("respMsg", e.getMessage());
        }
        reply(exchange, res);
    }

    private BigDecimal balance(String cardNo) {
        BigDecimal balance = cards.get(cardNo);
        return balance == null ? openingBalance : balance;
    }

    private Map<String, String> cardEntity(String cardNo) {
        String balance = balance(cardNo).toPlainString();
        Map<String, String> entity = new HashMap<>();
        entity.put("cardNo", cardNo);
        entity.put("balance", balance);
        entity.put("availableBalance", balance);
        return entity;
    }

    private Map<String, Object> success(Map<String, String> entity) throws Exception {
        Map<String, Object> res = new HashMap<>();
        res.put("errorcode", "00");
        res.put("message", "成功");
        if (plain) {
            res.put("entity", entity);
        } else {
            res.put("mode", "ENC1");
            res.put("entity", EncryptUtils.encrypt(appId, entity, desKey));
        }
        return res;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> res = new HashMap<>();
        res.put("errorcode", "99");
        res.put("message", message);
        return res;
    }

    private static String readBody(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, Map<String, Object> res) {
        try {
            byte[] body = gson.toJson(res).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }
}
