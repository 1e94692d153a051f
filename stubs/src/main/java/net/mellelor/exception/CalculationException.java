/*
 * Stand-in for the mellelor-lib class net.mellelor.exception.CalculationException, written from its callers in this repository.
 */
package net.mellelor.exception;

/**
 * A calculation failed. The cause is always set, since callers report getCause().getMessage().
 */
public class CalculationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CalculationException(String message) {
		super(message, new IllegalStateException(message));
	}

	public CalculationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public CalculationException(String message, Throwable cause) {
		super(message, cause);
	}
}
