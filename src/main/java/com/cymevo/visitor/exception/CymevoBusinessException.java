/*
 * Business-rule failures get their own CymevoException subtype that callers can catch separately;
 * all five constructors forward to the parent, so the error code stays -1 unless the
 * three-argument form is used.
 */
package com.cymevo.visitor.exception;

public class CymevoBusinessException extends CymevoException {
    private static final long serialVersionUID = 2987235142498975126L;

    public CymevoBusinessException(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public CymevoBusinessException() {
        super();
    }

    public CymevoBusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public CymevoBusinessException(String message) {
        super(message);
    }

    public CymevoBusinessException(Throwable cause) {
        super(cause);
    }


}
