/*
 * Holds the fixed failure texts for PDF verification; the tests compare a thrown
 * PdfVerifyTerminateException message to these constants with equals, so editing a text changes
 * what callers must match.
 */
package z1.pdf.verify.constant;

public class ErrorMsg {

    public static final String BLANK_PARAM = "PDF文件内容为空";
    public static final String ERROR_FILE_FORMAT = "文件不是PDF格式";
    public static final String SIGNATURE_MISSING = "PDF文件没有签名";
    public static final String TEXT_MISSING = "PDF文件不带文本内容";
    public static final String FILE_TAMPERED = "文件最后被篡改过";
    public static final String CERT_MISSING = "无法读取签名证书";
    public static final String SIGNDATE_EARLY = "签名时间早于证书起始有效期";
    public static final String SIGNDATE_LATE = "签名时间晚于证书截止有效期";
    public static final String INVALID_SIGNATURE = "签名摘要校验失败";
    public static final String CERT_DIFFERENCES = "签名证书不一致";
    public static final String INVALID_TIMESTAMP_CERT = "时间戳校验失败";
}
