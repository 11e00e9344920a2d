/*
 * Checked exception type for the signing service client; it declares only a serial version and
 * adds no fields or constructors.
 */
package cn.com.talvevo.assp.css.client;

/**
 * 签名服务客户端异常.
 */
public class CSSException extends Exception {

    private static final long serialVersionUID = 1L;
}
