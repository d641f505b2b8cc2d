/*
 * Hashes a string's bytes in the given charset with MD5 and returns lowercase hex; an unknown
 * charset or any other failure is rethrown as a RuntimeException.
 */
package com.fenbetor.upp.sdk.utils;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class DigestUtil {
    /**
     * MD5摘要
     * @param data 数据
     * @param charset 字符集
     * @return 32位小写十六进制摘要
     */
    public static String md5Digest(String data, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff gives 0..255, so negative bytes print as two hex digits, and
                // %02x keeps leading zeros.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("MD5摘要失败！", e);
        }
    }
}
