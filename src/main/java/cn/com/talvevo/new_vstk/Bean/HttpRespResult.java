/*
 * Holds a successful HTTP response. HttpSender fills respHeader with a case-insensitive map and
 * leaves respBody null when the response was saved to a file instead.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.util.Map;

/**
 * HTTP响应：响应头（不区分大小写）与响应体.
 */
public class HttpRespResult {

    private Map<String, String> respHeader;
    private byte[] respBody;

    public Map<String, String> getRespHeader() {
        return respHeader;
    }

    public void setRespHeader(Map<String, String> respHeader) {
        this.respHeader = respHeader;
    }

    public byte[] getRespBody() {
        return respBody;
    }

    public void setRespBody(byte[] respBody) {
        this.respBody = respBody;
    }
}
