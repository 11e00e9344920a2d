/*
 * Holds signing output, which ResponseFormer sets from the response body.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 签名结果，签名值为Base64编码.
 */
public class SignResult {

    private byte[] signData;

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }
}
