/*
 * Turns a successful HttpRespResult into the result object each operation returns. Every method
 * takes the response body as it is, already Base64-encoded by HttpSender when the request body
 * asked for it. Only the attached-verify form also reads a header, the signing certificate under
 * signcert. Symmetric and digest results come back as bare byte arrays.
 */
package cn.com.talvevo.new_vstk.sender.httpClient;

import cn.com.talvevo.new_vstk.Bean.AsymmEncResult;
import cn.com.talvevo.new_vstk.Bean.AsymmdecResult;
import cn.com.talvevo.new_vstk.Bean.AttachVerifyResult;
import cn.com.talvevo.new_vstk.Bean.DecryptResult;
import cn.com.talvevo.new_vstk.Bean.EnvelopResult;
import cn.com.talvevo.new_vstk.Bean.HttpRespResult;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.Bean.VerifyResult;

/**
 * 响应转换：响应体（及签名证书响应头）转为结果对象.
 */
public class ResponseFormer {

    /**
     * Looked up in the case-insensitive map HttpSender builds, so the server's casing does not
     * matter.
     */
    static final String SIGN_CERT = "signcert";

    public SignResult formSignResult(HttpRespResult result) {
        SignResult signResult = new SignResult();
        signResult.setSignData(result.getRespBody());
        return signResult;
    }

    public VerifyResult formVerifyResult(HttpRespResult result) {
        VerifyResult verifyResult = new VerifyResult();
        // The whole response body is treated as the signing certificate.
        verifyResult.setSignCert(result.getRespBody());
        return verifyResult;
    }

    public AttachVerifyResult formAttachVerifyResult(HttpRespResult result) {
        AttachVerifyResult verifyResult = new AttachVerifyResult();
        // The body holds the recovered plain text.
        verifyResult.setPlain(result.getRespBody());
        String signCert = result.getRespHeader().get(SIGN_CERT);
        // A missing header gives a null certificate; getBytes uses the platform default charset.
        verifyResult.setSignCert(signCert == null ? null : signCert.getBytes());
        return verifyResult;
    }

    public EnvelopResult formEnvelopResult(HttpRespResult result) {
        EnvelopResult envelopResult = new EnvelopResult();
        envelopResult.setEnvelopData(result.getRespBody());
        return envelopResult;
    }

    public DecryptResult formDecryptResult(HttpRespResult result) {
        DecryptResult decryptResult = new DecryptResult();
        decryptResult.setPlain(result.getRespBody());
        return decryptResult;
    }

    public byte[] formSymmEncrypt(HttpRespResult result) {
        return result.getRespBody();
    }

    public byte[] formSymmDecrypt(HttpRespResult result) {
        return result.getRespBody();
    }

    public AsymmEncResult formasymmEncryptResult(HttpRespResult result) {
        AsymmEncResult encResult = new AsymmEncResult();
        encResult.setAsymmData(result.getRespBody());
        return encResult;
    }

    public AsymmdecResult formasymmDecryptResult(HttpRespResult result) {
        AsymmdecResult decResult = new AsymmdecResult();
        decResult.setPlain(result.getRespBody());
        return decResult;
    }

    public byte[] formDigest(HttpRespResult result) {
        return result.getRespBody();
    }
}
