/*
 * Five constructors forward to the parent; none takes a message with a code alone, so a code can
 * be set only together with a cause, and otherwise it is -1.
 */
package com.cymevo.visitor.exception;

public class NoNetworkConnException extends CymevoException{
    private static final long serialVersionUID = 3407354578222983648L;

    public NoNetworkConnException() {
        super();
    }

    public NoNetworkConnException(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public NoNetworkConnException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoNetworkConnException(String message) {
        super(message);
    }

    public NoNetworkConnException(Throwable cause) {
        super(cause);
    }
}
