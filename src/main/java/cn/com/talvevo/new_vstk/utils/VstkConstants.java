/*
 * Fixed strings shared by client and server: three header names, for the error code, the error
 * message and batch lengths, and fifteen business-type values, one per operation.
 */
package cn.com.talvevo.new_vstk.utils;

/**
 * 协议常量：响应头名称与业务类型.
 */
public class VstkConstants {

    public static final String ERROR_CODE = "errorcode";
    public static final String ERROR_MSG = "errormsg";
    /**
     * Holds one length per batch piece, joined by semicolons, for example "1;16". In the tests,
     * SignServer reads this header from the request and answers the cipher lengths under the same
     * name.
     */
    public static final String BATCH_LENGTH = "batchlength";

    /**
     * The tests' SignServer picks its operation by comparing the businesstype request header with
     * these values.
     */
    public static final String BUSINESS_TYPE_SIGN_P1 = "sign.p1";
    public static final String BUSINESS_TYPE_VERIFY_P1 = "verify.p1";
    public static final String BUSINESS_TYPE_SIGN_ATTACH = "sign.p7.attach";
    public static final String BUSINESS_TYPE_VERIFY_ATTACH = "verify.p7.attach";
    public static final String BUSINESS_TYPE_SIGN_DETACH = "sign.p7.detach";
    public static final String BUSINESS_TYPE_VERIFY_DETACH = "verify.p7.detach";
    public static final String BUSINESS_TYPE_ENVELOP = "envelop.encrypt";
    public static final String BUSINESS_TYPE_DECRYPT_ENVELOP = "envelop.decrypt";
    public static final String BUSINESS_TYPE_SYMM_ENCRYPT = "symm.encrypt";
    public static final String BUSINESS_TYPE_SYMM_DECRYPT = "symm.decrypt";
    public static final String BUSINESS_TYPE_SYMM_ENCRYPT_BATCH = "symm.encrypt.batch";
    public static final String BUSINESS_TYPE_SYMM_DECRYPT_BATCH = "symm.decrypt.batch";
    public static final String BUSINESS_TYPE_ASYMM_ENCRYPT = "asymm.encrypt";
    public static final String BUSINESS_TYPE_ASYMM_DECRYPT = "asymm.decrypt";
    public static final String BUSINESS_TYPE_DIGEST = "digest";
}
