/**
 * Checked exception whose only payload is a one-byte error code.
 */
public final class AppException extends Exception {
    public final byte code;
    public AppException(byte code) {
        this.code=code;
    }
}
