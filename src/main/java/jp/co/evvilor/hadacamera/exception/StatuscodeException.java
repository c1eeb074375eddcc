/*
 * Checked exception type whose empty, message-only and cause-only constructors pass straight to
 * Exception.
 */
package jp.co.evvilor.hadacamera.exception;

public class StatuscodeException extends Exception {

	public StatuscodeException() {
		super();
	}

	public StatuscodeException(String detailMessage) {
		super(detailMessage);
	}

	public StatuscodeException(Throwable throwable) {
		super(throwable);
	}
}
