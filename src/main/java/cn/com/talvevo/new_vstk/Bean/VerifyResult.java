/*
 * Holds verification output; ResponseFormer stores the whole response body as signCert.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 验签结果，签名证书为Base64编码.
 */
public class VerifyResult {

    private byte[] signCert;

    public byte[] getSignCert() {
        return signCert;
    }

    public void setSignCert(byte[] signCert) {
        this.signCert = signCert;
    }
}
