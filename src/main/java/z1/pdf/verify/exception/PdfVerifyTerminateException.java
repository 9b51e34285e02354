/*
 * Checked exception whose message gives the reason PdfVerifyUtils.verify rejected a PDF.
 */
package z1.pdf.verify.exception;

public class PdfVerifyTerminateException extends Exception {

    public PdfVerifyTerminateException(String message) {
        super(message);
    }
}
