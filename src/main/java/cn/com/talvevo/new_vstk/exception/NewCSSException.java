/*
 * Checked exception that carries a string error code beside the message. The code is either a
 * local one, such as the parameter-error code, or the code the server returned in a response
 * header.
 */
package cn.com.talvevo.new_vstk.exception;

/**
 * 签名服务异常，带错误码.
 */
public class NewCSSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public NewCSSException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public NewCSSException(String errorCode, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
