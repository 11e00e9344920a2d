/*
 * Loads a properties file once in the constructor and answers every configuration query from it,
 * applying defaults where a key is absent. A read failure becomes a NewCSSException with code
 * -10100001.
 */
package cn.com.talvevo.new_vstk.config;

import cn.com.talvevo.new_vstk.exception.NewCSSException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 客户端配置，读取properties文件.
 */
public class NewConfig {

    private final Properties properties = new Properties();

    public NewConfig(String path) throws NewCSSException {
        try {
            InputStream in = new FileInputStream(path);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new NewCSSException("-10100001", "配置文件读取失败:" + path, e);
        }
    }

    /**
     * 服务器地址列表，配置项serverUrl以逗号分隔
     */
    public String[] getServerUrlArr() {
        // Each entry is trimmed, so "x, y" gives x and y. A missing serverUrl yields a one-element
        // array holding an empty string.
        String[] urls = properties.getProperty("serverUrl", "").split(",");
        for (int i = 0; i < urls.length; i++) {
            urls[i] = urls[i].trim();
        }
        return urls;
    }

    /**
     * 文件流式发送的缓冲区字节数
     */
    public int getSendSize() {
        // Defaults to 8192; a non-numeric value throws NumberFormatException on each call.
        return Integer.parseInt(properties.getProperty("sendSize", "8192").trim());
    }

    public String getEncryptEnvelopCertId() {
        // Null when unset; no default applies.
        return properties.getProperty("encryptEnvelopCertId");
    }

    public String getDigestAlg() {
        // Defaults to SM3 when unset.
        return properties.getProperty("digestAlg", "SM3");
    }

    public String getAsymmalg() {
        // Defaults to SM2 when unset.
        return properties.getProperty("asymmalg", "SM2");
    }
}
