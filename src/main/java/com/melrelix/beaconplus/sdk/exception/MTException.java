/*
 * Checked exception that carries a numeric error code with its message, so handlers can branch on
 * getCode instead of parsing text.
 */
package com.melrelix.beaconplus.sdk.exception;

/**
 * An SDK error: a numeric code (62003 wrong password, 62008 timeout, 62009 refused, 600001
 * connection step timeout, 65000.. firmware update) and a message.
 */
public class MTException extends Exception {

    private final long code;

    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
