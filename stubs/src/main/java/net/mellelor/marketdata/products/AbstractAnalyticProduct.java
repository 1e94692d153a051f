/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.AbstractAnalyticProduct, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface;

/**
 * Base class of analytic products: look-up of the named curves and surfaces they depend on.
 */
public abstract class AbstractAnalyticProduct implements AnalyticProductInterface {

	/**
	 * @throws IllegalArgumentException if the model has no discount curve of that name.
	 */
	protected static DiscountCurveInterface getDiscountCurve(AnalyticModelInterface model, String name) {
		DiscountCurveInterface curve = model.getDiscountCurve(name);
		if(curve == null) {
			throw new IllegalArgumentException("Discount curve " + name + " not found in the model.");
		}
		return curve;
	}

	/**
	 * @throws IllegalArgumentException if the model has no forward curve of that name.
	 */
	protected static ForwardCurveInterface getForwardCurve(AnalyticModelInterface model, String name) {
		ForwardCurveInterface curve = model.getForwardCurve(name);
		if(curve == null) {
			throw new IllegalArgumentException("Forward curve " + name + " not found in the model.");
		}
		return curve;
	}

	/**
	 * @throws IllegalArgumentException if the model has no volatility surface of that name.
	 */
	protected static VolatilitySurfaceInterface getVolatilitySurface(AnalyticModelInterface model, String name) {
		VolatilitySurfaceInterface surface = model.getVolatilitySurface(name);
		if(surface == null) {
			throw new IllegalArgumentException("Volatility surface " + name + " not found in the model.");
		}
		return surface;
	}
}
