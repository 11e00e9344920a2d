package cn.com.talvevo.new_vstk.custom.cmbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.ParamValidater;

public class CMBCSignClientTest {

    static String closedUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    static CMBCSignClient client(String serverUrl) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("serverUrl", serverUrl);
        properties.setProperty("sendSize", "100");
        properties.setProperty("encryptEnvelopCertId", "enc01");
        File file = File.createTempFile("cssconfig", ".properties");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
        return new CMBCSignClient(new NewConfig(file.getPath()));
    }

    @Test
    public void badParametersAreRefusedBeforeSending() throws Exception {
        CMBCSignClient client = client(closedUrl());
        try {
            client.p1SignCMBC("", "data".getBytes(), true);
            fail();
        } catch (NewCSSException e) {
            assertEquals(ParamValidater.PARAM_ERROR, e.getErrorCode());
        }
        SymmKeyParams key = new SymmKeyParams();
        key.setSymmAlg("SM4/ECB/PKCS5Padding");
        key.setKey(new byte[16]);
        try {
            client.symmEncrypt(key, new ArrayList<byte[]>());
            fail();
        } catch (NewCSSException e) {
            assertEquals(ParamValidater.PARAM_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void allServersClosedEndsAfterTryingEach() throws Exception {
        String first = closedUrl();
        String second = closedUrl();
        CMBCSignClient client = client(first + "," + second);
        try {
            client.digest("data".getBytes());
            fail();
        } catch (NewCSSException e) {
            assertEquals("-10700001", e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains(first) && e.getMessage().contains(second));
        }
    }
}
