/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.model.AnalyticModelInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.model;

import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface;

/**
 * A collection of named curves and volatility surfaces. Adding returns a new model; the model
 * itself is not changed. A name the model does not hold gives null.
 */
public interface AnalyticModelInterface extends Cloneable {

	CurveInterface getCurve(String name);

	ForwardCurveInterface getForwardCurve(String name);

	DiscountCurveInterface getDiscountCurve(String name);

	VolatilitySurfaceInterface getVolatilitySurface(String name);

	AnalyticModelInterface addCurve(String name, CurveInterface curve);

	AnalyticModelInterface addCurves(CurveInterface[] curves);

	AnalyticModelInterface addVolatilitySurfaces(VolatilitySurfaceInterface[] volatilitySurfaces);

	AnalyticModelInterface clone();
}
