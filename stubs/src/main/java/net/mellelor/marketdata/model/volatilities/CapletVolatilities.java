/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.volatilities.CapletVolatilities, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.volatilities;

import java.util.Calendar;

import net.mellelor.marketdata.model.curves.Curve;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;

/**
 * Caplet volatilities given at maturities: linear in maturity between the points, constant
 * outside; the strike is not used.
 */
public class CapletVolatilities implements VolatilitySurfaceInterface {

	private final String				name;
	private final Calendar				referenceDate;
	private final Curve					volatilities;
	private final QuotingConvention		quotingConvention;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param forwardCurve The forward curve of the caplets (not used).
	 * @param maturities The maturities.
	 * @param strikes The strikes (not used).
	 * @param volatilities The volatilities at the maturities.
	 * @param quotingConvention The quoting convention of the volatilities.
	 * @param discountCurve The discount curve (may be null, not used).
	 */
	public CapletVolatilities(String name, Calendar referenceDate, ForwardCurveInterface forwardCurve, double[] maturities, double[] strikes, double[] volatilities,
			QuotingConvention quotingConvention, DiscountCurveInterface discountCurve) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.volatilities = new Curve(name, referenceDate, Curve.InterpolationMethod.LINEAR, Curve.ExtrapolationMethod.CONSTANT, Curve.InterpolationEntity.VALUE, maturities, volatilities);
		this.quotingConvention = quotingConvention;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	@Override
	public QuotingConvention getQuotingConvention() {
		return quotingConvention;
	}

	@Override
	public double getValue(double maturity, double strike, QuotingConvention quotingConvention) {
		return volatilities.getValue(maturity);
	}
}
