package com.bradalin.inspire.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名生成算法
 */
public class ACSigner {
    private static final String ENCODING = "UTF-8";
    private static final String HASH = "HmacSHA256";

    private static Random random = new SecureRandom();

    public static final String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYAC0123456789";

    /**
     * 产生签名和nonce初始化数据
     *
     * @param developerId   业务方developerId
     * @param majorDomain   业务模块名称
     * @param subDomain     子业务模块
     * @param method        调用方法
     * @param sk            业务方密钥
     * @param authTimeoutS  签名超时时间，单位为秒
     * @return              返回签名，签名信息和nonce等
     */
    public static ACSignature genSignature(int developerId, String majorDomain, String subDomain, String method,
                                           String sk, int authTimeoutS) {
        long currtimestampS = System.currentTimeMillis() / 1000; // 当前时间戳，单位为秒
        String nonce = genNonce(currtimestampS, 16); // 16位的随机数
        return genSignature(developerId, majorDomain, subDomain, method, sk, currtimestampS, authTimeoutS, nonce);
    }


    /**
     * 产生签名
     *
     * @param developerId   业务方developerId
     * @param majorDomain   业务模块名称
     * @param subDomain     子业务模块
     * @param method        调用方法
     * @param sk            业务方密钥
     * @param timestampS    当前时间戳，单位为秒
     * @param authTimeoutS  签名超时时间，单位为秒
     * @param nonce         随机数
     * @return              返回签名实体类
     */
    public static ACSignature genSignature(int developerId, String majorDomain, String subDomain, String method,
                                           String sk, long timestampS, int authTimeoutS, String nonce) {
        String signature = "";
        ACSignature acSignature = new ACSignature();
        acSignature.setTimestamp(timestampS);
        acSignature.setTimeout(authTimeoutS);
        acSignature.setNonce(nonce);

        if (method.contains("?")) {
            method = method.substring(0, method.indexOf("?"));
        }

        String stringToSign = genSignString(developerId, majorDomain, subDomain, method, timestampS, authTimeoutS, nonce);

        try {
            String encodedSign = URLEncoder.encode(stringToSign, ENCODING);
            try {
                Mac mac = Mac.getInstance(HASH);
                mac.init(new SecretKeySpec(sk.getBytes(ENCODING), HASH));
                byte[] hashData = mac.doFinal(encodedSign.getBytes(ENCODING));
                StringBuilder sb = new StringBuilder(hashData.length * 2);
                for (byte data : hashData) {
                    String hex = Integer.toHexString(data & 0xFF);
                    if (hex.length() == 1) {
                        sb.append("0");
                    }
                    sb.append(hex);
                }
                signature = sb.toString().toLowerCase();
            } catch (Exception e) {
                Log.w("sha256 exception for[" + stringToSign + "]. e:", e);
            }
        } catch (UnsupportedEncodingException e) {
            Log.w("encode error, string[" + stringToSign + "]", e);
        }
        acSignature.setSignature(signature);
        return acSignature;
    }

    /**
     * 产生随机数
     *
     * @param seed      时间戳，单位为秒（不参与随机数生成）
     * @param maxLen    随机数长度
     * @return          返回随机数
     */
    public static String genNonce(long seed, int maxLen) {
        StringBuilder nonce = new StringBuilder(maxLen);
        for (int i = 0; i < maxLen; i++) {
            nonce.append(base.charAt(random.nextInt(base.length())));
        }

        return nonce.toString();
    }

    /**
     * 产生签名数据
     *
     * @param firmId       业务方ID
     * @param majorDomain  业务模块名称
     * @param subDomain    子业务模块名称
     * @param method       应用接口
     * @param timestampS   时间戳，单位为秒
     * @param expiredTimes 签名超时时间，单位为秒
     * @param nonce        随机数
     * @return             待签名字符串
     */
    private static String genSignString(int firmId, String majorDomain, String subDomain, String method, long timestampS, long expiredTimes, String nonce) {
        return String.valueOf(expiredTimes) + String.valueOf(timestampS) + nonce + firmId + method + majorDomain + subDomain;
    }


}
