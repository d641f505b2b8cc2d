/*
 * Checks SignUtils.sign against a fixed MD5 value and shows that parameter order does not matter
 * while time and values do.
 */
package com.fenbetor.upp.sdk.utils;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class SignUtilsTest {

    @Test
    void signIsMd5OfSortedParamsAndTimeBetweenSystemIdAndSecret() {
        Map<String, String> ab = new LinkedHashMap<>();
        ab.put("a", "1");
        ab.put("b", "2");
        Map<String, String> ba = new LinkedHashMap<>();
        ba.put("b", "2");
        ba.put("a", "1");
        // md5("app1" + "a=1&b=2&time=123" + "secret")
        assertEquals("2999e53f55b15f917572837f0b3d4da8", SignUtils.sign(ab, "app1", "123", "secret"));
        // The same pairs inserted in the opposite order give the same sign, so sign sorts the keys
        // itself.
        assertEquals(SignUtils.sign(ab, "app1", "123", "secret"), SignUtils.sign(ba, "app1", "123", "secret"));
        // Only time differs here, so time is part of the signed text.
        assertNotEquals(SignUtils.sign(ab, "app1", "123", "secret"), SignUtils.sign(ab, "app1", "124", "secret"));
        ba.put("b", "3");
        assertNotEquals(SignUtils.sign(ab, "app1", "123", "secret"), SignUtils.sign(ba, "app1", "123", "secret"));
    }
}
