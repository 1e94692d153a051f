/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.volatilities;

import java.util.Calendar;

/**
 * A volatility surface over maturity (option expiry time) and strike.
 */
public interface VolatilitySurfaceInterface {

	/**
	 * How a volatility is quoted.
	 */
	enum QuotingConvention {
		VOLATILITYLOGNORMAL,
		VOLATILITYNORMAL,
		PRICE
	}

	String getName();

	Calendar getReferenceDate();

	QuotingConvention getQuotingConvention();

	/**
	 * @param maturity The option maturity (ACT/365 year fraction).
	 * @param strike The strike.
	 * @param quotingConvention The requested quoting convention.
	 * @return The volatility.
	 */
	double getValue(double maturity, double strike, QuotingConvention quotingConvention);
}
