/*
 * Runs P1 sign and verify, envelope encrypt and decrypt, and SM4 encrypt and decrypt through a
 * client built with no arguments. It ends by showing a parameter error being caught as
 * NewCSSException.
 */
package example;

import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.custom.cmbc.CMBCSignClient;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

/**
 * 示例：从根目录的cssconfig.properties创建客户端，调用签名服务（或其替身）并打印结果.
 */
public class CMBCSignClientExample {

    public static void main(String[] args) throws Exception {
        // The configured server must hold sign01. Every call except the last one lets its
        // NewCSSException escape main.
        CMBCSignClient client = new CMBCSignClient();
        byte[] plain = "hello, signing server".getBytes("UTF-8");

        SignResult signed = client.p1SignCMBC("sign01", plain, true);
        System.out.println("P1 signature: " + new String(signed.getSignData()));
        CertParams cert = new CertParams();
        cert.setCertId("sign01");
        System.out.println("P1 verified, signer certificate: "
                + new String(client.p1VerifyCMBC(signed.getSignData(), plain, cert).getSignCert()));

        byte[] envelope = client.encryptEnvelopCMBC(new String[] { "sign01" }, plain).getEnvelopData();
        System.out.println("envelope: " + new String(envelope));
        // The plain text was encoded as UTF-8, so it is decoded the same way to print it.
        System.out.println("envelope opened: " + new String(client.decryptEnvelopCMBC(envelope).getPlain(), "UTF-8"));

        SymmKeyParams key = new SymmKeyParams();
        key.setSymmAlg("SM4/CBC/PKCS5Padding");
        key.setKey("0123456789abcdef".getBytes());
        key.setIv("fedcba9876543210".getBytes());
        // The same SymmKeyParams serves both directions: 16-byte key, 16-byte IV.
        byte[] encrypted = client.symmEncrypt(key, plain);
        System.out.println("SM4 encrypted: " + new String(encrypted));
        System.out.println("SM4 decrypted: " + new String(client.symmDecrypt(key, encrypted), "UTF-8"));

        try {
            // An empty cert ID, which the tests expect to be refused with
            // ParamValidater.PARAM_ERROR.
            client.p1SignCMBC("", plain, true);
        } catch (NewCSSException e) {
            System.out.println("bad parameter caught: " + e.getErrorCode() + " " + e.getMessage());
        }
    }
}
