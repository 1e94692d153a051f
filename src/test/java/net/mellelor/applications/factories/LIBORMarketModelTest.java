/*
 * Calibrates LIBOR market models for EUR and USD on the example market data and checks that their
 * ATM swaption volatilities match the quotes. readMarketData loads the market data and builds the
 * analytic model once. configuration merges a currency's model sheet with that market data.
 * swaptionVolatilityRMS recomputes each quote's volatility from the calibrated simulation and
 * returns the root mean square error, which the calibration test bounds.
 */
package net.mellelor.applications.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.mellelor.applications.spreadsheets.SpreadsheetUtilities;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.products.Swap;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.SwaptionAnalyticApproximation;
import net.mellelor.time.TimeDiscretization;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendar;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;

/**
 * ModelFactory.createLIBORMarketModel on the example configurations (EUR lognormal, USD blended).
 */
public class LIBORMarketModelTest {

	private static final String MARKET_DATA = "spreadsheets/marketdata/";
	private static Map<String, Object> marketData;
	private static AnalyticModelInterface model;

	@BeforeClass
	public static void readMarketData() throws Exception {
		marketData = SpreadsheetUtilities.getAnalyticModel(MARKET_DATA, "20160630");
		model = ModelFactory.createAnalyticModel(marketData);
	}

	private static Map<String, Object> configuration(String currency) throws Exception {
		// The file name is built from the currency, for example "lmm - EUR.xlsx".
		Map<String, Object> configuration = SpreadsheetUtilities.createModelParameters(new File(MARKET_DATA + "modelconfiguration/lmm - " + currency + ".xlsx"));
		// putAll runs after the sheet is read, so market data keys win on collisions.
		configuration.putAll(marketData);
		return configuration;
	}

	/**
	 * Root mean square distance of the model's ATM swaption volatilities (expiry 2Y and more) from the quotes.
	 */
	@SuppressWarnings("unchecked")
	private static double swaptionVolatilityRMS(LIBORModelMonteCarloSimulationInterface simulation, String surface) throws Exception {
		double sumOfSquares = 0.0;
		int count = 0;
		for(Map<String, Object> quotes : (List<Map<String, Object>>)marketData.get("swaptionVolatilities")) {
			// Only quotes of the named surface count.
			if(!quotes.get("name").equals(surface)) {
				continue;
			}
			GregorianCalendar referenceDate = new GregorianCalendar();
			referenceDate.setTime((java.util.Date)quotes.get("referenceDate"));
			String[] expiries = (String[])quotes.get("expiry");
			String[] tenors = (String[])quotes.get("tenor");
			Double[] values = (Double[])quotes.get("value");
			for(int i=0; i<expiries.length; i++) {
				// Expiry as an ACT/365 year fraction rounded to the nearest quarter; for example,
				// 2.01 becomes 2.0.
				double expiry = Math.rint(4 * new DayCountConvention_ACT_365().getDaycountFraction(referenceDate, BusinessdayCalendar.createDateFromDateAndOffsetCode(referenceDate, expiries[i]))) / 4;
				// The tenor code is applied to the reference date, not to the expiry, so this
				// measures the swap length.
				double tenor = Math.rint(4 * new DayCountConvention_ACT_365().getDaycountFraction(referenceDate, BusinessdayCalendar.createDateFromDateAndOffsetCode(referenceDate, tenors[i]))) / 4;
				// Quotes with expiries under two years are left out of the error.
				if(expiry < 2.0) {
					continue;
				}
				// The tenor is rounded to a count of half-year steps from the expiry; a tenor of 5
				// gives 10 steps.
				double[] swapTenor = new TimeDiscretization(expiry, (int)Math.round(tenor / 0.5), 0.5).getAsDoubleArray();
				// The same schedule serves both legs, and the 3M forward curve is picked by the
				// surface name's currency prefix.
				double swaprate = Swap.getForwardSwapRate(new TimeDiscretization(swapTenor), new TimeDiscretization(swapTenor), simulation.getAnalyticModel().getForwardCurve(surface.startsWith("EUR") ? "EURIBOR 3M" : "LIBOR (USD) 3M"), null);
				// ATM: the strike is the forward swap rate, and the result is requested as a
				// volatility.
				double volatility = new SwaptionAnalyticApproximation(swaprate, swapTenor, SwaptionAnalyticApproximation.ValueUnit.VOLATILITY).getValue(0.0, simulation).get(0);
				sumOfSquares += (volatility - values[i]) * (volatility - values[i]);
				count++;
			}
		}
		// Exactly 15 quotes must be used, which also keeps the division below away from zero.
		assertEquals(15, count);
		return Math.sqrt(sumOfSquares / count);
	}

	@Test
	public void calibratedModelsMatchTheSwaptionQuotes() throws Exception {
		for(String currency : new String[] { "EUR", "USD" }) {
			Map<String, Object> configuration = configuration(currency);
			LIBORModelMonteCarloSimulationInterface simulation = ModelFactory.createLIBORMarketModel(model, configuration);
			double rms = swaptionVolatilityRMS(simulation, currency + " SWAPTION");
			assertTrue(currency + ": " + rms, rms < 1E-3);
		}
	}

	@Test
	public void missingCapletSurfaceIsReported() throws Exception {
		Map<String, Object> configuration = configuration("EUR");
		// Points the configuration at a surface that is not in the market data.
		configuration.put("volatilitySurface", "EURIBOR 6M CAP");
		try {
			ModelFactory.createLIBORMarketModel(model, configuration);
			fail();
		}
		catch(IllegalArgumentException e) {
			assertEquals("Caplet volatitliy surface EURIBOR 6M CAP missing.", e.getMessage());
		}
	}
}
