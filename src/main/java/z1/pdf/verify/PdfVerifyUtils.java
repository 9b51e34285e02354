/*
 * Checks the digital signatures of a PDF held as bytes. It returns normally when every check
 * passes and throws PdfVerifyTerminateException with an ErrorMsg code at the first failure. The
 * method first screens the header, then parses the document and requires at least one signature,
 * text on page 1 and one revision per signature. It then walks the signatures in turn and checks
 * whole-document coverage for the last revision, the sign date against the certificate validity
 * window, the PKCS#7 digest, that all certificates match, and any timestamp imprint.
 */
package z1.pdf.verify;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtils {

    static {
        // Runs once when the class loads, so the provider is registered before any call to verify.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Exceptions thrown while parsing or extracting text are not wrapped; they reach the caller
     * unchanged.
     */
    public static void verify(byte[] pdfBytes) throws Exception {
        if (pdfBytes == null) {
            throw new PdfVerifyTerminateException(ErrorMsg.BLANK_PARAM);
        }
        // 文件头必须以"%PD"开头
        if (!(pdfBytes.length >= 3 && pdfBytes[0] == '%' && pdfBytes[1] == 'P' && pdfBytes[2] == 'D')) {
            // An array of two bytes, or any header other than "%PD", stops here before the PDF is
            // parsed.
            throw new PdfVerifyTerminateException(ErrorMsg.ERROR_FILE_FORMAT);
        }

        PdfReader pdfReader = new PdfReader(pdfBytes);
        AcroFields af = pdfReader.getAcroFields();
        List<String> names = af.getSignatureNames();
        // 如果没签名，直接报错
        if (names.isEmpty()) {
            throw new PdfVerifyTerminateException(ErrorMsg.SIGNATURE_MISSING);
        }
        // 如果PDF不带文本内容，直接报错
        String text = PdfTextExtractor.getTextFromPage(pdfReader, 1);
        // Only page 1 is checked, and only an exactly empty string fails; whitespace-only text
        // passes.
        if ("".equals(text)) {
            throw new PdfVerifyTerminateException(ErrorMsg.TEXT_MISSING);
        }

        // 总修订数
        int numberOfRevisions = af.getTotalRevisions();
        // 如果总修订数不等于总签名数，直接报错，这代表文件最后被篡改过
        if (numberOfRevisions != names.size()) {
            // For example, three revisions with two signatures means content was appended after
            // the last signature.
            throw new PdfVerifyTerminateException(ErrorMsg.FILE_TAMPERED);
        }

        byte[] standardBytes = null;
        for (String name : names) {
            PdfPKCS7 pkcs7;
            try {
                pkcs7 = af.verifySignature(name);
            } catch (Exception e) {
                // Any failure while building the signature object is reported as a missing
                // certificate, and the original cause is dropped.
                throw new PdfVerifyTerminateException(ErrorMsg.CERT_MISSING);
            }
            // 通过签名修订版本与总版本或封闭整个文件的标识判断的有效性
            if (numberOfRevisions == af.getRevision(name)) {
                // 最后一个修订的签名必须覆盖整个文件
                if (!af.signatureCoversWholeDocument(name)) {
                    // Only the signature in the final revision must span the whole file; earlier
                    // signatures cover only their own revision.
                    throw new PdfVerifyTerminateException(ErrorMsg.FILE_TAMPERED);
                }
            }

            // 通过签名时间与证书有效期判断签名的有效性
            if (pkcs7.getSignDate().getTime().getTime() < pkcs7.getSigningCertificate().getNotBefore().getTime()) {
                // Both limits compare epoch milliseconds, so a sign date exactly on notBefore or
                // notAfter passes.
                throw new PdfVerifyTerminateException(ErrorMsg.SIGNDATE_EARLY);
            }
            if (pkcs7.getSignDate().getTime().getTime() > pkcs7.getSigningCertificate().getNotAfter().getTime()) {
                throw new PdfVerifyTerminateException(ErrorMsg.SIGNDATE_LATE);
            }

            // 通过计算摘要对比的方式检验文件签名的有效性
            if (!pkcs7.verify()) {
                throw new PdfVerifyTerminateException(ErrorMsg.INVALID_SIGNATURE);
            }

            // 逐字节对比的方式检验签名证书是否一致
            if (numberOfRevisions > 1) {
                // The first signature's encoded certificate becomes the reference for later ones;
                // with a single revision no comparison happens.
                if (standardBytes == null) {
                    standardBytes = pkcs7.getSigningCertificate().getEncoded();
                } else {
                    byte[] bytes = pkcs7.getSigningCertificate().getEncoded();
                    if (bytes.length != standardBytes.length) {
                        throw new PdfVerifyTerminateException(ErrorMsg.CERT_DIFFERENCES);
                    } else {
                        for (int i = 0; i < standardBytes.length; i++) {
                            if (standardBytes[i] != bytes[i]) {
                                throw new PdfVerifyTerminateException(ErrorMsg.CERT_DIFFERENCES);
                            }
                        }
                    }
                }
            }

            // 通过证书有效期判断验签证书是否过期，仅提示，不抛出异常。
            try {
                // This checks against the current clock, not the sign date, and an expired
                // certificate is only printed, not rejected.
                pkcs7.getSigningCertificate().checkValidity();
            } catch (CertificateExpiredException certificateExpiredException) {
                System.out.println("证书过期." + pkcs7.getSigningCertificate().getSubjectDN());
            } catch (CertificateNotYetValidException certificateNotYetValidException) {
                System.out.println("证书未到起始有效期." + pkcs7.getSigningCertificate().getSubjectDN());
            }

            //  检验时间戳的有效性
            if (pkcs7.getTimeStampToken() != null) {
                // Signatures without a timestamp token skip this check and still pass.
                if (!pkcs7.verifyTimestampImprint()) {
                    throw new PdfVerifyTerminateException(ErrorMsg.INVALID_TIMESTAMP_CERT);
                }
            }
        }
    }
}
