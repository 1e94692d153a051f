/*
 * Reads Excel workbooks through Apache POI into nested maps of model, market-data and product
 * parameters, builds discount and forward curves from sheet cells, and writes valuation results
 * back into a sheet. Market data flows from getAnalyticModel, which scans per-type directories and
 * hands each matching file to the index-curve, caplet or swaption reader. Those readers are built
 * on the generic key-value, table and date-value readers, and each reader call opens its own
 * workbook from the file. Product term sheets are read from fixed cell positions, one file at a
 * time or in parallel for a whole directory. The static DateFormat instances are shared by all
 * callers, and parsing and formatting with them happens while holding the lock on dateFormat.
 */
package net.mellelor.applications.spreadsheets;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.model.curves.Curve;
import net.mellelor.marketdata.model.curves.DiscountCurve;
import net.mellelor.marketdata.model.curves.DiscountCurveFromProductOfCurves;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveNelsonSiegelSvensson;
import net.mellelor.marketdata.model.curves.ForwardCurve;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveNelsonSiegelSvensson;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarExcludingTARGETHolidays;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConvention_ACT_360;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This class encapsulates code to read terms and conditions from an Excel sheet.
 *
 */
public class SpreadsheetUtilities {

	/**
	 * Number of decimal places kept for values of "Double" columns in getKeyValueTableFromSheet,
	 * rounded half up.
	 */
	private static int roundingDigits = 8;
	/**
	 * Output pattern for every date string produced here; it is also published to callers under
	 * "config.dateFormat".
	 */
	private static String dateFormatPattern = "yyyy-MM-dd";
	private static DateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
	private static DateFormat dateFormatAlt1 = new SimpleDateFormat("dd-MMM-yyyy");	// 21-Dec-2018
	private static DateFormat dateFormatAlt2 = new SimpleDateFormat("dd-MM-yyyy");	// 21-12-2018
	private static DateFormat dateFormatAlt3 = new SimpleDateFormat("MM/dd/yy");	// 12/21/18
	/**
	 * Input formats tried in this order by getAsDateString; the first format that parses the text
	 * decides the date.
	 */
	private static DateFormat[] dateFormats = new DateFormat[] {dateFormat, dateFormatAlt1, dateFormatAlt2, dateFormatAlt3};
	static {
		// Strict, so that a day-first date such as 21-12-2018 is left to dateFormatAlt2.
		dateFormat.setLenient(false);
	}

	/**
	 * Combines the key-value pairs of the sheet "model parameters" with the pairs of the sheet
	 * "correlation model", nested under "correlationModel". A key of that name in the first sheet
	 * is replaced by the nested map.
	 */
	public static Map<String, Object> createModelParameters(File file)
			throws IOException, CalculationException {
		Map<String, Object> modelParameters = getModelParametersFromSheet(file);

		Map<String, Object> correlationParameters = getKeyValuePropertiesFromSheet(file, "correlation model", 0, 0);

		modelParameters.put("correlationModel", correlationParameters);

		return modelParameters;
	}

	/**
	 * Builds the market-data part of an analytic model from three subdirectories of path: curves,
	 * capletvolatilities and swaptionvolatilities. path is joined to each directory name by plain
	 * string concatenation, so it must already end with a separator. Each result key is present
	 * only when its directory lists at least one entry; a missing or empty directory only logs a
	 * warning.
	 */
	public static Map<String, Object> getAnalyticModel(String path, String date) throws FileNotFoundException, IOException {

		Map<String, Object> modelParameters = new HashMap<String, Object>();

		Logger logger = Logger.getLogger("net.mellelor.applications");

		// Get curves
		File indexCurveDirectory = new File(path + "curves");
		// listFiles returns null when the path is not a directory, which is then reported as a
		// missing directory.
		File[] indexCurveFiles = (indexCurveDirectory != null ? indexCurveDirectory.listFiles() : null);
		if(indexCurveFiles != null && indexCurveFiles.length > 0 ) {
			ArrayList<Map<String, Object>> indexCurves = new ArrayList<Map<String, Object>>();
			for(File indexCurveFile : indexCurveFiles) {
				// ignore temporary/hidden files
				if(indexCurveFile.getName().endsWith(date+".xlsx") && !indexCurveFile.getName().startsWith("~$")) {
					Map<String, Object> indexCurve = getIndexCurveProperties(indexCurveFile);
					indexCurves.add(indexCurve);
					logger.info("Read curve " + indexCurveFile.getName() + ".");
				}
			}
			// The key is set even if no file matched the date, in which case the list is empty.
			modelParameters.put("curves", indexCurves);
		}
		else {
			logger.warning("No or empty directory curves found.");
		}

		// Get caplet volatilities
		File capletVolatilitiesDirectory = new File(path + "capletvolatilities");
		File[] capletVolatilitiesFiles = (capletVolatilitiesDirectory != null ? capletVolatilitiesDirectory.listFiles() : null);
		if(capletVolatilitiesFiles != null && capletVolatilitiesFiles.length > 0) {
			ArrayList<Map<String, Object>> volatilitySurfaceParametersList = new ArrayList<Map<String, Object>>();
			for(File capletVolatilitiesFile : capletVolatilitiesFiles) {
				// ignore temporary/hidden files
				if(capletVolatilitiesFile.getName().endsWith(date+".xlsx") && !capletVolatilitiesFile.getName().startsWith("~$")) {
					Map<String, Object> volatilitySurfaceParameters = getCapletVolatilitySurfaceProperties(capletVolatilitiesFile);
					volatilitySurfaceParametersList.add(volatilitySurfaceParameters);
					logger.info("Read caplet volatility " + capletVolatilitiesFile.getName() + ".");
				}
			}
			modelParameters.put("capletVolatilities", volatilitySurfaceParametersList);
		}
		else {
			logger.warning("No or empty directory capletvolatilities found.");
		}

		// Get swaption volatilities
		File swaptionVolatilitiesDirectory = new File(path + "swaptionvolatilities");
		File[] swaptionVolatilitiesFiles = (swaptionVolatilitiesDirectory != null ? swaptionVolatilitiesDirectory.listFiles() : null);
		if(swaptionVolatilitiesFiles != null && swaptionVolatilitiesFiles.length > 0 ){
			ArrayList<Map<String, Object>> volatilitySurfaceParametersList = new ArrayList<Map<String, Object>>();
			for(File swaptionVolatilitiesFile : swaptionVolatilitiesFiles) {
				// ignore temporary/hidden files
				if(swaptionVolatilitiesFile.getName().endsWith(date+".xlsx") && !swaptionVolatilitiesFile.getName().startsWith("~$")) {
					Map<String, Object> volatilitySurfaceParameters = getSwaptionVolatilitySurfaceProperties(swaptionVolatilitiesFile);
					volatilitySurfaceParametersList.add(volatilitySurfaceParameters);
					logger.info("Read swaption volatility " + swaptionVolatilitiesFile.getName() + ".");
				}
			}
			modelParameters.put("swaptionVolatilities", volatilitySurfaceParametersList);
		}
		else {
			logger.warning("No or empty directory swaptionvolatilities found.");
		}

		return modelParameters;
	}

	/**
	 * Builds a forward curve from one sheet. The header pairs in columns D and E select the
	 * construction by their "type" entry.
	 */
	public static ForwardCurveInterface getForwardCurveFromSheet(File file, String sheetName) throws FileNotFoundException, IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = workbook.getSheet(sheetName);

		// The header table starts at row 0 in columns D/E, so columns A and B stay free for curve
		// data. "tenor" must be a plain number and "reference date" a date-formatted cell,
		// otherwise the casts below fail.
		Map<String, Object> curveProperties = getKeyValuePropertiesFromSheet(file, sheetName, 0, 3);
		String name = (String)curveProperties.get("name");
		double tenor = (Double)curveProperties.get("tenor");
		String tenorCode = (String)curveProperties.get("tenor code");
		String type = (String)curveProperties.get("type");
		Calendar referenceDate = new GregorianCalendar();
		referenceDate.setTime((Date)curveProperties.get("reference date"));

		if(type.equals("ForwardCurveFromDiscountFactors")) {

			// Get discount factor pairs
			ArrayList<Double> times = new ArrayList<Double>();
			ArrayList<Double> values = new ArrayList<Double>();
			// Every row of the sheet is scanned, including the rows that also carry the header
			// pairs in columns D/E.
			for(Iterator<Row> rowIterator = sheet.rowIterator(); rowIterator.hasNext();) {
				Row row = rowIterator.next();

				// Rows with text in column A, such as a header, are skipped. Every other row needs
				// numeric cells in columns A and B.
				if(row.getCell(0).getCellType() == Cell.CELL_TYPE_STRING) continue;

				times.add(row.getCell(0).getNumericCellValue());
				values.add(row.getCell(1).getNumericCellValue());
			}

			// The lists are unboxed into primitive arrays in sheet order; times and values stay
			// index-aligned because each row adds to both.
			return ForwardCurve.createForwardCurveFromDiscountFactors(name, ArrayUtils.toPrimitive(times.toArray(new Double[0])), ArrayUtils.toPrimitive(values.toArray(new Double[0])), tenor);
		}
		else if(type.equals("DiscountCurveNelsonSiegelSvensson") || type.equals("ForwardCurveNelsonSiegelSvensson")) {

			// The six Nelson-Siegel-Svensson parameters are read from B2:B7, that is row indices 1
			// to 6 of column 1.
			double[] parameter = new double[6];
			for(int i=0; i<parameter.length; i++) {
				parameter[i] = sheet.getRow(1 + i).getCell(1).getNumericCellValue();
			}

			// Both Nelson-Siegel-Svensson type names lead to the same forward curve. It uses a
			// TARGET-holiday business-day calendar, modified-following date rolling and ACT/360
			// day counting.
			return new ForwardCurveNelsonSiegelSvensson(name, referenceDate, tenorCode, new BusinessdayCalendarExcludingTARGETHolidays(),	BusinessdayCalendarInterface.DateRollConvention.MODIFIED_FOLLOWING, new DayCountConvention_ACT_360(), parameter, 0.999315537303217);
		}
		else {
			// Any other type, including a differently cased name, is rejected here because equals
			// is case-sensitive.
			throw new IllegalArgumentException("Unkown forward curve type " + type + ".");
		}
	}

	/**
	 * Get a single key-value table from the given sheet.
	 *
	 * @param file Input file.
	 * @param sheetName The name of sheet to query.
	 * @param rowIndex Starting row index of relevant key-value data.
	 * @param columnStart First column of table.
	 * @param columnEnd Last column of table.
	 * @return A map representing the properties <code>Map&lt;String,Object&gt;</code>
	 * @throws FileNotFoundException Thrown of the file is not found.
	 * @throws IOException Thrown of the file cannot be read.
	 */
	public static Map<String, Object> getKeyValueTableFromSheet(File file, String sheetName, int rowIndex, int columnStart, int columnEnd) throws FileNotFoundException, IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		Map<String, Object> properties = new HashMap<String, Object>();

		XSSFSheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> rowIterator = sheet.rowIterator();

		// Get table types
		String[] types = new String[(columnEnd - columnStart + 1)];
		while(rowIterator.hasNext()) {
			Row row = rowIterator.next();
			// Rows that POI does not store are not visited by rowIterator, so the first stored row
			// at or after rowIndex is used.
			if(row.getRowNum() < rowIndex) continue;
			for(int col = columnStart; col <= columnEnd; col++) {
				types[col - columnStart] = row.getCell(col).toString();
			}
			// Only one row is consumed for the types; the same iterator continues with the key
			// row.
			break;
		}

		// Get table keys
		String[] keys = new String[(columnEnd - columnStart + 1)];
		while(rowIterator.hasNext()) {
			Row row = rowIterator.next();
			if(row.getRowNum() < rowIndex) continue;
			for(int col = columnStart; col <= columnEnd; col++) {
				keys[col - columnStart] = row.getCell(col).toString();

				if(types[col - columnStart].equals("String"))
					properties.put(keys[col - columnStart], new ArrayList<String>());
				else if(types[col - columnStart].equals("Double"))
					properties.put(keys[col - columnStart], new ArrayList<Double>());
				else
					throw new IllegalArgumentException("Unknown type " + types[col - columnStart]);
			}
			break;
		}

		// Get table values
		while(rowIterator.hasNext()) {
			Row row = rowIterator.next();

			// validate row for completeness
			boolean isRowValid = true;
			for(int col = columnStart; col <= columnEnd; col++) {
				Cell cell = row.getCell(col);
				// A row with any missing or empty cell in the range is skipped as a whole, which
				// keeps all column lists the same length.
				if(cell == null || cell.toString().isEmpty()) isRowValid = false;
			}
			if(!isRowValid) continue;

			for(int col = columnStart; col <= columnEnd; col++) {
				Cell cell = row.getCell(col);
				Object value;

				if(types[col - columnStart].equals("String"))
					value = cell.toString();
				else if(types[col - columnStart].equals("Double")) {
					// new BigDecimal(double) keeps the exact binary value; with 8 digits,
					// 0.1234567891 becomes 0.12345679 before it is turned back into a double.
					BigDecimal bigDecimal = new BigDecimal(cell.getNumericCellValue());
					// @TODO Make BigDecimal roundings configurable
					bigDecimal = bigDecimal.setScale(roundingDigits, RoundingMode.HALF_UP); // removes excessive digits
					value = bigDecimal.doubleValue();
				}
				else
					throw new IllegalArgumentException("Unknown type " + types[col - columnStart]);

				// The list was created in the key loop for this key. Two columns with the same key
				// would share one list.
				ArrayList<Object> values = ((ArrayList<Object>)properties.get(keys[col - columnStart]));
				values.add(value);
			}
		}

		// Convert from array list to typed array
		for(int col = columnStart; col <= columnEnd; col++) {
			String key = keys[col - columnStart];
			if(types[col - columnStart].equals("String")) {
				properties.put(key, ((ArrayList<Object>)properties.get(key)).toArray(new String[0]));
			}
			else if(types[col - columnStart].equals("Double")) {
				properties.put(key, ((ArrayList<Object>)properties.get(key)).toArray(new Double[0]));
			}
			else
				throw new IllegalArgumentException("Unknown type " + types[col - columnStart]);
		}
		return properties;
	}

	/**
	 * Get a key-value property list from the given sheet.
	 * The sheet has parameters in two columns: key and value.
	 * Cells are read beginning at row index rowIndex+0
	 *
	 * @param file Input file.
	 * @param sheetName The name of sheet to query.
	 * @param rowIndex Starting row index of relevant key-value data.
	 * @param column Column index of the key-value item. Key in column 'column', value in column 'column+1'.
	 * @return A map representing the properties <code>Map&lt;String,Object&gt;</code> for the given XLSX file.
	 * @throws FileNotFoundException Thrown of the file is not found.
	 * @throws IOException Thrown of the file cannot be read.
	 */
	public static Map<String, Object> getKeyValuePropertiesFromSheet(File file, String sheetName, int rowIndex, int column) throws FileNotFoundException, IOException {
		// Reads two-column pairs starting at rowIndex: the key's text from column "column" and the
		// typed value from the next column. Rows without a key cell, with an empty key or without
		// a value cell are skipped.
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		Map<String, Object> properties = new HashMap<String, Object>();

		// Get the given sheet
		XSSFSheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> rowIterator = sheet.rowIterator();
		for(;rowIterator.hasNext();) {
			Row row = rowIterator.next();

			// Rows above rowIndex are skipped, not excluded by the iterator, so the whole sheet is
			// still walked.
			if(row.getRowNum() < rowIndex) continue;

			if(row.getCell(column+0) == null) continue;
			String key = row.getCell(column+0).toString();
			if(key.isEmpty()) continue;

			Cell cell = row.getCell(column+1);
			if(cell == null) continue;

			Object value = null;
			// Same cell-to-object mapping as getObjectFromCell: date-formatted numbers become
			// Date, other numbers Double, text and blank cells String, booleans Boolean. Error
			// cells throw.
			switch(cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
			case Cell.CELL_TYPE_FORMULA:
				// For a formula cell, the cached numeric result is read and, like a number, turned
				// into a Date when the cell has a date format.
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					value = cell.getDateCellValue();
				}
				else {
					value = cell.getNumericCellValue();
				}
				break;
			case Cell.CELL_TYPE_STRING:
			case Cell.CELL_TYPE_BLANK:
				value = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				value = cell.getBooleanCellValue();
				break;
			default:
				throw new IllegalArgumentException("Unsupported cell type.");
			}

			// A key that appears again further down replaces the earlier value.
			properties.put(key, value);
		}
		return properties;
	}

	/**
	 * Reads the "Index Curve" sheet. Its header pairs (columns A/B from row 0) must contain a text
	 * "type" and, for the three known types, a text "forwardsType", or the casts and
	 * equalsIgnoreCase calls fail. Further tables start at row 2 in columns D/E, G/H and J/K,
	 * depending on the type.
	 */
	public static Map<String, Object> getIndexCurveProperties(File file) throws FileNotFoundException, IOException {
		Map<String, Object> indexCurveProperties = getKeyValuePropertiesFromSheet(file, "Index Curve", 0, 0);

		if(((String)indexCurveProperties.get("type")).equalsIgnoreCase("indexCurve")) {
			if(((String)indexCurveProperties.get("forwardsType")).equalsIgnoreCase("annualizedZeroCouponRate")) {
				// Get index forwards
				Map<Date, Double> zeroRateMap = getKeyValueDateDoubleFromSheet(file, "Index Curve", 2, 3);
				indexCurveProperties.put("indexForwards", zeroRateMap);
			}
			else {
				// Get index parameters (mostly NSS)
				Map<String, Object> indexParameters = getKeyValuePropertiesFromSheet(file, "Index Curve", 2, 3);
				indexCurveProperties.put("indexParameters", indexParameters);
			}
			// Get index levels
			Map<Date, Double> indexLevels = getKeyValueDateDoubleFromSheet(file, "Index Curve", 2, 6);
			indexCurveProperties.put("indexFixings", indexLevels);

			// Get seasonality
			Map<String, Object> seasonalFactors = getKeyValuePropertiesFromSheet(file, "Index Curve", 2, 9);
			indexCurveProperties.put("seasonalFactors", seasonalFactors);
		}
		else if(((String)indexCurveProperties.get("type")).equalsIgnoreCase("forwardCurve")) {
			if(((String)indexCurveProperties.get("forwardsType")).equalsIgnoreCase("nss")) {
				// Get index parameters (mostly NSS)
				Map<String, Object> indexParameters = getKeyValuePropertiesFromSheet(file, "Index Curve", 2, 3);
				indexCurveProperties.put("indexParameters", indexParameters);
			}
		}
		else if(((String)indexCurveProperties.get("type")).equalsIgnoreCase("discountCurve")) {
			if(((String)indexCurveProperties.get("forwardsType")).equalsIgnoreCase("nss")) {
				// Get curve parameters (mostly NSS)
				Map<String, Object> indexParameters = getKeyValuePropertiesFromSheet(file, "Index Curve", 2, 3);
				indexCurveProperties.put("indexParameters", indexParameters);
			}
		}
		return indexCurveProperties;
	}

	/**
	 * Header pairs come from columns A/B of "Cap Volatility"; ATM volatilities are nested under
	 * "volatilitiesATM", read from columns D/E starting at row 3.
	 */
	public static Map<String, Object> getCapletVolatilitySurfaceProperties(File file) throws FileNotFoundException, IOException {
		Map<String, Object> capVolatilityProperties = getKeyValuePropertiesFromSheet(file, "Cap Volatility", 0, 0);

		// Get ATM caplet table
		Map<String, Object> atmVols = getKeyValuePropertiesFromSheet(file, "Cap Volatility", 3, 3);
		capVolatilityProperties.put("volatilitiesATM", atmVols);

		return capVolatilityProperties;
	}

	public static Map<String, Object> getSwaptionVolatilitySurfaceProperties(File file) throws FileNotFoundException, IOException {
		Map<String, Object> swaptionVolatilityProperties = new HashMap<String, Object>();
		try {
			swaptionVolatilityProperties.putAll(getKeyValuePropertiesFromSheet(file, "Swaption Volatility", 0, 0));

			// Get caplet parameters
			swaptionVolatilityProperties.putAll(getKeyValueTableFromSheet(file, "Swaption Volatility", 0, 3, 8));
		}
		catch(Exception e) {
			// try legacy sheet name
			swaptionVolatilityProperties = new HashMap<String, Object>();
			swaptionVolatilityProperties.putAll(getKeyValuePropertiesFromSheet(file, "Swaption vol", 0, 0));

			// Get caplet parameters
			swaptionVolatilityProperties.putAll(getKeyValueTableFromSheet(file, "Swaption vol", 0, 3, 8));
		}

		return swaptionVolatilityProperties;
	}

	/**
	 * Reads date-to-number pairs: the key cell's date value in column "column" and the number in
	 * the next column, from rowIndex on.
	 */
	public static Map<Date, Double> getKeyValueDateDoubleFromSheet(File file, String sheetName, int rowIndex, int column) throws FileNotFoundException, IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		Map<Date, Double> properties = new HashMap<Date, Double>();

		// Get the given sheet
		XSSFSheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> rowIterator = sheet.rowIterator();
		for(;rowIterator.hasNext();) {
			Row row = rowIterator.next();

			if(row.getRowNum() < rowIndex) continue;

			if(row.getCell(column+0) == null) continue;
			// A blank key cell gives a null date, and such rows are skipped.
			Date key = row.getCell(column+0).getDateCellValue();
			if(key == null) continue;

			Cell cell = row.getCell(column+1);

			// The value cell must exist and hold a plain, not date-formatted number; a date or
			// text value would make this cast fail.
			Double value = (Double)getObjectFromCell(cell);
			properties.put(key, value);
		}
		return properties;
	}

	/**
	 * Converts a cell to Date, Double, String or Boolean by its type. Blank cells give their
	 * string value, and a null cell is not accepted.
	 */
	static Object getObjectFromCell(Cell cell) {
		Object value = null;
		switch(cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
		case Cell.CELL_TYPE_FORMULA:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				value = cell.getDateCellValue();
			}
			else {
				value = cell.getNumericCellValue();
			}
			break;
		case Cell.CELL_TYPE_STRING:
		case Cell.CELL_TYPE_BLANK:
			value = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			value = cell.getBooleanCellValue();
			break;
		default:
			throw new IllegalArgumentException("Unsupported cell type.");
		}
		return value;
	}

	private static Map<String, Object> getModelParametersFromSheet(File file) throws FileNotFoundException, IOException {

		return getKeyValuePropertiesFromSheet(file, "model parameters" , 0, 0);
	}

	/**
	 * Reads one product term sheet from the first sheet of the file, using fixed positions. The
	 * layout is: scalar terms in column B with an optional manual override in column C; event rows
	 * from row 142 down; per-leg terms in rows 110 to 121, with three columns per leg. All dates
	 * come out as yyyy-MM-dd strings or "".
	 */
	public static Map<String, Object> getProductParametersFromSheet(File file) throws FileNotFoundException, IOException, ParseException {
		Logger logger = Logger.getLogger("net.mellelor.applications");

		Boolean isSpecial = false;

		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = workbook.getSheetAt(0);
		Map<String, Object> productParameters = new HashMap<String, Object>();

		// Set date format for this file.
		productParameters.put("config.dateFormat", dateFormatPattern);

		// Get ISIN
		String isin = sheet.getRow(13).getCell(1).getStringCellValue();
		if(isin.isEmpty()) {
			// Removes the five characters of ".xlsx", so a file "ABC123.xlsx" yields the ISIN
			// "ABC123".
			String filename = file.getName().substring(0, file.getName().length()-5);
			logger.warning(file.getName() + ": ISIN missing is field B14 of " + file.getName() + ".");
			isin = filename;
		}
		productParameters.put("isin", isin);

		// Get issuer
		String issuerCurve = isin; // default
		// The issuer curve name is only taken from B93 when A93 reads exactly "issuerCurve";
		// otherwise the ISIN is used.
		if(sheet.getRow(92).getCell(0).toString().equals("issuerCurve"))
			issuerCurve	= sheet.getRow(92).getCell(1).toString();
		productParameters.put("issuerCurve", issuerCurve);

		productParameters.put("listingCurrency", sheet.getRow(55).getCell(1).getStringCellValue());

		// Uses the same row as leg 1's paymentCurrency below, but without removing a "[DEFAULT]"
		// suffix.
		productParameters.put("paymentCurrency", getCellWithManualDefault(sheet.getRow(110), 1));

		productParameters.put("indexation", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(30), 1)));
		productParameters.put("notional", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(31), 1)));
		productParameters.put("redemption", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(32), 1)));

		String maturity = getCellWithManualDefault(sheet.getRow(56), 1);
		// An empty maturity passes through as ""; any other text must match one of the input
		// formats or an IllegalArgumentException is thrown.
		productParameters.put("maturity", getAsDateString(maturity));
		String maturityFinal = getCellWithManualDefault(sheet.getRow(57), 1);
		productParameters.put("maturityFinal", maturityFinal.isEmpty() ? "" : getAsDateString(maturityFinal));

		String isCallableString = getCellWithManualDefault(sheet.getRow(81), 1);
		// Only "yes" or "true", in any case, count as set; empty or other text gives false.
		Boolean isCallable = isCallableString.equalsIgnoreCase("yes") || isCallableString.equalsIgnoreCase("true");
		productParameters.put("isCallable", isCallable);

		String isExtendibleString = getCellWithManualDefault(sheet.getRow(84), 1);
		Boolean isExtendible = isExtendibleString.equalsIgnoreCase("yes") || isExtendibleString.equalsIgnoreCase("true");
		// The extendible flag is stored both as the text "true"/"false" and as a Boolean.
		productParameters.put("isExtendibleString", isExtendible.toString());
		productParameters.put("isExtendible", isExtendible);

		String isExtendibleOnDefaultString = getCellWithManualDefault(sheet.getRow(85), 1);
		Boolean isExtendibleOnDefault = isExtendibleOnDefaultString.equalsIgnoreCase("yes") || isExtendibleOnDefaultString.equalsIgnoreCase("true");
		productParameters.put("isExtendibleOnDefault", isExtendibleOnDefault);

		String isInflationString = getCellWithManualDefault(sheet.getRow(88), 1);
		Boolean isInflation = isInflationString.equalsIgnoreCase("yes") || isInflationString.equalsIgnoreCase("true");
		productParameters.put("isInflation", isInflation);

		int numberOfLegs = 0;
		ArrayList<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		// Events are read from row index 141 (Excel row 142) until column A of a row is empty.
		for(int rowIndex = 141; !sheet.getRow(rowIndex).getCell(0).toString().isEmpty(); rowIndex++) {
			// eventIndex always equals the current list size, so add(eventIndex, ...) appends.
			int eventIndex = rowIndex-141;
			Map<String, Object> event = new HashMap<String, Object>();

			XSSFRow row = sheet.getRow(rowIndex);

			// stop if type cell is empty
			String type = row.getCell(0).toString();
			if(type.isEmpty()) break;

			// A numeric column-A value is the leg number; text in column A counts as leg 0 and so
			// adds no leg.
			int legIndex = (row.getCell(0).getCellType() == Cell.CELL_TYPE_NUMERIC ? (int)row.getCell(0).getNumericCellValue() : 0);
			numberOfLegs = Math.max(legIndex, numberOfLegs);

			event.put("leg", row.getCell(0).toString());

			// Sinking
			String sinkingString = getWithoutDefaultSuffix(getCellAsStringOrEmpty(row.getCell(20))).trim();
			if(sinkingString.contains("*")) {
				// Has indexing in sinking

				Matcher matchIndexedAmount = Pattern.compile("([^\\*]+)\\s*\\*(.*)").matcher(sinkingString);
				if(!matchIndexedAmount.matches()) throw new IllegalArgumentException("Malformed sinking field: " + sinkingString);
				sinkingString = matchIndexedAmount.group(1);

				String sinkingIndexing = matchIndexedAmount.group(2);
				event.put("sinkingIndexing", sinkingIndexing);
			}

			// Resolve sinking fraction
			Matcher matchFraction = Pattern.compile("(\\d*\\.?\\d*)(\\/?)(\\d+\\.?\\d*)?").matcher(sinkingString);
			if(!matchFraction.matches()) throw new IllegalArgumentException("Malformed sinking field: " + sinkingString);

			Double sinkingAmount = null;
			if(!matchFraction.group(1).isEmpty()) {
				sinkingAmount = Double.valueOf(matchFraction.group(1));

				if(matchFraction.group(2).equals("/")) {
					// Form a/b requires a non-empty b
					if(matchFraction.group(3) == null || matchFraction.group(3).isEmpty())
						throw new IllegalArgumentException("Malformed sinking field: " + sinkingString);

					sinkingAmount /= Double.valueOf(matchFraction.group(3));
				}
			}
			event.put("sinking", sinkingAmount);

			// An explicit payment date in column H overrides the date in column D. Any event using
			// it marks the whole product as special.
			String paymentDate = getCellAsStringOrEmpty(row.getCell(7));
			if(paymentDate == null || paymentDate.isEmpty()) {
				paymentDate = getCellAsStringOrEmpty(row.getCell(3));
			}
			else {
				isSpecial = true;
			}
			event.put("paymentDate", getAsDateString(paymentDate));
			event.put("periodStartDate", getAsDateString(getCellAsStringOrEmpty(row.getCell(4))));
			event.put("periodEndDate", getAsDateString(getCellAsStringOrEmpty(row.getCell(5))));
			event.put("coupon", getWithoutDefaultSuffix(row.getCell(8).toString()));

			event.put("cap", getWithoutDefaultSuffix(row.getCell(9).toString()));
			event.put("floor", getWithoutDefaultSuffix(row.getCell(10).toString()));

			// Option fields come from these columns: V american start date, L/M call strike and
			// type, P/Q put strike and type, N/O whole-call strike and type, R/S extension strike
			// and type.
			String americanOptionStartDate = getCellAsStringOrEmpty(row.getCell(21));
			String callStrike = getWithoutDefaultSuffix(getCellAsStringOrEmpty(row.getCell(11)));
			String callType = getWithoutDefaultSuffix(getCellAsStringOrEmpty(row.getCell(12)));
			String putStrike = getWithoutDefaultSuffix(getCellAsStringOrEmpty(row.getCell(15)));
			String putType = getWithoutDefaultSuffix(getCellAsStringOrEmpty(row.getCell(16)));
			String wholeCallStrike = getWithoutDefaultSuffix(row.getCell(13).toString());
			String wholeCallType = getWithoutDefaultSuffix(row.getCell(14).toString());
			String extensionStrike = getWithoutDefaultSuffix(row.getCell(17).toString());
			String extensionType = getWithoutDefaultSuffix(row.getCell(18).toString());

			// The exercise date is the payment date, unless the call or put is American and column
			// V gives a start date.
			String optionExerciseDate = paymentDate;
			if((callType.equalsIgnoreCase("american") || putType.equalsIgnoreCase("american")) && !americanOptionStartDate.isEmpty())
				optionExerciseDate = americanOptionStartDate;

			event.put("optionExerciseDate", getAsDateString(optionExerciseDate));
			event.put("callStrike", callStrike);
			event.put("callType", callType);
			event.put("putStrike", putStrike);
			event.put("putType", putType);
			event.put("wholeCallStrike", wholeCallStrike);
			event.put("wholeCallType", wholeCallType);
			event.put("extensionStrike", extensionStrike);
			event.put("extensionType", extensionType);

			events.add(eventIndex, event);
		}
		productParameters.put("events", events);

		ArrayList<Map<String, Object>> legs = new ArrayList<Map<String, Object>>();
		// The number of legs is the highest numeric leg number in the events. Events tagged 1 and
		// 2 therefore give two legs, read from the column pairs B/C and E/F.
		for(int legNumber=0; legNumber<numberOfLegs; legNumber++) {
			Map<String, Object> leg = new HashMap<String, Object>();

			// For leg n (from 0), the default value is in column 3n+1 and the override in column
			// 3n+2 of Excel row 116.
			String fixingOffsetString = getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(115), 3*legNumber + 1));
			if(fixingOffsetString != null && !fixingOffsetString.isEmpty() && !fixingOffsetString.equalsIgnoreCase("N/A")) {
				try {
					// The sheet value is stored with the opposite sign, so "2" becomes -2.0.
					leg.put("fixingOffset", (-1) * Double.valueOf(fixingOffsetString));
				}
				catch (NumberFormatException e) {
					// An unparsable offset is only logged, and the leg then has no "fixingOffset"
					// entry.
					logger.warning(file.getName() + ": Unable to parse for fixingOffset: " + fixingOffsetString);
				}
			}

			// Coupon, payment currency and day count come from Excel rows 110, 111 and 114.
			leg.put("coupon", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(109), 3*legNumber + 1)));
			leg.put("paymentCurrency", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(110), 3*legNumber + 1)));
			leg.put("daycountConvention", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(113), 3*legNumber + 1)));

			String paymentFrequency = getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(114), 3*legNumber + 1));
			// An empty frequency leaves the key out; any other text must parse as a number or a
			// NumberFormatException stops reading the file.
			if(!paymentFrequency.isEmpty())
				leg.put("paymentFrequency", Double.valueOf(paymentFrequency));

			// Fixing method and coupon usage come from Excel rows 120 and 121.
			leg.put("fixingMethod", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(119), 3*legNumber + 1)));
			leg.put("couponUsage", getWithoutDefaultSuffix(getCellWithManualDefault(sheet.getRow(120), 3*legNumber + 1)));

			legs.add(legNumber, leg);
		}
		productParameters.put("legs", legs);

		productParameters.put("isSpecial", isSpecial);

		return productParameters;
	}

	/**
	 * Returns "" unchanged. Any other text is parsed with the formats in dateFormats and rewritten
	 * as yyyy-MM-dd. For "12/21/18", the three dash-based formats fail, MM/dd/yy parses it, and
	 * the result is "2018-12-21".
	 */
	private static Object getAsDateString(String inputString) throws ParseException {
		if(inputString.isEmpty()) return inputString;

		Date date = null;
		// All four shared formats are guarded by the one lock on dateFormat, which
		// getCellAsStringOrEmpty also holds while formatting.
		synchronized (dateFormat) {
			for (DateFormat dateFormatTest : dateFormats) {
				try {
					// A failed parse is swallowed so that the next format can be tried.
					date = dateFormatTest.parse(inputString);
				} catch (ParseException e) {}
				if (date != null)
					break;
			}
		}

		if(date == null)
			throw new IllegalArgumentException("Unsupported date format: " + inputString);

		// Formatting uses a new instance, so it needs no lock.
		return (new SimpleDateFormat(dateFormatPattern)).format(date);
	}

	/**
	 * Turns a cell into trimmed text; a null cell gives "". A date-formatted numeric cell is
	 * written as yyyy-MM-dd, so later date parsing starts from that format.
	 */
	private static String getCellAsStringOrEmpty(Cell cell) {
		if(cell == null) return "";
		if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) {
			synchronized (dateFormat) {
				Date date=cell.getDateCellValue();
				return dateFormat.format(date);
			}
		}
		return cell.toString().trim();
	}

	/**
	 * Trims the text and removes a trailing "[DEFAULT]" in any case, nine characters, so "EUR
	 * [default]" becomes "EUR".
	 */
	private static String getWithoutDefaultSuffix(String string) {
		string = string.trim();

		if(string.toUpperCase().endsWith("[DEFAULT]")) {
			string = string.substring(0, string.length()-9);
			string = string.trim();
		}

		return string;
	}

	/**
	 * Column i holds the default and column i+1 a manual override, which wins whenever it is
	 * non-empty after trimming.
	 */
	private static String getCellWithManualDefault(Row row, int i) {
		// Manual default first, fall back to default
		String overwrite = getCellAsStringOrEmpty(row.getCell(i+1));
		String value = overwrite.isEmpty() ? getCellAsStringOrEmpty(row.getCell(i)) : overwrite;

		if(value.isEmpty()) {
			Logger logger = Logger.getLogger("net.mellelor.applications");
			// The logged position is the 0-based row number and the default column i.
			logger.warning("Cell (" + row.getRowNum() + "," + i + ") is empty.");
		}

		return value;
	}

	/**
	 * Reads a product-by-date fixing grid from the first sheet. Row 0 holds the dates from column
	 * B on, and each further row holds a product ID in column A followed by numeric fixings under
	 * those dates.
	 */
	public static Map<String, Map<Date, Double>> getCouponFixings(File file) throws FileNotFoundException, IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = workbook.getSheetAt(0);
		Map<String, Map<Date, Double>> fixings = new HashMap<String, Map<Date, Double>>();

		Iterator<Row> rowIterator = sheet.rowIterator();
		// The header row is consumed here but re-read from sheet.getRow(0) for every product row
		// below.
		rowIterator.next(); // skip header row

		for(;rowIterator.hasNext();) {
			Row row = rowIterator.next();

			Cell cellProductID = row.getCell(0);

			if(cellProductID == null) continue;

			String productID = cellProductID.toString().trim();

			Map<Date, Double> fixingsForProduct = new HashMap<Date, Double>();

			// Walks the header columns until the first missing header cell, then stores the
			// product's map. A later row with the same product ID replaces the earlier map.
			for(int colIndex = 1;; colIndex++) {
				XSSFCell cellDate = sheet.getRow(0).getCell(colIndex);
				if(cellDate == null) {
					fixings.put(productID, fixingsForProduct);
					break;
				}

				// skip non-empty text header cells
				if(!cellDate.toString().isEmpty() && cellDate.getCellType() == Cell.CELL_TYPE_STRING) continue;

				Date date = sheet.getRow(0).getCell(colIndex).getDateCellValue();
				if(date == null) continue;

				Cell cell = row.getCell(colIndex);
				if(cell == null) continue;

				// Only numeric cells are taken as fixings, so text or blank entries leave that
				// date out for the product.
				if(cell.getCellType() != Cell.CELL_TYPE_NUMERIC) continue;

				Double fixing = cell.getNumericCellValue();

				fixingsForProduct.put(date, fixing);
			}
		}

		return fixings;
	}

	/**
	 * Create an issuer curve from Nelson-Siegel-Svensson parameters.
	 * The parameters are stored in the row of the given sheet whose first cell is the product ID:
	 * <ul>
	 *  <li>Columns 23 to 28 for the base discount curve.</li>
	 *  <li>Columns 12 to 17 for the spread discount curve.</li>
	 * </ul>
	 *
	 * @param fileName The file containing the spread sheets.
	 * @param sheetName The name of the spread sheet.
	 * @param productID The issuer or product ID for which we want to created the discount curve.
	 * @return An issuer specific NSS discount curve.
	 * @throws FileNotFoundException Thrown if file is not found.
	 * @throws IOException Thrown in case of IO error.
	 */
	private static DiscountCurveInterface createDiscountCurveForProductID(String fileName, String sheetName, String productID) throws FileNotFoundException, IOException {
		// Opens the named file and delegates to the File overload.
		return createDiscountCurveForProductID(new File(fileName), sheetName, productID);
	}

	/**
	 * Create an issuer curve from Nelson-Siegel-Svensson parameters.
	 * The parameters are stored in the row of the given sheet whose first cell is the product ID:
	 * <ul>
	 *  <li>Columns 23 to 28 for the base discount curve.</li>
	 *  <li>Columns 12 to 17 for the spread discount curve.</li>
	 * </ul>
	 *
	 * @param file The file containing the spread sheets.
	 * @param sheetName The name of the spread sheet.
	 * @param productID The issuer or product ID for which we want to created the discount curve.
	 * @return An issuer specific NSS discount curve.
	 * @throws FileNotFoundException Thrown if file is not found.
	 * @throws IOException Thrown in case of IO error.
	 */
	private static DiscountCurveInterface createDiscountCurveForProductID(File file, String sheetName, String productID) throws FileNotFoundException, IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = workbook.getSheet(sheetName);
		if(sheet == null) throw new IllegalArgumentException("Unknown sheet name " + sheetName + " in file " + file.getName() + ".");

		// Scans from the top and stops at the first row whose column A text equals productID.
		Iterator<Row> rowIterator = sheet.rowIterator();
		Row row = null;
		for(;rowIterator.hasNext();) {
			row = rowIterator.next();

			Cell cell = row.getCell(0);
			if(cell != null && cell.toString().equals(productID))
				break;
		}

		// After a full scan without a match, row is the last row, so the ID is checked again
		// before reading parameters.
		Cell cell = (row != null ? row.getCell(0) : null);
		if(cell==null || !cell.toString().equals(productID))	throw new IllegalArgumentException("Product ID \"" + productID + "\"not found in sheet " + file.toString());

		// Read the parameters of the specified row
		double[] parametersBaseline = new double[6];
		double[] parametersSpread = new double[6];
		// The baseline parameters come from columns X to AC and the spread parameters from columns
		// M to R of the same row.
		for(int i=0; i<6; i++) {
			parametersBaseline[i] = row.getCell(23+i).getNumericCellValue();
			parametersSpread[i] = row.getCell(12+i).getNumericCellValue();
		}

		DiscountCurveInterface curveBase = new DiscountCurveNelsonSiegelSvensson(productID + "-baseline", null, parametersBaseline, 1.0);
		DiscountCurveInterface curveSpread = new DiscountCurveNelsonSiegelSvensson(productID + "-spread", null, parametersSpread, 1.0);

		String name = productID;
		// The issuer curve combines the baseline and spread curves as a product; all three are
		// created without a reference date.
		DiscountCurveInterface curveIssuer = new DiscountCurveFromProductOfCurves(name, null, new DiscountCurveInterface[] { curveBase, curveSpread } );

		return curveIssuer;
	}

	/**
	 * Create a map of issuer curves from Nelson-Siegel-Svensson parameters.
	 * The parameters are stored in the rows of the given sheet (after two header rows):
	 * <ul>
	 *  <li>Columns 23 to 28 for the base discount curve.</li>
	 *  <li>Columns 12 to 17 for the spread discount curve.</li>
	 * </ul>
	 * Rows without parameters use the zero rates of the sheet "default baseline", if present.
	 *
	 * @param file The file containing the spread sheets.
	 * @param sheetName The name of the spread sheet.
	 * @return An Issuer - to - NSS discount curve map.
	 * @throws FileNotFoundException Thrown if file is not found.
	 * @throws IOException Thrown in case of IO error.
	 */
	public static Map<String, DiscountCurveInterface> createDiscountCurveForProductID(File file, String sheetName) throws FileNotFoundException, IOException {
		// Builds one discount curve per row of the sheet, keyed by the trimmed text in column A; a
		// later row with the same ID replaces the earlier curve.
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = workbook.getSheet(sheetName);
		if(sheet == null) throw new IllegalArgumentException("Unknown sheet name " + sheetName + " in file " + file.getName() + ".");

		// Get curve default baseline
		double[] defaultBaselineTimes = null;
		double[] defaultBaselineZeroRates = null;
		// The optional sheet "default baseline" holds one header row, then times in column A and
		// zero rates in column B.
		XSSFSheet sheetDefaultBaseline = workbook.getSheet("default baseline");
		if(sheetDefaultBaseline != null) {
			ArrayList<Double> timesAsList = new ArrayList<Double>();
			ArrayList<Double> zeroRatesAsList = new ArrayList<Double>();
			Iterator<Row> rowIterator = sheetDefaultBaseline.rowIterator();
			rowIterator.next(); // move one line down
			for(;rowIterator.hasNext();) {
				Row row = rowIterator.next();

				Cell cell = row.getCell(0);
				if(cell == null) continue;
				// Rows with a column-A cell must also have a numeric column-B cell, so that times
				// and rates stay aligned.
				timesAsList.add(cell.getNumericCellValue());
				zeroRatesAsList.add(row.getCell(1).getNumericCellValue());
			}
			defaultBaselineTimes = ArrayUtils.toPrimitive(timesAsList.toArray(new Double[0]));
			defaultBaselineZeroRates = ArrayUtils.toPrimitive(zeroRatesAsList.toArray(new Double[0]));
		}

		Map<String, DiscountCurveInterface> issuerCurves = new HashMap<String, DiscountCurveInterface>();
		Iterator<Row> rowIterator = sheet.rowIterator();
		// The issuer sheet has two header rows, and both are consumed before any data row.
		rowIterator.next(); // move one line down
		rowIterator.next(); // move one line down

		for(;rowIterator.hasNext();) {
			Row row = rowIterator.next();

			Cell cell = row.getCell(0);
			if(cell == null) continue;
			String productID = 	cell.toString().trim();

			DiscountCurveInterface discountCurve = null;

			// A non-empty column X marks a row with its own Nelson-Siegel-Svensson parameters.
			if(!row.getCell(23).toString().isEmpty()) {
				// This row contains issuer parameters

				// Read the baseline and spread parameters of the specified row
				double[] parametersBaseline = new double[6];
				double[] parametersSpread = new double[6];
				for(int i=0; i<6; i++) {
					parametersBaseline[i] = row.getCell(23+i).getNumericCellValue();
					parametersSpread[i] = row.getCell(12+i).getNumericCellValue();
				}

				DiscountCurveInterface curveBase = new DiscountCurveNelsonSiegelSvensson(productID + "-baseline", null, parametersBaseline, 1.0);
				DiscountCurveInterface curveSpread = new DiscountCurveNelsonSiegelSvensson(productID + "-spread", null, parametersSpread, 1.0);

				discountCurve = new DiscountCurveFromProductOfCurves(productID, null, new DiscountCurveInterface[] { curveBase, curveSpread } );
			}
			else if(defaultBaselineZeroRates != null) {
				// This row contains no issuer parameters. Fall back to default baseline curve.
				discountCurve = DiscountCurve.createDiscountCurveFromZeroRates(productID, null, defaultBaselineTimes, defaultBaselineZeroRates, Curve.InterpolationMethod.LINEAR, Curve.ExtrapolationMethod.CONSTANT, Curve.InterpolationEntity.LOG_OF_VALUE_PER_TIME);
			}

			// Without parameters and without a default baseline sheet, the product is left out of
			// the map.
			if(discountCurve != null) {
				issuerCurves.put(productID, discountCurve);
			}
		}

		return issuerCurves;
	}


	/**
	 * Write a map containing results to POI XSSFSheet.
	 * The modifies the given sheet.
	 *
	 * @param results Map of String to Map&lt;String,Object&gt;.
	 * @param sheet The sheet that is modified adding leafs for each entry in the given map.
	 */
	public static void writeResults(Map<String, Map<String, Object>> results, XSSFSheet sheet, final int columnOffset) {
		// Writes a header at row index 3 and one row per result below it, sorted by key. Column
		// groups start at columnOffset, columnOffset+15 and columnOffset+25, and leg coupons start
		// at columnOffset+40. Existing rows are reused, and createCell replaces any cell already
		// there.
		int rownum = 3;
		// rownum is post-incremented, so after a row is placed, rownum equals that row's 1-based
		// Excel number.
		XSSFRow row = (sheet.getRow(rownum) != null ? sheet.getRow(rownum++) : sheet.createRow(rownum++));
		row.createCell(columnOffset + 0).setCellValue("ISIN");
		row.createCell(columnOffset + 1).setCellValue("currency");
		row.createCell(columnOffset + 2).setCellValue("value (dirty)");
		row.createCell(columnOffset + 3).setCellValue("value underlying (simulated)");
		row.createCell(columnOffset + 4).setCellValue("value underlying nocapfloow (simulated)");
		row.createCell(columnOffset + 5).setCellValue("value (clean)");
		row.createCell(columnOffset + 6).setCellValue("accrued interest (T)");
		row.createCell(columnOffset + 7).setCellValue("accrued interest (T+1)");
		row.createCell(columnOffset + 8).setCellValue("current notional");
		row.createCell(columnOffset + 9).setCellValue("value underlying (analytic)");
		row.createCell(columnOffset + 10).setCellValue("value (analytic clean)");
		row.createCell(columnOffset + 11).setCellValue("value");
		row.createCell(columnOffset + 12).setCellValue("underlying names");
		row.createCell(columnOffset + 13).setCellValue("comment");
		row.createCell(columnOffset + 15 + 0).setCellValue("isAnalytic");
		row.createCell(columnOffset + 15 + 1).setCellValue("isCallable");
		row.createCell(columnOffset + 15 + 2).setCellValue("numberOfCallDatesRemaining");
		row.createCell(columnOffset + 15 + 3).setCellValue("numberOfPutDatesRemaining");
		row.createCell(columnOffset + 15 + 4).setCellValue("hasCap");
		row.createCell(columnOffset + 15 + 5).setCellValue("hasFloor");
		row.createCell(columnOffset + 15 + 6).setCellValue("isCurrentPeriodInArrears");
		row.createCell(columnOffset + 25 + 0).setCellValue("maturity");
		row.createCell(columnOffset + 25 + 1).setCellValue("maturityFinal");
		row.createCell(columnOffset + 25 + 2).setCellValue("listingCurrency");
		row.createCell(columnOffset + 25 + 3).setCellValue("paymentCurrency");
		row.createCell(columnOffset + 25 + 4).setCellValue("notional");
		row.createCell(columnOffset + 25 + 5).setCellValue("redemption");
		row.createCell(columnOffset + 25 + 6).setCellValue("isCallable");
		row.createCell(columnOffset + 25 + 7).setCellValue("isExtendible");
		row.createCell(columnOffset + 25 + 8).setCellValue("isExtendibleOnDefault");
		row.createCell(columnOffset + 25 + 9).setCellValue("isInflation");
		row.createCell(columnOffset + 25 + 12).setCellValue("calculationTime");
		row.createCell(columnOffset + 25 + 13).setCellValue("parsingTime");
		row.createCell(columnOffset + 25 + 15 + 0).setCellValue("coupon leg 1");
		row.createCell(columnOffset + 25 + 15 + 1).setCellValue("coupon leg 2");
		row.createCell(columnOffset + 25 + 15 + 2).setCellValue("coupon leg 3");

		// Results are written in ascending key order, independent of the iteration order of the
		// map.
		List<String> list = new ArrayList<String>(results.keySet());
		Collections.sort(list);

		for(String key : list) {
			Map<String,Object> result = results.get(key);

			String currency = (String)result.get("currency");
			Double valueSimulation = (Double)result.get("value");
			Double valueUnderlyingSimulation = (Double)result.get("valueUnderlyingSimulation");
			Double valueUnderlyingPlainSimulation = (Double)result.get("valueUnderlyingPlainSimulation");
			Double valueUnderlyingAnalytic = (Double)result.get("valueUnderlyingAnalytic");
			String remark = (String)result.get("remark");
			Set<String> underlyingNames = (Set<String>)result.get("underlyingNames");
			Double accruedInterest = (Double)result.get("accruedInterest");
			Double accruedInterestT1 = (Double)result.get("accruedInterest(T+1)");
			// A missing accrued interest becomes NaN, so both clean values computed from it are
			// NaN as well.
			if(accruedInterest == null) accruedInterest = Double.NaN;

			// For the first result, the row index is 4 and rownum becomes 5, which is Excel row 5.
			row = sheet.getRow(rownum) != null ? sheet.getRow(rownum++) : sheet.createRow(rownum++);

			row.createCell(columnOffset + 0).setCellValue(key);

			if(currency != null)
				row.createCell(columnOffset + 1).setCellValue(currency);

			if(valueSimulation != null) {
				// The clean value in column offset+5 is the dirty value minus the accrued interest
				// at T.
				row.createCell(columnOffset + 2).setCellValue(valueSimulation.doubleValue());
				if(accruedInterest != null)
					row.createCell(columnOffset + 5).setCellValue(valueSimulation.doubleValue() - accruedInterest.doubleValue());
				else
					row.createCell(columnOffset + 5).setCellValue(valueSimulation.doubleValue());
			}

			if(valueUnderlyingSimulation != null)
				row.createCell(columnOffset + 3).setCellValue(valueUnderlyingSimulation.doubleValue());

			if(valueUnderlyingPlainSimulation != null)
				row.createCell(columnOffset + 4).setCellValue(valueUnderlyingPlainSimulation.doubleValue());

			if(accruedInterest != null)
				row.createCell(columnOffset + 6).setCellValue(accruedInterest.doubleValue());

			if(accruedInterestT1 != null)
				row.createCell(columnOffset + 7).setCellValue(accruedInterestT1.doubleValue());

			if(result.get("currentNotional") != null)
				row.createCell(columnOffset + 8).setCellValue((Double)result.get("currentNotional"));

			if(valueUnderlyingAnalytic != null) {
				row.createCell(columnOffset + 9).setCellValue(valueUnderlyingAnalytic.doubleValue());
				if(accruedInterest != null)
					row.createCell(columnOffset + 10).setCellValue(valueUnderlyingAnalytic.doubleValue() - accruedInterest.doubleValue());
				else
					row.createCell(columnOffset + 10).setCellValue(valueUnderlyingAnalytic.doubleValue());
			}

			// The formula shows the dirty value when the clean value is not a number, or when the
			// product is inflation-linked with a current notional of exactly 100; otherwise it
			// shows the clean value.
			Cell cellFormula = row.createCell(columnOffset + 11);
			cellFormula.setCellType(XSSFCell.CELL_TYPE_FORMULA);
			// The clean value (F), isInflation (AI), current notional (I) and dirty value (C) at columnOffset 0.
			String cleanValueCell = CellReference.convertNumToColString(columnOffset + 5) + rownum;
			cellFormula.setCellFormula("IF(OR(NOT(ISNUMBER(" + cleanValueCell + ")),AND(" + CellReference.convertNumToColString(columnOffset + 25 + 9) + rownum + "," + CellReference.convertNumToColString(columnOffset + 8) + rownum + "=100))," + CellReference.convertNumToColString(columnOffset + 2) + rownum + "," + cleanValueCell + ")");

			{
				XSSFCellStyle style = sheet.getWorkbook().createCellStyle();
				style.setFillForegroundColor(new XSSFColor(new Color(128, 16, 16))); // dark red background
				style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
				Font font = sheet.getWorkbook().createFont();
				font.setColor(IndexedColors.WHITE.getIndex()); // white text color
				style.setFont(font);
				cellFormula.setCellStyle(style);
			}

			if(underlyingNames != null)
				row.createCell(columnOffset + 12).setCellValue(underlyingNames.toString());

			if(remark != null) row.createCell(columnOffset + 13).setCellValue(remark);

			// Add info
			@SuppressWarnings("unchecked")
			Map<String, Object> productInfo = (Map<String, Object>)result.get("info");
			if(productInfo != null)
			{
				// When an "info" map is present, it must contain these Boolean and Integer
				// entries. Only isCurrentPeriodInArrears may be missing and then counts as false.
				row.createCell(columnOffset + 15 + 0).setCellValue(((Boolean)productInfo.get("isAnalytic")).booleanValue());
				row.createCell(columnOffset + 15 + 1).setCellValue(((Boolean)productInfo.get("isCallable")).booleanValue());
				row.createCell(columnOffset + 15 + 2).setCellValue(((Integer)productInfo.get("numberOfCallDatesRemaining")).intValue());
				row.createCell(columnOffset + 15 + 3).setCellValue(((Integer)productInfo.get("numberOfPutDatesRemaining")).intValue());
				row.createCell(columnOffset + 15 + 4).setCellValue(((Boolean)productInfo.get("hasCap")).booleanValue());
				row.createCell(columnOffset + 15 + 5).setCellValue(((Boolean)productInfo.get("hasFloor")).booleanValue());
				row.createCell(columnOffset + 15 + 6).setCellValue(productInfo.get("isCurrentPeriodInArrears") != null && ((Boolean)productInfo.get("isCurrentPeriodInArrears")).booleanValue());
			}

			// Get product parameters
			@SuppressWarnings("unchecked")
			Map<String, Object> productParameters = (Map<String, Object>)result.get("product");
			if(productParameters != null) {
				// A present product map must hold maturity, maturityFinal, the two currencies,
				// notional, redemption and legs, or toString and the legs loop fail.
				row.createCell(columnOffset + 25 + 0).setCellValue(productParameters.get("maturity").toString());
				row.createCell(columnOffset + 25 + 1).setCellValue(productParameters.get("maturityFinal").toString());

				row.createCell(columnOffset + 25 + 2).setCellValue(productParameters.get("listingCurrency").toString());
				row.createCell(columnOffset + 25 + 3).setCellValue(productParameters.get("paymentCurrency").toString());

				row.createCell(columnOffset + 25 + 4).setCellValue(productParameters.get("notional").toString());
				row.createCell(columnOffset + 25 + 5).setCellValue(productParameters.get("redemption").toString());

				// A missing flag is written as false.
				row.createCell(columnOffset + 25 + 6).setCellValue(productParameters.get("isCallable") != null && (Boolean)productParameters.get("isCallable"));
				row.createCell(columnOffset + 25 + 7).setCellValue(productParameters.get("isExtendible") != null && (Boolean)productParameters.get("isExtendible"));
				row.createCell(columnOffset + 25 + 8).setCellValue(productParameters.get("isExtendibleOnDefault") != null && (Boolean)productParameters.get("isExtendibleOnDefault"));

				row.createCell(columnOffset + 25 + 9).setCellValue(productParameters.get("isInflation") != null && (Boolean)productParameters.get("isInflation"));

				// Timing values are written only for results with a product map, and a missing
				// time becomes NaN.
				row.createCell(columnOffset + 25 + 12).setCellValue(result.get("calculationTime") != null ? (Double)result.get("calculationTime") : Double.NaN);
				row.createCell(columnOffset + 25 + 13).setCellValue(result.get("parsingTime") != null ? (Double)result.get("parsingTime") : Double.NaN);

				@SuppressWarnings("unchecked")
				ArrayList<Map<String, Object>> legs = (ArrayList<Map<String, Object>>)productParameters.get("legs");
				// One coupon per leg is written into consecutive columns from offset+40, matching
				// the three coupon headers.
				for(int i=0; i<legs.size(); i++) {
					row.createCell(columnOffset + 25 + 15 + i).setCellValue(legs.get(i).get("coupon").toString());
				}
			}

		}

		// Sets document properties on the whole workbook, not just this sheet.
		POIXMLProperties xmlProps = sheet.getWorkbook().getProperties();
		POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
		coreProps.setCreator("mellelor lib");
		coreProps.setTitle("mellelor lib Valuation Results");
	}

	/**
	 * Reads every ".xlsx" file of the directory that does not start with "~$" as a product term
	 * sheet, on a pool of 32 threads. Each resulting map carries its "filename".
	 */
	public static Set<Map<String, Object>> getProductParametersFromDirecory(String productDirectory) throws InterruptedException, ExecutionException, FileNotFoundException {
		File products = new File(productDirectory);
		if(!products.exists()) {
			throw new FileNotFoundException(productDirectory + " does not exist.");
		}
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(products.listFiles()));

		Set<Map<String, Object>> productMaps = new HashSet<Map<String,Object>>();

		ExecutorService executor = Executors.newFixedThreadPool(32);
		Set<Future<Map<String,Object>>> futureProductMaps = new HashSet<Future<Map<String,Object>>>();

		for(File file : files) {
			String fileName = file.getName();

			// ignore temporary/hidden files
			if(fileName.endsWith(".xlsx") && !fileName.startsWith("~$")) {
				// The task captures file and fileName, which are fixed per loop pass, so each task
				// reads its own file.
				Callable<Map<String, Object>> reading = new Callable<Map<String,Object>>() {
					@Override
					public Map<String, Object> call() throws Exception {
						Map<String, Object> productParameters = null;
						try {
							productParameters = getProductParametersFromSheet(file);
						}
						catch(Exception e) {
							Logger logger = Logger.getLogger("net.mellelor.applications");
							logger.severe("Failed to read " + fileName + ". " + e.getMessage());
						}
						if(productParameters == null) productParameters = new HashMap<String, Object>();

						// The distinct file name keeps maps with otherwise equal content apart in
						// the result HashSet.
						productParameters.put("filename", fileName);
						return productParameters;
					}
				};

				futureProductMaps.add(executor.submit(reading));
			}
		}

		for(Future<Map<String,Object>> futureProductParameters : futureProductMaps) {
			// get blocks until each task is done; results end up unordered because both sets are
			// hash sets.
			productMaps.add(futureProductParameters.get());
		}

		// The pool is shut down only after every result has been collected.
		executor.shutdown();

		return productMaps;
	}
}
