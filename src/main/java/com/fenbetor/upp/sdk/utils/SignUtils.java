/*
 * Computes request signatures and parses JSON strings into maps with Gson. sign copies the
 * parameters into a TreeMap sorted by key and adds time. signMap then hashes systemId, the pairs
 * joined as key=value with &, and the secret through DigestUtil.md5Digest.
 */
package com.fenbetor.upp.sdk.utils;

import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public class SignUtils {

    private static final Gson gson = new Gson();

    private static String signMap(TreeMap<String, String> allParam, String key, String secret) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);

        // 把所有参数名和参数值串在一起
        for (Map.Entry<String, String> e : allParam.entrySet()) {
            sb.append(e.getKey());
            sb.append('=');
            sb.append(e.getValue());
            sb.append('&');
        }
        // Removes the trailing &. Because time is always added, the map is never empty here.
        sb.setLength(sb.length() - 1);
        sb.append(secret);
        String toSignStr = sb.toString();
        return DigestUtil.md5Digest(toSignStr,"UTF-8");
    }

    /**
     * For param b=2 and a=1, time 5, systemId S and secret K, the hashed string is
     * Sa=1&b=2&time=5K. A time key inside param is replaced, and a null value is appended as the
     * text null.
     */
    public static String sign(Map<String, String> param, String systemId,String time, String secret) {
        TreeMap<String, String> allParams = new TreeMap<String, String>();
        if (param != null) {
            allParams.putAll(param);
        }
        allParams.put("time", time!=null ? time : "");
        return signMap(allParams, systemId, secret);
    }
    /**
     * Gson fills the raw Map with nested maps for objects and Double for numbers, so not every
     * value is a String.
     */
    public static Map<String,Object> convertStringToObject(String data) throws Exception{
        try {
            return gson.fromJson(data, Map.class);
        } catch (Exception e) {
            throw new Exception("不是合法的JSON格式字符串，转MAP<String,Object>失败！");
        }
    }

    public static Map<String,String> convertStringToMap(String data) throws Exception{
        try {
            return gson.fromJson(data, Map.class);
        } catch (Exception e) {
            throw new Exception("不是合法的JSON格式字符串，转MAP<String,String>失败！");
        }
    }
}
