/*
 * Base for service clients. It builds, from one configuration, the four collaborators used for
 * each request and offers timing helpers for debug logs. RequestFormer and HttpSender receive this
 * client and read the configuration through it, so they see whatever setConfig last stored.
 */
package cn.com.talvevo.new_vstk.sender.httpClient;

import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.log.JITLog;
import cn.com.talvevo.new_vstk.log.JITLogFactory;

/**
 * HTTP客户端基类：持有配置与请求头、响应、请求体、发送四个组件.
 */
public class BaseHttpClient {

    private static final JITLog LOGGER = JITLogFactory.getLog(BaseHttpClient.class);

    protected NewConfig config;
    protected RequestFormer requestFormer;
    protected ResponseFormer responseFormer;
    protected BodyContentFormer bodyContentFormer;
    protected HttpSender sender;

    public BaseHttpClient(NewConfig config) {
        this.config = config;
        // RequestFormer keeps a reference to this client, so config must already be set at this
        // point.
        this.requestFormer = new RequestFormer(this);
        this.responseFormer = new ResponseFormer();
        this.bodyContentFormer = new BodyContentFormer();
        // HttpSender hands the current configuration to its health probe once, while it reads the
        // server list through the client on every send.
        this.sender = new HttpSender(this);
    }

    public BaseHttpClient(String path) throws NewCSSException {
        this(new NewConfig(path));
    }

    protected long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the elapsed milliseconds at debug level. For example, a start of 1000 and a current
     * time of 1250 give "name run time: 250ms".
     */
    protected void methodRunTime(long start, String name) {
        LOGGER.debug(name + " run time: " + (getTime() - start) + "ms");
    }

    public NewConfig getConfig() {
        return config;
    }

    public void setConfig(NewConfig config) {
        this.config = config;
    }
}
