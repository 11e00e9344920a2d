/*
 * Wraps Commons Codec Base64. encode gives single-line output with no line breaks, and decode
 * returns the decoded bytes.
 */
package cn.com.talvevo.new_vstk.utils;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64编解码.
 */
public class Base64Util {

    public static byte[] encode(byte[] data) {
        return Base64.encodeBase64(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decodeBase64(data);
    }
}
