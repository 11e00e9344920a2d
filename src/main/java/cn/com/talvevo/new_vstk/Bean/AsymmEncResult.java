/*
 * Holds asymmetric encryption output, which ResponseFormer sets from the response body.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 非对称加密结果，Base64编码.
 */
public class AsymmEncResult {

    private byte[] asymmData;

    public byte[] getAsymmData() {
        return asymmData;
    }

    public void setAsymmData(byte[] asymmData) {
        this.asymmData = asymmData;
    }
}
