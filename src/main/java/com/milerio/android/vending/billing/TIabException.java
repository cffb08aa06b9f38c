package com.milerio.android.vending.billing;

/**
 * A checked exception for IAB errors. Its message includes the message of the cause, if any.
 */
public class TIabException extends Exception {

	/**
	 * Constructs a new {@code TIabException} with the given detail message.
	 * 
	 * @param message
	 *            the detail message for the {@code TIabException}.
	 */
	public TIabException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code TIabException} with the given detail message and cause.
	 * 
	 * @param message
	 *            the detail message for the {@code TIabException}.
	 * @param cause
	 *            the cause of this exception.
	 */
	public TIabException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new {@code TIabException} with the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public TIabException(final Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		// The cause's message is appended after a blank line. For example, "Load failed" with
		// cause "timeout" gives "Load failed\n\ntimeout".
		final Throwable thCause = getCause();
		String sMsg = super.getMessage();
		if (thCause != null && thCause.getMessage() != null && !thCause.toString().equals(sMsg)) {
			// With the cause-only constructor, the detail message is already cause.toString(), so
			// nothing is appended in that case.
			sMsg += "\n\n" + thCause.getMessage();
		}
		return sMsg;
	}

}
