/*
 * Extends CymevoBusinessException, so handlers catching business failures also receive it; there
 * is no no-argument constructor, and a custom code needs the message, cause and code form.
 */
package com.cymevo.visitor.exception;

public class NotAuthorizedException extends CymevoBusinessException {
    private static final long serialVersionUID = -1235079958578347543L;

    public NotAuthorizedException(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public NotAuthorizedException(String message, Throwable cause) {
        super(message, cause);
    }


    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(Throwable cause) {
        super(cause);
    }
}
