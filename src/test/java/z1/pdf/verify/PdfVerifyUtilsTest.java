/*
 * Builds PDFs in memory with iText, signs them with a generated RSA key and self-signed
 * certificate, and checks that PdfVerifyUtils.verify accepts valid input and rejects each defect
 * with the matching ErrorMsg text. setUp creates one shared key and certificate before any test
 * runs. pdf makes a document, sign appends a detached CMS signature as a new revision, and
 * assertFails runs verify and compares the message. Each test chains these helpers to build an
 * input with one defect.
 */
package z1.pdf.verify;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PdfVerifyUtilsTest {

    /**
     * 86,400,000 ms, used to place signing dates inside or outside the certificate's validity
     * window.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Set once in setUp and reused by every test that signs with the default signer.
     */
    private static KeyPair key;
    private static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        cert = certificate(key);
    }

    // 自签名证书，有效期为昨天起一年
    private static X509Certificate certificate(KeyPair kp) throws Exception {
        // Subject and issuer are the same name, so the certificate is self-signed with serial 1.
        X500Name name = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        // Validity runs from now minus 1 day to now plus 365 days, so a sign date offset of -2
        // days falls before it and +400 days falls after it.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - DAY), new Date(now + 365 * DAY), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    // text为null时生成一个没有文本的空白页
    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        if (text == null) {
            // Marks the page as non-empty so close writes a blank page even though nothing was
            // added.
            writer.setPageEmpty(false);
        } else {
            doc.add(new Paragraph(text));
        }
        doc.close();
        return out.toByteArray();
    }

    // 以增量方式追加一个签名，签名时间为当前时间加上offset毫秒
    private static byte[] sign(byte[] pdf, KeyPair kp, X509Certificate c, long offset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode keeps earlier revisions byte-for-byte, so signing twice leaves the first
        // signature's covered range intact.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis() + offset);
        stamper.getSignatureAppearance().setSignDate(date);
        // No CRL, OCSP or timestamp is attached, and size 0 lets iText choose the reserved space
        // for the signature.
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                new PrivateKeySignature(kp.getPrivate(), "SHA-256", null), new Certificate[]{c},
                null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return out.toByteArray();
    }

    /**
     * The AssertionError from fail is not caught here, since only PdfVerifyTerminateException is
     * handled.
     */
    private static void assertFails(String msg, byte[] pdfBytes) throws Exception {
        try {
            PdfVerifyUtils.verify(pdfBytes);
            fail("应抛出: " + msg);
        } catch (PdfVerifyTerminateException e) {
            assertEquals(msg, e.getMessage());
        }
    }

    @Test
    public void passesTwoSignaturesBySameCertificate() throws Exception {
        // The second signature covers the first revision; both use the same certificate, so verify
        // must not throw.
        PdfVerifyUtils.verify(sign(sign(pdf("hello"), key, cert, 0), key, cert, 0));
    }

    @Test
    public void rejectsBadInput() throws Exception {
        assertFails(ErrorMsg.BLANK_PARAM, null);
        assertFails(ErrorMsg.ERROR_FILE_FORMAT, "%P".getBytes(StandardCharsets.ISO_8859_1));
        assertFails(ErrorMsg.SIGNATURE_MISSING, pdf("hello"));
        assertFails(ErrorMsg.TEXT_MISSING, sign(pdf(null), key, cert, 0));
    }

    @Test
    public void detectsTampering() throws Exception {
        byte[] signed = sign(pdf("hello"), key, cert, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An append-mode stamper with no edits still adds a revision after the signed bytes, which
        // verify reports as tampering.
        new PdfStamper(new PdfReader(signed), out, '\0', true).close();
        assertFails(ErrorMsg.FILE_TAMPERED, out.toByteArray());

        // 第二行是二进制注释，改动它不影响解析，只影响摘要
        String text = new String(signed, StandardCharsets.ISO_8859_1);
        byte[] changed = signed.clone();
        // For a header like "%PDF-1.4\n", the newline is at index 8 and index 10 is the first byte
        // after the second line's '%'; flipping its low bit changes signed bytes without breaking
        // parsing.
        changed[text.indexOf('\n') + 2] ^= 1;
        assertFails(ErrorMsg.INVALID_SIGNATURE, changed);

        // "/Contents <" is 11 characters, so start is the first hex digit; overwriting up to '>'
        // with '0' leaves no readable certificate. changed was cloned earlier, so this in-place
        // edit does not affect it.
        int start = text.indexOf("/Contents <") + 11;
        Arrays.fill(signed, start, text.indexOf('>', start), (byte) '0');
        assertFails(ErrorMsg.CERT_MISSING, signed);
    }

    @Test
    public void checksCertificates() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The second revision is signed with a different key and certificate.
        assertFails(ErrorMsg.CERT_DIFFERENCES, sign(sign(pdf("hello"), key, cert, 0), other, certificate(other), 0));
        // Two days back is one day before the certificate starts; 400 days ahead is past its
        // 365-day end.
        assertFails(ErrorMsg.SIGNDATE_EARLY, sign(pdf("hello"), key, cert, -2 * DAY));
        assertFails(ErrorMsg.SIGNDATE_LATE, sign(pdf("hello"), key, cert, 400 * DAY));
    }
}
