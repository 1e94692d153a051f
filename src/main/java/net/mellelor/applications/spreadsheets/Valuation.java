package net.mellelor.applications.spreadsheets;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import net.mellelor.applications.factories.ModelFactory;
import net.mellelor.applications.factories.ValuationFactory;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;

/**
 * This class represents a valuation and calibration engine.
 * 
 * The engine accepts products in XLSX format.
 * 
 * For each business date it reads the market data and the issuer curves (as XLSX).
 * 
 * For each currency it reads the model configuration (as XLSX), calibrates a LIBOR Market Model
 * and values the products.
 * 
 * USAGE:
 * Provide the following parameters and data files:
 *  - Path to the directory containing the product XLSX.
 *  - Path to the directory containing the market data XLSX.
 *  - Name prefix of XLSX file containing the model config and market data (excluding date and currency).
 *  - Name of XLSX file containing the fixings.
 *  - Name prefix of XLSX file containing the issuer curves (excluding date).
 *  - Date string in the format YYYYMMDD or comma separated list of such dates.
 *  - currency string or comma separated list of such currency strings.
 *  - Prefix for output file (a timestamp and .xlsx will be appended).
 */
public class Valuation {

	public Valuation() {
		// This changes the shared static formatter for every caller, not just this instance.
		formatterDec5.setMinimumFractionDigits(5);
		formatterDec5.setMaximumFractionDigits(5);
	}

	private static Logger logger				= Logger.getLogger("net.mellelor.applications");

	private static NumberFormat formatterDec5 = java.text.NumberFormat
			.getInstance(java.util.Locale.US);

	public static void main(String[] args) throws Exception {
		System.out.println(Arrays.toString(args));

		System.out.println("");

		// Set the number formatter.
		java.text.NumberFormat formatterDec3 = java.text.NumberFormat.getInstance(java.util.Locale.US);
		// main prints with this local formatter, three decimals, whatever the constructor set
		// for the static formatterDec5.
		formatterDec3.setMinimumFractionDigits(3);
		formatterDec3.setMaximumFractionDigits(3);
		
		// Parse input
		String productDirectory           = null;
		String fixingFileName             = null;
		
		String pathMarketData             = null;
		
		String modelConfigPrefix				      			= null;
		String issuerCurvesFileNamePrefix         = null;
		
		String[]		dates                     = null;
		String[]		currencies                = null;
		
		String			resultFilePrefix			= "results";
		
		// The timestamp to the second keeps separate runs from writing to the same output file.
		final DateFormat dateFormatTimeStamp	= new SimpleDateFormat("yyyyMMdd-HHmmss");

		
		// Without arguments the predefined data set below is used, with paths relative to the
		// working directory.
		if(args.length == 0) {
			/*
			 * Default path for predefined inputs
			 */
			dates	      = new String[] { "20150304" };
			currencies	  = new String[] { "GBP" };

			// This name selects one of the predefined branches below; a name matching none leaves
			// all paths null.
			String dataSet = "fspc ts";

			// VS 1
			if(dataSet.equals("valuation study 1")) {
				productDirectory					= "../mellelor-adapter-full-scope-data/spreadsheets/products/2014-08-28 - valuation study 1/";
				pathMarketData					= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data - VS1";
				fixingFileName						= "spreadsheets/marketdata/fixings/coupon-fixings-v0.4.xlsx";
				issuerCurvesFileNamePrefix		= "spreadsheets/marketdata/issuercurves/ISSUER_CURVES_";
			}
			// FSPC 2
			else if(dataSet.equals("fspc 2")) {
				productDirectory					= "../mellelor-adapter-full-scope-data/spreadsheets/products/2014-11-30 - FSPC 2/";
				pathMarketData					= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-new/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data";
				fixingFileName						= "spreadsheets/marketdata/fixings/coupon-fixings-2-v1.4.xlsx";
				issuerCurvesFileNamePrefix		= "spreadsheets/marketdata/issuercurves/ISSUER_CURVES - Full Scope - v1 - ";
			}
			// FSPC 3
			else if(dataSet.equals("fspc 3")) {
				productDirectory					= "../mellelor-adapter-full-scope-data/spreadsheets/products/2015-06-22 - FSPC 3/";
				pathMarketData					= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSPC3/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data";
				fixingFileName						= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSPC3/fixings/coupon-fixings-2-v1.4.xlsx";
				issuerCurvesFileNamePrefix		= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSPC3/issuercurves/ISSUER_CURVES - Full Scope - v1.8 - CBBT_3M_Baseline_FX_4to1 - ";
			}
			// FSCP Time Series
			else if(dataSet.equals("fspc ts")) {
				productDirectory					= "../mellelor-adapter-full-scope-data/spreadsheets/products/2015-03-04 XLSX/";
				pathMarketData					= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSCP time series/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data";
				fixingFileName						= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSCP time series/fixings/coupon-fixings-v1.13.xlsx";
				issuerCurvesFileNamePrefix		= "../mellelor-adapter-full-scope-data/spreadsheets/marketdata-FSCP time series/issuercurves/ISSUER_CURVES - FSPC TS v2 FX - new - ";
			}
			// Greek Bonds
			else if(dataSet.equals("greek bonds")) {
				productDirectory					= "greek-pricer/products greek xlsx/";
				pathMarketData					= "greek-pricer/market data/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data";
				fixingFileName						= "greek-pricer/fixings.xlsx";
				issuerCurvesFileNamePrefix		= "greek-pricer/issuercurves - ";
			}
			else if(dataSet.equals("benchmarking 2014-12")) {
				productDirectory					= "spreadsheets/products/2014-12 benchmarking/XLSX/";
				pathMarketData					= "spreadsheets/marketdata/";
				modelConfigPrefix					= "modelconfiguration/mellelor-lib market data";
				fixingFileName						= "spreadsheets/marketdata/fixings/coupon-fixings-benchmarking-2014.xlsx";
				issuerCurvesFileNamePrefix		= "spreadsheets/marketdata/issuercurves/ISSUER_CURVES_New_Special_v2_";
			}

		} else if(args.length == 8) {
			// Exactly eight arguments are expected, in the order listed in the class
			// documentation.
			productDirectory		= args[0];
			
			pathMarketData			= args[1];
			
			modelConfigPrefix		= args[2];

			fixingFileName			= args[3];

			issuerCurvesFileNamePrefix	= args[4];
			
			// StringTokenizer skips empty tokens, so consecutive commas add no entry, and trim
			// drops spaces around each comma.
			StringTokenizer datesTokenizer = new StringTokenizer(args[5], ",");
			dates   = new String[datesTokenizer.countTokens()];
			int i=0;
			while(datesTokenizer.hasMoreTokens()) {
				dates[i++] = datesTokenizer.nextToken().trim();
			}

			
			StringTokenizer currenciesTokenizer = new StringTokenizer(args[6], ",");
			currencies   = new String[currenciesTokenizer.countTokens()];
			i=0;
			while(currenciesTokenizer.hasMoreTokens()) {
				currencies[i++] = currenciesTokenizer.nextToken().trim();
			}
			
			resultFilePrefix	= args[7];
		} else {
			// Any argument count other than zero or eight prints this usage text and returns
			// without writing anything.
			System.out.println("Please provide the follwing arguments:");
			System.out.println("\t- path to the directory containing the products XLSX.");
			System.out.println("\t- path to the directory containing the market data XLSX.");
			System.out.println("\t- name prefix of XLSX file containng the model config and market data (excluding date and currency).");
			System.out.println("\t- name of XLSX file containng the fixings.");
			System.out.println("\t- name prefix of XLSX file containng the issuer curves (excluding date).");
			System.out.println("\t- date string in the format YYYYMMDD or comma separated list of such dates.");
			System.out.println("\t- currency string or comma separated list of such currency strings.");
			System.out.println("\t- prefix for output file (a timestamp and .xlsx will be appended).");
			return;
		}
		
		// Setup output file
		String outputFile	= resultFilePrefix + "-" + Arrays.toString(dates) + " - " + dateFormatTimeStamp.format(new Date()) + ".xlsx";
		
		// Print some information
		System.out.println("mellelor lib valuation");
		System.out.println("");
		System.out.println("Results output file: " + outputFile);

		// Logger.getLogger returns the same logger for the same name, so this local variable and
		// the static field refer to the same logger.
		Logger logger	= Logger.getLogger("net.mellelor.applications");

		XSSFWorkbook workbook = new XSSFWorkbook();
		
		int		columnOffset	= 0;
		
		//////////////////////////////////////////////////////////////////
		// Value all products in a constant business date
		//////////////////////////////////////////////////////////////////
		for (String dateString : dates) {
			long timeStart = System.nanoTime();

			Map<String, Map<String, Object>>  results = new HashMap<String, Map<String, Object>>();

			// The issuer curve file name is the prefix followed directly by the date and ".xlsx".
			String		issuerCurvesFileName	= issuerCurvesFileNamePrefix + dateString + ".xlsx";

			// Parsing of the date
			int year		= Integer.valueOf(dateString.substring(0,4));
			// GregorianCalendar months are zero-based, so month digits 03 become 2. The string
			// needs at least eight digits; a shorter string throws StringIndexOutOfBoundsException
			// and non-digits throw NumberFormatException.
			int month		= Integer.valueOf(dateString.substring(4,6))-1;
			int day			= Integer.valueOf(dateString.substring(6,8));
			GregorianCalendar	gregorianCalendarCurrentDate	= new GregorianCalendar(year, month, day);

			logger.info("Reading products from " + productDirectory);
			long	timeProductReadingStart	= System.nanoTime();
			// Products are read again for every business date, and this reading is timed
			// separately from the valuation.
			Set<Map<String, Object>>	productMaps	= SpreadsheetUtilities.getProductParametersFromDirecory(productDirectory);
			long	timeProductReadingEnd	= System.nanoTime();
			logger.info("Read " + productMaps.size() + " products.");

			// Read the analytic model parameters from the market data set.
			Map<String, Object>	analyticModelParameters	= SpreadsheetUtilities.getAnalyticModel(pathMarketData, dateString);

			// Create the analytic model
			AnalyticModelInterface analyticModel	= ModelFactory.createAnalyticModel(analyticModelParameters);

			// Print the calibration results
			XSSFSheet sheetModel	= workbook.getSheet("Model");
			if(sheetModel == null) sheetModel	= workbook.createSheet("Model");
			// The row counter restarts at zero for every date, which makes the rows reused and the
			// blocks line up side by side rather than stacking.
			int sheetModelRowNum		= 0;

			// Print the volatilities and the calibration results
			@SuppressWarnings("unchecked")
			ArrayList< Map<String, Object> >	volatilitySurfaces	= (ArrayList<Map<String, Object>>) analyticModelParameters.get("capletVolatilities");
			// Each caplet volatility surface takes one row: its name, its calibration RMS
			// accuracy, then its calibration parameters starting two columns to the right. A
			// missing "capletVolatilities" entry or a null accuracy throws NullPointerException.
			for(Map<String, Object> volatilitySurface : volatilitySurfaces) {
				// On later business dates the row already exists from the first date and is
				// reused, so each date's block sits beside the previous one at a larger
				// columnOffset. The row counter advances in both branches.
				Row	row	= sheetModel.getRow(sheetModelRowNum) != null ? (sheetModel.getRow(sheetModelRowNum++)) : sheetModel.createRow(sheetModelRowNum++);

				row.createCell(columnOffset+0).setCellValue((String) volatilitySurface.get("name"));
				row.createCell(columnOffset+1).setCellValue((Double) volatilitySurface.get("calibration.accuracy rms(avg(lognormalvolatility)")); 

				double[] calibrationParameters = (double[]) volatilitySurface.get("calibration.parameters");
				for(int i=0; i<calibrationParameters.length; i++) {
					row.createCell(columnOffset+2+i).setCellValue(calibrationParameters[i]);     
				}
			}

			// Read additional issuer curves to property and store them in the model.
			Map<String, DiscountCurveInterface> issuerCurves	= SpreadsheetUtilities.createDiscountCurveForProductID(new File(issuerCurvesFileName), "OOS");
			for(DiscountCurveInterface discountCurve : issuerCurves.values()) {
				// The curves are added before the currency loop, so every currency's LIBOR model
				// and valuation receive the analytic model including all issuer curves. The result
				// of addCurves is reassigned, adding one curve per call.
				analyticModel = analyticModel.addCurves(new CurveInterface[] { discountCurve });
			}

			for (String currency : currencies) {
				System.out.println("Valuing currency " + currency + " for date " + dateString);

				// Creation of model configuration needs to be currency dependent (since it contains a definitiion of the numeraire as well).
				// Read market data and create analytic model
				String		modelConfig				= modelConfigPrefix+" - "+currency+".xlsx";
				// The configuration file is pathMarketData + prefix + " - " + currency + ".xlsx",
				// e.g. a prefix followed by " - GBP.xlsx".
				String			modelConfigFileName	= pathMarketData + modelConfig;
				File	model					= new File(modelConfigFileName);
				Map<String, Object>	modelParameters	= SpreadsheetUtilities.createModelParameters(model);
				String		currencyNumeraire	= (String) modelParameters.get("numeraire.currency");
				// A mismatch throws an AssertionError, which ends the whole run with no output
				// file written.
				Assert.assertTrue(currency.equals(currencyNumeraire));		// Just to double-check that everything is in the same currency.

				// Create LIBOR market model
				modelParameters.putAll(analyticModelParameters);
				// putAll overwrites, so any key present in both maps takes the value from the
				// analytic model parameters, not the currency's model configuration.
				LIBORModelMonteCarloSimulationInterface liborMarketModel	= ModelFactory.createLIBORMarketModel(analyticModel, modelParameters);


				Map<String, Map<String, Object>>	resultsForCurrency = ValuationFactory.getValuesFor(productMaps, dateString, currency, fixingFileName, issuerCurvesFileName, analyticModel, liborMarketModel);

				for(Map.Entry<String, Map<String, Object>> result : resultsForCurrency.entrySet()) {
					String			productID			= result.getKey();
					Map<String, Object>		productResult		= result.getValue();

					// A value from any currency is stored and replaces whatever an earlier currency
					// left for this product, unless it is NaN and the earlier value is valid, while
					// a result without value is stored only if nothing is there yet. A later
					// failure therefore never overwrites an earlier success, and among several
					// valid values the last currency processed wins.
					Double value = productResult != null ? (Double) productResult.get("value") : null;
					Double previousValue = results.containsKey(productID) ? (Double) results.get(productID).get("value") : null;
					if(value != null && !(value.isNaN() && previousValue != null && !previousValue.isNaN())) {
						// We have a valid value, take it.
						results.put(productID, productResult);
					} else if(!results.containsKey(productID)) {
						// We do not have a valid value and we don't have a previous one. Store the result with a remark.
						String		remark	= (String) (productResult != null ? productResult.get("remark") : "");
						if(remark == null) remark = "";
						// The stored entry then carries only the remark and no value, so it is
						// counted as failed below.
						if(productResult == null) productResult = new HashMap<String, Object>();
						productResult.put("remark", remark + " - No appropriate model/market data.");

						results.put(productID, productResult);
					}
				}

			}

			XSSFSheet	sheet	= workbook.getSheet("Results");
			if(sheet == null) sheet	= workbook.createSheet("Results");
			int rownum	= 0;

			// Print the market data set
			Row	row	= sheet.getRow(rownum) != null ? (sheet.getRow(rownum++)) : sheet.createRow(rownum++);
			row.createCell(columnOffset+0).setCellValue("Market Data:");
			row.createCell(columnOffset+1).setCellValue(dateString);

			// Add an empty line
			row	= sheet.getRow(rownum) != null ? (sheet.getRow(rownum++)) : sheet.createRow(rownum++);

			// Stop the valuation timer
			long timeEnd = System.nanoTime();


			// Number of products having a valid (non-NaN) value.
			int numberOfProductValued = 0;
			for(Map.Entry<String, Map<String, Object>> result : results.entrySet()) {
				// A null or NaN value counts as failed; only finite and infinite doubles count as
				// valued.
				if(result.getValue().get("value") != null && !Double.isNaN((Double) result.getValue().get("value"))) {
					numberOfProductValued++;
				}
			}

			System.out.println("\n");

			// Print a benchmarking measures
			double timeSecondsProductRead			= (timeProductReadingEnd - timeProductReadingStart)/1000.0/1000.0/1000.0;
			// The total covers model creation, calibration, valuation of all currencies and result
			// merging, minus the product reading. For example, 12.5 s total with 0.5 s reading
			// gives 12.0 s.
			double calculationTimeSeconds			= (timeEnd-timeStart)/1000.0/1000.0/1000.0 - timeSecondsProductRead;

			System.out.println("Reading of "									+ results.size() + " products required " + formatterDec3.format(timeSecondsProductRead) + " seconds (" + formatterDec3.format(timeSecondsProductRead/results.size()) + " sec/product).");
			System.out.println("Valuation of "									+ numberOfProductValued + " products required " + formatterDec3.format(calculationTimeSeconds) + " seconds (" + formatterDec3.format(calculationTimeSeconds/numberOfProductValued) + " sec/product).");
			System.out.println("Number of products valued...: "				+ numberOfProductValued);
			System.out.println("Number of products failed...: "				+ (results.size()-numberOfProductValued));
			System.out.println("Total.......................: "				+ results.size());

			// Results are written at the current columnOffset, and the offset then grows by 45 for
			// the next date, so one date's block must stay within 45 columns.
			SpreadsheetUtilities.writeResults(results, sheet, columnOffset);

			// Column offset for the concatenated result of all business dates.
			columnOffset += 45;
		}

		// Write the results file
		FileOutputStream	stream	= new FileOutputStream("spreadsheets/" + outputFile);
		// The workbook is written once, after all dates, into the "spreadsheets" directory
		// relative to the working directory, which must already exist.
		workbook.write(stream);
		stream.close();
	}


	/**
	 * Values all products in the directory for one date and one model configuration. The currency
	 * is taken from the configuration's numeraire rather than passed in, and the results come
	 * straight from ValuationFactory.
	 */
	public static Map<String, Map<String, Object>> getValuesFor(String productDirectory, String pathMarketData, String dateString, String	fixingFileName, String issuerCurvesFileName,	String modelConfig)
			throws Exception {

		DecimalFormat formatterDec3 = new DecimalFormat("0.000");

		// Read coupon fixing file
		// Start the timer.
		long timeStart = System.nanoTime();

		// Parsing of the date
		int year		= Integer.valueOf(dateString.substring(0,4));
		int month		= Integer.valueOf(dateString.substring(4,6))-1;
		int day			= Integer.valueOf(dateString.substring(6,8));
		@SuppressWarnings("unused")
		GregorianCalendar	gregorianCalendarCurrentDate	= new GregorianCalendar(year, month, day);

		// Read the coupon fixing table.
		SpreadsheetUtilities.getCouponFixings(new File(fixingFileName));

		// Stop the timer.
		long timeEnd = System.nanoTime();
		long timeReadFixing = timeEnd-timeStart;

		//****************************************************************************
		//**** Reading products
		//****************************************************************************
		// Start the timer.
		timeStart = System.nanoTime();

		logger.info("Reading products.");

		// Start of looping over all products
		File products						= new File(productDirectory);
		// listFiles returns null when the path is not a readable directory, which makes this line
		// throw NullPointerException.
		ArrayList<File> files				= new ArrayList<File>(Arrays.asList(products.listFiles()));

		// Products are kept in a HashSet of maps, so two files with equal parameter maps yield a
		// single product.
		Set<Map<String, Object>>	productMaps	= new HashSet<Map<String, Object>>();
		for (File file : files) {
			String fileName					= file.getName();

			// Skip files starting with ~$<filename.xlsx>, which are hidden temporay files, which by content is not an XLSX.
			if(fileName.endsWith(".xlsx") && !fileName.startsWith("~$")) {
				// A product file that fails to read is logged and skipped, and the remaining files
				// are still read.
				try {
					Map<String, Object> productParameters	= SpreadsheetUtilities.getProductParametersFromSheet(file);

					productMaps.add(productParameters);
				} catch (Exception e) {
					logger.severe("Failed to read " + fileName + ". " +  e.getMessage());
				}
			}
		}

		// Stop the timer.
		timeEnd = System.nanoTime();
		long timeProductRead = timeEnd-timeStart;


		//****************************************************************************
		//**** Creating models
		//****************************************************************************
		// Start the timer.
		timeStart = System.nanoTime();
		// Read market data and create analytic model
		String			modelConfigFileName	= pathMarketData + modelConfig;
		File	model			= new File(modelConfigFileName);
		Map<String, Object>	modelParameters	= SpreadsheetUtilities.createModelParameters(model);
		String		currency		= (String) modelParameters.get("numeraire.currency");

		// Create the analytic model
		Map<String, Object>	analyticModelParameters	= SpreadsheetUtilities.getAnalyticModel(pathMarketData, dateString);
		AnalyticModelInterface analyticModel	= ModelFactory.createAnalyticModel(analyticModelParameters);

		// Create LIBOR market model
		modelParameters.putAll(analyticModelParameters);
		// Here the LIBOR model is created before the issuer curves are added below, so only the
		// valuation call receives the analytic model that includes them.
		LIBORModelMonteCarloSimulationInterface liborMarketModel	= ModelFactory.createLIBORMarketModel(analyticModel, modelParameters);

		// Read additional issuer curves to property and store them in the model.
		Map<String, DiscountCurveInterface> issuerCurves	= SpreadsheetUtilities.createDiscountCurveForProductID(new File(issuerCurvesFileName), "OOS");
		for(DiscountCurveInterface discountCurve : issuerCurves.values()) {
			analyticModel = analyticModel.addCurves(new CurveInterface[] { discountCurve });
		}

		// Stop the timer.
		timeEnd = System.nanoTime();
		long timeModelCreation = timeEnd-timeStart;


		//****************************************************************************
		//**** Product valuation
		//****************************************************************************
		// Start the timer.
		timeStart = System.nanoTime();
		Map<String, Map<String, Object>>	results = ValuationFactory.getValuesFor(productMaps, dateString, currency, fixingFileName, issuerCurvesFileName, analyticModel, liborMarketModel);
		// Stop the timer.
		timeEnd = System.nanoTime();
		long timeValuation	= timeEnd-timeStart;
		//****************************************************************************
		//**** Performance statistics
		//****************************************************************************
		// Start the timer.
		timeStart = System.nanoTime();
		System.out.println("\n\nPerformance statistics:");
		System.out.println("Reading fixing table.........:" + formatterDec3.format(timeReadFixing/1000.0/1000.0/1000.0) + " sec.");
		System.out.println("Reading products............:" + formatterDec3.format(timeProductRead/1000.0/1000.0/1000.0) + " sec.");
		System.out.println("Creating models..............:" + formatterDec3.format(timeModelCreation/1000.0/1000.0/1000.0) + " sec.");
		System.out.println("Valuating product............:" + formatterDec3.format(timeValuation/1000.0/1000.0/1000.0) + " sec.");

		// Print some statistics
		long numberOfValuationsSuccess = 0;
		for(Map.Entry<String, Map<String, Object>> result : results.entrySet()) {
			String			productID			= result.getKey();
			Map<String, Object>		productResult		= result.getValue();

			// Only non-null, non-NaN values count as successful valuations.
			if(productResult != null && productResult.get("value") != null && !Double.isNaN((Double) productResult.get("value")))	numberOfValuationsSuccess++;
		}
		System.out.println("Number of product valued.....:" + numberOfValuationsSuccess);

		return results;
	}

}
