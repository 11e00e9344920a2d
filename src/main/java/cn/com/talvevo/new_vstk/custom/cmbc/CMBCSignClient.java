/*
 * Sends a bank-specific set of signing, verification, envelope, symmetric, asymmetric and digest
 * requests to a remote crypto service over HTTP. Most public methods follow the same path:
 * validate the arguments, build a header map with requestFormer, sometimes add a "cfca: yes"
 * header chosen by a SystemProperties flag, send headers plus a BodyContent (bytes or file paths)
 * through sender.sendwithRetry, turn the HttpRespResult into a result object with responseFormer,
 * then log the elapsed time. The unformat methods wrap the P1 and asymmetric calls and convert
 * between raw and DER encodings when the configured algorithm is SM3 or SM2. The list variants of
 * symmetric encryption pack every item into one body with a semicolon-separated length header,
 * then cut the response apart using the length header the server returns.
 */
package cn.com.talvevo.new_vstk.custom.cmbc;

import cn.com.talvevo.new_vstk.AdvanceSignClient;
import cn.com.talvevo.new_vstk.Bean.AsymmEncResult;
import cn.com.talvevo.new_vstk.Bean.AsymmdecResult;
import cn.com.talvevo.new_vstk.Bean.AttachVerifyResult;
import cn.com.talvevo.new_vstk.Bean.BodyContent;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.DecryptResult;
import cn.com.talvevo.new_vstk.Bean.EnvelopResult;
import cn.com.talvevo.new_vstk.Bean.HttpRespResult;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.Bean.VerifyResult;
import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.log.JITLog;
import cn.com.talvevo.new_vstk.log.JITLogFactory;
import cn.com.talvevo.new_vstk.sender.httpClient.BaseHttpClient;
import cn.com.talvevo.new_vstk.utils.Base64Util;
import cn.com.talvevo.new_vstk.utils.CertParamsConverter;
import cn.com.talvevo.new_vstk.utils.ParamValidater;
import cn.com.talvevo.new_vstk.utils.PkiUtil;
import cn.com.talvevo.new_vstk.utils.SystemProperties;
import cn.com.talvevo.new_vstk.utils.VstkConstants;

import org.apache.commons.codec.binary.Hex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every method here relies on the config, requestFormer, sender, responseFormer and
 * bodyContentFormer fields and the getTime/methodRunTime helpers, which are inherited from
 * BaseHttpClient because this class does not declare them.
 */
public class CMBCSignClient extends BaseHttpClient {

    /** 日志句柄 * */
    private static final JITLog LOGGER = JITLogFactory
            .getLog(CMBCSignClient.class);

    /** 记录类名 */
    public static final String CLASS_NAME = CMBCSignClient.class.getName();

    /**
     * Delegates to the path constructor with the fixed name "cssconfig.properties", so loading is
     * the same as calling new CMBCSignClient("cssconfig.properties").
     */
    public CMBCSignClient() throws NewCSSException {
        this("cssconfig.properties");
    }

    /**
     * Uses a ready NewConfig instead of loading one from a properties file.
     */
    public CMBCSignClient(NewConfig config) throws NewCSSException {
        super(config);
    }
    /**
     * Instance initializers run after the super constructor returns, so this.config is already set
     * when adClient is built, whichever constructor is used. adClient is built only once, and
     * setConfig does not rebuild it.
     */
    AdvanceSignClient adClient=new AdvanceSignClient(this.config);

	/**
	 * The no-argument constructor also ends up here, through this(...).
	 */
	public CMBCSignClient(String path) throws NewCSSException {
		super(path);
	}

    /**
     * P1Sign CMBC定制接口
     * 
     * @param certId
     *            签名证书ID
     * @param plain
     *            签名数据原文
     * @param useZValue
     *            是否使用Z值
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult p1SignCMBC(String certId, byte[] plain, boolean useZValue)
            throws NewCSSException {
        // The start time is taken before validation. methodRunTime is reached only on the success
        // path, so a call that throws logs no run time.
        long startRunTime = getTime();

        // Both checks run before any header is built, so bad input throws NewCSSException without
        // any request being sent.
        ParamValidater.validateCertId(certId);
        ParamValidater.validatePlain(plain);

        // The business type BUSINESS_TYPE_SIGN_P1 selects a P1 signature for this certificate. The
        // attached and detached signing methods call the same formSign with other business types.
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_P1);

        // 不使用Z值且开启CFCA配置时，增加cfca请求头
        if (!useZValue && SystemProperties.cmbc_p1_sign) {
            // The header is added only when both conditions hold. For example, with useZValue=true
            // no cfca header is sent even when cmbc_p1_sign is on, and with useZValue=false it is
            // sent only if that flag is set.
            httpHeader.put("cfca", "yes");

        }
        // The plain bytes go into a fresh BodyContent, chunked by config.getSendSize().
        // sendwithRetry both sends the request and retries it, so a failure that is finally
        // reported has already been tried more than once.
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plain, false, true, config.getSendSize()));

        // 2.生成签名响应结果
        SignResult signResult = responseFormer.formSignResult(result);

        // The label passed here tells this method's timing apart from the file variant ("CMBC
        // p1Sign file") in the run-time log.
        methodRunTime(startRunTime, "CMBC p1Sign");
        return signResult;
    }

    /**
     * P1Sign文件签名 CMBC定制接口
     * 
     * @param certId
     *            签名证书ID
     * @param plainPath
     *            签名数据原文路径
     * @param useZValue
     *            是否使用Z值
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult p1SignCMBC(String certId, String plainPath,
            boolean useZValue) throws NewCSSException {
        // Same flow as the byte[] overload, except that the BodyContent holds the plain file path
        // instead of the bytes.
        long startRunTime = getTime();
        ParamValidater.validateCertId(certId);
        // validatePlainPath replaces validatePlain, because the input is a file path.
        ParamValidater.validatePlainPath(plainPath);
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_P1);

        // 不使用Z值且开启CFCA配置时，增加cfca请求头
        if (!useZValue && SystemProperties.cmbc_p1_sign) {
            // Gated by the same cmbc_p1_sign flag and useZValue rule as the byte[] overload.
            httpHeader.put("cfca", "yes");

        }
        // The path goes into BodyContent, so the plain file's contents are sent as the request
        // body.
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plainPath, false, true, config.getSendSize()));

        // 2.生成签名响应结果
        SignResult signResult = responseFormer.formSignResult(result);

        methodRunTime(startRunTime, "CMBC p1Sign file");
        return signResult;
    }

    /**
     * P1验签 CMBC定制接口
     * 
     * @param signData
     *            签名结构
     * @param plain
     *            被签数据原文
     * @param certParams
     *            验签证书
     * @return VerifyResult 验签结果
     * @throws NewCSSException
     */
    public VerifyResult p1VerifyCMBC(byte[] signData, byte[] plain,
            CertParams certParams) throws NewCSSException {
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateCertParams(certParams);
        ParamValidater.validatePlain(plain);
        ParamValidater.validateResult(signData);

        // The body is built before the header because formP1Verify takes the BodyContent as well
        // as the certificate parameters to form the verify headers.
        BodyContent bodyContent = new BodyContent(plain, false, signData, true,
                true, config.getSendSize());
        // certParams names the verifying certificate. Unlike signing, there is no certId here.
        Map<String, String> httpHeader = requestFormer.formP1Verify(
                bodyContent, certParams,
                VstkConstants.BUSINESS_TYPE_VERIFY_P1);

        // 开启CFCA配置时，增加cfca请求头
        if (SystemProperties.cmbc_p1_verify) {
            // The verify side has no useZValue argument, so only the cmbc_p1_verify flag decides
            // whether the cfca header is added.
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);
        // formVerifyResult turns the HTTP response into the VerifyResult returned to the caller.
        VerifyResult form = responseFormer.formVerifyResult(result);

        methodRunTime(startRunTime, "CMBC p1Verify");
        return form;
    }

    /**
     * P1文件验签 CMBC定制接口
     * 
     * @param signData
     *            签名结构
     * @param plainPath
     *            被签数据原文路径
     * @param certParams
     *            验签证书
     * @return VerifyResult 验签结果
     * @throws NewCSSException
     */
    public VerifyResult p1VerifyCMBC(byte[] signData, String plainPath,
            CertParams certParams) throws NewCSSException {
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateCertParams(certParams);
        ParamValidater.validatePlainPath(plainPath);
        ParamValidater.validateResult(signData);

        // Same layout as the byte[] overload, but the plain input is a file path while signData
        // stays in memory.
        BodyContent bodyContent = new BodyContent(plainPath, false, signData,
                true, true, config.getSendSize());
        Map<String, String> httpHeader = requestFormer.formP1Verify(
                bodyContent, certParams,
                VstkConstants.BUSINESS_TYPE_VERIFY_P1);

        // 开启CFCA配置时，增加cfca请求头
        if (SystemProperties.cmbc_p1_verify) {
            // Controlled by cmbc_p1_verify, the same flag as the byte[] overload.
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);
        VerifyResult form = responseFormer.formVerifyResult(result);

        methodRunTime(startRunTime, "CMBC p1Verify file");
        return form;
    }

    /**
     * P7Sign带原文签名 CMBC定制接口
     * 
     * @param certId
     *            签名证书
     * @param plain
     *            签名原文
     * @param useZValue
     *            是否使用Z值
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult p7AttachSignCMBC(String certId, byte[] plain,
            boolean useZValue) throws NewCSSException {
        long startRunTime = getTime();

        ParamValidater.validateCertId(certId);
        ParamValidater.validatePlain(plain);

        // BUSINESS_TYPE_SIGN_ATTACH asks for a P7 signature that embeds the original data. The
        // separate flag cmbc_p7_attach_sign gates the cfca header.
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_ATTACH);
        // 不使用Z值且开启CFCA配置时，增加cfca请求头
        if (!useZValue && SystemProperties.cmbc_p7_attach_sign) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plain, false, true, config.getSendSize()));

        // 4.生成签名响应结果
        SignResult signResult = responseFormer.formSignResult(result);

        methodRunTime(startRunTime, "CMBC attachSign");
        return signResult;
    }

    /**
     * P7Sign文件带原文签名 CMBC定制接口
     * 
     * @param certId
     *            签名证书ID
     * @param plainPath
     *            签名原文路径
     * @param signPath
     *            签名后输出路径
     * @param useZValue
     *            是否使用Z值
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult p7AttachSignCMBC(String certId, String plainPath,
            String signPath, boolean useZValue) throws NewCSSException {
        // The output file path signPath is not validated here. Only certId and plainPath are
        // checked.
        long startRunTime = getTime();

        // 1.check param
        ParamValidater.validateCertId(certId);
        ParamValidater.validatePlainPath(plainPath);

        // 2.form request
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_ATTACH);

        // 不使用Z值且开启CFCA配置时，增加cfca请求头
        if (!useZValue && SystemProperties.cmbc_p7_attach_sign) {
            // Gated by cmbc_p7_attach_sign together with useZValue, as in the byte[] overload.
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plainPath, false, signPath, true,
                        config.getSendSize()));

        // 4.生成签名响应结果
        SignResult signResult = responseFormer.formSignResult(result);

        methodRunTime(startRunTime, "CMBC attachSign file");
        return signResult;
    }

    /**
     * P7带原文验签 CMBC定制接口
     * 
     * @param signData
     *            签名结构
     * @return AttachVerifyResult 验签结果
     * @throws NewCSSException
     */
    public AttachVerifyResult p7AttachVerifyCMBC(byte[] signData)
            throws NewCSSException {
        // Only signData is needed, because the attached signature carries the original data inside
        // it.
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateResult(signData);

        // 2.form request
        BodyContent bodyContent = new BodyContent(signData, true, false,
                config.getSendSize());
        // formP7Verify takes no certificate parameters; unlike formP1Verify, it builds the header
        // from the body and the business type only.
        Map<String, String> httpHeader = requestFormer.formP7Verify(
                bodyContent, VstkConstants.BUSINESS_TYPE_VERIFY_ATTACH);

        // 开启CFCA配置时，增加cfca请求头
        if (SystemProperties.cmbc_p7_attach_verify) {
            // Controlled by cmbc_p7_attach_verify, with no Z-value condition.
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);

        // 4.生成响应
        AttachVerifyResult form = responseFormer
                .formAttachVerifyResult(result);

        methodRunTime(startRunTime, "CMBC attachVerify");
        return form;
    }

    /**
     * P7带原文验签，文件形式 CMBC定制接口
     * 
     * @param signPath
     *            包含签名原文的签名结构存储路径
     * @param plainPath
     *            原文输出路径
     * @return AttachVerifyResult 验签结果
     * @throws NewCSSException
     */
    public AttachVerifyResult p7AttachVerifyCMBC(String signPath,
            String plainPath) throws NewCSSException {
        // The signature is read from signPath. plainPath is where the original data is written, so
        // only signPath is validated.
        long startRunTime = getTime();

        // 1.check param
        ParamValidater.validateResult(signPath);

        // 2.form request
        BodyContent bodyContent = new BodyContent(signPath, true, plainPath,
                false, config.getSendSize());
        // The same formP7Verify call and ATTACH business type as the byte[] overload. Only the
        // BodyContent differs.
        Map<String, String> httpHeader = requestFormer.formP7Verify(
                bodyContent, VstkConstants.BUSINESS_TYPE_VERIFY_ATTACH);

        // 开启CFCA配置时，增加cfca请求头
        if (SystemProperties.cmbc_p7_attach_verify) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);

        // 4.生成响应
        AttachVerifyResult form = responseFormer
                .formAttachVerifyResult(result);

        methodRunTime(startRunTime,
                "CMBC attachVerify file");
        return form;
    }

    /**
     * P7Sign不带原文的签名 CMBC定制接口
     * 
     * @param certId
     * @param plain
     * @param useZValue
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult signCMBC(String certId, byte[] plain, boolean useZValue)
            throws NewCSSException {
        long startRunTime = getTime();

        ParamValidater.validateCertId(certId);
        ParamValidater.validatePlain(plain);
        // BUSINESS_TYPE_SIGN_DETACH produces a P7 signature without the original data. Its cfca
        // header is gated separately by cmbc_p7_detach_sign.
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_DETACH);
        if (!useZValue && SystemProperties.cmbc_p7_detach_sign) {
            // Sent only when useZValue is false and cmbc_p7_detach_sign is on.
            httpHeader.put("cfca", "yes");

        }
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plain, false, true, config.getSendSize()));

        SignResult signResult = responseFormer.formSignResult(result);

        methodRunTime(startRunTime, "CMBC detachSign");
        return signResult;
    }

    /**
     * P7文件签名，不带原文 CMBC定制接口
     * 
     * @param certId
     *            签名证书ID
     * @param plainPath
     *            签名原文路径
     * @param useZValue
     *            是否使用Z值
     * @return SignResult 签名结果
     * @throws NewCSSException
     */
    public SignResult signCMBC(String certId, String plainPath,
            boolean useZValue) throws NewCSSException {
        long startRunTime = getTime();
        ParamValidater.validateCertId(certId);
        ParamValidater.validatePlainPath(plainPath);
        // Same business type and flag as the byte[] detached signCMBC, with the BodyContent
        // holding a file path.
        Map<String, String> httpHeader = requestFormer.formSign(certId,
                VstkConstants.BUSINESS_TYPE_SIGN_DETACH);
        if (!useZValue && SystemProperties.cmbc_p7_detach_sign) {
            httpHeader.put("cfca", "yes");

        }
        HttpRespResult result = sender.sendwithRetry(httpHeader,
                new BodyContent(plainPath, false, true, config.getSendSize()));

        // 2.生成签名响应结果
        SignResult signResult = responseFormer.formSignResult(result);

        methodRunTime(startRunTime, "CMBC detachSign file");
        return signResult;
    }

    /**
     * P7不带原文验签,包含原文的签名结构 CMBC定制接口
     * 
     * @param signData
     *            签名结构
     * @param plain
     *            被签数据原文
     * @return VerifyResult 验签结果
     * @throws NewCSSException
     */
    public VerifyResult verifyCMBC(byte[] signData, byte[] plain)
            throws NewCSSException {
        // Only signData is validated before the body is built. plain is passed to BodyContent as
        // given.
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateResult(signData);

        BodyContent bodyContent = new BodyContent(plain, false, signData, true,
                true, config.getSendSize());
        // The DETACH business type tells the server that the original data arrives alongside
        // signData in the same body.
        Map<String, String> httpHeader = requestFormer.formP7Verify(
                bodyContent, VstkConstants.BUSINESS_TYPE_VERIFY_DETACH);
        // Controlled by cmbc_p7_detach_verify.
        if (SystemProperties.cmbc_p7_detach_verify) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);
        VerifyResult form = responseFormer.formVerifyResult(result);

        methodRunTime(startRunTime, "CMBC detachVerify");
        return form;
    }

    /**
     * P7不带原文验签,包含原文的签名结构，传文件路径 CMBC定制接口
     * 
     * @param signData
     *            签名结构
     * @param plainPath
     *            被签数据原文路径
     * @return VerifyResult 验签结果
     * @throws NewCSSException
     */
    public VerifyResult verifyCMBC(byte[] signData, String plainPath)
            throws NewCSSException {
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateResult(signData);

        // Same body layout as the byte[] overload, with the original data read from plainPath.
        BodyContent bodyContent = new BodyContent(plainPath, false, signData,
                true, true, config.getSendSize());
        Map<String, String> httpHeader = requestFormer.formP7Verify(
                bodyContent, VstkConstants.BUSINESS_TYPE_VERIFY_DETACH);
        if (SystemProperties.cmbc_p7_detach_verify) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);
        VerifyResult form = responseFormer.formVerifyResult(result);

        methodRunTime(startRunTime, "CMBC detachVerify file");
        return form;
    }

    /**
     * 信封加密 CMBC定制接口
     * 
     * @param certIds
     *            加密用证书ID数组
     * @param plain
     *            被加密原文
     * @return EnvelopResult 结果
     * @throws NewCSSException
     */
    public EnvelopResult encryptEnvelopCMBC(String[] certIds, byte[] plain)
            throws NewCSSException {
        // Takes an array of recipient certificate IDs; every recipient is passed into the
        // encryption headers below.
        long startRunTime = getTime();

        // 1.check param
        ParamValidater.validateCertIds(certIds);
        ParamValidater.validatePlain(plain);

        // 2.getCertParams
        String envelopCertId = config.getEncryptEnvelopCertId();
        CertParams[] certInfos = CertParamsConverter.String2CertParams(certIds,
                envelopCertId);

        // formEncrypt receives all recipients at once, so one request produces a single envelope
        // for the whole recipient list.
        Map<String, String> httpHeader = requestFormer.formEncrypt(certInfos,
                VstkConstants.BUSINESS_TYPE_ENVELOP);

        // The cmbc_envelop flag is used for envelope encryption and also for both
        // decryptEnvelopCMBC overloads, so one switch controls the cfca header in both directions.
        if (SystemProperties.cmbc_envelop) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult send = sender.sendwithRetry(httpHeader,
                new BodyContent(plain, false, true, config.getSendSize()));

        // formEnvelopResult converts the server response into the EnvelopResult.
        EnvelopResult result = responseFormer.formEnvelopResult(send);

        methodRunTime(startRunTime, "CMBC encryptEnvelop");
        return result;
    }

    /**
     * 文件信封加密 CMBC定制接口
     * 
     * @param certIds
     *            加密用证书ID数组
     * @param plainPath
     *            被加密原文路径
     * @param envelopPath
     *            结果存储路径
     * @return EnvelopResult 结果
     * @throws NewCSSException
     */
    public EnvelopResult encryptEnvelopCMBC(String[] certIds, String plainPath,
            String envelopPath) throws NewCSSException {
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateCertIds(certIds);
        ParamValidater.validatePlainPath(plainPath);

        // In this variant the BodyContent is built before the certificate lookup. It pairs the
        // input plainPath with envelopPath, where the result is stored.
        BodyContent bodyContent = new BodyContent(plainPath, false, envelopPath,
                true, config.getSendSize());
        // The configured envelope certificate is read on every call, so a config replaced through
        // setConfig takes effect on the next call.
        String envelopCertId = config.getEncryptEnvelopCertId();
        CertParams[] certInfos = CertParamsConverter.String2CertParams(certIds,
                envelopCertId);

        Map<String, String> httpHeader = requestFormer.formEncrypt(certInfos,
                VstkConstants.BUSINESS_TYPE_ENVELOP);
        if (SystemProperties.cmbc_envelop) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult send = sender.sendwithRetry(httpHeader, bodyContent);
        EnvelopResult envelopResult = responseFormer.formEnvelopResult(send);

        methodRunTime(startRunTime,
                "CMBC encryptEnvelop file");
        return envelopResult;
    }

    /**
     * 信封解密 CMBC定制接口
     * 
     * @param envelopData
     *            待解密的结果
     * @return
     * @throws NewCSSException
     */
    public DecryptResult decryptEnvelopCMBC(byte[] envelopData)
            throws NewCSSException {
        // There are no certificate arguments. formDecrypt builds the header from the business type
        // alone.
        long startRunTime = getTime();
        // 1.check param
        ParamValidater.validateResult(envelopData);
        Map<String, String> httpHeader = requestFormer
                .formDecrypt(VstkConstants.BUSINESS_TYPE_DECRYPT_ENVELOP);
        // Uses cmbc_envelop, the same flag as encryptEnvelopCMBC.
        if (SystemProperties.cmbc_envelop) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult send = sender.sendwithRetry(httpHeader,
                new BodyContent(envelopData, true, false, config.getSendSize()));
        // formDecryptResult converts the server response into the DecryptResult.
        DecryptResult decryptResult = responseFormer.formDecryptResult(send);

        methodRunTime(startRunTime, "CMBC decryptEnvelop");
        return decryptResult;
    }

    /**
     * 信封解密
     * 
     * @param envelopPath
     *            待解密文件的路径
     * @param plainPath
     *            解密后文件的路径
     * @return
     * @throws NewCSSException
     */
    public DecryptResult decryptEnvelopCMBC(String envelopPath, String plainPath)
            throws NewCSSException {
        // Only the envelope input path is checked, with validateResultPath. The plainPath output
        // is not validated.
        long startRunTime = getTime();

        // 1.check param
        ParamValidater.validateResultPath(envelopPath);

        // The same formDecrypt header as the byte[] overload. Only the BodyContent differs.
        Map<String, String> httpHeader = requestFormer
                .formDecrypt(VstkConstants.BUSINESS_TYPE_DECRYPT_ENVELOP);
        if (SystemProperties.cmbc_envelop) {
            httpHeader.put("cfca", "yes");

        }
        // 3.send request to server
        HttpRespResult send = sender.sendwithRetry(httpHeader,
                new BodyContent(envelopPath, true, plainPath, false,
                        config.getSendSize()));
        DecryptResult decryptResult = responseFormer.formDecryptResult(send);

        methodRunTime(startRunTime,
                "CMBC decryptEnvelop file");
        return decryptResult;
    }

    /**
     * Returns the inherited config field that every method reads for the send size, algorithm
     * names and envelope certificate ID.
     */
    @Override
    public NewConfig getConfig() {
        return config;
    }

    /**
     * Replaces the config for later calls. It does not rebuild adClient, which keeps the config it
     * was created with.
     */
    @Override
    public void setConfig(NewConfig config) {
        this.config = config;
    }

    /**
     * 对称加密列表数据
     * 
     * @param symmParams
     *            对称密钥参数
     * @param plaines
     *            待加密数据列表列表
     * @return List<byte[]>
     * @throws NewCSSException
     */
    public List<byte[]> symmEncrypt(SymmKeyParams symmParams, List<byte[]> plaines)
            throws NewCSSException {
        // Everything, including validation, runs inside this try, so runtime failures are wrapped
        // into NewCSSException by the catches below.
        try {
            long startRunTime = getTime();
            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            ParamValidater.validateListPlain(plaines);

            Map<String, String> httpHeader = requestFormer.formSymm(symmParams,
                    VstkConstants.BUSINESS_TYPE_SYMM_ENCRYPT_BATCH);
            // merge concatenates every item into one body and writes their lengths into httpHeader
            // under BATCH_LENGTH. It must run before sendwithRetry, because it changes the header
            // map that is sent.
            byte[] values = merge(plaines,httpHeader, false);

            // 调用对称加密方法
            BodyContent bodyContent = new BodyContent(values, false, false,
                    config.getSendSize());
            // The whole batch travels as a single body, so one request encrypts every item in the
            // list.
            HttpRespResult result = sender.sendwithRetry(httpHeader,
                    bodyContent);
            byte[] symmEncrypt = responseFormer.formSymmEncrypt(result);
            // Splitting uses the BATCH_LENGTH header from the response, not the request, because
            // ciphertext lengths can differ from plaintext lengths. isBase64=true makes each
            // returned item Base64-encoded.
            List<byte[]> re = getListByte(result.getRespHeader().get(VstkConstants.BATCH_LENGTH), symmEncrypt, true);
            methodRunTime(startRunTime, "symmEncrypt list");
            return re;
        } catch (NewCSSException e) {
            // This catch must come before catch (Exception). Otherwise NewCSSException from
            // validation or sending would be re-wrapped and lose its own code.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing response length header, a bad number in it, or
            // an out-of-range split, becomes the generic error "-10700000".
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * 对称解密列表数据
     * 
     * @param symmParams
     *            对称密钥参数
     * @param encryptDatas
     *            待解密数据列表
     * @return List<byte[]>
     * @throws NewCSSException
     */
    public List<byte[]> symmDecrypt(SymmKeyParams symmParams,
            List<byte[]> encryptDatas) throws NewCSSException {
        try {
            long startRunTime = getTime();

            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            // validateResultList is used here instead of validateListPlain, because the inputs are
            // encrypted results rather than plaintext.
            ParamValidater.validateResultList(encryptDatas);

            Map<String, String> httpHeader = requestFormer.formSymm(
                    symmParams, VstkConstants.BUSINESS_TYPE_SYMM_DECRYPT_BATCH);
            // isBase64=true decodes each item before concatenation, so the recorded lengths are
            // decoded byte counts. For example, a 4-character Base64 item with no padding
            // contributes 3 bytes.
            byte[] values = merge(encryptDatas,httpHeader, true);

            // 调用对称解密方法
            BodyContent bodyContent = new BodyContent(values, false, false,
                    config.getSendSize());
            HttpRespResult result = sender.sendwithRetry(httpHeader,
                    bodyContent);
            byte[] symmDecrypt = responseFormer.formSymmDecrypt(result);
            // isBase64=false, so the decrypted items are returned as raw bytes, each split at the
            // lengths in the response header.
            List<byte[]> rel = getListByte(result.getRespHeader().get(VstkConstants.BATCH_LENGTH), symmDecrypt, false);
            methodRunTime(startRunTime, "symmDecrypt list");
            return rel;
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * 对称加密
     * 
     * @param symmParams
     *            对称密钥参数
     * @param plain
     *            待加密数据
     * @return 加密的数据
     * @throws NewCSSException
     */
    public byte[] symmEncrypt(SymmKeyParams symmParams, byte[] plain)
            throws NewCSSException {
        try {
            long startRunTime = getTime();

            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            // The single-item path uses no length header. The plain bytes are sent as they are.
            ParamValidater.validatePlain(plain);

            Map<String, String> httpHeader = requestFormer.formSymm(symmParams,
                    VstkConstants.BUSINESS_TYPE_SYMM_ENCRYPT);

            // 调用对称加密方法
            BodyContent bodyContent = new BodyContent(plain, false, true,
                    config.getSendSize());
            HttpRespResult result = sender.sendwithRetry(httpHeader,
                    bodyContent);
            // The result of formSymmEncrypt is returned directly, with no splitting.
            byte[] symmEncrypt = responseFormer.formSymmEncrypt(result);
            methodRunTime(startRunTime, "symmEncrypt");
            return symmEncrypt;
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * 对称解密
     * 
     * @param symmParams
     *            对称密钥参数
     * @param plain
     *            待解密数据
     * @return 解密的数据
     * @throws NewCSSException
     */
    public byte[] symmDecrypt(SymmKeyParams symmParams, byte[] plain)
            throws NewCSSException {
        try {
            long startRunTime = getTime();

            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            // The ciphertext is checked with validateResult, the encrypted-data rule, rather than
            // validatePlain.
            ParamValidater.validateResult(plain);
            // 从CSS获取结果
            Map<String, String> httpHeader = requestFormer.formSymm(symmParams,
                    VstkConstants.BUSINESS_TYPE_SYMM_DECRYPT);

            // 调用对称解密方法
            BodyContent bodyContent = new BodyContent(plain, true, false,
                    config.getSendSize());
            // This is the only symmetric variant that passes true as the second BodyContent
            // argument, which differs from the encrypt call above.
            HttpRespResult result = sender.sendwithRetry(httpHeader,
                    bodyContent);
            byte[] symmDecrypt = responseFormer.formSymmDecrypt(result);

            methodRunTime(startRunTime, "symmDecrypt");
            return symmDecrypt;
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * 对称加密文件
     * 
     * @param symmParams
     *            对称密钥参数
     * @param plainPath
     *            等待加密的文件
     * @param symmEncryptPath
     *            存放加密后数据的文件
     * @throws NewCSSException
     */
    public void symmEncrypt(SymmKeyParams symmParams, String plainPath,
            String symmEncryptPath) throws NewCSSException {
        try {
            long startRunTime = getTime();

            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            // Only the input path is validated. symmEncryptPath is passed on unchecked.
            ParamValidater.validatePlainPath(plainPath);

            Map<String, String> httpHeader = requestFormer.formSymm(symmParams,
                    VstkConstants.BUSINESS_TYPE_SYMM_ENCRYPT);

            // 调用对称加密方法
            sender.sendwithRetry(httpHeader, new BodyContent(plainPath, false,
                    symmEncryptPath, false, config.getSendSize()));

            methodRunTime(startRunTime, "symmEncrypt file");
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * 对称解密文件
     * 
     * @param symmParams
     *            对称密钥参数
     * @param symmEncryptFilePath
     *            等待解密的文件
     * @param plainPath
     *            存放解密后数据的文件
     * @throws NewCSSException
     */
    public void symmDecrypt(SymmKeyParams symmParams,
            String symmEncryptFilePath, String plainPath)
            throws NewCSSException {
        try {
            long startRunTime = getTime();

            // 验证参数
            ParamValidater.validateSymmKeyParams(symmParams);
            // The encrypted input file is checked with validatePlainPath, the same rule used for
            // any input path.
            ParamValidater.validatePlainPath(symmEncryptFilePath);

            Map<String, String> httpHeader = requestFormer.formSymm(symmParams,
                    VstkConstants.BUSINESS_TYPE_SYMM_DECRYPT);

            // 调用对称解密方法
            sender.sendwithRetry(httpHeader, new BodyContent(
                    symmEncryptFilePath, false, plainPath, false,
                    config.getSendSize()));

            methodRunTime(startRunTime, "symmDecrypt file");

        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("-10700000", "服务器错误", e);
        }
    }

    /**
     * Encrypts plain with the public key named by certParams. Only plain is validated here, and
     * certParams goes straight to formAsymmEncrypt.
     */
    public AsymmEncResult asymmEncrypt(CertParams certParams, byte[] plain)
            throws NewCSSException {
        long startRunTime = getTime();

        // 验参
        ParamValidater.validatePlain(plain);

        // 公钥加密
        Map<String, String> httpHeader = requestFormer.formAsymmEncrypt(
                certParams, VstkConstants.BUSINESS_TYPE_ASYMM_ENCRYPT);
        BodyContent bodyContent = new BodyContent(plain, false, true,
                config.getSendSize());
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);

        // formasymmEncryptResult wraps the ciphertext, which unformatAsymmEncrypt later reads
        // through getAsymmData.
        AsymmEncResult encResult = responseFormer.formasymmEncryptResult(result);

        methodRunTime(startRunTime, "asymmEncrypt");
        return encResult;
    }

    /**
     * encryptedData is checked with validatePlain, the same rule as plaintext.
     */
    public AsymmdecResult asymmDecrypt(CertParams certParams, byte[] encryptedData)
            throws NewCSSException {
        long startRunTime = getTime();
        // 验参
        ParamValidater.validatePlain(encryptedData);

        // 非对称解密
        Map<String, String> httpHeader = requestFormer.formAsymmDecrypt(
                certParams, VstkConstants.BUSINESS_TYPE_ASYMM_DECRYPT);
        // The ciphertext is passed with true as the second BodyContent argument, matching
        // symmDecrypt and decryptEnvelopCMBC for encrypted input.
        BodyContent bodyContent = new BodyContent(encryptedData, true, false,
                config.getSendSize());
        HttpRespResult result = sender.sendwithRetry(httpHeader, bodyContent);

        AsymmdecResult decResult = responseFormer.formasymmDecryptResult(result);

        methodRunTime(startRunTime, "asymmDecrypt");
        return decResult;
    }

	/**
	 * Signs a digest computed by the server, not the raw data. When config.getDigestAlg() equals
	 * "SM3" (case-insensitive), it replaces the Base64 DER signature with Base64 raw form produced
	 * by PkiUtil.p1DerToRaw.
	 */
	public SignResult unformatSign(String certId, byte[] plaint,
			boolean useZValue) throws NewCSSException {
		long startRunTime = getTime();
		ParamValidater.validatePlain(plaint);
		// digest() calls the server once, so this method makes two requests in all: one digest and
		// then one p1SignCMBC on that digest.
		byte[] digest = digest(plaint);
		// certId is validated inside p1SignCMBC. A signing failure throws before the conversion
		// block.
		SignResult signResult = p1SignCMBC(certId, digest, useZValue);
		byte[] deSignData = null;
		try {
			// With any other digest algorithm, or with "sm3" in a different case not matching, the
			// signature is returned exactly as the server produced it.
			if (config.getDigestAlg().equalsIgnoreCase("SM3")) {
				deSignData = Base64Util.decode(signResult.getSignData());
				// setSignData runs only after both decoding and conversion succeed, so a failure
				// leaves the original DER signature in signResult.
				signResult.setSignData(Base64Util.encode(PkiUtil.p1DerToRaw(deSignData)));
			}
		} catch (Exception e) {
			// The error is logged and not rethrown, so the caller still receives a SignResult
			// holding the unconverted signature.
			LOGGER.error("DER编码转换失败:" + Hex.encodeHexString(deSignData));
		}
		methodRunTime(startRunTime, "CMBC unformatSign");
		return signResult;
	}

	/**
	 * The mirror of unformatSign for public-key encryption. It is gated on config.getAsymmalg()
	 * equalling "SM2" and uses asymDerToRaw on the ciphertext.
	 */
	public AsymmEncResult unformatAsymmEncrypt(CertParams certParams,
			byte[] plain) throws NewCSSException {
		long startRunTime = getTime();
		AsymmEncResult encResult = null;
		byte[] deData = null;
		try {
			// A NewCSSException from asymmEncrypt is rethrown below unchanged. Only conversion
			// failures are logged and swallowed.
			encResult = asymmEncrypt(certParams, plain);
			// Non-SM2 algorithms return the server ciphertext unchanged.
			if (config.getAsymmalg().equalsIgnoreCase("SM2")) {
				deData = Base64Util.decode(encResult.getAsymmData());
				encResult.setAsymmData(Base64Util.encode(PkiUtil.asymDerToRaw(deData)));
			}
		} catch (NewCSSException e) {
			throw e;
		} catch (Exception e) {
			// As in unformatSign, encResult still holds the server's DER ciphertext.
			LOGGER.error("DER编码转换失败:" + Hex.encodeHexString(deData));
		}
		methodRunTime(startRunTime, "unformatAsymmEncrypt");
		return encResult;
	}

	/**
	 * Accepts a raw-format signature and converts it to DER before verifying, which is the reverse
	 * of unformatSign.
	 */
	public VerifyResult unformatVerify(byte[] signData, byte[] plain,
			CertParams certParams) throws NewCSSException {
		long startRunTime = getTime();
		ParamValidater.validateCertParams(certParams);
		ParamValidater.validatePlain(plain);
		ParamValidater.validateResult(signData);

		byte[] deSignData = null;
		VerifyResult form = null;
		// The digest is taken outside the try, so its NewCSSException propagates directly. The
		// later p1VerifyCMBC checks the digest rather than the original data.
		byte[] digest = digest(plain);
		try {
			if (config.getDigestAlg().equalsIgnoreCase("SM3")) {
				// The signData parameter is reassigned, so p1VerifyCMBC receives the DER form only
				// when the digest algorithm is SM3, and the caller's bytes otherwise.
				deSignData = Base64Util.decode(signData);
				signData = Base64Util
						.encode(PkiUtil.p1RawToDer(deSignData));
			}
			// certParams and signData are validated a second time inside p1VerifyCMBC, after the
			// conversion.
			form = p1VerifyCMBC(signData, digest, certParams);
		} catch (NewCSSException e) {
			throw e;
		} catch (Exception e) {
			// NewCSSException is rethrown above, so this is a signData that does not convert.
			LOGGER.error("DER编码转换失败:" + Hex.encodeHexString(deSignData));
			// Unlike unformatSign, a conversion failure here throws PARAM_ERROR instead of
			// continuing, because verifying an unconverted signature would not match what the
			// caller passed.
			throw new NewCSSException(ParamValidater.PARAM_ERROR, "参数错误:DER编码转换失败", e);
		}
		methodRunTime(startRunTime, "CMBC unformatVerify");
		return form;
	}

	/**
	 * Converts raw SM2 ciphertext to DER before decrypting. A ciphertext that does not convert is
	 * a parameter error.
	 */
	public AsymmdecResult unformatAsymmDecrypt(CertParams certParams,
			byte[] encryptedData) throws NewCSSException {
		long startRunTime = getTime();
		byte[] deData = null;
		AsymmdecResult decResult = null;
		try {
			// Only SM2 ciphertext is converted from raw to DER. Other algorithms pass
			// encryptedData through unchanged.
			if (config.getAsymmalg().equalsIgnoreCase("SM2")) {
				deData = Base64Util.decode(encryptedData);
				encryptedData = Base64Util.encode(PkiUtil.asymRawToDer(deData));
			}
			// The DER-form ciphertext is validated inside asymmDecrypt, after conversion, not
			// before it.
			decResult = asymmDecrypt(certParams, encryptedData);
		} catch (NewCSSException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("DER编码转换失败:" + Hex.encodeHexString(deData));
			throw new NewCSSException(ParamValidater.PARAM_ERROR, "参数错误:DER编码转换失败", e);
		}
		methodRunTime(startRunTime, "unformatAsymmDecrypt");
		return decResult;
	}

	/**
	 * Concatenates the items in list order and records each item's byte length in httpHeader under
	 * BATCH_LENGTH. For example, items of 3 and 5 bytes give an 8-byte array and the header value
	 * "3;5".
	 */
	private static byte[] merge(List<byte[]> plaines,
			Map<String, String> httpHeader, boolean isBase64) throws NewCSSException  {
		// Lengths are built as "n;" for each item, and the trailing ";" is removed afterwards. An
		// empty list would leave "" and make substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		String batchlength = "";
		byte[] values = new byte[0];
		for (byte[] plain : plaines) {
			if (isBase64) {
				// Reassigning the loop variable replaces only the local reference; the caller's
				// list still holds the Base64 form.
				plain = Base64Util.decode(plain);
			}
			// Each call allocates a new array and copies every byte gathered so far, then appends
			// this item.
			values = merge(values, plain);

			// The decoded length is recorded, so the server and getListByte split on real byte
			// counts.
			batchlength += plain.length + ";";
		}
		// The header map is changed in place. The caller's httpHeader then carries the length list
		// into sendwithRetry.
		httpHeader.put(VstkConstants.BATCH_LENGTH, batchlength.substring(0,
				batchlength.length() - 1));
		return values;
	}

	/**
	 * Cuts values into consecutive pieces whose sizes are listed in batchLength. For "3;5" and 8
	 * bytes, the first piece is bytes 0–2 and readlength becomes 3, then the second is bytes 3–7
	 * and readlength becomes 8.
	 */
	private static List<byte[]> getListByte(String batchLength, byte[] values,
			boolean isBase64) throws NewCSSException {
		List<byte[]> rel = new ArrayList<byte[]>();
		// A null batchLength throws NullPointerException, and a non-numeric entry makes parseInt
		// throw NumberFormatException. Both become "-10700000" in the calling symmetric methods.
		String[] array = batchLength.split(";");
		int readlength = 0;
		for (String length : array) {
			int len = Integer.parseInt(length);
			if (isBase64) {
				// With isBase64 true, each piece is re-encoded, so callers of the encrypt batch
				// receive Base64 ciphertexts.
				rel.add(Base64Util.encode(split(readlength, len, values)));
			} else {
				rel.add(split(readlength, len, values));
			}
			// The offset advances by the piece length, so pieces never overlap and are read in
			// header order.
			readlength += len;
		}
		return rel;
	}

	/**
	 * Copies length bytes starting at begin. If begin + length exceeds values.length, or length is
	 * negative, the JDK throws an exception instead of returning a short array.
	 */
	private static byte[] split(int begin, int length, byte[] values) {
		byte[] result = new byte[length];
		System.arraycopy(values, begin, result, 0, length);
		return result;
	}

	/**
	 * Returns a new array holding first followed by second. Neither input is modified.
	 */
	private static byte[] merge(byte[] first, byte[] second) {
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
    /**
     * @param plain
     *            待摘要数据
     * @return 摘要结果
     * @throws NewCSSException
     */
    public byte[] digest(byte[] plain)
			throws NewCSSException {

		try {
			long startRunTime = getTime();
			// 1.check param
			ParamValidater.validatePlain(plain);
			// 2.form request
			Map<String, String> httpHeader = requestFormer
					.formDigest(VstkConstants.BUSINESS_TYPE_DIGEST);
			// Unlike the other methods, the body comes from bodyContentFormer.formDigestData, not
			// from a BodyContent built here.
			BodyContent bodyContent = bodyContentFormer.formDigestData(plain,
						config.getSendSize());
			// 3.send request to server
			HttpRespResult result = sender.sendwithRetry(httpHeader,
						bodyContent);
			// formDigest returns the digest bytes, which unformatSign and unformatVerify pass on
			// as the "plain" of a P1 sign or verify.
			byte[] digest = responseFormer.formDigest(result);

			methodRunTime(startRunTime, "digest");
			return digest;
		} catch (NewCSSException e) {
			// Keeps validation and server error codes intact. Only unexpected exceptions are
			// mapped to "-10700000" below.
			throw e;
		} catch (Exception e) {
			throw new NewCSSException("-10700000", "服务器错误", e);
		}
	}
}
