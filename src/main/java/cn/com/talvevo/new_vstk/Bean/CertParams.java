/*
 * Identifies a certificate either by a server-side ID or by its bytes. RequestFormer sends certId
 * when it is non-empty and otherwise sends the cert bytes as a string header.
 */
package cn.com.talvevo.new_vstk.Bean;

/**
 * 证书参数：服务器上的证书ID，或Base64编码的证书.
 */
public class CertParams {

    private String certId;
    private byte[] cert;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }
}
