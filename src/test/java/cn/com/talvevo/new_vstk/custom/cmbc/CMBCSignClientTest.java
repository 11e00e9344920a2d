/*
 * Runs CMBCSignClient end to end against a SignServer on a free local port that holds keys for
 * sign01 and enc01. Each operation is tested as a round trip, sign then verify or encrypt then
 * decrypt, in both byte-array and file-path forms, so the results check each other rather than
 * fixed vectors. The digest alone is compared with BouncyCastle's SM3. Other tests check that bad
 * parameters are refused before any request, that server error codes pass through unchanged, and
 * that failover names every URL when all are closed. The client and closedUrl helpers are also
 * used by HttpHealthProbeTest.
 */
package cn.com.talvevo.new_vstk.custom.cmbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import cn.com.talvevo.new_vstk.Bean.AttachVerifyResult;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.Bean.VerifyResult;
import cn.com.talvevo.new_vstk.config.NewConfig;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.Base64Util;
import cn.com.talvevo.new_vstk.utils.ParamValidater;
import stub.SignServer;

public class CMBCSignClientTest {

    /**
     * Mixes Chinese and ASCII to cover multi-byte text. The bytes come from the platform charset,
     * which is harmless because they are only ever compared with themselves.
     */
    private static final byte[] PLAIN = "签名原文 plain text".getBytes();

    private static HttpServer server;
    /**
     * Built once against the class-wide server and shared by most tests.
     */
    private static CMBCSignClient client;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = SignServer.start(0, "sign01", "enc01");
        client = client("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Binding port 0 yields a free port. Closing the socket straight away leaves a URL whose port
     * has nothing listening.
     */
    public static String closedUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Writes a temporary properties file with the given serverUrl (several URLs joined by commas),
     * sendSize 100 and encryptEnvelopCertId enc01, then builds the client from that file's path.
     * The file is deleted when the JVM exits.
     */
    public static CMBCSignClient client(String serverUrl) throws Exception {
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
        // A closed URL shows the checks happen in the client: a request that was actually sent
        // would fail with -10700001, as in allServersClosedEndsAfterTryingEach, not with
        // PARAM_ERROR.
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
            // An empty batch list must be refused, even with a valid algorithm and a 16-byte key.
            client.symmEncrypt(key, new ArrayList<byte[]>());
            fail();
        } catch (NewCSSException e) {
            assertEquals(ParamValidater.PARAM_ERROR, e.getErrorCode());
        }
    }

    @Test(expected = NewCSSException.class)
    public void missingConfigFileIsRefused() throws Exception {
        new CMBCSignClient(new File(folder.getRoot(), "none.properties").getPath());
    }

    @Test
    public void allServersClosedEndsAfterTryingEach() throws Exception {
        // The expected message must contain both URLs, which shows each one was tried before
        // giving up.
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

    /**
     * Writes content to a fresh file in the temporary folder and returns its path, for the
     * path-based variants of each call.
     */
    private String file(byte[] content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private static CertParams certId(String id) {
        CertParams params = new CertParams();
        params.setCertId(id);
        return params;
    }

    /**
     * SM4 takes a 16-byte key and, in CBC, a 16-byte IV. Both strings are 16 ASCII characters.
     */
    private static SymmKeyParams sm4() {
        SymmKeyParams key = new SymmKeyParams();
        key.setSymmAlg("SM4/CBC/PKCS5Padding");
        key.setKey("0123456789abcdef".getBytes());
        key.setIv("fedcba9876543210".getBytes());
        return key;
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void p1SignThenVerify() throws Exception {
        SignResult signed = client.p1SignCMBC("sign01", PLAIN, true);
        // Verifies by cert ID first, then reuses the returned certificate bytes to verify the file
        // signature by certificate. Both ways of naming the signer are covered, and both must
        // yield the same certificate.
        VerifyResult verified = client.p1VerifyCMBC(signed.getSignData(), PLAIN, certId("sign01"));
        CertParams cert = new CertParams();
        cert.setCert(verified.getSignCert());
        String plainPath = file(PLAIN);
        SignResult fileSigned = client.p1SignCMBC("sign01", plainPath, true);
        assertArrayEquals(verified.getSignCert(),
                client.p1VerifyCMBC(fileSigned.getSignData(), plainPath, cert).getSignCert());
    }

    @Test
    public void p7AttachSignThenVerify() throws Exception {
        AttachVerifyResult verified = client.p7AttachVerifyCMBC(client.p7AttachSignCMBC("sign01", PLAIN, true).getSignData());
        assertArrayEquals(PLAIN, verified.getPlain());
        assertTrue(verified.getSignCert().length > 0);

        String signPath = folder.newFile().getPath();
        String plainPath = folder.newFile().getPath();
        // When an output path is given, the signature goes to that file and getSignData is
        // expected to be null.
        assertNull(client.p7AttachSignCMBC("sign01", file(PLAIN), signPath, true).getSignData());
        // Verifying from a file writes the recovered plain text to plainPath, which is then
        // compared with PLAIN.
        client.p7AttachVerifyCMBC(signPath, plainPath);
        assertArrayEquals(PLAIN, read(plainPath));
    }

    @Test
    public void p7DetachSignThenVerify() throws Exception {
        // The detached form: verification needs the plain text passed alongside the signature.
        byte[] signData = client.signCMBC("sign01", PLAIN, true).getSignData();
        assertTrue(client.verifyCMBC(signData, PLAIN).getSignCert().length > 0);
        String plainPath = file(PLAIN);
        assertTrue(client.verifyCMBC(client.signCMBC("sign01", plainPath, true).getSignData(), plainPath)
                .getSignCert().length > 0);
    }

    @Test
    public void envelopeMadeThenOpened() throws Exception {
        // The envelope is made for sign01. The decrypt call names no certificate.
        byte[] envelope = client.encryptEnvelopCMBC(new String[] { "sign01" }, PLAIN).getEnvelopData();
        assertArrayEquals(PLAIN, client.decryptEnvelopCMBC(envelope).getPlain());

        String envelopPath = folder.newFile().getPath();
        String plainPath = folder.newFile().getPath();
        client.encryptEnvelopCMBC(new String[] { "sign01" }, file(PLAIN), envelopPath);
        client.decryptEnvelopCMBC(envelopPath, plainPath);
        assertArrayEquals(PLAIN, read(plainPath));
    }

    @Test
    public void symmetricEncryptThenDecrypt() throws Exception {
        assertArrayEquals(PLAIN, client.symmDecrypt(sm4(), client.symmEncrypt(sm4(), PLAIN)));

        String encryptedPath = folder.newFile().getPath();
        String plainPath = folder.newFile().getPath();
        client.symmEncrypt(sm4(), file(PLAIN), encryptedPath);
        client.symmDecrypt(sm4(), encryptedPath, plainPath);
        assertArrayEquals(PLAIN, read(plainPath));

        // Inputs of 1 byte, 16 bytes and the longer PLAIN cover padding below, at and past one
        // block. With PKCS5, "a" becomes 16 bytes of cipher text and the 16-byte input becomes 32.
        List<byte[]> plains = Arrays.asList("a".getBytes(), "sixteen bytes!!!".getBytes(), PLAIN);
        List<byte[]> decrypted = client.symmDecrypt(sm4(), client.symmEncrypt(sm4(), plains));
        // The batch must keep both the count and the order of its pieces.
        assertEquals(3, decrypted.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(plains.get(i), decrypted.get(i));
        }
    }

    @Test
    public void asymmetricEncryptThenDecrypt() throws Exception {
        byte[] encrypted = client.asymmEncrypt(certId("enc01"), PLAIN).getAsymmData();
        assertArrayEquals(PLAIN, client.asymmDecrypt(certId("enc01"), encrypted).getPlain());
    }

    @Test
    public void digestIsSm3() throws Exception {
        // SM3 gives a 32-byte hash, computed here directly with BouncyCastle as the expected
        // value.
        SM3Digest sm3 = new SM3Digest();
        byte[] expected = new byte[32];
        sm3.update(PLAIN, 0, PLAIN.length);
        sm3.doFinal(expected, 0);
        assertArrayEquals(expected, client.digest(PLAIN));
    }

    @Test
    public void unformatSignAndCipherAreRaw() throws Exception {
        byte[] raw = client.unformatSign("sign01", PLAIN, true).getSignData();
        // Decoded from Base64, the raw SM2 signature is 64 bytes: two 32-byte values, with no DER
        // wrapping.
        assertEquals(64, Base64Util.decode(raw).length);
        assertTrue(client.unformatVerify(raw, PLAIN, certId("sign01")).getSignCert().length > 0);

        byte[] cipher = client.unformatAsymmEncrypt(certId("enc01"), PLAIN).getAsymmData();
        byte[] rawCipher = Base64Util.decode(cipher);
        // The decoded raw cipher starts with 0x04, the uncompressed point marker, then the point's
        // 64 bytes, a 32-byte hash and cipher text as long as the plain text. For example, a
        // 20-byte plain text gives 1 + 64 + 32 + 20 = 117 bytes.
        assertEquals(0x04, rawCipher[0]);
        assertEquals(1 + 64 + 32 + PLAIN.length, rawCipher.length);
        assertArrayEquals(PLAIN, client.unformatAsymmDecrypt(certId("enc01"), cipher).getPlain());
    }

    @Test
    public void unformatFailuresAreThrown() throws Exception {
        try {
            // A cert ID the server does not hold must surface as the server's own code, 10001,
            // with no remapping by the client.
            client.unformatAsymmEncrypt(certId("nosuchcert"), PLAIN);
            fail();
        } catch (NewCSSException e) {
            assertEquals("10001", e.getErrorCode());
        }
        byte[] cipher = client.unformatAsymmEncrypt(certId("enc01"), PLAIN).getAsymmData();
        try {
            client.unformatAsymmDecrypt(certId("nosuchcert"), cipher);
            fail();
        } catch (NewCSSException e) {
            assertEquals("10001", e.getErrorCode());
        }
        // Five bytes, once decoded, is shorter than the 64-byte signature or the 97-byte minimum
        // cipher checked above. It must be refused with PARAM_ERROR rather than a server code.
        byte[] tooShort = Base64Util.encode("short".getBytes());
        try {
            client.unformatAsymmDecrypt(certId("enc01"), tooShort);
            fail();
        } catch (NewCSSException e) {
            assertEquals(ParamValidater.PARAM_ERROR, e.getErrorCode());
        }
        try {
            client.unformatVerify(tooShort, PLAIN, certId("sign01"));
            fail();
        } catch (NewCSSException e) {
            assertEquals(ParamValidater.PARAM_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void serverErrorsCarryTheServersCode() throws Exception {
        try {
            // SignServer answers 10001 for an unknown cert ID and 10002 for a failed verification,
            // and the client must pass both codes through unchanged.
            client.p1SignCMBC("nosuchcert", PLAIN, true);
            fail();
        } catch (NewCSSException e) {
            assertEquals("10001", e.getErrorCode());
        }
        byte[] signData = client.signCMBC("sign01", PLAIN, true).getSignData();
        try {
            client.verifyCMBC(signData, "changed".getBytes());
            fail();
        } catch (NewCSSException e) {
            assertEquals("10002", e.getErrorCode());
        }
    }
}
