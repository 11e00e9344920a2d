/*
 * Sends a fixed small payload with protocol headers as an HTTP POST to one server URL and reports
 * whether the server answered as expected. All instances share one static pooled client that
 * allows at most one connection per route and 100 in total. The probe thread creates one instance
 * per configured URL and calls send once per cycle, turning each reply into a pass or fail.
 */
package cn.com.talvevo.new_vstk.algorithm.probe;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.new_vstk.log.JITLog;
import cn.com.talvevo.new_vstk.log.JITLogFactory;
import cn.com.talvevo.new_vstk.utils.ParamValidater;
import cn.com.talvevo.new_vstk.utils.VstkConstants;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * 测试服务发送类.
 * 发送指定数据，检查返回结果
 */
public class TestBusinessSend {
    private static final String PLAIN_DATA = "123456";
    private static final byte[] PLAIN_DATA_BYTE = PLAIN_DATA.getBytes();
    /** * 结果签名值 */
    private static final String RESULT = "7C4A8D09CA3762AF61E59520943DC26494F8941B";
    private static final JITLog logger = JITLogFactory.getLog(TestBusinessSend.class);
    private String url;
    
    private static CloseableHttpClient httpClient;
    private static PoolingHttpClientConnectionManager connectionManager=new PoolingHttpClientConnectionManager();
    
    static{
        // With one connection per route, concurrent probes to the same server wait for the pooled
        // connection, bounded by the 500 ms request timeout set in send.
        connectionManager.setDefaultMaxPerRoute(1);// 每个路由的最大连接数
        connectionManager.setMaxTotal(100);
        httpClient = HttpClients.custom().setConnectionManager(
                connectionManager).build();
    }
    
    
    public TestBusinessSend(String url) {
       this.url=url;
    }
    
    /**
     * 发送失败则返回false，成功则返回true
     * @return
     */
    public boolean send() {
        // Returns true only when nothing below fails: status 200, error code header present and
        // "0", the expected result, and no exception.
        boolean returnBoolean = true;
        HttpPost httppost = null;
        CloseableHttpResponse response = null;
        try {
            httppost = new HttpPost(url);
            // Waits up to 500 ms for a pooled connection and up to 2 s each to connect and to
            // receive socket data, so a silent server fails one probe in a few seconds.
            RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(500).setSocketTimeout(2000).setConnectTimeout(2000).build();
            httppost.setConfig(requestConfig);
            
            setHeaders(httppost, PLAIN_DATA_BYTE);
            
            httppost.setEntity(new ByteArrayEntity(PLAIN_DATA_BYTE));
            response = httpClient.execute(httppost);
            
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status only marks the result false; the headers and body are still checked
            // below, and a header failure returns false at once.
            if (statusCode != HttpStatus.SC_OK) {
                logger.error("http probe failed, server can't response."+"url is "+url);
                returnBoolean = false;
            }
            Header errorCodeHeader = response.getFirstHeader(VstkConstants.ERROR_CODE);
            Header errorMsgHeader = response.getFirstHeader(VstkConstants.ERROR_MSG);
            // A missing header becomes an empty string before the checks below.
            String errorCode = errorCodeHeader==null?"":errorCodeHeader.getValue();
            String errormsg=errorMsgHeader==null?"":errorMsgHeader.getValue();
            if(ParamValidater.isNull(errorCode)){
                logger.debug("http probe failed,reason is business error,errormsg is "+errormsg+".url is "+url);
                return false;
            }else if(!errorCode.equals("0")){
                logger.debug("http probe failed, business error,errormsg is "+errormsg+".url is "+url);
                return false;
            }else{
                HttpEntity entity = response.getEntity();
                // The buffer is sized from the content length the response reports.
                byte[] content = new byte[(int) entity.getContentLength()];
                entity.getContent().read(content);
                // The body bytes become uppercase hex and are compared with RESULT ignoring case.
                String result = byte2HexStr(content);
                if (!RESULT.equalsIgnoreCase(result)) {
                    returnBoolean = false;// 不可用
                }
                // Consuming the entity lets the pooled connection be reused by later probes.
                EntityUtils.consume(entity);
            }
            
        } catch (CSSException e) {
           return false;
        } catch (Exception e) {
           return false;
        }finally{
            // Runs on every path, including the early returns, so the response is always closed
            // once it exists.
            if(response!=null){
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
        }
        return returnBoolean;
    }
    
    /**
     * 将数组转换为16进制字符串
     * 
     * @param b
     * @return
     */
    private static String byte2HexStr(byte[] b) {
        String hs = "";
        String stmp = "";
        
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF maps a negative byte into 0..255, and one-digit results are
            // zero-padded: byte -1 gives ff, and byte 10 gives a, padded to 0a.
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
        }
        return hs.toUpperCase();
    }
    
    /**
     * Adds fixed protocol headers; totallength is the payload byte count, 6 for the six ASCII
     * digits sent.
     */
    private static void setHeaders(HttpPost httppost, byte[] srcData) throws CSSException {
         httppost.addHeader("totallength", srcData.length + "");
         httppost.addHeader("version", "1.0");// protocol version
         httppost.addHeader("businesstype", "server.state.tester");
         httppost.addHeader("messagetype", "testBusiness");
         httppost.addHeader("Connection", "Keep-Alive");
     }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
     /**
      * Sends one probe to the URL given as the first argument, or to a default URL, and prints
      * whether it passed.
      */
     public static void main(String[] args) {
         String url=args.length>0?args[0]:"http://203.0.113.33:8000";
         TestBusinessSend t=new TestBusinessSend(url);
        System.out.println(t.send());
     }
}
