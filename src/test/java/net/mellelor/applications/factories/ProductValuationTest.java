/*
 * Values the example term sheets with ValuationFactory against the EUR LIBOR market model and
 * checks the results against closed forms from the analytic curves and against relations between
 * values. valueExampleProducts runs once: it builds the analytic model, adds each product's issuer
 * discount curve, calibrates the EUR model on that model, reads the products and stores each
 * product's result map in results, keyed by ISIN. value reads a Double from those maps. Tests that
 * change fixings or term sheets call getValuesFor again on copies and compare the new results with
 * the stored ones.
 */
package net.mellelor.applications.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import net.mellelor.applications.spreadsheets.SpreadsheetUtilities;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;

/**
 * Term sheets of the example set valued with ValuationFactory on 2016-06-30, against closed forms and relations.
 */
public class ProductValuationTest {

	private static final String MARKET_DATA = "spreadsheets/marketdata/";
	private static final String ISSUER_CURVES = MARKET_DATA + "issuercurves/ISSUER_CURVES_20160630.xlsx";
	private static final String FIXINGS = MARKET_DATA + "fixings/coupon-fixings.xlsx";
	private static Set<Map<String, Object>> products;
	private static AnalyticModelInterface model;
	private static LIBORModelMonteCarloSimulationInterface modelEUR;
	/**
	 * Per ISIN, maps result names such as "value", "valueUnderlyingAnalytic" and "remark" to their
	 * values.
	 */
	private static Map<String, Map<String, Object>> results;

	@BeforeClass
	public static void valueExampleProducts() throws Exception {
		Map<String, Object> marketData = SpreadsheetUtilities.getAnalyticModel(MARKET_DATA, "20160630");
		model = ModelFactory.createAnalyticModel(marketData);
		for(DiscountCurveInterface curve : SpreadsheetUtilities.createDiscountCurveForProductID(new File(ISSUER_CURVES), "OOS").values()) {
			// The returned model replaces the old reference, so the curves accumulate one per
			// pass.
			model = model.addCurves(new CurveInterface[] { curve });
		}
		Map<String, Object> configuration = SpreadsheetUtilities.createModelParameters(new File(MARKET_DATA + "modelconfiguration/lmm - EUR.xlsx"));
		// Market data overrides the model sheet on key clashes.
		configuration.putAll(marketData);
		// Calibrated on the model that already holds the issuer curves.
		modelEUR = ModelFactory.createLIBORMarketModel(model, configuration);
		products = SpreadsheetUtilities.getProductParametersFromDirecory("spreadsheets/products/example/");
		// This overload takes file paths for fixings and issuer curves; later calls pass the
		// fixings as a map.
		results = ValuationFactory.getValuesFor(products, "20160630", "EUR", FIXINGS, ISSUER_CURVES, model, modelEUR);
	}

	private static double value(String isin, String key) {
		// Unboxing, so a missing key or a null value throws; use this only for numeric results.
		return (Double)results.get(isin).get(key);
	}

	private static double time(int year, int month, int day) {
		// Actual days over 365 from the valuation date, with the month given 1-based.
		return (new GregorianCalendar(year, month-1, day).getTimeInMillis() - new GregorianCalendar(2016, Calendar.JUNE, 30).getTimeInMillis()) / 86400000.0 / 365.0;
	}

	@Test
	public void fixedBulletEqualsItsClosedFormOnTheIssuerCurve() {
		double[] baseline = { 0.030, -0.020, 0.010, 0.005, 2.0, 8.0 };
		double closedForm = 0.0;
		// An annual 3% coupon on the same day each year, with the last one paid together with the
		// 100 redemption.
		for(int year = 2016; year <= 2021; year++) {
			double t = time(year, 9, 15);
			// Discounted on the baseline times a flat 1% spread, the issuer curve checked in
			// AnalyticModelTest.
			closedForm += (year < 2021 ? 3.0 : 103.0) * AnalyticModelTest.nss(baseline, t) * Math.exp(-0.010 * t);
		}
		assertEquals(closedForm, value("XS0000000011", "valueUnderlyingAnalytic"), 1E-3);
		// Both the analytic and the simulated value must match to 1E-3.
		assertEquals(closedForm, value("XS0000000011", "value"), 1E-3);

		// Accrued interest 30E/360 from 2015-09-15: 285 days at T, 286 at T+1.
		assertEquals(3.0 * 285 / 360, value("XS0000000011", "accruedInterest"), 1E-10);
		// One more day of accrual: 3 * 286/360 ≈ 2.3833 against 2.375.
		assertEquals(3.0 * 286 / 360, value("XS0000000011", "accruedInterest(T+1)"), 1E-10);
	}

	@Test
	public void couponEventsWithoutExerciseDateAreBuilt() throws Exception {
		// Other callers leave the exercise date of events without option empty.
		for(Map<String, Object> termSheet : products) {
			if(termSheet.get("isin").equals("XS0000000011")) {
				// Copied at both the term sheet and the event level, so the shared products keep
				// their exercise dates.
				Map<String, Object> parameters = new HashMap<String, Object>(termSheet);
				ArrayList<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> event : (List<Map<String, Object>>)termSheet.get("events")) {
					events.add(new HashMap<String, Object>(event));
					events.get(events.size()-1).put("optionExerciseDate", "");
				}
				parameters.put("events", events);
				// Fixings are passed as a map; an empty one suffices for a fixed-rate bullet.
				Map<String, Map<String, Object>> bullet = ValuationFactory.getValuesFor(Collections.singleton(parameters), "20160630", "EUR", new HashMap<String, Map<Date, Double>>(), model, modelEUR);
				// Zero tolerance: the result must be identical.
				assertEquals(value("XS0000000011", "value"), (Double)bullet.get("XS0000000011").get("value"), 0.0);
			}
		}
	}

	@Test
	public void floaterIsCloseToItsAnalyticValue() {
		// Analytic: forwards plus spread discounted on the issuer curve, Black caplets for the cap.
		assertEquals(value("XS0000000029", "valueUnderlyingAnalytic"), value("XS0000000029", "value"), 0.3);
		// value and valueUnderlyingSimulation must be exactly equal.
		assertEquals(value("XS0000000029", "value"), value("XS0000000029", "valueUnderlyingSimulation"), 0.0);
		// Without cap and floor the value is at least that with the 5% cap.
		assertTrue(value("XS0000000029", "valueUnderlyingPlainSimulation") >= value("XS0000000029", "value") - 1E-8);
	}

	@Test
	public void pastFixingIsTakenFromTheFixings() throws Exception {
		// The current period 2016-06-15 to 2016-09-15 fixed in the past: 1.45% from the fixings file.
		Map<String, Map<Date, Double>> fixings = SpreadsheetUtilities.getCouponFixings(new File(FIXINGS));
		// Fixings are keyed by ISIN and then by date; the running period's rate is the entry at
		// the valuation date.
		assertEquals(0.0145, fixings.get("XS0000000029").get(new GregorianCalendar(2016, Calendar.JUNE, 30).getTime()), 0.0);
		// Raises the running fixing by one point, from 1.45% to 2.45%.
		fixings.get("XS0000000029").put(new GregorianCalendar(2016, Calendar.JUNE, 30).getTime(), 0.0245);
		Map<String, Map<String, Object>> shifted = ValuationFactory.getValuesFor(products, "20160630", "EUR", fixings, model, modelEUR);

		double discountFactor = model.getDiscountCurve("XS0000000029").getDiscountFactor(time(2016, 9, 15));
		// One point on a notional of 100 over 92 days ACT/360, paid at the period end: 0.01 *
		// 92/360 * 100 ≈ 0.2556 times the discount factor.
		double expected = 0.01 * 92.0 / 360.0 * 100.0 * discountFactor;
		// The analytic value shifts by that amount to 1E-6, and the simulated value to 1E-8.
		assertEquals(expected, (Double)shifted.get("XS0000000029").get("valueUnderlyingAnalytic") - value("XS0000000029", "valueUnderlyingAnalytic"), 1E-6);
		assertEquals(expected, (Double)shifted.get("XS0000000029").get("value") - value("XS0000000029", "value"), 1E-8);
		// Other products keep their values.
		assertEquals(value("XS0000000011", "value"), (Double)shifted.get("XS0000000011").get("value"), 0.0);
	}

	@Test
	public void callableIsAtMostAndPuttableAtLeastTheBullet() {
		// The issuer's call lowers the value below the underlying bond, and the holder's put
		// raises it above.
		assertTrue(value("XS0000000037", "value") < value("XS0000000037", "valueUnderlyingSimulation"));
		assertTrue(value("XS0000000045", "value") > value("XS0000000045", "valueUnderlyingSimulation"));
		// The holder's put is worth at least the strike 100 discounted from the first put date 2018-09-15.
		double discountFactor = model.getDiscountCurve("XS0000000045").getDiscountFactor(time(2018, 9, 15));
		assertTrue(value("XS0000000045", "value") > 100.0 * discountFactor);
	}

	@Test
	public void sinkingBondPaysItsSinkingSchedule() {
		DiscountCurveInterface issuer = model.getDiscountCurve("XS0000000052");
		CurveInterface forwardCurve = model.getForwardCurve("EURIBOR 6M");
		// Semiannual EURIBOR 6M coupons (current period from the fixing 1.2%), 10 sunk each September
		// 2019 to 2023 after that date's coupon, 50 redeemed on 2024-09-15.
		double closedForm = 0.0;
		// The notional falls by 10 at each sinking date.
		double notional = 100.0;
		Calendar start = new GregorianCalendar(2016, Calendar.MARCH, 15);
		// Walks half-year periods and stops once a start falls in September of the final year,
		// since starts only fall in March and September.
		while(start.get(Calendar.YEAR) < 2024 || start.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
			Calendar end = (Calendar)start.clone();
			end.add(Calendar.MONTH, 6);
			double fixing = time(start.get(Calendar.YEAR), start.get(Calendar.MONTH)+1, 15);
			double payment = time(end.get(Calendar.YEAR), end.get(Calendar.MONTH)+1, 15);
			// Actual days between start and end, used with 360 as the day-count basis.
			double days = (end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0;
			// A negative fixing time marks the running period, paid at the known 1.2%; later
			// periods use the EURIBOR 6M forward.
			double rate = fixing < 0 ? 0.012 : model.getForwardCurve("EURIBOR 6M").getForward(model, fixing, payment-fixing);
			closedForm += notional * rate * days / 360.0 * issuer.getDiscountFactor(payment);
			// The sinking follows that date's coupon, so the coupon still accrues on the notional
			// before the reduction.
			if(end.get(Calendar.MONTH) == Calendar.SEPTEMBER && end.get(Calendar.YEAR) >= 2019 && end.get(Calendar.YEAR) <= 2023) {
				closedForm += 10.0 * issuer.getDiscountFactor(payment);
				notional -= 10.0;
			}
			start = end;
		}
		// The remaining notional, 100 - 5*10 = 50, is redeemed at maturity.
		closedForm += notional * issuer.getDiscountFactor(time(2024, 9, 15));
		assertTrue(forwardCurve != null);
		// A loose tolerance of 0.3 allows for the Monte Carlo error of the simulated value.
		assertEquals(closedForm, value("XS0000000052", "value"), 0.3);
	}

	@Test
	public void indexedRedemptionPaysTheLaggedConsumerPriceIndex() {
		// Redemption 100 * CPI(2021-06-30) / 100 instead of 100, on 2021-09-15.
		double cpi = model.getCurve("EUROZONE CONSUMER PRICE INDEX").getValue(model, time(2021, 6, 30));
		double discountFactor = model.getDiscountCurve("XS0000000060").getDiscountFactor(time(2021, 9, 15));
		// The value exceeds the plain-redemption value by (cpi - 100) discounted from the payment
		// date.
		assertEquals(value("XS0000000060", "valueUnderlyingSimulation") + (cpi - 100.0) * discountFactor, value("XS0000000060", "value"), 1E-3);
	}

	@Test
	public void productsThatCannotBeValued() {
		Map<String, Object> usd = results.get("US0000000086");
		// A product in another currency gets no value entry at all, only a remark starting with "
		// - ".
		assertNull(usd.get("value"));
		assertEquals(" - Product cannot be valued with EUR model.", usd.get("remark"));

		// A missing issuer curve or an unsupported coupon gives a NaN value and a remark.
		assertTrue(Double.isNaN(value("XS0000000102", "value")));
		assertEquals(" - Missing issuer curve.", results.get("XS0000000102").get("remark"));

		assertTrue(Double.isNaN(value("XS0000000094", "value")));
		assertTrue(Double.isNaN(value("XS0000000094", "valueUnderlyingAnalytic")));
		String remark = (String)results.get("XS0000000094").get("remark");
		// The remark collects messages from both the simulation and the analytic valuation.
		assertTrue(remark, remark.contains("Index SQRT(#[EURIBOR 3M]) not supported."));
		assertTrue(remark, remark.contains("Unsupported for analytic valuation: coupon=SQRT(#[EURIBOR 3M])"));
	}

	@Test
	public void usdFloaterWithTheBlendedUsdModel() throws Exception {
		Map<String, Object> configuration = SpreadsheetUtilities.createModelParameters(new File(MARKET_DATA + "modelconfiguration/lmm - USD.xlsx"));
		// A fresh market data map is merged after the USD sheet.
		configuration.putAll(SpreadsheetUtilities.getAnalyticModel(MARKET_DATA, "20160630"));
		LIBORModelMonteCarloSimulationInterface modelUSD = ModelFactory.createLIBORMarketModel(model, configuration);
		// Only products in the run's currency are valued; the others get a remark instead.
		Map<String, Map<String, Object>> resultsUSD = ValuationFactory.getValuesFor(products, "20160630", "USD", SpreadsheetUtilities.getCouponFixings(new File(FIXINGS)), model, modelUSD);
		Map<String, Object> floater = resultsUSD.get("US0000000086");
		assertEquals((Double)floater.get("valueUnderlyingAnalytic"), (Double)floater.get("value"), 0.3);
		assertEquals(" - Product cannot be valued with USD model.", resultsUSD.get("XS0000000011").get("remark"));

		// Without its fixing the running period cannot be valued.
		resultsUSD = ValuationFactory.getValuesFor(products, "20160630", "USD", new HashMap<String, Map<Date, Double>>(), model, modelUSD);
		String remark = (String)resultsUSD.get("US0000000086").get("remark");
		assertTrue(remark, remark.contains("No fixing for coupon coupon \"#[LIBOR (USD) 3M]+0.25%\"."));
		assertTrue(Double.isNaN((Double)resultsUSD.get("US0000000086").get("value")));
	}
}
