/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.volatilities.AbstractVolatilitySurfaceParametric, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.volatilities;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.calibration.ParameterTransformation;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.products.AnalyticProductInterface;
import net.mellelor.optimizer.SolverException;

/**
 * A volatility surface given by a parameter vector, which can be calibrated to product values.
 */
public abstract class AbstractVolatilitySurfaceParametric implements VolatilitySurfaceInterface {

	private static final int	MAX_ITERATIONS	= 1000;

	private final String	name;
	private final Calendar	referenceDate;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 */
	protected AbstractVolatilitySurfaceParametric(String name, Calendar referenceDate) {
		this.name = name;
		this.referenceDate = referenceDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	/**
	 * @return The parameters of the surface.
	 */
	public abstract double[] getParameter();

	/**
	 * @param value The parameters.
	 * @return A surface of the same kind and name with the given parameters.
	 */
	public abstract AbstractVolatilitySurfaceParametric getCloneForParameter(double[] value);

	/**
	 * Calibrates the parameters by Levenberg-Marquardt least squares (finite difference Jacobian)
	 * over the solver parameters of the transformation: the residuals are the product values on the
	 * model with the surface added, minus the targets.
	 *
	 * @param model The model providing the curves.
	 * @param calibrationProducts The calibration products.
	 * @param calibrationTargetValues The target values of the products.
	 * @param calibrationParameters Not used (may be null).
	 * @param parameterTransformation Maps parameters to solver parameters and back.
	 * @return The calibrated surface (same kind and name); without products a clone with the same parameters.
	 * @throws CalculationException Not thrown by this implementation.
	 * @throws SolverException if the optimizer fails.
	 */
	public AbstractVolatilitySurfaceParametric getCloneCalibrated(AnalyticModelInterface model, List<AnalyticProductInterface> calibrationProducts, List<Double> calibrationTargetValues,
			Map<String, Object> calibrationParameters, ParameterTransformation parameterTransformation) throws CalculationException, SolverException {
		double[] target = new double[calibrationTargetValues.size()];
		for(int i=0; i<target.length; i++) {
			target[i] = calibrationTargetValues.get(i);
		}
		if(target.length == 0) {
			return getCloneForParameter(getParameter());
		}

		MultivariateJacobianFunction valuesAndJacobian = point -> {
			double[] solverParameter = point.toArray();
			double[] values = getValues(model, calibrationProducts, parameterTransformation, solverParameter);
			double[][] jacobian = new double[values.length][solverParameter.length];
			for(int j=0; j<solverParameter.length; j++) {
				double[] shifted = solverParameter.clone();
				double shift = 1E-6 * (1.0 + Math.abs(solverParameter[j]));
				shifted[j] += shift;
				double[] valuesShifted = getValues(model, calibrationProducts, parameterTransformation, shifted);
				for(int i=0; i<values.length; i++) {
					jacobian[i][j] = (valuesShifted[i] - values[i]) / shift;
				}
			}
			return new Pair<RealVector, RealMatrix>(new ArrayRealVector(values, false), new Array2DRowRealMatrix(jacobian, false));
		};

		double[] optimum;
		try {
			optimum = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
					.start(parameterTransformation.getSolverParameter(getParameter()))
					.target(target)
					.model(valuesAndJacobian)
					.maxEvaluations(MAX_ITERATIONS)
					.maxIterations(MAX_ITERATIONS)
					.build()).getPoint().toArray();
		}
		catch(MathIllegalStateException e) {
			throw new SolverException(e);
		}
		return getCloneForParameter(parameterTransformation.getParameter(optimum));
	}

	private double[] getValues(AnalyticModelInterface model, List<AnalyticProductInterface> products, ParameterTransformation parameterTransformation, double[] solverParameter) {
		AnalyticModelInterface modelWithSurface = model.addVolatilitySurfaces(new VolatilitySurfaceInterface[] { getCloneForParameter(parameterTransformation.getParameter(solverParameter)) });
		double[] values = new double[products.size()];
		for(int i=0; i<values.length; i++) {
			values[i] = products.get(i).getValue(0.0, modelWithSurface);
		}
		return values;
	}
}
