/*
 * Each of the four constructors needs a message or throwable; the error code is set only by the
 * three-argument form and is otherwise -1.
 */
package com.cymevo.visitor.exception;

public class SDCardException extends CymevoException {
    private static final long serialVersionUID = 1L;

    public SDCardException(String message, Throwable throwable, long errorCode) {
        super(message, throwable, errorCode);
    }

    public SDCardException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SDCardException(String message) {
        super(message);
    }

    public SDCardException(Throwable throwable) {
        super(throwable);
    }


}
