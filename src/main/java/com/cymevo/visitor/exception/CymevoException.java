/*
 * Base checked exception for the app, adding a numeric error code to the usual message and cause.
 * The code defaults to -1, and getErrorCode returns that unless one of the two constructors taking
 * a code was used.
 */
package com.cymevo.visitor.exception;

public class CymevoException extends Exception {
    private static final long serialVersionUID = -7060035596354091687L;
    private long errorCode = -1;

    public CymevoException() {
        super();
    }

    public CymevoException(String message) {
        super(message);
    }

    public CymevoException(String message, long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CymevoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CymevoException(String message, Throwable cause, long errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CymevoException(Throwable cause) {
        super(cause);
    }

    public long getErrorCode() {
        return this.errorCode;
    }



}
