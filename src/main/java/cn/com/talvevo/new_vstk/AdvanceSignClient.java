/*
 * Client entry point that hands its configuration straight to the shared HTTP client base and adds
 * no behavior of its own.
 */
package cn.com.talvevo.new_vstk;

import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.sender.httpClient.BaseHttpClient;

/**
 * 签名服务客户端.
 */
public class AdvanceSignClient extends BaseHttpClient {

    public AdvanceSignClient(NewConfig config) {
        super(config);
    }
}
