/*
 * Holds envelope decryption output, which ResponseFormer sets from the response body.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 信封解密结果，原文.
 */
public class DecryptResult {

    private byte[] plain;

    public byte[] getPlain() {
        return plain;
    }

    public void setPlain(byte[] plain) {
        this.plain = plain;
    }
}
