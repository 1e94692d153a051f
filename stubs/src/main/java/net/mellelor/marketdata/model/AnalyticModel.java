/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.AnalyticModel, written from its callers in this repository.
 */
package net.mellelor.marketdata.model;

import java.util.HashMap;
import java.util.Map;

import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface;

/**
 * An analytic model: curves and volatility surfaces by name. Adding returns a new model; the
 * receiver is unchanged. Names are used exactly as given.
 */
public class AnalyticModel implements AnalyticModelInterface {

	private final Map<String, CurveInterface>				curves;
	private final Map<String, VolatilitySurfaceInterface>	volatilitySurfaces;

	/**
	 * Creates an empty model.
	 */
	public AnalyticModel() {
		this(new HashMap<String, CurveInterface>(), new HashMap<String, VolatilitySurfaceInterface>());
	}

	private AnalyticModel(Map<String, CurveInterface> curves, Map<String, VolatilitySurfaceInterface> volatilitySurfaces) {
		this.curves = curves;
		this.volatilitySurfaces = volatilitySurfaces;
	}

	@Override
	public CurveInterface getCurve(String name) {
		return curves.get(name);
	}

	@Override
	public ForwardCurveInterface getForwardCurve(String name) {
		CurveInterface curve = curves.get(name);
		return curve instanceof ForwardCurveInterface ? (ForwardCurveInterface)curve : null;
	}

	@Override
	public DiscountCurveInterface getDiscountCurve(String name) {
		CurveInterface curve = curves.get(name);
		return curve instanceof DiscountCurveInterface ? (DiscountCurveInterface)curve : null;
	}

	@Override
	public VolatilitySurfaceInterface getVolatilitySurface(String name) {
		return volatilitySurfaces.get(name);
	}

	@Override
	public AnalyticModelInterface addCurve(String name, CurveInterface curve) {
		AnalyticModel model = clone();
		model.curves.put(name, curve);
		return model;
	}

	@Override
	public AnalyticModelInterface addCurves(CurveInterface[] curves) {
		AnalyticModel model = clone();
		for(CurveInterface curve : curves) {
			model.curves.put(curve.getName(), curve);
		}
		return model;
	}

	@Override
	public AnalyticModelInterface addVolatilitySurfaces(VolatilitySurfaceInterface[] volatilitySurfaces) {
		AnalyticModel model = clone();
		for(VolatilitySurfaceInterface surface : volatilitySurfaces) {
			model.volatilitySurfaces.put(surface.getName(), surface);
		}
		return model;
	}

	@Override
	public AnalyticModel clone() {
		return new AnalyticModel(new HashMap<String, CurveInterface>(curves), new HashMap<String, VolatilitySurfaceInterface>(volatilitySurfaces));
	}
}
