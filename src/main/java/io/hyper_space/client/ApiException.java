package io.hyper_space.client;

/**
 * Thrown when the server answers with a status other than 2xx (its code is kept) or cannot be reached
 * (code 0).
 */
public class ApiException extends Exception {
    /**
     * Status of the reply, for example 404; 0 when no reply came back at all.
     */
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
