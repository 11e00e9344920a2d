/*
 * Static checks on caller input that throw a NewCSSException with code -10100000 and a message
 * prefixed with the parameter-error text. Strings and byte arrays count as empty when null or zero
 * length, and paths must name an existing regular file. RequestFormer and CertParamsConverter also
 * use isNull to choose between optional values.
 */
package cn.com.talvevo.new_vstk.utils;

import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

import java.io.File;
import java.util.List;

/**
 * 参数校验，不合法时抛出NewCSSException.
 */
public class ParamValidater {

    /** 参数错误码 */
    public static final String PARAM_ERROR = "-10100000";

    public static boolean isNull(String value) {
        // Whitespace-only strings are not treated as empty.
        return value == null || value.length() == 0;
    }

    public static void validateCertId(String certId) throws NewCSSException {
        if (isNull(certId)) {
            throw paramError("证书ID为空");
        }
    }

    public static void validateCertIds(String[] certIds) throws NewCSSException {
        if (certIds == null || certIds.length == 0) {
            throw paramError("证书ID数组为空");
        }
        // Each element is checked too, so one empty ID rejects the whole array.
        for (String certId : certIds) {
            validateCertId(certId);
        }
    }

    public static void validatePlain(byte[] plain) throws NewCSSException {
        validateBytes(plain, "原文为空");
    }

    public static void validateResult(byte[] result) throws NewCSSException {
        validateBytes(result, "待处理结果为空");
    }

    public static void validatePlainPath(String plainPath) throws NewCSSException {
        validateFile(plainPath, "原文文件不存在:");
    }

    public static void validateResultPath(String resultPath) throws NewCSSException {
        validateFile(resultPath, "结果文件不存在:");
    }

    /**
     * Path overload; it behaves the same as validateResultPath.
     */
    public static void validateResult(String resultPath) throws NewCSSException {
        validateResultPath(resultPath);
    }

    public static void validateCertParams(CertParams certParams) throws NewCSSException {
        // Accepts either a non-empty ID or non-empty certificate bytes; it fails only when both
        // are missing.
        if (certParams == null || (isNull(certParams.getCertId()) && isEmpty(certParams.getCert()))) {
            throw paramError("证书参数为空");
        }
    }

    public static void validateSymmKeyParams(SymmKeyParams symmParams) throws NewCSSException {
        // The IV is not checked, and RequestFormer omits it when it is null.
        if (symmParams == null || isNull(symmParams.getSymmAlg()) || isEmpty(symmParams.getKey())) {
            throw paramError("对称密钥参数为空");
        }
    }

    public static void validateListPlain(List<byte[]> plaines) throws NewCSSException {
        validateList(plaines, "原文列表为空");
    }

    public static void validateResultList(List<byte[]> results) throws NewCSSException {
        validateList(results, "待处理结果列表为空");
    }

    /**
     * Rejects a null or empty list, then any null or empty element, with the same message in both
     * cases.
     */
    private static void validateList(List<byte[]> list, String msg) throws NewCSSException {
        if (list == null || list.isEmpty()) {
            throw paramError(msg);
        }
        for (byte[] item : list) {
            validateBytes(item, msg);
        }
    }

    private static void validateBytes(byte[] data, String msg) throws NewCSSException {
        if (isEmpty(data)) {
            throw paramError(msg);
        }
    }

    private static void validateFile(String path, String msg) throws NewCSSException {
        // Directories and missing paths both fail; the path is appended to the message.
        if (isNull(path) || !new File(path).isFile()) {
            throw paramError(msg + path);
        }
    }

    private static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * Builds the exception without throwing it; callers throw the returned value.
     */
    private static NewCSSException paramError(String msg) {
        return new NewCSSException(PARAM_ERROR, "参数错误:" + msg);
    }
}
