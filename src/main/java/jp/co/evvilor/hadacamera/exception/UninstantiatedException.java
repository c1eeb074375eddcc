/*
 * Checked exception type whose empty, message-only and cause-only constructors delegate directly
 * to Exception.
 */
package jp.co.evvilor.hadacamera.exception;

public class UninstantiatedException extends Exception {

	public UninstantiatedException() {
		super();
	}

	public UninstantiatedException(String detailMessage) {
		super(detailMessage);
	}

	public UninstantiatedException(Throwable throwable) {
		super(throwable);
	}
}
