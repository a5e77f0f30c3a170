/*
 * Unchecked exception for connection failures; it carries a numeric code along with its message,
 * which getCode returns.
 */
package com.e1c.mobile;

class ConnectionException extends RuntimeException {
    private int code;

    public ConnectionException(String text, int code) {
        super(text);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
