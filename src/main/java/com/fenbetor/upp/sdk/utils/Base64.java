/*
 * Thin static wrappers over the JDK basic Base64 encoder and decoder; decode throws
 * IllegalArgumentException on malformed input.
 */
package com.fenbetor.upp.sdk.utils;

/**
 * Base64编解码（标准字母表，补=，不换行）
 */
public class Base64 {
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
