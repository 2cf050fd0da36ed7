/*
 * Unchecked application exception that carries a message, a cause or both, and can be thrown
 * without being declared in method signatures.
 */
package app.util;

public final class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(Throwable cause) {
        super(cause);
    }

    public AppException(String message, Exception cause) {
        super(message, cause);
    }

    public AppException(String message, int code) {
        super(message);
    }
}
