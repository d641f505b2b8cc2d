/*
 * Pins EncryptUtils' hex-to-BCD packing and its encryption, both by round trip and by raw
 * DESede/ECB/NoPadding decryption of the exact padded JSON.
 */
package com.fenbetor.upp.sdk.utils;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EncryptUtilsTest {
    private static final String DES_KEY = "MTWdPUS5Sai8HQWjDlT7Eop1MYFfIoM3";

    @Test
    void bcdLeftPadsOddLengthsAndRejectsNonHex() throws Exception {
        // "aBc" has odd length, so a leading 0 is added and the digits pack in pairs as 0a and bc,
        // upper or lower case alike.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xbc}, EncryptUtils.toBcdWithLpad("aBc"));
        assertArrayEquals(new byte[]{0x01, 0x01}, EncryptUtils.toBcdWithLpad("0101"));
        assertEquals(-1, EncryptUtils.asc2bcd("1g".getBytes("utf-8"), new byte[1], 2));
    }

    @Test
    void enc1RoundTripsAndPadsJsonWith0x80ThenZeros() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("cardNo", "6222");
        map.put("name", "张三");
        assertEquals(map, EncryptUtils.decrypt(EncryptUtils.encrypt("app", map, DES_KEY), "app", DES_KEY));

        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(DES_KEY), "DESede"));
        // 9 字节补到 16，16 字节补满一整块到 24
        for (String json : new String[]{"{\"k\":\"1\"}", "{\"k\":\"12345678\"}"}) {
            // substring(6, length-2) pulls the value back out, e.g. 1 from {"k":"1"}, so encrypt
            // must serialize the map to exactly this JSON.
            Map<String, String> one = Collections.singletonMap("k", json.substring(6, json.length() - 2));
            byte[] plain = cipher.doFinal(Base64.decode(EncryptUtils.encrypt("app", one, DES_KEY)));
            // (n/8+1)*8 always leaves at least one byte past the JSON for the 0x80 marker; copyOf
            // fills the rest with zeros.
            byte[] expected = Arrays.copyOf(json.getBytes("utf-8"), (json.length() / 8 + 1) * 8);
            expected[json.length()] = (byte) 0x80;
            assertArrayEquals(expected, plain);
        }
    }
}
