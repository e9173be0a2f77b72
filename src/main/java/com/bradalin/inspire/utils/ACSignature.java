/*
 * Plain holder for the four values produced by signing a request: timestamp, timeout, nonce and
 * signature. Each is set and read through its own accessor, with no checks.
 */
package com.bradalin.inspire.utils;

/**
 * What ACSigner.genSignature returns; ACHttpService sends it in the X-Zc-* headers.
 */
public class ACSignature {
    private long timestamp; // 单位为秒
    private int timeout; // 单位为秒
    private String nonce;
    /**
     * ACSignerTest expects this to be 64 lower-case hex digits.
     */
    private String signature;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
