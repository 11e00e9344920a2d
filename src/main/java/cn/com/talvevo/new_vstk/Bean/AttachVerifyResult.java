/*
 * Holds an attached-signature verification result. ResponseFormer puts the response body in plain
 * and the bytes of the signcert response header in signCert, or null when that header is absent.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 带原文验签结果：原文与Base64编码的签名证书.
 */
public class AttachVerifyResult {

    private byte[] plain;
    private byte[] signCert;

    public byte[] getPlain() {
        return plain;
    }

    public void setPlain(byte[] plain) {
        this.plain = plain;
    }

    public byte[] getSignCert() {
        return signCert;
    }

    public void setSignCert(byte[] signCert) {
        this.signCert = signCert;
    }
}
