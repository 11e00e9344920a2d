/*
 * Carries one request body, either an in-memory byte array or a file path, with an optional
 * signature appended after it, and tells the sender how to treat the response. In-memory Base64
 * input is decoded once in the constructors, while Base64 files are decoded as they stream through
 * copy. For that reason getPlainLength must read a whole Base64 file to learn its decoded size.
 * HttpSender calls getPlainLength and getSignLength to set the content length, then writeTo to
 * stream the body. Afterwards it either calls saveResponse when an output path is set, or reads
 * the response itself and checks isRespBase64.
 */
package cn.com.talvevo.new_vstk.Bean;

import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.Base64Util;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 请求体：原文（数据或文件）及可选的签名值，Base64输入在发送前解码；
 * 以及响应的处理方式（是否Base64编码、是否写入文件）.
 */
public class BodyContent {

    /**
     * In-memory plain bytes, already decoded; null when dataPath is used.
     */
    private byte[] data;
    private String dataPath;
    /**
     * Only consulted for file input; array input is decoded in the constructor and leaves this
     * false.
     */
    private boolean dataBase64;
    /**
     * Signature bytes, already decoded; null means the body has no signature.
     */
    private byte[] sign;
    private boolean respBase64;
    private String outPath;
    private boolean outBase64;
    /**
     * copy allocates a buffer of this many bytes, so it must be positive.
     */
    private int sendSize;

    public BodyContent(byte[] data, boolean dataBase64, boolean respBase64, int sendSize) {
        // Base64 array input is decoded here, so writeTo and getPlainLength both see the decoded
        // bytes.
        this.data = dataBase64 ? Base64Util.decode(data) : data;
        this.respBase64 = respBase64;
        this.sendSize = sendSize;
    }

    public BodyContent(String dataPath, boolean dataBase64, boolean respBase64, int sendSize) {
        this.dataPath = dataPath;
        this.dataBase64 = dataBase64;
        this.respBase64 = respBase64;
        this.sendSize = sendSize;
    }

    public BodyContent(byte[] plain, boolean plainBase64, byte[] sign, boolean signBase64,
            boolean respBase64, int sendSize) {
        this(plain, plainBase64, respBase64, sendSize);
        this.sign = signBase64 ? Base64Util.decode(sign) : sign;
    }

    public BodyContent(String plainPath, boolean plainBase64, byte[] sign, boolean signBase64,
            boolean respBase64, int sendSize) {
        this(plainPath, plainBase64, respBase64, sendSize);
        this.sign = signBase64 ? Base64Util.decode(sign) : sign;
    }

    /**
     * File-to-file form: the response is written to outPath instead of being returned, so
     * respBase64 is fixed to false and outBase64 chooses the encoding of the saved file.
     */
    public BodyContent(String inPath, boolean inBase64, String outPath, boolean outBase64, int sendSize) {
        this(inPath, inBase64, false, sendSize);
        this.outPath = outPath;
        this.outBase64 = outBase64;
    }

    /**
     * 原文解码后的字节数
     */
    public long getPlainLength() throws NewCSSException {
        // Array input: the length of the already-decoded bytes.
        if (dataPath == null) {
            return data.length;
        }
        if (!dataBase64) {
            // Raw file: the file size equals the number of bytes sent.
            return new File(dataPath).length();
        }
        // Base64 file: the decoded size is only known by decoding the whole file. For example, a
        // 12-byte Base64 file with no padding yields 9 bytes.
        try {
            InputStream in = openPlain();
            try {
                // With a null target, copy only counts bytes.
                return copy(in, null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new NewCSSException("-10100002", "原文读取失败", e);
        }
    }

    public boolean hasSign() {
        return sign != null;
    }

    public long getSignLength() {
        return sign == null ? 0 : sign.length;
    }

    /**
     * 写出请求体：原文在前，签名值在后
     */
    public void writeTo(OutputStream out) throws IOException {
        if (dataPath == null) {
            out.write(data);
        } else {
            InputStream in = openPlain();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        }
        // The signature goes right after the plain bytes; RequestFormer tells the server where to
        // split them through the plainlength and signlength headers.
        if (sign != null) {
            out.write(sign);
        }
    }

    /**
     * 将响应写入输出文件，按需Base64编码
     */
    public void saveResponse(InputStream in) throws IOException {
        OutputStream out = new FileOutputStream(outPath);
        if (outBase64) {
            // A line length of 0 makes the encoder write unbroken Base64. Closing it in finally
            // flushes the last partial block and closes the file.
            out = new Base64OutputStream(out, true, 0, null);
        }
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private InputStream openPlain() throws IOException {
        InputStream in = new FileInputStream(dataPath);
        // Base64 files are wrapped so that readers get decoded bytes.
        return dataBase64 ? new Base64InputStream(in) : in;
    }

    /**
     * Reads sendSize-byte chunks until end of stream, writes each chunk to out when out is not
     * null, and returns the total number of bytes read.
     */
    private long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[sendSize];
        long count = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out != null) {
                out.write(buffer, 0, read);
            }
            count += read;
        }
        return count;
    }

    public boolean isRespBase64() {
        return respBase64;
    }

    public String getOutPath() {
        return outPath;
    }
}
