/*
 * Symmetric cipher settings. RequestFormer sends the algorithm name unchanged and sends the key
 * and the optional iv as Base64 headers. ParamValidater requires the algorithm and the key but not
 * the iv.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 对称密钥参数：算法（如SM4/CBC/PKCS5Padding）、密钥与初始向量.
 */
public class SymmKeyParams {

    private String symmAlg;
    private byte[] key;
    private byte[] iv;

    public String getSymmAlg() {
        return symmAlg;
    }

    public void setSymmAlg(String symmAlg) {
        this.symmAlg = symmAlg;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
