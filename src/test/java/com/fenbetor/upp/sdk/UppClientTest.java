/*
 * Unit checks of UppClient's static map formatting and of execute refusing to send without a key
 * or a URL.
 */
package com.fenbetor.upp.sdk;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UppClientTest {

    @Test
    void convertMapToStringJoinsWithTheSplitOrWithBar() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("a=1, b=2", UppClient.convertMapToString(map, ", "));
        // An empty separator falls back to "|" between pairs.
        assertEquals("a=1|b=2", UppClient.convertMapToString(map, ""));
    }

    @Test
    void executeRefusesAnEmptyDesKeyOrUrl() {
        Map<String, String> res = new UppClient("http://localhost/").execute("upp.account.balance.query", "app", "t", "", new HashMap<>());
        assertEquals("9001009", res.get("errorcode"));
        assertEquals("请求失败：加解密密钥为空！", res.get("message"));

        // The no-argument constructor leaves the URL unset, so execute fails the URL check with
        // the same 9001009 code.
        res = new UppClient().execute("upp.account.balance.query", "app", "t", "MTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0", new HashMap<>());
        assertEquals("9001009", res.get("errorcode"));
        assertEquals("请求失败：请求url为空！", res.get("message"));
    }
}
