/*
 * Holds digital envelope output, which ResponseFormer sets from the response body.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 数字信封结果，Base64编码.
 */
public class EnvelopResult {

    private byte[] envelopData;

    public byte[] getEnvelopData() {
        return envelopData;
    }

    public void setEnvelopData(byte[] envelopData) {
        this.envelopData = envelopData;
    }
}
