/*
 * Values a set of product descriptions in parallel against one analytic model and one LIBOR Monte
 * Carlo simulation, and returns a map from each product's isin to a map of values, remarks and
 * timings. Both getValuesFor overloads run the same steps: parse the yyyyMMdd evaluation date,
 * look up the product's fixing for that date, submit one Callable per product to a fixed thread
 * pool, then wait on each Future in turn, store its result and print a tab-separated row. They
 * differ only in where the fixings come from. The first reads them from a file through
 * SpreadsheetUtilities, and the second takes a ready map. Each task builds its product through
 * ProductFactory and decides by currency whether the given model may value it. It turns failures
 * into NaN or null values plus a remark instead of throwing.
 */
package net.mellelor.applications.factories;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import net.mellelor.applications.spreadsheets.SpreadsheetUtilities;
import net.mellelor.exception.CalculationException;
import net.mellelor.information.Library;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.products.AbstractAnalyticProduct;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct;
import net.mellelor.montecarlo.interestrate.products.Portfolio;
import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;
import net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members. Every call builds its own executor, futures and result maps, so calls
 * share nothing but the logger and the two constants.
 */
public class ValuationFactory {

	/**
	 * One logger is shared by the calling thread and all valuation tasks; java.util.logging
	 * loggers may be used from several threads at once.
	 */
	private static Logger logger = Logger.getLogger("net.mellelor.applications");

	/* Ignore fixings */
	private static final boolean isIgnoreFixings = false;

	/*
	 * If the issuer curve of data factory does not have a curve, use the following
	 * curve as fall back
	 */
	private static final String issuerCurveFallBack = null;

	/**
	 * Reads coupon fixings from fixingFileName and then values every product that has an isin.
	 * currencyString names the currency of the supplied models and decides which products get
	 * values at all. The returned map has one entry per distinct isin.
	 */
	public static Map<String, Map<String, Object>> getValuesFor(Set<Map<String, Object>> productMaps, String dateString,
			String currencyString, String fixingFileName, String issuerCurvesFileName,
			AnalyticModelInterface analyticModel, LIBORModelMonteCarloSimulationInterface liborMarketModel)
			throws Exception {

		logger.info("Using mellelor-lib version " + Library.getVersionString());

		// Uses US grouping with exactly five decimals, so 1234.5 is printed as "1,234.50000",
		// which is eleven characters and gets one leading space from the 12-wide leftPad below.
		NumberFormat formatterDec5 = NumberFormat.getInstance(Locale.US);
		formatterDec5.setMinimumFractionDigits(5);
		formatterDec5.setMaximumFractionDigits(5);

		// parse evaluation date (yyyyMMdd)
		int year = Integer.valueOf(dateString.substring(0, 4));
		// Calendar months are zero-based, so the digits "03" become 2, which is March.
		int month = Integer.valueOf(dateString.substring(4, 6)) - 1;
		int day = Integer.valueOf(dateString.substring(6, 8));
		// The calendar is set to local midnight with zero milliseconds. Fixing dates must match
		// getTime() of this value exactly to be found.
		Calendar evaluationDate = new GregorianCalendar(year, month, day);

		Map<String, Map<Date, Double>> fixings = null;
		// isIgnoreFixings is false, so the fixing file is always read. The else branch would give
		// an empty map, where every product's fixing lookup yields null.
		if (!isIgnoreFixings) {
			// This runs before the thread pool exists, so a missing or unreadable file ends the
			// call here with the exception, and no tasks are created.
			fixings = SpreadsheetUtilities.getCouponFixings(new File(fixingFileName));
		} else {
			logger.severe("**************** ATTENTION: Ignoring fixings ****************");
			fixings = new HashMap<String, Map<Date, Double>>();
		}

		long calculationStartTime = System.nanoTime();
		// ************************************
		// ******** value products *********
		int numberOfThreadsForProductValuation = Runtime.getRuntime().availableProcessors();
		// One worker thread per available processor. The threads are released by shutdown() once
		// all results have been collected, or when an exception ends the valuation.
		ExecutorService executor = Executors.newFixedThreadPool(numberOfThreadsForProductValuation);
		// The finally block shuts the pool down on every exit, including when a Future.get below
		// throws.
		try {
		// Keyed by isin. A second product with the same isin replaces the earlier Future in the
		// map: the earlier task still runs, but its result is never collected or returned.
		Map<String, Future<Map<String, Object>>> futureResults = new ConcurrentHashMap<String, Future<Map<String, Object>>>();
		// This loop only builds and submits tasks on the calling thread. All valuation runs on the
		// pool threads.
		for (Map<String, Object> productParameters : productMaps) {

			// extract product ID
			String productID = (String) productParameters.get("isin");

			// ignore entries without an ID
			// *** ATTENTION: skipping products without a ISIN ***
			if (productID == null) {
				// Products without an isin get no task, no printed row and no entry in the
				// returned map.
				logger.severe("No data for " + productParameters.toString());
				continue;
			}

			// get coupon fixing. For a product in the fixing map the fixing may be null. If
			// so we set fixing to null.
			Map<Date, Double> fixingsForProduct = fixings.get(productID);
			// A product with no fixing entry, or no fixing on the evaluation date, passes null to
			// ProductFactory.
			Double fixingTemp = null;
			if (fixingsForProduct != null) {
				fixingTemp = fixingsForProduct.get(evaluationDate.getTime());
			}
			// The anonymous Callable below may capture only effectively final locals, so the
			// conditionally assigned value is copied into a new local here.
			Double fixing = fixingTemp;

			// create valuation task and push to executor
			Callable<Map<String, Object>> calculation = new Callable<Map<String, Object>>() {

				@Override
				public Map<String, Object> call() throws Exception {

					// Three timestamps are taken up front so all are defined even if product
					// creation throws. Only creationStart and creationEnd are set again around the
					// factory call.
					long productCalculationStart = System.nanoTime();
					long productCreationStart = System.nanoTime();
					long productCreationEnd = System.nanoTime();

					// ************************************
					// ******** value product *********
					// define variables
					String productCurrency = null;
					// All values start as null. A value stays null, and prints as N/A, unless a
					// branch below sets it.
					Double valueSimulation = null;
					Double valueUnderlyingPlainSimulation = null;
					Double valueUnderlyingSimulation = null;
					Double valueUnderlyingAnalytic = null;
					Double valueAccruedInterst = null;
					Double valueAccruedInterstT1 = null;
					Double valueCurrentNotional = null;
					Set<String> underlyingNames = null;
					// Starts empty, and every failure path appends " - " plus a message, so
					// several failures in one product give a remark such as " - first - second".
					String remark = "";
					Map<String, Object> product = null;
					try {

						// valuation
						productCreationStart = System.nanoTime();
						// Any exception from the factory, or from the casts and lookups that
						// follow, skips the rest of the try and lands in the outer catches below.
						// Values set before the failure keep what they had.
						product = ProductFactory.getInstance().createProduct(productParameters, evaluationDate, fixing);
						productCreationEnd = System.nanoTime();
						// ************************************
						// ******** value product *********
						// Get variables from product map
						AbstractLIBORMonteCarloProduct productSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("productSimulation");
						AbstractLIBORMonteCarloProduct productUnderlyingSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("underlyingSimulation");
						AbstractLIBORMonteCarloProduct productUnderlyingPlainSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("underlyingPlainSimulation");
						AbstractLIBORMonteCarloProduct productCurrentNotional = (AbstractLIBORMonteCarloProduct) product
								.get("currentNotional");
						AbstractAnalyticProduct productAnalytic = (AbstractAnalyticProduct) product
								.get("underlyingAnalytic");
						// Requires productSimulation to be a Portfolio whose first element is a
						// product component. Only that first element's underlyings are queried.
						// Any other shape throws ClassCastException, which the outer catch turns
						// into a remark.
						underlyingNames = ((AbstractProductComponent) ((Portfolio) productSimulation).getProducts()[0])
								.queryUnderlyings();

						productCurrency = productSimulation.getCurrency();

						//
						// test requirements and value delivery of model
						//
						Set<String> currenciesWithMarketData = new HashSet<String>();
						currenciesWithMarketData.add("EUR");
						currenciesWithMarketData.add("USD");
						currenciesWithMarketData.add("GBP");
						currenciesWithMarketData.add("JPY");

						// a model delivers a product value if the model currency is equal to
						// the currency of the underlyings or, failing that, to the product currency.
						boolean isProductAdmissible = false;
						// Falls back to EUR when neither the underlyings nor the product currency
						// match one of the four codes. For example, a product in CHF whose
						// underlying names contain no code is treated as EUR.
						String admissibleModelCurrency = "EUR";
						// The test is a substring match on the set's string form and runs in the
						// order EUR, USD, GBP, JPY. A set with one name containing "EUR" and one
						// containing "USD" therefore picks EUR.
						if (underlyingNames != null && underlyingNames.toString().contains("EUR")) {
							admissibleModelCurrency = "EUR";
						} else if (underlyingNames != null && underlyingNames.toString().contains("USD")) {
							admissibleModelCurrency = "USD";
						} else if (underlyingNames != null && underlyingNames.toString().contains("GBP")) {
							admissibleModelCurrency = "GBP";
						} else if (underlyingNames != null && underlyingNames.toString().contains("JPY")) {
							admissibleModelCurrency = "JPY";
						} else if (productCurrency.equals("EUR")) {
							admissibleModelCurrency = "EUR";
						} else if (productCurrency.equals("USD")) {
							admissibleModelCurrency = "USD";
						} else if (productCurrency.equals("GBP")) {
							admissibleModelCurrency = "GBP";
						} else if (productCurrency.equals("JPY")) {
							admissibleModelCurrency = "JPY";
						}
						// Only products whose chosen currency equals currencyString are valued.
						// With currencyString "USD", a product resolved to EUR gets null values
						// and a remark instead.
						isProductAdmissible = currencyString.equals(admissibleModelCurrency);

						if (isProductAdmissible) {
							// get issuer curve from analytic model
							String issuerCurve = (String) productParameters.get("issuerCurve");
							DiscountCurveInterface discountCurve = analyticModel.getDiscountCurve(issuerCurve);
							// issuerCurveFallBack is null, so this branch never runs and a missing
							// issuer curve goes straight to the NaN branch.
							if (issuerCurveFallBack != null && discountCurve == null) {
								discountCurve = analyticModel.getDiscountCurve(issuerCurveFallBack);
							}

							if (discountCurve != null) {

								// All three simulation values and the accrued interest share one
								// try. A failure in any of them sets all three values to NaN, even
								// ones already computed, while accrued values stay null or keep
								// what was set.
								try {
									// value product in monte-carlo simulation
									valueSimulation = (Double) productSimulation.getValuesForModifiedData(1E-8,
											liborMarketModel, "discountCurve", discountCurve).get("value");
									valueUnderlyingSimulation = (Double) productUnderlyingSimulation
											.getValuesForModifiedData(1E-8, liborMarketModel, "discountCurve",
													discountCurve)
											.get("value");
									valueUnderlyingPlainSimulation = (Double) productUnderlyingPlainSimulation
											.getValuesForModifiedData(1E-8, liborMarketModel, "discountCurve",
													discountCurve)
											.get("value");

									// value accrued interest
									AbstractIndex acc = (AbstractIndex) product.get("accruedInterest");
									// Both accrued interest figures are path averages of the same
									// index, at time 0 and one day later as the year fraction
									// 1/365, about 0.00274. Without an accruedInterest entry in
									// the product map, both stay null.
									valueAccruedInterst = (acc != null) ? acc.getValue(0.00, liborMarketModel).getAverage()
											: null;
									valueAccruedInterstT1 = (acc != null)
											? acc.getValue(1.0 / 365, liborMarketModel).getAverage() : null;

								} catch (java.lang.IllegalArgumentException e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									remark = remark + " - " + e.getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getMessage());
								} catch (CalculationException e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									// For CalculationException the remark and log use the message
									// of the wrapped cause, not of the exception itself.
									remark = remark + " - " + e.getCause().getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getCause().getMessage());
								} catch (Exception e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									remark = remark + " - " + e.getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getMessage());
								}

								// value underlying product analytically
								try {
									// Runs in its own try, so an analytic failure leaves the
									// simulation values intact. Failures here are logged at info,
									// not severe, and are not printed as a stack trace.
									valueUnderlyingAnalytic = productAnalytic.getValue(1E-5, analyticModel);
								} catch (java.lang.IllegalArgumentException e) {
									valueUnderlyingAnalytic = Double.NaN;
									remark = remark + " - " + e.getMessage();
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								} catch (final RuntimeException e) {
									valueUnderlyingAnalytic = Double.NaN;
									// Prefers the cause's message when the runtime exception wraps
									// another one, but the log line always uses the outer message.
									remark = remark + " - " + (e.getCause() != null ? e.getCause().getMessage()
											: e.getMessage());
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								} catch (Exception e) {
									valueUnderlyingAnalytic = Double.NaN;
									remark = remark + " - " + e.getMessage();
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								}

								// value current notional (e.g. of amortizing products)
								try {
									// Any failure, including a product map without
									// currentNotional, silently leaves this value null.
									valueCurrentNotional = productCurrentNotional.getValue(liborMarketModel);
								} catch (Exception e) {
								}

							} else {

								// Without a discount curve, all four values become NaN. The
								// accrued interest and notional stay null, so the clean values
								// printed later are N/A.
								valueSimulation = Double.NaN;
								valueUnderlyingSimulation = Double.NaN;
								valueUnderlyingPlainSimulation = Double.NaN;
								valueUnderlyingAnalytic = Double.NaN;
								remark = remark + " - Missing issuer curve.";
								logger.severe("Missing issuer curve for " + productID + ".");
							}
						} else {
							// Out-of-currency products keep null values, which the collector
							// prints as N/A. This tells them apart from failed valuations, which
							// carry NaN.
							valueSimulation = null;
							valueUnderlyingSimulation = null;
							valueUnderlyingPlainSimulation = null;
							valueUnderlyingAnalytic = null;
							remark = remark + " - Product cannot be valued with " + currencyString + " model.";
						}

					} catch (java.lang.IllegalArgumentException e) {
						// cannot create product
						e.printStackTrace();
						// Reached when product creation or setup fails. currency and
						// underlyingNames keep whatever was set before the failure, and all values
						// stay null.
						remark = remark + " - " + e.getMessage();
					} catch (Exception e) {
						// cannot create product
						e.printStackTrace();
						remark = remark + " - " + e.getMessage();
					}

					long productCalculationEnd = System.nanoTime();

					// Built fresh by each task and handed back through its Future, so no other
					// thread writes to it.
					Map<String, Object> result = new HashMap<String, Object>();

					result.put("value", valueSimulation);
					result.put("valueUnderlyingSimulation", valueUnderlyingSimulation);
					result.put("valueUnderlyingPlainSimulation", valueUnderlyingPlainSimulation);
					result.put("valueUnderlyingAnalytic", valueUnderlyingAnalytic);
					result.put("currency", productCurrency);
					// Returns the caller's own parameter map, not a copy, so callers see the input
					// beside the values.
					result.put("product", productParameters);
					// Is null when the factory threw, because the product map was never assigned.
					result.put("info", (product != null) ? product.get("info") : null);
					result.put("accruedInterest", valueAccruedInterst);
					result.put("accruedInterest(T+1)", valueAccruedInterstT1);
					result.put("currentNotional", valueCurrentNotional);
					// When no underlyings were found, the key is left out. The collector's get
					// then returns null and prints "[n/a]".
					if (underlyingNames != null) {
						result.put("underlyingNames", underlyingNames);
					}

					// remark starts as "" and is only appended to, so this key is always present,
					// though it may be empty.
					if (remark != null) {
						result.put("remark", remark);
					}

					// Nanoseconds are converted to seconds, so a difference of 2,500,000,000 gives
					// 2.5. calculationTime covers the whole task, and parsingTime covers only the
					// factory call.
					Double productCalculationTime = ((productCalculationEnd - productCalculationStart)
							/ 1000.0 / 1000.0 / 1000.0);
					Double productCreationTime = ((productCreationEnd - productCreationStart) / 1000.0
							/ 1000.0 / 1000.0);
					result.put("calculationTime", productCalculationTime);
					result.put("parsingTime", productCreationTime);
					return result;
				}
			};

			// The task may start at once on a free pool thread, while the loop continues
			// submitting the rest.
			Future<Map<String, Object>> futureResultTask = executor.submit(calculation);
			futureResults.put(productID, futureResultTask);
		}
		// The count excludes products skipped for a missing isin and duplicates that replaced an
		// earlier entry.
		logger.info("Created " + futureResults.size() + " valuation tasks.");

		// ************************************
		// collect and present results
		Map<String, Map<String, Object>> results = new HashMap<String, Map<String, Object>>();
		// Iteration follows the ConcurrentHashMap's internal order, not the input order, so rows
		// are printed in no defined sequence.
		for(Map.Entry<String, Future<Map<String, Object>>> futureResult : futureResults.entrySet()) {

			// get result
			String productID = futureResult.getKey();
			// Blocks until this product's task finishes. An interrupt or a task that threw
			// propagates out of the method through the finally block, and the rows printed so far
			// stay printed.
			Map<String, Object> result = futureResult.getValue().get();

			// data from result map
			String currency = (String) result.get("currency");
			Double valueSimulation = (Double) result.get("value");
			Double valueUnderlyingSimulation = (Double) result.get("valueUnderlyingSimulation");
			Double valueUnderlyingAnalytic = (Double) result.get("valueUnderlyingAnalytic");
			Double accruedInterest = (Double) result.get("accruedInterest");
			String remark = (String) result.get("remark");
			Set<String> underlyingNames = (Set<String>) result.get("underlyingNames");

			// The clean value is the full value minus accrued interest, for example 101.25 - 0.75
			// = 100.5. It is null if either input is null, and NaN carries through unchanged.
			Double valueSimulationClean = (valueSimulation != null && accruedInterest != null)
					? valueSimulation - accruedInterest : null;
			Double valueAnalyticClean = (valueUnderlyingAnalytic != null && accruedInterest != null)
					? valueUnderlyingAnalytic - accruedInterest : null;

			// store data in map
			results.put(productID, result);

			// Presentation of results
			System.out.print(productID + "\t");
			// Prints currency, simulated value, simulated underlying, analytic underlying and the
			// two clean values, each padded to 12 characters. Missing numbers print as a
			// 12-character N/A placeholder so the tab columns line up, and NaN goes through the
			// formatter instead.
			System.out.println((currency != null ? currency : "") + "\t"
					+ ((valueSimulation != null) ? StringUtils.leftPad(formatterDec5.format(valueSimulation), 12)
							: "    N/A     ")
					+ "\t" + ((valueUnderlyingSimulation != null)
							? StringUtils.leftPad(formatterDec5.format(valueUnderlyingSimulation), 12) : "    N/A     ")
					+ "\t" + ((valueUnderlyingAnalytic != null)
							? StringUtils.leftPad(formatterDec5.format(valueUnderlyingAnalytic), 12) : "    N/A     ")
					+ "\t" + ((valueSimulationClean != null)
							? StringUtils.leftPad(formatterDec5.format(valueSimulationClean), 12) : "    N/A     ")
					+ "\t" + ((valueAnalyticClean != null)
							? StringUtils.leftPad(formatterDec5.format(valueAnalyticClean), 12) : "    N/A     ")
					+ "\t" + ((underlyingNames != null) ? underlyingNames.toString() : "[n/a]") + "\t" + remark);
		}
		// Holds one entry per collected isin, mapped to the same map the task returned.
		return results;
		} finally {
			// shutdown starts no new tasks and lets any still running finish. On the normal path,
			// every Future has already completed.
			executor.shutdown();
		}
	}

	/**
	 * Same valuation as the file-based overload, but the fixings are passed in as a map from isin
	 * to date to fixing. It throws only the checked exceptions of waiting on the futures. fixings
	 * must not be null, because the first product with an isin calls get on it.
	 */
	public static Map<String, Map<String, Object>> getValuesFor(Set<Map<String, Object>> productMaps, String dateString,
			String currencyString, Map<String, Map<Date, Double>> fixings,
			AnalyticModelInterface analyticModel, LIBORModelMonteCarloSimulationInterface liborMarketModel)
			throws InterruptedException, ExecutionException {

		// Runs on the calling thread, before any task is submitted.
		logger.info("Using mellelor-lib version " + Library.getVersionString());

		NumberFormat formatterDec5 = NumberFormat.getInstance(Locale.US);
		formatterDec5.setMinimumFractionDigits(5);
		formatterDec5.setMaximumFractionDigits(5);

		// parse evaluation date (yyyyMMdd)
		int year = Integer.valueOf(dateString.substring(0, 4));
		// A dateString shorter than eight characters throws StringIndexOutOfBoundsException here,
		// before the pool is created. Non-digits throw NumberFormatException.
		int month = Integer.valueOf(dateString.substring(4, 6)) - 1;
		int day = Integer.valueOf(dateString.substring(6, 8));
		// GregorianCalendar is lenient by default, so a month field of "13" rolls into January of
		// the following year instead of failing.
		Calendar evaluationDate = new GregorianCalendar(year, month, day);

		long calculationStartTime = System.nanoTime();
		// ************************************
		// ******** value products *********
		int numberOfThreadsForProductValuation = Runtime.getRuntime().availableProcessors();
		// The pool is sized to the processor count, so with four processors at most four products
		// are valued at once and the rest wait in the pool's queue.
		ExecutorService executor = Executors.newFixedThreadPool(numberOfThreadsForProductValuation);
		// Everything after pool creation sits inside this try, so the pool is shut down on both
		// normal return and exception.
		try {
		Map<String, Future<Map<String, Object>>> futureResults = new ConcurrentHashMap<String, Future<Map<String, Object>>>();
		// Products are submitted in the set's iteration order, but the order of completion depends
		// on the pool.
		for (Map<String, Object> productParameters : productMaps) {

			// extract product ID
			String productID = (String) productParameters.get("isin");

			// ignore entries without an ID
			// *** ATTENTION: skipping products without a ISIN ***
			if (productID == null) {
				logger.severe("No data for " + productParameters.toString());
				continue;
			}

			// get coupon fixing. For a product in the fixing map the fixing may be null. If
			// so we set fixing to null.
			Map<Date, Double> fixingsForProduct = fixings.get(productID);
			// Date keys in the fixing map must equal the evaluation date at local midnight to the
			// millisecond. A key with any time of day is not found, and the fixing stays null.
			Double fixingTemp = null;
			if (fixingsForProduct != null) {
				fixingTemp = fixingsForProduct.get(evaluationDate.getTime());
			}
			Double fixing = fixingTemp;

			// create valuation task and push to executor
			Callable<Map<String, Object>> calculation = new Callable<Map<String, Object>>() {

				@Override
				public Map<String, Object> call() throws Exception {

					long productCalculationStart = System.nanoTime();
					long productCreationStart = System.nanoTime();
					long productCreationEnd = System.nanoTime();

					// ************************************
					// ******** value product *********
					// define variables
					String productCurrency = null;
					Double valueSimulation = null;
					Double valueUnderlyingPlainSimulation = null;
					Double valueUnderlyingSimulation = null;
					Double valueUnderlyingAnalytic = null;
					Double valueAccruedInterst = null;
					Double valueAccruedInterstT1 = null;
					Double valueCurrentNotional = null;
					Set<String> underlyingNames = null;
					String remark = "";
					Map<String, Object> product = null;
					try {

						// valuation
						productCreationStart = System.nanoTime();
						// The fixing passed here is the value looked up on the calling thread
						// before submission, so each task sees only its own product's fixing.
						product = ProductFactory.getInstance().createProduct(productParameters, evaluationDate, fixing);
						productCreationEnd = System.nanoTime();
						// ************************************
						// ******** value product *********
						// Get variables from product map
						AbstractLIBORMonteCarloProduct productSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("productSimulation");
						AbstractLIBORMonteCarloProduct productUnderlyingSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("underlyingSimulation");
						AbstractLIBORMonteCarloProduct productUnderlyingPlainSimulation = (AbstractLIBORMonteCarloProduct) product
								.get("underlyingPlainSimulation");
						AbstractLIBORMonteCarloProduct productCurrentNotional = (AbstractLIBORMonteCarloProduct) product
								.get("currentNotional");
						AbstractAnalyticProduct productAnalytic = (AbstractAnalyticProduct) product
								.get("underlyingAnalytic");
						underlyingNames = ((AbstractProductComponent) ((Portfolio) productSimulation).getProducts()[0])
								.queryUnderlyings();

						productCurrency = productSimulation.getCurrency();

						//
						// test requirements and value delivery of model
						//
						Set<String> currenciesWithMarketData = new HashSet<String>();
						currenciesWithMarketData.add("EUR");
						currenciesWithMarketData.add("USD");
						currenciesWithMarketData.add("GBP");
						currenciesWithMarketData.add("JPY");

						// a model delivers a product value if the model currency is equal to
						// the currency of the underlyings or, failing that, to the product currency.
						boolean isProductAdmissible = false;
						// The same currency rule as the first overload: underlying names are
						// checked first, then the product currency, with EUR as the default.
						String admissibleModelCurrency = "EUR";
						if (underlyingNames != null && underlyingNames.toString().contains("EUR")) {
							admissibleModelCurrency = "EUR";
						} else if (underlyingNames != null && underlyingNames.toString().contains("USD")) {
							admissibleModelCurrency = "USD";
						} else if (underlyingNames != null && underlyingNames.toString().contains("GBP")) {
							admissibleModelCurrency = "GBP";
						} else if (underlyingNames != null && underlyingNames.toString().contains("JPY")) {
							admissibleModelCurrency = "JPY";
						} else if (productCurrency.equals("EUR")) {
							admissibleModelCurrency = "EUR";
						} else if (productCurrency.equals("USD")) {
							admissibleModelCurrency = "USD";
						} else if (productCurrency.equals("GBP")) {
							admissibleModelCurrency = "GBP";
						} else if (productCurrency.equals("JPY")) {
							admissibleModelCurrency = "JPY";
						}
						// Comparing against currencyString lets one model value only products of
						// its own currency. Running every currency needs one call per model.
						isProductAdmissible = currencyString.equals(admissibleModelCurrency);

						if (isProductAdmissible) {
							// get issuer curve from analytic model
							String issuerCurve = (String) productParameters.get("issuerCurve");
							// The curve name comes from the product's issuerCurve parameter and is
							// resolved against the analytic model, not the simulation.
							DiscountCurveInterface discountCurve = analyticModel.getDiscountCurve(issuerCurve);
							if (issuerCurveFallBack != null && discountCurve == null) {
								discountCurve = analyticModel.getDiscountCurve(issuerCurveFallBack);
							}

							if (discountCurve != null) {

								try {
									// value product in monte-carlo simulation
									valueSimulation = (Double) productSimulation.getValuesForModifiedData(1E-8,
											liborMarketModel, "discountCurve", discountCurve).get("value");
									valueUnderlyingSimulation = (Double) productUnderlyingSimulation
											.getValuesForModifiedData(1E-8, liborMarketModel, "discountCurve",
													discountCurve)
											.get("value");
									valueUnderlyingPlainSimulation = (Double) productUnderlyingPlainSimulation
											.getValuesForModifiedData(1E-8, liborMarketModel, "discountCurve",
													discountCurve)
											.get("value");

									// value accrued interest
									AbstractIndex acc = (AbstractIndex) product.get("accruedInterest");
									// getAverage reduces the index's per-path values to a single
									// mean.
									valueAccruedInterst = (acc != null) ? acc.getValue(0.00, liborMarketModel).getAverage()
											: null;
									valueAccruedInterstT1 = (acc != null)
											? acc.getValue(1.0 / 365, liborMarketModel).getAverage() : null;

								} catch (java.lang.IllegalArgumentException e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									remark = remark + " - " + e.getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getMessage());
								} catch (CalculationException e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									remark = remark + " - " + e.getCause().getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getCause().getMessage());
								} catch (Exception e) {
									valueSimulation = Double.NaN;
									valueUnderlyingSimulation = Double.NaN;
									valueUnderlyingPlainSimulation = Double.NaN;
									remark = remark + " - " + e.getMessage();
									e.printStackTrace();
									logger.severe("Failed to value " + productID + ": " + e.getMessage());
								}

								// value underlying product analytically
								try {
									// The analytic value is computed whenever a discount curve
									// exists, even if the simulation block has just failed.
									valueUnderlyingAnalytic = productAnalytic.getValue(1E-5, analyticModel);
								} catch (java.lang.IllegalArgumentException e) {
									valueUnderlyingAnalytic = Double.NaN;
									remark = remark + " - " + e.getMessage();
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								} catch (final RuntimeException e) {
									valueUnderlyingAnalytic = Double.NaN;
									remark = remark + " - " + (e.getCause() != null ? e.getCause().getMessage()
											: e.getMessage());
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								} catch (Exception e) {
									valueUnderlyingAnalytic = Double.NaN;
									remark = remark + " - " + e.getMessage();
									logger.info("Failed to value analytically " + productID + ": " + e.getMessage());
								}

								// value current notional (e.g. of amortizing products)
								try {
									// Only the simulation model is used here, and no discount
									// curve is passed.
									valueCurrentNotional = productCurrentNotional.getValue(liborMarketModel);
								} catch (Exception e) {
								}

							} else {

								valueSimulation = Double.NaN;
								valueUnderlyingSimulation = Double.NaN;
								valueUnderlyingPlainSimulation = Double.NaN;
								valueUnderlyingAnalytic = Double.NaN;
								remark = remark + " - Missing issuer curve.";
								logger.severe("Missing issuer curve for " + productID + ".");
							}
						} else {
							// A product outside currencyString still gets a result entry with its
							// currency and underlyings, so it appears in the returned map and in
							// the printed rows.
							valueSimulation = null;
							valueUnderlyingSimulation = null;
							valueUnderlyingPlainSimulation = null;
							valueUnderlyingAnalytic = null;
							remark = remark + " - Product cannot be valued with " + currencyString + " model.";
						}

					} catch (java.lang.IllegalArgumentException e) {
						// cannot create product
						e.printStackTrace();
						remark = remark + " - " + e.getMessage();
					} catch (Exception e) {
						// cannot create product
						e.printStackTrace();
						remark = remark + " - " + e.getMessage();
					}

					long productCalculationEnd = System.nanoTime();

					// Every key below is written even when its value is null, except
					// underlyingNames, so callers can rely on get returning null rather than a
					// missing entry.
					Map<String, Object> result = new HashMap<String, Object>();

					result.put("value", valueSimulation);
					result.put("valueUnderlyingSimulation", valueUnderlyingSimulation);
					result.put("valueUnderlyingPlainSimulation", valueUnderlyingPlainSimulation);
					result.put("valueUnderlyingAnalytic", valueUnderlyingAnalytic);
					result.put("currency", productCurrency);
					result.put("product", productParameters);
					result.put("info", (product != null) ? product.get("info") : null);
					result.put("accruedInterest", valueAccruedInterst);
					result.put("accruedInterest(T+1)", valueAccruedInterstT1);
					result.put("currentNotional", valueCurrentNotional);
					if (underlyingNames != null) {
						result.put("underlyingNames", underlyingNames);
					}

					if (remark != null) {
						result.put("remark", remark);
					}

					// Times use System.nanoTime, which only makes sense as a difference within one
					// run.
					Double productCalculationTime = ((productCalculationEnd - productCalculationStart)
							/ 1000.0 / 1000.0 / 1000.0);
					Double productCreationTime = ((productCreationEnd - productCreationStart) / 1000.0
							/ 1000.0 / 1000.0);
					result.put("calculationTime", productCalculationTime);
					result.put("parsingTime", productCreationTime);
					return result;
				}
			};

			// Submitting a Callable, rather than a Runnable, lets the result map come back through
			// Future.get.
			Future<Map<String, Object>> futureResultTask = executor.submit(calculation);
			futureResults.put(productID, futureResultTask);
		}
		logger.info("Created " + futureResults.size() + " valuation tasks.");

		// ************************************
		// collect and present results
		Map<String, Map<String, Object>> results = new HashMap<String, Map<String, Object>>();
		// Results are collected one Future at a time. A slow product early in the iteration delays
		// printing of the others, but not their valuation.
		for(Map.Entry<String, Future<Map<String, Object>>> futureResult : futureResults.entrySet()) {

			// get result
			String productID = futureResult.getKey();
			// Because call catches Exception, checked and runtime failures inside a task come back
			// as remarks rather than as an ExecutionException here.
			Map<String, Object> result = futureResult.getValue().get();

			// data from result map
			String currency = (String) result.get("currency");
			Double valueSimulation = (Double) result.get("value");
			Double valueUnderlyingSimulation = (Double) result.get("valueUnderlyingSimulation");
			Double valueUnderlyingAnalytic = (Double) result.get("valueUnderlyingAnalytic");
			Double accruedInterest = (Double) result.get("accruedInterest");
			String remark = (String) result.get("remark");
			Set<String> underlyingNames = (Set<String>) result.get("underlyingNames");

			// Only the simulated value and the analytic underlying value get clean figures. The
			// simulated underlying value is printed without one.
			Double valueSimulationClean = (valueSimulation != null && accruedInterest != null)
					? valueSimulation - accruedInterest : null;
			Double valueAnalyticClean = (valueUnderlyingAnalytic != null && accruedInterest != null)
					? valueUnderlyingAnalytic - accruedInterest : null;

			// store data in map
			results.put(productID, result);

			// Presentation of results
			System.out.print(productID + "\t");
			// A null remark would print as "null", but each task always stores a remark string.
			System.out.println((currency != null ? currency : "") + "\t"
					+ ((valueSimulation != null) ? StringUtils.leftPad(formatterDec5.format(valueSimulation), 12)
							: "    N/A     ")
					+ "\t" + ((valueUnderlyingSimulation != null)
							? StringUtils.leftPad(formatterDec5.format(valueUnderlyingSimulation), 12) : "    N/A     ")
					+ "\t" + ((valueUnderlyingAnalytic != null)
							? StringUtils.leftPad(formatterDec5.format(valueUnderlyingAnalytic), 12) : "    N/A     ")
					+ "\t" + ((valueSimulationClean != null)
							? StringUtils.leftPad(formatterDec5.format(valueSimulationClean), 12) : "    N/A     ")
					+ "\t" + ((valueAnalyticClean != null)
							? StringUtils.leftPad(formatterDec5.format(valueAnalyticClean), 12) : "    N/A     ")
					+ "\t" + ((underlyingNames != null) ? underlyingNames.toString() : "[n/a]") + "\t" + remark);
		}
		// Products without an isin do not appear in the returned map, so its size can be smaller
		// than productMaps.
		return results;
		} finally {
			// After this, the executor accepts no more tasks. A later call creates its own pool.
			executor.shutdown();
		}
	}
}
