/*
 * Builds the header map for each service operation. Every map starts with version 1.0 and the
 * business type. Each operation then adds its own fields: a certificate ID or certificate bytes,
 * the digest or asymmetric algorithm from the configuration, symmetric key material, or the body's
 * plain and signature lengths. HttpSender sends these headers and appends totallength itself.
 */
package cn.com.talvevo.new_vstk.sender.httpClient;

import cn.com.talvevo.new_vstk.Bean.BodyContent;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.Base64Util;
import cn.com.talvevo.new_vstk.utils.ParamValidater;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求头生成.
 */
public class RequestFormer {

    private final BaseHttpClient client;

    RequestFormer(BaseHttpClient client) {
        this.client = client;
    }

    public Map<String, String> formSign(String certId, String businessType) {
        Map<String, String> header = formHeader(businessType);
        header.put("certid", certId);
        // The digest algorithm comes from the configuration and defaults to SM3.
        header.put("digestalg", client.getConfig().getDigestAlg());
        return header;
    }

    /**
     * P1验签请求头，原文与签名值长度取自请求体
     */
    public Map<String, String> formP1Verify(BodyContent bodyContent, CertParams certParams,
            String businessType) throws NewCSSException {
        // Starts from the P7 headers so that the body lengths are added the same way, then adds
        // the certificate and the digest algorithm.
        Map<String, String> header = formP7Verify(bodyContent, businessType);
        putCert(header, certParams);
        header.put("digestalg", client.getConfig().getDigestAlg());
        return header;
    }

    /**
     * P7验签请求头，请求体含签名值时带原文与签名值长度
     */
    public Map<String, String> formP7Verify(BodyContent bodyContent, String businessType)
            throws NewCSSException {
        Map<String, String> header = formHeader(businessType);
        // Lengths are sent only together with a signature, so the server can split the body. For
        // example, plainlength 100 and signlength 64 describe a 164-byte body.
        if (bodyContent.hasSign()) {
            // For a Base64 file this call decodes the whole file to count its bytes.
            header.put("plainlength", String.valueOf(bodyContent.getPlainLength()));
            header.put("signlength", String.valueOf(bodyContent.getSignLength()));
        }
        return header;
    }

    public Map<String, String> formEncrypt(CertParams[] certInfos, String businessType) {
        Map<String, String> header = formHeader(businessType);
        StringBuilder certIds = new StringBuilder();
        // Joins the IDs with commas, so IDs a, b and c become a,b,c; an empty array yields an
        // empty header value.
        for (CertParams certInfo : certInfos) {
            if (certIds.length() > 0) {
                certIds.append(',');
            }
            certIds.append(certInfo.getCertId());
        }
        header.put("certids", certIds.toString());
        return header;
    }

    public Map<String, String> formDecrypt(String businessType) {
        return formHeader(businessType);
    }

    public Map<String, String> formSymm(SymmKeyParams symmParams, String businessType) {
        Map<String, String> header = formHeader(businessType);
        header.put("symmalg", symmParams.getSymmAlg());
        // The key travels Base64-encoded; Base64 output is ASCII, so decoding it with the default
        // charset keeps the text.
        header.put("symmkey", new String(Base64Util.encode(symmParams.getKey())));
        // The IV is optional and is sent only when present.
        if (symmParams.getIv() != null) {
            header.put("symmiv", new String(Base64Util.encode(symmParams.getIv())));
        }
        return header;
    }

    public Map<String, String> formAsymmEncrypt(CertParams certParams, String businessType) {
        Map<String, String> header = formHeader(businessType);
        putCert(header, certParams);
        header.put("asymmalg", client.getConfig().getAsymmalg());
        return header;
    }

    public Map<String, String> formAsymmDecrypt(CertParams certParams, String businessType) {
        // Decryption sends exactly the same headers as encryption.
        return formAsymmEncrypt(certParams, businessType);
    }

    public Map<String, String> formDigest(String businessType) {
        Map<String, String> header = formHeader(businessType);
        header.put("digestalg", client.getConfig().getDigestAlg());
        return header;
    }

    private Map<String, String> formHeader(String businessType) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("version", "1.0");
        header.put("businesstype", businessType);
        return header;
    }

    private void putCert(Map<String, String> header, CertParams certParams) {
        // A non-empty certId wins; otherwise the certificate bytes are sent as a string.
        // validateCertParams accepts either of the two.
        if (!ParamValidater.isNull(certParams.getCertId())) {
            header.put("certid", certParams.getCertId());
        } else {
            header.put("cert", new String(certParams.getCert()));
        }
    }
}
