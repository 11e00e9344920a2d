/*
 * Sends one request to the configured servers, trying each address at most once until one
 * succeeds. Each round asks the load balancer for an address among the probe's available list and
 * the untried servers, and falls back to any untried server when that pick is empty. It then posts
 * the headers and a streamed body with a fixed content length. A non-200 status or an I/O failure
 * moves on to the next server, while a server-reported error code ends the call at once. When
 * every server fails, the error lists the addresses tried.
 */
package cn.com.talvevo.new_vstk.sender.httpClient;

import cn.com.talvevo.new_vstk.Bean.BodyContent;
import cn.com.talvevo.new_vstk.Bean.HttpRespResult;
import cn.com.talvevo.new_vstk.algorithm.loadBalancing.ConsistentHashAlg;
import cn.com.talvevo.new_vstk.algorithm.probe.HttpHealthProbe;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.log.JITLog;
import cn.com.talvevo.new_vstk.log.JITLogFactory;
import cn.com.talvevo.new_vstk.utils.Base64Util;
import cn.com.talvevo.new_vstk.utils.VstkConstants;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求发送：经健康探测与负载均衡选址，失败时依次重试其余服务器.
 */
public class HttpSender {

    private static final JITLog LOGGER = JITLogFactory.getLog(HttpSender.class);

    private final BaseHttpClient client;
    private final HttpHealthProbe probe;
    /**
     * One HttpClient instance is created per sender and reused for every request.
     */
    private final ConsistentHashAlg loadBalance = new ConsistentHashAlg();
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    HttpSender(BaseHttpClient client) {
        this.client = client;
        this.probe = new HttpHealthProbe(client.getConfig());
    }

    /**
     * 发送请求，每个服务器至多尝试一次
     */
    public HttpRespResult sendwithRetry(Map<String, String> header, BodyContent body)
            throws NewCSSException {
        // Copied into a mutable list because servers are removed as they are tried; Arrays.asList
        // alone is fixed-size.
        List<String> urls = new ArrayList<String>(Arrays.asList(client.getConfig().getServerUrlArr()));
        List<String> tried = new ArrayList<String>();
        // Computed once before the loop because, for a Base64 file, getPlainLength decodes the
        // whole file.
        long totalLength = body.getPlainLength() + body.getSignLength();
        while (!urls.isEmpty()) {
            String url = loadBalance.getOne(probe.getAvailableUrls(), urls.toArray(new String[urls.size()]));
            // An empty pick is treated as no choice, and the pick is repeated over all remaining
            // servers regardless of the probe.
            if ("".equals(url)) {
                url = loadBalance.getOne(urls);
            }
            // Removing the chosen address keeps it from being picked again in later rounds.
            urls.remove(url);
            tried.add(url);
            try {
                HttpRespResult result = send(url, header, body, totalLength);
                // A null result means a non-200 status, so the loop tries the next server.
                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                LOGGER.error("send to " + url + " failed: " + e.getMessage());
            }
        }
        // Reached once the list is empty; the message lists every address tried, for example [x,
        // y].
        throw new NewCSSException("-10700001", "服务器均不可用:" + tried);
    }

    private HttpRespResult send(String url, Map<String, String> header, final BodyContent body,
            final long totalLength) throws IOException, NewCSSException {
        HttpPost post = new HttpPost(url);
        for (Map.Entry<String, String> entry : header.entrySet()) {
            post.addHeader(entry.getKey(), entry.getValue());
        }
        // The total body size, plain plus signature. For example, 100 plain bytes and 64 signature
        // bytes give 164.
        post.addHeader("totallength", String.valueOf(totalLength));
        // EntityTemplate streams the body through writeTo while the request is sent, so a file
        // body is never loaded whole into memory. Each retry writes the body again because writeTo
        // reopens the file.
        post.setEntity(new EntityTemplate(new ContentProducer() {
            public void writeTo(OutputStream out) throws IOException {
                body.writeTo(out);
            }
        }) {
            // Without this override EntityTemplate reports an unknown length and HttpClient uses
            // chunked transfer; the value must match the bytes writeTo produces.
            @Override
            public long getContentLength() {
                return totalLength;
            }
        });
        CloseableHttpResponse response = httpClient.execute(post);
        try {
            int status = response.getStatusLine().getStatusCode();
            // Returns null so that the caller moves on to another server.
            if (status != HttpStatus.SC_OK) {
                LOGGER.error("send to " + url + " failed, http status " + status);
                return null;
            }
            // Case-insensitive, so lookups here and in ResponseFormer match whatever case the
            // server uses.
            Map<String, String> respHeader = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Header h : response.getAllHeaders()) {
                respHeader.put(h.getName(), h.getValue());
            }
            String errorCode = respHeader.get(VstkConstants.ERROR_CODE);
            // Any value other than 0, including a missing header, is raised as a service error
            // with the server's code and message.
            if (!"0".equals(errorCode)) {
                throw new NewCSSException(errorCode, respHeader.get(VstkConstants.ERROR_MSG));
            }
            HttpRespResult result = new HttpRespResult();
            result.setRespHeader(respHeader);
            HttpEntity entity = response.getEntity();
            // With an output path the body is streamed to the file, and respBody stays null.
            if (body.getOutPath() != null) {
                body.saveResponse(entity.getContent());
            } else {
                byte[] data = EntityUtils.toByteArray(entity);
                // The response bytes are Base64-encoded here when the request body asked for it.
                result.setRespBody(body.isRespBase64() ? Base64Util.encode(data) : data);
            }
            return result;
        } finally {
            // Closing in finally releases the response on every path, including the null return
            // and thrown exceptions.
            response.close();
        }
    }
}
