/*
 * Signals a failed login. It is thrown when no credentials are stored, and when the server answers
 * a login with a status other than 200; the three-argument constructor then carries that status
 * code.
 */
package com.cymevo.visitor.auth;

import com.cymevo.visitor.exception.CymevoBusinessException;

public class InvalidLoginCredentials extends CymevoBusinessException {

	private static final long serialVersionUID = 2530738872391014492L;
	
	public InvalidLoginCredentials(String detailMessage, Throwable throwable, long statusCode) {
		super(detailMessage, throwable, statusCode);
	}
	public InvalidLoginCredentials() {
		super();
	}
	public InvalidLoginCredentials(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	public InvalidLoginCredentials(String detailMessage) {
		super(detailMessage);
	}
	public InvalidLoginCredentials(Throwable throwable) {
		super(throwable);
	}
}
