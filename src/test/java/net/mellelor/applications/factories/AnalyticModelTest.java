/*
 * Builds an analytic market data model once from the example spreadsheet market data and checks
 * its curves and volatility surfaces against values computed by hand. readMarketData fills the
 * shared static parameters map and model before any test runs, and curveParameters and the tests
 * read both. nss gives a hand Nelson-Siegel-Svensson discount factor, and time gives an ACT/365
 * year fraction from the valuation date. seasonalityAndBaseFixingErrors changes only copies of the
 * CPI entry and its fixings, so the shared parameters stay as loaded for the other tests. Further
 * tests read the forward curve and issuer curve workbooks directly through SpreadsheetUtilities.
 */
package net.mellelor.applications.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import net.mellelor.applications.spreadsheets.SpreadsheetUtilities;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.volatilities.CapletVolatilitiesParametric;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface.QuotingConvention;

/**
 * The analytic market data jobs on the example data set (2016-06-30), checked against hand calculations.
 */
public class AnalyticModelTest {

	/**
	 * Relative path, so it resolves against the working directory; the tests must run from the
	 * project root.
	 */
	private static final String MARKET_DATA = "spreadsheets/marketdata/";
	/**
	 * Filled once by readMarketData and read by every test; curves and surfaces are kept as lists
	 * of maps under keys such as "curves" and "capletVolatilities".
	 */
	private static Map<String, Object> parameters;
	private static AnalyticModelInterface model;

	@BeforeClass
	public static void readMarketData() throws Exception {
		parameters = SpreadsheetUtilities.getAnalyticModel(MARKET_DATA, "20160630");
		// The model is built from the same map the tests inspect, so a test can compare model
		// output with its own inputs.
		model = ModelFactory.createAnalyticModel(parameters);
	}

	/** Nelson-Siegel-Svensson discount factor, by hand. */
	static double nss(double[] p, double t) {
		// Both decay parameters p[4] and p[5] scale the maturity, so t must be non-zero: at t = 0
		// the loadings become 0/0.
		double x = t / p[4];
		double y = t / p[5];
		// The zero rate is the level p[0] plus the slope and two curvature loadings weighted by
		// p[1..3]; for example, with the EUR set at t = 2, x = 1 and the slope loading is (1 -
		// e^-1)/1 ≈ 0.632.
		double rate = p[0] + p[1] * (1-Math.exp(-x))/x + p[2] * ((1-Math.exp(-x))/x - Math.exp(-x)) + p[3] * ((1-Math.exp(-y))/y - Math.exp(-y));
		return Math.exp(-rate * t);
	}

	private static double time(Calendar date) {
		// Counts actual milliseconds from the valuation date in days over 365, so dates before
		// that date give negative times.
		return (date.getTimeInMillis() - new GregorianCalendar(2016, Calendar.JUNE, 30).getTimeInMillis()) / 86400000.0 / 365.0;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> curveParameters(String name) {
		// Searches linearly by exact name and returns the stored map itself, not a copy, so any
		// edit to the result changes the shared parameters.
		for(Map<String, Object> curve : (List<Map<String, Object>>)parameters.get("curves")) {
			if(curve.get("name").equals(name)) {
				return curve;
			}
		}
		// An unknown name fails the calling test with the name as its message.
		throw new AssertionError(name);
	}

	@Test
	public void nssCurvesAreRegisteredWithTheirDiscountCurve() {
		// Hand parameters, in order: level, slope, two curvatures and two decay scales.
		double[] eur = { 0.030, -0.020, 0.010, 0.005, 2.0, 8.0 };
		DiscountCurveInterface discountCurve = model.getDiscountCurve("EURIBOR 3M-discounting");
		// Must equal the plain formula to 1E-12, so the discount curve adds no interpolation or
		// spread.
		assertEquals(nss(eur, 2.0), discountCurve.getDiscountFactor(model, 2.0), 1E-12);
		ForwardCurveInterface forwardCurve = model.getForwardCurve("EURIBOR 3M");
		// A simple forward over 0.5 from 1.0 is (P(1)/P(1.5) - 1)/0.5, so the forward curve is
		// read off the discount factors.
		assertEquals((nss(eur, 1.0)/nss(eur, 1.5)-1)/0.5, forwardCurve.getForward(model, 1.0, 0.5), 1E-12);
		// nss-base-spread: the forward curve derives from the product of baseline and spread.
		ForwardCurveInterface sixMonths = model.getForwardCurve("EURIBOR 6M");
		// Both the baseline and the spread are evaluated at times multiplied by this factor.
		double lambda = 0.999315537303217;
		// The spread is 0.2% continuous: each factor is the baseline times exp(-0.002 t).
		double df = nss(eur, 1.0*lambda) * Math.exp(-0.002*lambda);
		double df2 = nss(eur, 1.5*lambda) * Math.exp(-0.002*1.5*lambda);
		assertEquals((df/df2-1)/0.5, sixMonths.getForward(model, 1.0, 0.5), 1E-12);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cpiCurveStartsAtItsBaseFixingAndGrowsByTheZeroRate() {
		String name = "EUROZONE CONSUMER PRICE INDEX";
		// The base date lies 91 days before the valuation date, so baseTime ≈ -0.249 is negative.
		double baseTime = time(new GregorianCalendar(2016, Calendar.MARCH, 31));
		Map<Date, Double> fixings = (Map<Date, Double>)curveParameters(name).get("indexFixings");
		// Fixings are keyed by midnight Date values in the default time zone; a key built any
		// other way misses, and unboxing the resulting null throws.
		double baseFixing = fixings.get(new GregorianCalendar(2016, Calendar.MARCH, 31).getTime());
		// At its base time the curve returns the fixing exactly.
		assertEquals(baseFixing, model.getCurve(name).getValue(model, baseTime), 1E-10);

		// The forward of 2021-06-30 sits at its lagged date 2021-03-31, a March like the base date,
		// so the seasonal factors cancel: base * (1+r)^5.
		Map<Date, Double> zeroRates = (Map<Date, Double>)curveParameters(name).get("indexForwards");
		// Forwards are annual zero rates keyed by the quoted date, and each applies at the lagged
		// date three months earlier.
		double rate = zeroRates.get(new GregorianCalendar(2021, Calendar.JUNE, 30).getTime());
		double time = time(new GregorianCalendar(2021, Calendar.MARCH, 31));
		// Five annual compounding periods lie between the base and the lagged date.
		assertEquals(baseFixing * Math.pow(1+rate, 5), model.getCurve(name).getValue(model, time), 1E-8);

		// Half a month later (mid April) the seasonal factor of April, exp(0.003), applies, and the
		// discount factor is log-linear towards the 2022 point.
		double rate6 = zeroRates.get(new GregorianCalendar(2022, Calendar.JUNE, 30).getTime());
		double time6 = time(new GregorianCalendar(2022, Calendar.MARCH, 31));
		double later = time + 15.0/365.0;
		// Log-linear step between the two curve points: (later - time)/(time6 - time) = 15/365 of
		// the way from base*(1+r)^5 to base*(1+r6)^6.
		double growth = Math.pow(Math.pow(1+rate6, 6) / Math.pow(1+rate, 5), (later-time)/(time6-time));
		// A ratio of two curve values, so the base fixing cancels and only the growth times the
		// seasonal factor remains.
		assertEquals(growth * Math.exp(0.003), model.getCurve(name).getValue(model, later) / model.getCurve(name).getValue(model, time), 1E-10);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void capletSurfacesAreCalibratedAndWrittenBack() {
		for(Map<String, Object> surface : (List<Map<String, Object>>)parameters.get("capletVolatilities")) {
			// Calibration results are read from each surface's parameter map, so the key must
			// match the stored spelling exactly.
			double rms = (Double)surface.get("calibration.accuracy rms(avg(lognormalvolatility)");
			assertTrue(surface.get("name") + " rms " + rms, rms < 1E-3);
			double[] calibrated = (double[])surface.get("calibration.parameters");
			CapletVolatilitiesParametric modelSurface = (CapletVolatilitiesParametric)model.getVolatilitySurface((String)surface.get("name"));
			assertEquals(4, calibrated.length);
			// Zero tolerance: the model surface must hold the calibrated last parameter unchanged.
			assertEquals(calibrated[3], modelSurface.getParameter()[3], 0.0);
			// Bounds of ModelFactory: a in [0,1], b in [0,2], c >= 0.1, d in [0,0.2].
			assertTrue(calibrated[2] >= 0.1 && calibrated[3] <= 0.2);
		}
	}

	@Test
	public void zeroVolModelHasZeroSurfaces() {
		// Same inputs as model, but the volatility surfaces are zero; the curves must come out
		// unchanged.
		AnalyticModelInterface zeroVol = ModelFactory.createAnalyticModelZeroVol(parameters);
		CapletVolatilitiesParametric surface = (CapletVolatilitiesParametric)zeroVol.getVolatilitySurface("LIBOR (USD) 3M CAP");
		// Any point is zero, here maturity 5.0 and strike 0.02.
		assertEquals(0.0, surface.getValue(5.0, 0.02, QuotingConvention.VOLATILITYLOGNORMAL), 0.0);
		assertEquals(model.getDiscountCurve("LIBOR (USD) 3M-discounting").getDiscountFactor(3.0), zeroVol.getDiscountCurve("LIBOR (USD) 3M-discounting").getDiscountFactor(3.0), 0.0);
	}

	@Test
	public void forwardCurveSheetsOfBothTypes() throws Exception {
		File file = new File(MARKET_DATA + "forwardcurves/forward curves.xlsx");
		ForwardCurveInterface fromDiscountFactors = SpreadsheetUtilities.getForwardCurveFromSheet(file, "discount factors");
		// The sheet is consistent with a 2% continuous rate: (e^0.01 - 1)/0.5 ≈ 0.02010. No model
		// is needed, so null is passed.
		assertEquals((Math.exp(0.02*0.5)-1)/0.5, fromDiscountFactors.getForward(null, 1.0), 1E-9);

		ForwardCurveInterface fromNSS = SpreadsheetUtilities.getForwardCurveFromSheet(file, "nss");
		double[] p = { 0.03, -0.02, 0.01, 0.005, 2.0, 8.0 };
		double lambda = 0.999315537303217;
		// Same parameters and time factor as the EURIBOR 6M check, here over a quarter-year
		// period.
		assertEquals((nss(p, 2.0*lambda)/nss(p, 2.25*lambda)-1)/0.25, fromNSS.getForward(null, 2.0, 0.25), 1E-12);
	}

	@Test
	public void unknownForwardCurveTypeIsRejected() throws Exception {
		// Minimal workbook written to a temporary file, removed when the JVM exits.
		File file = File.createTempFile("forward", ".xlsx");
		file.deleteOnExit();
		try(XSSFWorkbook workbook = new XSSFWorkbook()) {
			XSSFSheet sheet = workbook.createSheet("curve");
			String[] keys = { "name", "tenor", "tenor code", "type", "reference date" };
			Object[] values = { "X", 0.5, "6M", "Spline", new Date() };
			for(int i=0; i<keys.length; i++) {
				// Keys go in column index 3 and values in column index 4, one row per key.
				sheet.createRow(i).createCell(3).setCellValue(keys[i]);
			}
			sheet.getRow(0).createCell(4).setCellValue("X");
			sheet.getRow(1).createCell(4).setCellValue(0.5);
			sheet.getRow(2).createCell(4).setCellValue("6M");
			sheet.getRow(3).createCell(4).setCellValue("Spline");
			sheet.getRow(4).createCell(4).setCellValue((Date)values[4]);
			sheet.getRow(4).getCell(4).setCellStyle(workbook.createCellStyle());
			// A date style makes the cell store a formatted date rather than a plain number.
			sheet.getRow(4).getCell(4).getCellStyle().setDataFormat((short)14);
			try(FileOutputStream stream = new FileOutputStream(file)) {
				workbook.write(stream);
			}
		}
		try {
			// The type "Spline" must raise IllegalArgumentException with exactly this message.
			SpreadsheetUtilities.getForwardCurveFromSheet(file, "curve");
			fail();
		}
		catch(IllegalArgumentException e) {
			assertEquals("Unkown forward curve type Spline.", e.getMessage());
		}
	}

	@Test
	public void issuerCurvesFromParametersAndFromTheDefaultBaseline() throws Exception {
		// Returns one discount curve per product identifier found in the workbook.
		Map<String, DiscountCurveInterface> curves = SpreadsheetUtilities.createDiscountCurveForProductID(new File(MARKET_DATA + "issuercurves/ISSUER_CURVES_20160630.xlsx"), "OOS");
		double[] baseline = { 0.030, -0.020, 0.010, 0.005, 2.0, 8.0 };
		// Product of the baseline and a flat spread of 1%.
		assertEquals(nss(baseline, 4.0) * Math.exp(-0.010*4.0), curves.get("XS0000000011").getDiscountFactor(4.0), 1E-12);
		// No parameters: zero rates of the default baseline, linear in the rate between 3Y (2.3%) and 5Y (2.6%).
		assertEquals(Math.exp(-0.0245*4.0), curves.get("XS0000000078").getDiscountFactor(4.0), 1E-12);
		// A product without an issuer curve gets no entry at all.
		assertTrue(!curves.containsKey("XS0000000102"));
	}

	@Test
	public void seasonalityAndBaseFixingErrors() {
		// A shallow copy, so the puts and removes below leave the shared entry untouched; a
		// single-curve parameter map is enough to build a model.
		Map<String, Object> cpi = new HashMap<String, Object>(curveParameters("EUROZONE CONSUMER PRICE INDEX"));
		Map<String, Object> modelParameters = new HashMap<String, Object>();
		ArrayList<Map<String, Object>> curves = new ArrayList<Map<String, Object>>();
		curves.add(cpi);
		modelParameters.put("curves", curves);

		// Seasonal factors are still present, so adding averaging must be rejected.
		cpi.put("seasonalAveragingNumerOfYears", 2.0);
		try {
			ModelFactory.createAnalyticModel(modelParameters);
			fail();
		}
		catch(IllegalArgumentException e) {
			assertEquals("Specified seasonal factors and seasonal averaging at the same time.", e.getMessage());
		}

		// Averaging alone builds the seasonality from the fixings; the base fixing stays exact.
		cpi.remove("seasonalFactors");
		AnalyticModelInterface averaged = ModelFactory.createAnalyticModel(modelParameters);
		@SuppressWarnings("unchecked")
		Map<Date, Double> fixings = (Map<Date, Double>)cpi.get("indexFixings");
		double baseFixing = fixings.get(new GregorianCalendar(2016, Calendar.MARCH, 31).getTime());
		assertEquals(baseFixing, averaged.getCurve("EUROZONE CONSUMER PRICE INDEX").getValue(averaged, time(new GregorianCalendar(2016, Calendar.MARCH, 31))), 1E-10);

		// Copied before removing, because fixings is the map held by the loaded parameters.
		Map<Date, Double> withoutBase = new HashMap<Date, Double>(fixings);
		withoutBase.remove(new GregorianCalendar(2016, Calendar.MARCH, 31).getTime());
		cpi.put("indexFixings", withoutBase);
		try {
			ModelFactory.createAnalyticModel(modelParameters);
			fail();
		}
		catch(IllegalArgumentException e) {
			// Only the message prefix is checked; the date that follows it is not.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Curve EUROZONE CONSUMER PRICE INDEX has missing index value for base date"));
		}
	}
}
