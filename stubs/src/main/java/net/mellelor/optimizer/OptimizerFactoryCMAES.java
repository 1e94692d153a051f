/*
 * Stand-in for the mellelor-lib class net.mellelor.optimizer.OptimizerFactoryCMAES, written from its callers in this repository.
 */
package net.mellelor.optimizer;

/**
 * The settings of a CMA-ES optimizer (the callers create it without using it).
 */
public class OptimizerFactoryCMAES {

	private final double	accuracy;
	private final int		maxIterations;
	private final double[]	lowerBounds;
	private final double[]	upperBounds;
	private final double[]	parameterStep;

	/**
	 * @param accuracy The accuracy.
	 * @param maxIterations The maximum number of iterations.
	 * @param lowerBounds The lower bounds of the parameters.
	 * @param upperBounds The upper bounds of the parameters.
	 * @param parameterStep The initial step of the parameters.
	 */
	public OptimizerFactoryCMAES(double accuracy, int maxIterations, double[] lowerBounds, double[] upperBounds, double[] parameterStep) {
		this.accuracy = accuracy;
		this.maxIterations = maxIterations;
		this.lowerBounds = lowerBounds;
		this.upperBounds = upperBounds;
		this.parameterStep = parameterStep;
	}
}
