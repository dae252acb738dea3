/*
 * Checked exception that carries an ErrorTypeEnum category beside the message, so callers can
 * branch on the kind of failure.
 */
package PeldaRo;

public class DP3000Exception extends Exception {

    private ErrorTypeEnum errcode;

    /**
     * 返回异常错误类型
     *
     * @return 错误类型
     */
    public ErrorTypeEnum getErrorCode() {
        return errcode;
    }

    public DP3000Exception(String message, ErrorTypeEnum errcode) {
        super(message);
        this.errcode = errcode;
    }
}
