/*
 * Stand-in for the signing server, which cannot be had here. It is not that server: it serves the
 * library's protocol on 127.0.0.1 with JDK com.sun.net.httpserver and BouncyCastle, holding an SM2
 * key pair and a self-signed SM3withSM2 certificate, made in memory at start, per cert ID given.
 * Start: SignServer PORT CERTID... (port 0 picks a free one); tests call start(port, certIds).
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each HTTP request by choosing an operation from the businesstype header and running it
 * with BouncyCastle against the SM2 key pairs and certificates that the constructor creates for
 * each cert ID; the two maps are not written after construction. handle reads the whole body,
 * passes it and the headers to answer, and sends any result as the body. Extra outputs such as
 * signcert or batchlength go back as response headers. The status is 200 in every case: success
 * sets errorcode "0", a Refusal sets its own code, and any other exception sets "10000".
 * Characters in errormsg outside printable ASCII become "?", and an empty answer is sent with no
 * body.
 */
public class SignServer implements HttpHandler {

    private static final String BC = "BC";

    private final Map<String, KeyPair> keys = new LinkedHashMap<String, KeyPair>();
    private final Map<String, X509Certificate> certs = new LinkedHashMap<String, X509Certificate>();

    /** An answer with a non-zero errorcode. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    SignServer(String[] certIds) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        long now = System.currentTimeMillis();
        for (String certId : certIds) {
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + certId);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now + certs.size()), new Date(now - 60000L),
                    new Date(now + 365L * 24 * 3600 * 1000), name, pair.getPublic());
            X509CertificateHolder holder = builder.build(signer("SM3", pair.getPrivate()));
            keys.put(certId, pair);
            certs.put(certId, new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder));
        }
    }

    public static HttpServer start(int port, String... certIds) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SignServer(certIds));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("stand-in signing server on http://127.0.0.1:" + server.getAddress().getPort()
                + " holding " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        String code = "0";
        String message = "ok";
        try {
            answer = answer(exchange.getRequestHeaders(), read(exchange.getRequestBody()),
                    exchange.getResponseHeaders());
        } catch (Refusal e) {
            code = e.code;
            message = e.getMessage();
        } catch (Exception e) {
            code = "10000";
            message = e.toString();
        }
        exchange.getResponseHeaders().set("errorcode", code);
        exchange.getResponseHeaders().set("errormsg", message.replaceAll("[^\\x20-\\x7e]", "?"));
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private byte[] answer(Headers in, byte[] body, Headers out) throws Exception {
        String type = String.valueOf(in.getFirst("businesstype"));
        String digestAlg = in.getFirst("digestalg");
        if (type.equals("server.state.tester")) {
            return MessageDigest.getInstance("SHA-1").digest(body);
        } else if (type.equals("digest")) {
            return MessageDigest.getInstance(digestAlg, BC).digest(body);
        } else if (type.equals("sign.p1")) {
            Signature signature = Signature.getInstance(digestAlg + "withSM2", BC);
            signature.initSign(key(in.getFirst("certid")));
            signature.update(body);
            return signature.sign();
        } else if (type.equals("verify.p1")) {
            int plainLength = Integer.parseInt(in.getFirst("plainlength"));
            X509Certificate cert = cert(in);
            Signature signature = Signature.getInstance(digestAlg + "withSM2", BC);
            signature.initVerify(cert.getPublicKey());
            signature.update(body, 0, plainLength);
            check(signature.verify(body, plainLength, body.length - plainLength));
            return cert.getEncoded();
        } else if (type.equals("sign.p7.attach") || type.equals("sign.p7.detach")) {
            String certId = in.getFirst("certid");
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(signer(digestAlg, key(certId)), cert(certId)));
            generator.addCertificate(new JcaX509CertificateHolder(cert(certId)));
            return generator.generate(new CMSProcessableByteArray(body), type.endsWith("attach")).getEncoded();
        } else if (type.equals("verify.p7.attach")) {
            CMSSignedData signed = new CMSSignedData(body);
            out.set("signcert", Base64.toBase64String(verifySigner(signed)));
            return (byte[]) signed.getSignedContent().getContent();
        } else if (type.equals("verify.p7.detach")) {
            int plainLength = Integer.parseInt(in.getFirst("plainlength"));
            return verifySigner(new CMSSignedData(
                    new CMSProcessableByteArray(Arrays.copyOfRange(body, 0, plainLength)),
                    Arrays.copyOfRange(body, plainLength, body.length)));
        } else if (type.equals("envelop.encrypt")) {
            return envelop(in.getFirst("certids").split(","), body);
        } else if (type.equals("envelop.decrypt")) {
            return openEnvelope(body);
        } else if (type.startsWith("symm.")) {
            return symmetric(in, type, body, out);
        } else if (type.equals("asymm.encrypt")) {
            return sm2Encrypt(cert(in), body);
        } else if (type.equals("asymm.decrypt")) {
            return sm2Decrypt(key(in.getFirst("certid")), body);
        }
        throw new Refusal("10003", "unknown business type: " + type);
    }

    private ContentSigner signer(String digestAlg, PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(digestAlg + "withSM2").setProvider(BC).build(key);
    }

    private PrivateKey key(String certId) throws Refusal {
        cert(certId);
        return keys.get(certId).getPrivate();
    }

    private X509Certificate cert(String certId) throws Refusal {
        X509Certificate cert = certs.get(certId);
        if (cert == null) {
            throw new Refusal("10001", "unknown cert id: " + certId);
        }
        return cert;
    }

    /** The cert named by the certid header, or the Base64 cert header. */
    private X509Certificate cert(Headers in) throws Exception {
        String encoded = in.getFirst("cert");
        if (in.getFirst("certid") != null || encoded == null) {
            return cert(in.getFirst("certid"));
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(Base64.decode(encoded)));
    }

    private void check(boolean verified) throws Refusal {
        if (!verified) {
            throw new Refusal("10002", "signature verification failed");
        }
    }

    /** Verifies the first signer and answers its certificate, DER. */
    private byte[] verifySigner(CMSSignedData signed) throws Exception {
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        boolean verified;
        try {
            verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder));
        } catch (CMSException e) {
            verified = false;
        }
        check(verified);
        return holder.getEncoded();
    }

    private byte[] envelop(String[] certIds, byte[] plain) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair ephemeral = generator.generateKeyPair();
        JceKeyAgreeRecipientInfoGenerator recipients = new JceKeyAgreeRecipientInfoGenerator(
                CMSAlgorithm.ECDH_SHA256KDF, ephemeral.getPrivate(), ephemeral.getPublic(),
                CMSAlgorithm.AES128_WRAP).setProvider(BC);
        for (String certId : certIds) {
            recipients.addRecipient(cert(certId));
        }
        CMSEnvelopedDataGenerator envelopes = new CMSEnvelopedDataGenerator();
        envelopes.addRecipientInfoGenerator(recipients);
        return envelopes.generate(new CMSProcessableByteArray(plain),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
    }

    private byte[] openEnvelope(byte[] envelope) throws Exception {
        CMSEnvelopedData enveloped = new CMSEnvelopedData(envelope);
        for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
            RecipientInformation recipient = enveloped.getRecipientInfos()
                    .get(new JceKeyAgreeRecipientId(entry.getValue()));
            if (recipient != null) {
                return recipient.getContent(new JceKeyAgreeEnvelopedRecipient(
                        keys.get(entry.getKey()).getPrivate()).setProvider(BC));
            }
        }
        throw new Refusal("10001", "no recipient key held here");
    }

    private byte[] symmetric(Headers in, String type, byte[] body, Headers out) throws Exception {
        String alg = in.getFirst("symmalg");
        Cipher cipher = Cipher.getInstance(alg, BC);
        SecretKeySpec key = new SecretKeySpec(Base64.decode(in.getFirst("symmkey")), alg.split("/")[0]);
        int mode = type.startsWith("symm.encrypt") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        String iv = in.getFirst("symmiv");
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new IvParameterSpec(Base64.decode(iv)));
        }
        if (!type.endsWith(".batch")) {
            return cipher.doFinal(body);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder lengths = new StringBuilder();
        int offset = 0;
        for (String length : in.getFirst("batchlength").split(";")) {
            byte[] piece = cipher.doFinal(body, offset, Integer.parseInt(length));
            offset += Integer.parseInt(length);
            joined.write(piece);
            lengths.append(lengths.length() == 0 ? "" : ";").append(piece.length);
        }
        out.set("batchlength", lengths.toString());
        return joined.toByteArray();
    }

    /** SM2 C1C3C2, answered as SEQUENCE{INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipher}. */
    private byte[] sm2Encrypt(X509Certificate cert, byte[] plain) throws Exception {
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(cert.getPublicKey());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey, new SecureRandom()));
        byte[] c1c3c2 = engine.processBlock(plain, 0, plain.length);
        int pointLength = 65;
        ECPoint c1 = publicKey.getParameters().getCurve().decodePoint(Arrays.copyOfRange(c1c3c2, 0, pointLength));
        return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(c1.getAffineXCoord().toBigInteger()),
                new ASN1Integer(c1.getAffineYCoord().toBigInteger()),
                new DEROctetString(Arrays.copyOfRange(c1c3c2, pointLength, pointLength + 32)),
                new DEROctetString(Arrays.copyOfRange(c1c3c2, pointLength + 32, c1c3c2.length)) }).getEncoded();
    }

    private byte[] sm2Decrypt(PrivateKey key, byte[] der) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(key));
        ECPoint c1 = ((org.bouncycastle.jce.interfaces.ECKey) key).getParameters().getCurve().createPoint(
                ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue(),
                ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
        ByteArrayOutputStream c1c3c2 = new ByteArrayOutputStream();
        c1c3c2.write(c1.getEncoded(false));
        c1c3c2.write(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
        c1c3c2.write(ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
        byte[] data = c1c3c2.toByteArray();
        return engine.processBlock(data, 0, data.length);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            data.write(buffer, 0, count);
        }
        return data.toByteArray();
    }
}
