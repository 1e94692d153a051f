/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.Option, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct;
import net.mellelor.montecarlo.interestrate.products.Portfolio;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * At the exercise date the holder receives either the strike product or the underlying. The choice
 * compares their conditional values, estimated by a least-squares regression (Longstaff-Schwartz)
 * on functions of a short and a long LIBOR at the exercise date; each path then receives the
 * chosen product's own value.
 */
public class Option extends AbstractProductComponent {

	private final double							exerciseDate;
	private final boolean							isChooseHigher;
	private final AbstractLIBORMonteCarloProduct	strikeProduct;
	private final AbstractLIBORMonteCarloProduct	underlying;

	/**
	 * @param exerciseDate The exercise date.
	 * @param isChooseHigher If true (holder put), the higher of the two is received; if false (issuer call), the lower.
	 * @param strikeProduct The product received on exercise.
	 * @param underlying The product received otherwise.
	 */
	public Option(double exerciseDate, boolean isChooseHigher, AbstractLIBORMonteCarloProduct strikeProduct, AbstractLIBORMonteCarloProduct underlying) {
		super(underlying.getCurrency() != null ? underlying.getCurrency() : strikeProduct.getCurrency());
		this.exerciseDate = exerciseDate;
		this.isChooseHigher = isChooseHigher;
		this.strikeProduct = strikeProduct;
		this.underlying = underlying;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(evaluationTime > exerciseDate) {
			return underlying.getValue(evaluationTime, model);
		}
		RandomVariable valueUnderlying = underlying.getValue(exerciseDate, model);
		RandomVariable valueStrike = strikeProduct.getValue(exerciseDate, model);
		RandomVariable numeraire = model.getNumeraire(exerciseDate);

		// Estimated conditional value of underlying minus strike; the underlying is kept where the trigger is non-negative
		RandomVariable estimate = new RandomVariable(getConditionalExpectation(valueUnderlying.sub(valueStrike).div(numeraire), model));
		RandomVariable trigger = isChooseHigher ? estimate : estimate.mult(-1.0);
		RandomVariable valueChosen = RandomVariable.choose(trigger, valueUnderlying, valueStrike);
		return valueChosen.mult(model.getNumeraire(evaluationTime)).div(numeraire);
	}

	/**
	 * Regresses the given values on 1, x, x², y, y², x·y with x the first LIBOR and y a long
	 * LIBOR at the exercise date (standardised); falls back to 1, x, x² and to 1 if singular.
	 */
	private double[] getConditionalExpectation(RandomVariable values, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		int numberOfPaths = model.getNumberOfPaths();
		TimeDiscretization liborPeriods = model.getLiborPeriodDiscretization();
		int periodIndex = Math.min(Math.max(liborPeriods.getTimeIndexNearestLessOrEqual(exerciseDate), 0), liborPeriods.getNumberOfTimeSteps()-1);
		double periodLength = liborPeriods.getTimeStep(periodIndex);
		double lastTime = liborPeriods.getTime(liborPeriods.getNumberOfTimes()-1);

		double[] x = standardize(model.getLIBOR(exerciseDate, exerciseDate, exerciseDate + periodLength).getRealizations(numberOfPaths));
		double[] y = lastTime > exerciseDate + periodLength ? standardize(model.getLIBOR(exerciseDate, exerciseDate, lastTime).getRealizations(numberOfPaths)) : new double[numberOfPaths];
		RealVector target = new ArrayRealVector(values.getRealizations(numberOfPaths), false);

		for(int numberOfBasisFunctions : new int[] { 6, 3, 1 }) {
			double[][] basis = new double[numberOfPaths][];
			for(int path=0; path<numberOfPaths; path++) {
				double[] functions = { 1.0, x[path], x[path]*x[path], y[path], y[path]*y[path], x[path]*y[path] };
				basis[path] = Arrays.copyOf(functions, numberOfBasisFunctions);
			}
			Array2DRowRealMatrix basisMatrix = new Array2DRowRealMatrix(basis, false);
			try {
				RealVector coefficients = new QRDecomposition(basisMatrix, 1E-8 * Math.sqrt(numberOfPaths)).getSolver().solve(target);
				return basisMatrix.operate(coefficients).toArray();
			}
			catch(SingularMatrixException e) {
				// fall back to fewer basis functions
			}
		}
		throw new CalculationException("Regression for the exercise at " + exerciseDate + " failed.");
	}

	/**
	 * @return (values - mean) / standard deviation, or zeros if the values are constant.
	 */
	private static double[] standardize(double[] values) {
		double mean = 0.0;
		double meanOfSquares = 0.0;
		for(double value : values) {
			mean += value / values.length;
			meanOfSquares += value * value / values.length;
		}
		double deviation = Math.sqrt(Math.max(meanOfSquares - mean * mean, 0.0));
		double[] result = new double[values.length];
		for(int i=0; i<values.length; i++) {
			result[i] = deviation > 1E-12 * Math.max(Math.abs(mean), 1.0) ? (values[i] - mean) / deviation : 0.0;
		}
		return result;
	}

	@Override
	public Set<String> queryUnderlyings() {
		Set<String> underlyings = getUnderlyings(strikeProduct);
		underlyings.addAll(getUnderlyings(underlying));
		return underlyings;
	}

	private static Set<String> getUnderlyings(AbstractLIBORMonteCarloProduct product) {
		Set<String> underlyings = new HashSet<String>();
		if(product instanceof AbstractProductComponent) {
			underlyings.addAll(((AbstractProductComponent)product).queryUnderlyings());
		}
		else if(product instanceof Portfolio) {
			for(AbstractLIBORMonteCarloProduct component : ((Portfolio)product).getProducts()) {
				underlyings.addAll(getUnderlyings(component));
			}
		}
		return underlyings;
	}
}
