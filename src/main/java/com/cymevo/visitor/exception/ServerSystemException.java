/*
 * Offers all six parent constructors, including message plus code without a cause, so a failure
 * code can be attached whether or not an underlying exception exists; otherwise the code is -1.
 */
package com.cymevo.visitor.exception;

public class ServerSystemException extends CymevoException {
    private static final long serialVersionUID = -5561669068437414277L;

    public ServerSystemException() {
        super();
    }

    public ServerSystemException(String message, long errorCode) {
        super(message, errorCode);
    }

    public ServerSystemException(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }

    public ServerSystemException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerSystemException(String message) {
        super(message);
    }

    public ServerSystemException(Throwable cause) {
        super(cause);
    }
}
