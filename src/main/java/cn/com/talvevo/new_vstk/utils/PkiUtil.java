/*
 * Converts SM2 signature values and ciphertexts between DER-encoded ASN.1 sequences and
 * fixed-width raw byte strings, using Bouncy Castle. In raw form every integer coordinate takes 32
 * bytes. toFixed writes a DER integer as 32 unsigned bytes, and toInteger reads 32 bytes back as a
 * positive integer. The raw ciphertext layout is a 0x04 byte, then x, y, a 32-byte hash and the
 * cipher bytes.
 */
package cn.com.talvevo.new_vstk.utils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;

/**
 * SM2签名值与密文在DER编码与裸数据之间的转换.
 */
public class PkiUtil {

    /**
     * Width of each integer field in raw form, in bytes.
     */
    private static final int LEN = 32;

    /**
     * 签名值SEQUENCE{r,s}转为r||s，各32字节
     */
    public static byte[] p1DerToRaw(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        // A short DER r, for example 31 bytes, is left-padded with a zero, so r||s is always 64
        // bytes.
        return Arrays.concatenate(toFixed(seq.getObjectAt(0)), toFixed(seq.getObjectAt(1)));
    }

    /**
     * r||s转为签名值SEQUENCE{r,s}
     */
    public static byte[] p1RawToDer(byte[] raw) throws IOException {
        // Reads r from bytes 0 to 31 and s from bytes 32 to 63; any bytes after 64 are not used.
        return new DERSequence(new ASN1Encodable[] {
                toInteger(raw, 0), toInteger(raw, LEN) }).getEncoded();
    }

    /**
     * 密文SEQUENCE{x,y,hash,cipher}转为04||x||y||hash||cipher
     */
    public static byte[] asymDerToRaw(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        // The leading 0x04 marks an uncompressed point before x and y; the hash and cipher octets
        // are appended unchanged.
        return Arrays.concatenate(new byte[] { 0x04 },
                Arrays.concatenate(toFixed(seq.getObjectAt(0)), toFixed(seq.getObjectAt(1))),
                ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
                ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
    }

    /**
     * 04||x||y||hash||cipher转为密文SEQUENCE{x,y,hash,cipher}
     */
    public static byte[] asymRawToDer(byte[] raw) throws IOException {
        // The hash starts after the 0x04 byte and two 32-byte coordinates, at offset 65; the
        // cipher starts at 97 and runs to the end.
        int hashStart = 1 + 2 * LEN;
        return new DERSequence(new ASN1Encodable[] {
                toInteger(raw, 1), toInteger(raw, 1 + LEN),
                new DEROctetString(Arrays.copyOfRange(raw, hashStart, hashStart + LEN)),
                new DEROctetString(Arrays.copyOfRange(raw, hashStart + LEN, raw.length)) }).getEncoded();
    }

    private static byte[] toFixed(ASN1Encodable integer) {
        // getPositiveValue reads the value as unsigned, so a value with its top bit set, which DER
        // encodes in 33 bytes, fits back into 32.
        return BigIntegers.asUnsignedByteArray(LEN, ASN1Integer.getInstance(integer).getPositiveValue());
    }

    private static ASN1Integer toInteger(byte[] raw, int start) {
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above does not become
        // negative.
        return new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, start, start + LEN)));
    }
}
