/*
 * Factory for BodyContent. The digest form takes in-memory bytes without Base64 decoding, leaves
 * the response unencoded and streams with the given buffer size.
 */
package cn.com.talvevo.new_vstk.sender.httpClient;

import cn.com.talvevo.new_vstk.Bean.BodyContent;

/**
 * 请求体生成.
 */
public class BodyContentFormer {

    /**
     * 摘要请求体：原文不编码，返回摘要原值
     */
    public BodyContent formDigestData(byte[] plain, int sendSize) {
        return new BodyContent(plain, false, false, sendSize);
    }
}
