/*
 * Turns a parameter map into a Base64 ciphertext, and turns a response ciphertext back into a map,
 * using a Base64-encoded Triple DES key in ECB mode without cipher padding. Encryption serializes
 * the map to JSON, appends the byte 0x80 and pads with zeros to a multiple of 8 bytes. Decryption
 * undoes this by cutting at the last 0x80 and parsing the JSON through SignUtils. The class also
 * holds helpers that pack ASCII hex digits into BCD bytes.
 */
package com.fenbetor.upp.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    /**
     * Keeps map entries whose value is null as explicit JSON nulls instead of dropping them.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * 加密
     * @param deptId 机构
     * @param param 参数
     * @param desKey	3DES密钥
     * @return	加密数据
     * @throws Exception
     */
    public static String encrypt(String deptId, Map<String, String> param, String desKey) throws Exception {
        return enc1EncryptMap(param, deptId, desKey);
    }
    private static String enc1EncryptMap(Map<String, String> map, String deptId, String desKey) throws Exception{
        try {
            String jsonStr = gson.toJson(map);
            byte[] plainData = jsonStr.getBytes("utf-8");

            //报文补0x80后按8字节对齐
            int len = plainData.length;		//报文长度
            // Always adds 1 to 8 bytes, leaving room for the 0x80 marker and making the total a
            // multiple of 8. For example, 13 bytes become 16, and 16 bytes become 24.
            len = ((len%8) == 0? (len+ 8) : (len + 8 - len%8));

            byte[] paddedPlainData = new byte[len];
            System.arraycopy(plainData, 0, paddedPlainData, 0, plainData.length);
            // The marker goes right after the data. The remaining bytes are still zero from array
            // creation.
            paddedPlainData[plainData.length] = (byte)0x80;

            //原3DES加密密钥
            byte[] desByte = Base64.decode(desKey);	//原3DES密钥
            // The decoded bytes are used whole as the key, so desKey must decode to a length
            // DESede accepts; otherwise cipher init fails.
            SecretKey originalKey = new SecretKeySpec(desByte, 0, desByte.length, "DESede");

            byte[] encData = enc1Encrypt(paddedPlainData, originalKey);

            return Base64.encode(encData);
        } catch (Exception e) {
            // Any failure, a bad key included, is rethrown with only this fixed message, and the
            // original cause is dropped.
            throw new Exception("报文加密失败！");
        }
    }


    /**
     * 将String格式的ASCII码转成BCD码，长度为奇数时前补0对齐<br>
     * 如："101"-->"0101"；"0101"-->"0101"
     * @param ascString	ASCII码
     * @return	BCD码
     * @throws UnsupportedEncodingException
     */
    public static byte[] toBcdWithLpad(String ascString) throws UnsupportedEncodingException{
        return toBcdWithLpad(ascString.getBytes("utf-8"));
    }

    /**
     * 将String格式的ASCII码转成BCD码，长度为奇数时前补0对齐<br>
     * 如："101" --> 0x01 0x01; "0101" --> 0x01 0x01
     * @param sAsc	ASCII码
     * @return	BCD码
     */
    public static byte[] toBcdWithLpad(byte[] sAsc){
        // For "101": startOffset is 1 and bcdLength is 2, and the padded input "0101" packs into
        // 0x01 0x01.
        int startOffset = sAsc.length%2;		//起始偏移，为了处理奇数情况，如果为奇数则前补0
        int bcdLength = sAsc.length/2 + startOffset;

        byte[] sAscPadded = null;
        if(startOffset != 0){
            sAscPadded = new byte[sAsc.length+1];	//奇数转换成偶数
            System.arraycopy(sAsc, 0, sAscPadded, 1, sAsc.length);
            sAscPadded[0] = '0';
        }else{
            sAscPadded = sAsc;
        }

        byte[] sBcd = new byte[bcdLength];
        asc2bcd(sAscPadded, sBcd, sAscPadded.length);
        return sBcd;
    }

    private static byte[] enc1Encrypt(byte[] data, SecretKey key) throws Exception
    {
        try {
            // NoPadding needs the input length to be a multiple of 8, which the caller's padding
            // guarantees.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Packs nLen hex digits two per byte, with the first digit in the high nibble. It returns -1
     * at the first non-hex character, leaving sBCD partly filled, and 0 otherwise. Letters get 9
     * added before masking: 'a' is 0x61, and 0x61+9 is 0x6A, whose low nibble is 0x0A.
     */
    public static int asc2bcd(byte[] sASC, byte[] sBCD, int nLen) {
        int z = 0;
        byte ch = 0;

        for(z=0;z<nLen;z++) {
            if(sASC[z] >= '0' && sASC[z] <= '9')
                ch = 0x00;
            else if(sASC[z] >= 'a' && sASC[z] <= 'f')
                ch = 0x09;
            else if(sASC[z] >= 'A' && sASC[z] <= 'F')
                ch = 0x09;
            else {
                return -1;
            }

            // At an odd index, the stored digit shifts up and the new one is added. For "1F": byte
            // 0 is 0x01, then 0x10 + 0x0F gives 0x1F.
            if(z % 2 != 0){
                sBCD[z/2] <<= 4;
                sBCD[z/2] += (ch + sASC[z] & 0x0f);
            }else
                sBCD[z/2] = (byte)(ch + sASC[z] & 0x0f);
        }
        return 0;
    }

    public static Map<String, String> decrypt(String data, String appId, String desKey) throws Exception {
        return enc1DecryptMap(data, appId,desKey);
    }
    private static Map<String,String> enc1DecryptMap(String data, String appId,String desKey) throws Exception{
        String decData = "";
        try {
            byte[] d = Base64.decode(data);
            byte[] desByte = Base64.decode(desKey);
            SecretKey originalKey = new SecretKeySpec(desByte, 0, desByte.length, "DESede");
            byte[] plainData = enc1Decrypt(d, originalKey);

            //去右边的0x80
            int pos = plainData.length;
            do{
                pos--;
            }while(plainData[pos] != (byte)0x80);
            byte[] plain = new byte[pos];
            System.arraycopy(plainData, 0, plain, 0, pos);
            decData = new String(plain, "utf-8");
        } catch (Exception e) {
            throw new Exception("报文解密失败！");
        }
        // Runs outside the try, so invalid JSON gives the conversion message from SignUtils rather
        // than the decryption one.
        return SignUtils.convertStringToMap(decData);
    }
    private static byte[] enc1Decrypt(byte[] data, SecretKey key) throws Exception
    {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception("报文解密失败！");
        }
    }

}
