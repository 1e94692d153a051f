/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.LIBORCorrelationModelExponentialDecay, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

import net.mellelor.time.TimeDiscretization;

/**
 * The correlation rho_ij = exp(-decay |T_i - T_j|) of the LIBORs, reduced to a number of factors:
 * the eigenvectors of the largest eigenvalues, each row renormalised to unit length.
 */
public class LIBORCorrelationModelExponentialDecay {

	private final TimeDiscretization	timeDiscretization;
	private final TimeDiscretization	liborPeriodDiscretization;
	private final int					numberOfFactors;
	private final double				correlationDecay;
	private final boolean				isCalibrateable;

	/** Factor matrix [liborIndex][factor]. */
	private final double[][]			factorMatrix;

	/**
	 * @param timeDiscretization The simulation time discretization.
	 * @param liborPeriodDiscretization The tenor.
	 * @param numberOfFactors The number of factors (at most the number of LIBORs).
	 * @param correlationDecay The decay (a negative value is taken by its absolute value, which keeps calibrated decays valid).
	 * @param isCalibrateable If true, the decay is a calibratable parameter.
	 */
	public LIBORCorrelationModelExponentialDecay(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization,
			int numberOfFactors, double correlationDecay, boolean isCalibrateable) {
		this.timeDiscretization = timeDiscretization;
		this.liborPeriodDiscretization = liborPeriodDiscretization;
		this.correlationDecay = Math.abs(correlationDecay);
		this.isCalibrateable = isCalibrateable;

		int numberOfLIBORs = liborPeriodDiscretization.getNumberOfTimeSteps();
		this.numberOfFactors = Math.min(numberOfFactors, numberOfLIBORs);
		double[][] correlation = new double[numberOfLIBORs][numberOfLIBORs];
		for(int i=0; i<numberOfLIBORs; i++) {
			for(int j=0; j<numberOfLIBORs; j++) {
				correlation[i][j] = Math.exp(-this.correlationDecay * Math.abs(liborPeriodDiscretization.getTime(i) - liborPeriodDiscretization.getTime(j)));
			}
		}
		EigenDecomposition eigenDecomposition = new EigenDecomposition(new Array2DRowRealMatrix(correlation, false));
		final double[] eigenvalues = eigenDecomposition.getRealEigenvalues();
		Integer[] order = new Integer[numberOfLIBORs];
		for(int i=0; i<numberOfLIBORs; i++) {
			order[i] = i;
		}
		Arrays.sort(order, Comparator.comparingDouble(i -> -eigenvalues[i]));

		factorMatrix = new double[numberOfLIBORs][this.numberOfFactors];
		for(int factor=0; factor<this.numberOfFactors; factor++) {
			double[] eigenvector = eigenDecomposition.getEigenvector(order[factor]).toArray();
			double scale = Math.sqrt(Math.max(eigenvalues[order[factor]], 0.0));
			for(int i=0; i<numberOfLIBORs; i++) {
				factorMatrix[i][factor] = scale * eigenvector[i];
			}
		}
		for(double[] row : factorMatrix) {
			double norm = 0.0;
			for(double value : row) {
				norm += value * value;
			}
			norm = Math.sqrt(norm);
			for(int factor=0; factor<row.length; factor++) {
				row[factor] /= norm;
			}
		}
	}

	/**
	 * @param liborIndex The LIBOR index.
	 * @param factor The factor.
	 * @return The entry of the factor matrix (rows have unit length).
	 */
	public double getFactor(int liborIndex, int factor) {
		return factorMatrix[liborIndex][factor];
	}

	public int getNumberOfFactors() {
		return numberOfFactors;
	}

	/**
	 * @return The calibratable parameters: the decay, or nothing if not calibrateable.
	 */
	public double[] getParameter() {
		return isCalibrateable ? new double[] { correlationDecay } : new double[0];
	}

	/**
	 * @param parameters The new decay (if calibrateable).
	 * @return A model with this decay.
	 */
	public LIBORCorrelationModelExponentialDecay getCloneWithModifiedParameters(double[] parameters) {
		if(!isCalibrateable) {
			return this;
		}
		return new LIBORCorrelationModelExponentialDecay(timeDiscretization, liborPeriodDiscretization, numberOfFactors, parameters[0], true);
	}
}
