/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.calibration.ParameterTransformation, written from its callers in this repository.
 */
package net.mellelor.marketdata.calibration;

/**
 * A one-to-one map between model parameters and the parameters the solver works on (e.g. to
 * impose bounds).
 */
public interface ParameterTransformation {

	/**
	 * @param parameter The model parameters.
	 * @return The corresponding solver parameters.
	 */
	double[] getSolverParameter(double[] parameter);

	/**
	 * @param solverParameter The solver parameters.
	 * @return The corresponding model parameters.
	 */
	double[] getParameter(double[] solverParameter);
}
