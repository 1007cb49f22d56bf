package com.cymevo.visitor.exception;

/**
 * Mirrors all six constructors of CymevoException. The error code stays -1 unless a
 * constructor taking one is used.
 */
public class NFCNotEnabled  extends CymevoException {
    private static final long serialVersionUID = 3512108706359967284L;

    public NFCNotEnabled() {
        super();
    }

    public NFCNotEnabled(String message, Throwable cause) {
        super(message, cause);
    }

    public NFCNotEnabled(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public NFCNotEnabled(String message) {
        super(message);
    }

    public NFCNotEnabled(String message, long errorCode) {
        super(message, errorCode);
    }

    public NFCNotEnabled(Throwable cause) {
        super(cause);
    }

}
