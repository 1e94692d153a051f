/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.Notional, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

/**
 * A constant notional in a currency.
 */
public class Notional {

	private final double	notional;
	private final String	currency;

	public Notional(double notional, String currency) {
		this.notional = notional;
		this.currency = currency;
	}

	public double getNotional() {
		return notional;
	}

	public String getCurrency() {
		return currency;
	}
}
