/*
 * Holds asymmetric decryption output, which ResponseFormer sets directly from the response body.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 非对称解密结果，原文.
 */
public class AsymmdecResult {

    private byte[] plain;

    public byte[] getPlain() {
        return plain;
    }

    public void setPlain(byte[] plain) {
        this.plain = plain;
    }
}
