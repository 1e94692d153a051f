/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.PiecewiseCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A curve that takes its values from a fixed part curve on a time interval and from a base curve
 * elsewhere. Name and reference date are those of the base curve.
 */
public class PiecewiseCurve implements CurveInterface {

	private final CurveInterface	baseCurve;
	private final CurveInterface	fixedPartCurve;
	private final double			fixedPartStartTime;
	private final double			fixedPartEndTime;

	/**
	 * @param baseCurve The curve used outside the interval.
	 * @param fixedPartCurve The curve used for times in [fixedPartStartTime, fixedPartEndTime].
	 * @param fixedPartStartTime The start of the interval.
	 * @param fixedPartEndTime The end of the interval.
	 */
	public PiecewiseCurve(CurveInterface baseCurve, CurveInterface fixedPartCurve, double fixedPartStartTime, double fixedPartEndTime) {
		this.baseCurve = baseCurve;
		this.fixedPartCurve = fixedPartCurve;
		this.fixedPartStartTime = fixedPartStartTime;
		this.fixedPartEndTime = fixedPartEndTime;
	}

	@Override
	public String getName() {
		return baseCurve.getName();
	}

	@Override
	public Calendar getReferenceDate() {
		return baseCurve.getReferenceDate();
	}

	@Override
	public double getValue(AnalyticModelInterface model, double time) {
		if(time >= fixedPartStartTime && time <= fixedPartEndTime) {
			return fixedPartCurve.getValue(model, time);
		}
		return baseCurve.getValue(model, time);
	}
}
