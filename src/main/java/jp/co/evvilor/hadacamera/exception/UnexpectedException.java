/*
 * Unchecked exception type with empty, message-only and cause-only constructors; callers need not
 * declare or catch it.
 */
package jp.co.evvilor.hadacamera.exception;

public class UnexpectedException extends RuntimeException {

	public UnexpectedException() {
		super();
	}

	public UnexpectedException(String detailMessage) {
		super(detailMessage);
	}

	public UnexpectedException(Throwable throwable) {
		super(throwable);
	}

}
