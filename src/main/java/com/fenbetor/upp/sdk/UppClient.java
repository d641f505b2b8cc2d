/*
 * A client for a remote service. execute adds token to the parameter map, signs it, encrypts it
 * with the same key, and puts method, token, appId, time, signature and ciphertext into one JSON
 * body. It posts that body through HttpRequest and flattens the reply into a single string map
 * with errorcode and message. When a balance download or balance return gets the read-timeout code
 * 80, execute sends a result query through getTransRet and replaces the outcome with the queried
 * trade status. executeCms posts a map as plain JSON, with no signing or encryption. Exceptions
 * raised inside their try blocks come back as errorcode 9001009 with the exception message.
 */
package com.fenbetor.upp.sdk;

import com.google.gson.Gson;
import com.fenbetor.upp.sdk.enums.UppRespose;
import com.fenbetor.upp.sdk.enums.UppTrans;
import com.fenbetor.upp.sdk.utils.EncryptUtils;
import com.fenbetor.upp.sdk.utils.HttpRequest;
import com.fenbetor.upp.sdk.utils.SignUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UppClient {
    /**
     * Empty by default. The no-argument constructor leaves it empty, so execute then returns the
     * empty-url error, provided desKey is set.
     */
    private  String url = "";

    public UppClient(String url) {
        this.url = url;
    }

    public UppClient() {
    }

    /**
     * params is changed: token is put into it before signing and stays there after the call. A
     * null params throws NullPointerException before the try, so that case is not turned into
     * 9001009. The result holds errorcode and message, plus the decrypted or plain response fields
     * on success.
     */
    public Map<String, String> execute(String func, String appId, String token, String desKey, Map<String,String> params){
        Map<String,String> resMap = new HashMap<>();

        params.put("token",token);
        // The signature and the time field of the body both use this one millisecond value.
        long time = System.currentTimeMillis();
        try {
            //客户端签名
            if(null==desKey || "".equals(desKey)){
                throw new Exception("请求失败：加解密密钥为空！");
            }
            // Signs params (now including token) plus time, with appId as the prefix and desKey as
            // the secret. desKey also serves as the Triple DES key on the next step.
            String sign = SignUtils.sign(params, appId, String.valueOf(time), desKey);
            //客户端加密
            if(null==url || "".equals(url)){
                throw new Exception("请求失败：请求url为空！");
            }
            String inencdata = EncryptUtils.encrypt(appId, params, desKey);
            // Built by string concatenation, so the values go in verbatim. param carries the
            // Base64 ciphertext of the whole map, including token.
            String para = "{\"method\":\""+func+"\",\"token\":\""+token+"\",\"appId\":\""+appId+"\",\"time\":\""+time+"\",\"sign\":\""+sign+"\",\"param\":\""+inencdata+"\"}";
            Map<String, Object> retMap = null;
            // The transport is chosen by prefix: any url starting with https takes the HTTPS path,
            // and everything else takes plain HTTP.
            if (url.startsWith("https")) {
                retMap = HttpRequest.httpsRequest(url, "POST", para, "application/json");
            } else {
                retMap = HttpRequest.httpRequest(url, "POST", para, "application/json");
            }

            // These are copied before any branch, so failure codes from HttpRequest such as 83 or
            // 84 reach the caller unchanged.
            resMap.put("errorcode", (String)retMap.get("errorcode"));
            resMap.put("message", (String)retMap.get("message"));
            if("00".equals(retMap.get("errorcode"))){
                String mode = (String)retMap.get("mode");
                //判断加密模式
                if("ENC1".equals(mode)){
                    String encdata = (String)retMap.get("entity");
                    Map<String,String> retPara = EncryptUtils.decrypt(encdata, appId,desKey);
                    // The entity fields are added after errorcode and message, so same-named keys
                    // in the entity replace them.
                    resMap.putAll(retPara);
                }else{
                    Map<String,String> retPara = (Map<String,String>)retMap.get("entity");
                    resMap.putAll(retPara);

                }
            }else if(UppRespose.RETCODE_NETWORK_READ_FAIL.equals(retMap.get("errorcode"))){
                // Only a read timeout on these two methods triggers the follow-up query. Other
                // methods return the 80 result as it is.
                if(UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD.equals(func)||UppTrans.FUNC_UPP_TRADE_BALANCE_RETURN.equals(func)) {
                    //重新获取交易
                    Map<String, String> queryparm = new HashMap<>();
                    // Copies the identifying fields from the original request. Keys absent from
                    // params become null values, which EncryptUtils still writes as JSON nulls.
                    queryparm.put("appId", params.get("appId"));
                    queryparm.put("appKey", params.get("appKey"));
                    queryparm.put("termId", params.get("termId"));
                    queryparm.put("operatorName", params.get("operatorName"));
                    queryparm.put("operatorId", params.get("operatorId"));
                    queryparm.put("cardType", params.get("cardType"));
                    queryparm.put("cardNo", params.get("cardNo"));
                    queryparm.put("cardZone", params.get("cardZone"));
                    String tradeType = "";
                    String outTradeNo = "";

                    // A download maps to the pay trade type with outDownNo, and a return maps to
                    // deposit with outReturnNo. The empty defaults are never sent, because the
                    // enclosing condition admits only these two methods.
                    if (func.equals(UppTrans.FUNC_UPP_TRADE_BALANCE_DOWNLOAD)) {
                        tradeType = UppTrans.TRANS_TRADE_PAY;
                        outTradeNo = params.get("outDownNo");
                    } else if (func.equals(UppTrans.FUNC_UPP_TRADE_BALANCE_RETURN)) {
                        tradeType = UppTrans.TRANS_TRADE_DEPOSIT;
                        outTradeNo = params.get("outReturnNo");
                    }

                    queryparm.put("tradeType", tradeType);
                    queryparm.put("outTradeNo", outTradeNo);
                    // Uses the same url, appId, token and key. A failure inside getTransRet comes
                    // back as 9001009, which falls into the else branch below.
                    Map<String, String> qTransRet = getTransRet(url, appId, token, desKey, queryparm);
                    if ("00".equals(qTransRet.get("errorcode"))) {

                        // Status 02 rewrites the result to success, using the original trade's
                        // trace, time, balance and amount. Status 04 reports 99 with the queried
                        // resultDesc. Any other status keeps the 80 result copied at the start.
                        String tradeStatus = qTransRet.get("tradeStatus");
                        if ("02".equals(tradeStatus)) {
                            //交易成功
                            String traceNo = qTransRet.get("origTraceNo");
                            String traceTime = qTransRet.get("origTraceTime");
                            String balance = qTransRet.get("origBalance");
                            String availableBalance = qTransRet.get("origAvailableBalance");
                            String amount = qTransRet.get("amount");
                            String resultDesc = qTransRet.get("tradeStatusDesc");
                            resMap.put("traceNo", traceNo);
                            resMap.put("traceTime", traceTime);
                            resMap.put("balance", balance);
                            resMap.put("availableBalance", availableBalance);
                            resMap.put("amount", amount);
                            resMap.put("errorcode", "00");
                            resMap.put("message", resultDesc);
                        } else if ("04".equals(tradeStatus)) {
                            //交易失败
                            String resultDesc = qTransRet.get("resultDesc");
                            resMap.put("errorcode", "99");
                            resMap.put("message", resultDesc);
                        }
                    } else {
                        //结果查询失败，保留原超时结果
                        resMap.put("errorcode", UppRespose.RETCODE_NETWORK_READ_FAIL);
                        // Writes back the same 80 and timeout message set earlier, so the query's
                        // own failure code is not reported.
                        resMap.put("message", (String) retMap.get("message"));
                    }
                }
            }

        } catch (Exception e) {
            // Covers the empty key and url checks, encryption and decryption failures, and bad
            // casts of the reply.
            resMap.put("errorcode", "9001009");
            resMap.put("message", e.getMessage());
        }
        return resMap;
    }

    /**
     * Sends a trade result query with the given params and returns the reply flattened in the same
     * shape as execute, without any timeout follow-up. token is added to params. Signing runs
     * before the try, so an exception from it is not turned into 9001009. There is no empty-key
     * check, and the url is checked only after encryption.
     */
    protected Map<String, String> getTransRet(String url, String appId, String token, String desKey, Map<String, String> params){
        Map<String,String> resMap = new HashMap<>();

        params.put("token",token);
        long time = System.currentTimeMillis();
        String sign = SignUtils.sign(params, appId, String.valueOf(time), desKey);
        try {
            String inencdata = EncryptUtils.encrypt(appId, params, desKey);
            String para = "{\"method\":\""+ UppTrans.FUNC_UPP_TRADE_RESULT_QUERY+"\",\"token\":\""+token+"\",\"appId\":\""+appId+"\",\"time\":\""+time+"\",\"sign\":\""+sign+"\",\"param\":\""+inencdata+"\"}";
            Map<String, Object> retMap = null;
            if(null==url || "".equals(url)){
                throw new Exception("请求url为空！");
            }
            if(url.startsWith("https")){
                retMap = HttpRequest.httpsRequest(url, "POST", para, "application/json");
            }else{
                retMap = HttpRequest.httpRequest(url, "POST", para, "application/json");
            }
            resMap.put("errorcode", (String)retMap.get("errorcode"));
            resMap.put("message", (String)retMap.get("message"));
            if("00".equals(retMap.get("errorcode"))){
                String mode = (String)retMap.get("mode");
                //判断加密模式
                if("ENC1".equals(mode)){
                    String encdata = (String)retMap.get("entity");
                    Map<String,String> retPara = EncryptUtils.decrypt(encdata, appId,desKey);
                    resMap.putAll(retPara);
                }else{
                    Map<String,String> retPara = (Map<String,String>)retMap.get("entity");
                    resMap.putAll(retPara);
                }

            }else if(UppRespose.RETCODE_NETWORK_READ_FAIL.equals(retMap.get("errorcode"))){
            }
        } catch (Exception e) {
            resMap.put("errorcode", "9001009");
            resMap.put("message", e.getMessage());
        }
        return resMap;
    }

    /**
     * Posts params serialized by Gson to cmsUrl, with no token, signature or encryption. respCode
     * maps to errorcode and respMsg to message. On 000000 the entity fields are added. A null
     * cmsUrl fails inside the try and is reported as 9001009.
     */
    public Map<String, String> executeCms(String cmsUrl, Map<String, String> params){
        Map<String,String> resMap = new HashMap<>();

        try {
            Gson gson = new Gson();
            String para = gson.toJson(params);
            Map<String, Object> retMap = null;
            if(cmsUrl.startsWith("https")){
                retMap = HttpRequest.httpsRequest(cmsUrl, "POST", para, "application/json");
            }else{
                retMap = HttpRequest.httpRequest(cmsUrl, "POST", para, "application/json");
            }
            resMap.put("errorcode", (String)retMap.get("respCode"));
            resMap.put("message", (String)retMap.get("respMsg"));
            if("000000".equals(retMap.get("respCode"))){
                Map<String,String> retPara = (Map<String,String>)retMap.get("entity");
                resMap.putAll(retPara);
            }else if(UppRespose.RETCODE_NETWORK_READ_FAIL.equals(retMap.get("errorcode"))){

            }
        } catch (Exception e) {
            resMap.put("errorcode", "9001009");
            resMap.put("message", e.getMessage());
        }
        return resMap;
    }



    /**
     * Joins the entries as key=value, separated by split, in the map's iteration order. A null or
     * empty split becomes |, and an empty map gives an empty string. For a map yielding a=1 then
     * b=2 with split null, the result is a=1|b=2. Keys and values are not escaped.
     */
    public static String convertMapToString(Map<String,String> map,String split){
        String result = "";

        if(null==split || "".equals(split)){
            split = "|";
        }

        Iterator<String> it = map.keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            String val = map.get(key);
            // An empty result marks the first entry, so no separator goes in front of it.
            if("".equals(result)){
                result = key + "=" + val;
            }else{
                result += split+key+"=" +val;
            }
        }
        return result;
    }
}
