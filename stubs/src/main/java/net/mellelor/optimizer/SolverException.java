/*
 * Stand-in for the mellelor-lib class net.mellelor.optimizer.SolverException, written from its callers in this repository.
 */
package net.mellelor.optimizer;

/**
 * An optimizer or solver did not find a solution.
 */
public class SolverException extends Exception {

	private static final long serialVersionUID = 1L;

	public SolverException(String message) {
		super(message);
	}

	public SolverException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
