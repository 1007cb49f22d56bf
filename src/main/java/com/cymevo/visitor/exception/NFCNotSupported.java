/*
 * Its six constructors mirror the parent's one for one, so a message, cause and error code can be
 * combined exactly as CymevoException allows; without a code argument getErrorCode returns -1.
 */
package com.cymevo.visitor.exception;

public class NFCNotSupported extends CymevoException {
    private static final long serialVersionUID = -7816215835437048896L;

    public NFCNotSupported() {
        super();
    }

    public NFCNotSupported(String message, Throwable cause) {
        super(message, cause);
    }

    public NFCNotSupported(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public NFCNotSupported(String message) {
        super(message);
    }

    public NFCNotSupported(String message, long errorCode) {
        super(message, errorCode);
    }

    public NFCNotSupported(Throwable cause) {
        super(cause);
    }

}
