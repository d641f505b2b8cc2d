/*
 * Command-line demo that runs one card through a query, a 10.00 balance download and a second
 * query on one UppClient, then queries the card through CMS, printing each result map as
 * comma-separated key=value pairs.
 */
package com.fenbetor.upp.sdk.example;

import com.fenbetor.upp.sdk.UppClient;
import com.fenbetor.upp.sdk.enums.UppTrans;

import java.util.HashMap;
import java.util.Map;

/**
 * 示例：余额查询、余额下载 10.00、再次查询，最后向 CMS 查询该卡
 * 参数：url appId desKey cardNo cmsUrl
 */
public class UppClientExample {
    public static void main(String[] args) {
        // Needs all five arguments in this order; fewer throw ArrayIndexOutOfBoundsException.
        String url = args[0], appId = args[1], desKey = args[2], cardNo = args[3], cmsUrl = args[4];
        UppClient client = new UppClient(url);

        Map<String, String> params = new HashMap<>();
        params.put("cardNo", cardNo);
        System.out.println("余额查询: " + UppClient.convertMapToString(
                client.execute(UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, appId, "demo-token", desKey, params), ", "));

        params = new HashMap<>();
        params.put("cardNo", cardNo);
        params.put("amount", "10.00");
        // A time-based outDownNo gives each run a new download number.
        params.put("outDownNo", "D" + System.currentTimeMillis());
        System.out.println("余额下载: " + UppClient.convertMapToString(
                client.execute(UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD, appId, "demo-token", desKey, params), ", "));

        params = new HashMap<>();
        params.put("cardNo", cardNo);
        System.out.println("余额查询: " + UppClient.convertMapToString(
                client.execute(UppTrans.FUNC_UPP_ACCOUNT_BALANCE_QUERY, appId, "demo-token", desKey, params), ", "));

        params = new HashMap<>();
        params.put("cardNo", cardNo);
        // CMS uses a client without a base URL; the endpoint is passed with each call.
        System.out.println("CMS查询: " + UppClient.convertMapToString(new UppClient().executeCms(cmsUrl, params), ", "));
    }
}
