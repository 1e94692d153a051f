/*
 * Runs the command-line valuation end to end on the example data and checks both what it prints
 * and the workbook it writes. capture swaps System.out for a UTF-8 buffer around Valuation.main
 * and restores it even if main throws. The main test reads the written workbook's Model and
 * Results sheets, where each valuation date fills a column block starting at 0 or at 45, and then
 * deletes the file. The other tests read a term sheet holding a day-first text date and call
 * Valuation.getValuesFor for one date and one configuration.
 */
package net.mellelor.applications.spreadsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The valuation run end to end on the example data set.
 */
public class ValuationTest {

	/**
	 * Result rows appear in this order, one per row from row 4 on.
	 */
	private static final String[] ISINS = { "US0000000086", "XS0000000011", "XS0000000029", "XS0000000037", "XS0000000045",
			"XS0000000052", "XS0000000060", "XS0000000078", "XS0000000094", "XS0000000102" };

	private static String capture(String[] args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so every print reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Valuation.main(args);
		}
		finally {
			// Restored in finally, so a failing run leaves System.out as it was.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void mainValuesBothDatesAndCurrenciesAndWritesTheResults() throws Exception {
		// Dates and currencies go comma-separated, and the last argument is the output name prefix
		// matched by the filter below.
		String printed = capture(new String[] { "spreadsheets/products/example/", "spreadsheets/marketdata/", "modelconfiguration/lmm",
				"spreadsheets/marketdata/fixings/coupon-fixings.xlsx", "spreadsheets/marketdata/issuercurves/ISSUER_CURVES_",
				"20160630,20160729", "EUR,USD", "valuationtest" });
		// Exactly one match is required, so a leftover file with the same prefix fails the count.
		File[] written = new File("spreadsheets").listFiles((directory, name) -> name.startsWith("valuationtest-[20160630, 20160729] - "));
		assertEquals(1, written.length);
		try(XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(written[0]))) {
			XSSFSheet model = workbook.getSheet("Model");
			// The second date's block starts at column 45.
			for(int offset : new int[] { 0, 45 }) {
				for(int rowIndex = 0; rowIndex < 2; rowIndex++) {
					Row row = model.getRow(rowIndex);
					// The first two rows hold the 3M caplet surfaces, each with a calibration
					// figure below 1E-3 and a positive entry five columns on.
					assertTrue(row.getCell(offset).getStringCellValue().endsWith(" 3M CAP"));
					assertTrue(row.getCell(offset+1).getNumericCellValue() < 1E-3);
					assertTrue(row.getCell(offset+5).getNumericCellValue() > 0.0);
				}
			}

			XSSFSheet results = workbook.getSheet("Results");
			assertEquals("Market Data:", results.getRow(0).getCell(0).getStringCellValue());
			// Date header of the second block.
			assertEquals("20160729", results.getRow(0).getCell(46).getStringCellValue());
			// The second date leaves the first date's product columns in place.
			assertEquals("maturity", results.getRow(3).getCell(25).getStringCellValue());
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			// US locale with exactly five decimals, to match the printed table.
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			format.setMinimumFractionDigits(5);
			format.setMaximumFractionDigits(5);
			for(int offset : new int[] { 0, 45 }) {
				assertEquals("ISIN", results.getRow(3).getCell(offset).getStringCellValue());
				for(int i=0; i<ISINS.length; i++) {
					Row row = results.getRow(4+i);
					assertEquals(ISINS[i], row.getCell(offset).getStringCellValue());
					// Each block keeps the remark at offset 13.
					String remark = row.getCell(offset+13).getStringCellValue();
					if(ISINS[i].equals("XS0000000094") || ISINS[i].equals("XS0000000102")) {
						// NaN is written as an error cell.
						assertEquals(Cell.CELL_TYPE_ERROR, row.getCell(offset+2).getCellType());
						assertTrue(remark, !remark.isEmpty());
					}
					else {
						double value = row.getCell(offset+2).getNumericCellValue();
						// Every valued product lies strictly between 80 and 120.
						assertTrue(ISINS[i] + " " + value, value > 80 && value < 120);
						// The printed table shows the same value.
						// The formula reads the values of its own date: dirty for the inflation-indexed bond, else clean.
						double formula = evaluator.evaluate(row.getCell(offset+11)).getNumberValue();
						// The boolean at offset 34 selects whether the formula yields the value
						// itself or the entry at offset 5.
						assertEquals(row.getCell(offset+34).getBooleanCellValue() ? value : row.getCell(offset+5).getNumericCellValue(), formula, 0.0);
						// Printed row: ISIN, tab, currency from the ISIN prefix, tab, then the
						// value right-aligned in 12 characters.
						assertTrue(ISINS[i], printed.contains(ISINS[i] + "\t" + (ISINS[i].startsWith("US") ? "USD" : "EUR") + "\t" + String.format("%12s", format.format(value))));
					}
				}
			}
			// Row 13 is the tenth ISIN in the first block.
			assertEquals(" - Missing issuer curve.", results.getRow(4+9).getCell(13).getStringCellValue());
		}
		finally {
			written[0].delete();
		}
		assertTrue(printed.contains("Number of products valued...: 8"));
	}

	@Test
	public void dayFirstTextDateInTermSheet() throws Exception {
		File termSheet = File.createTempFile("XS0000000011", ".xlsx");
		try(XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("spreadsheets/products/example/XS0000000011.xlsx"));
				FileOutputStream stream = new FileOutputStream(termSheet)) {
			// Replaces the cell read as the first event's payment date with text in day-month-year
			// order.
			workbook.getSheetAt(0).getRow(141).createCell(3).setCellValue("15-09-2016");
			workbook.write(stream);
		}
		try {
			List<Map<String, Object>> events = (List<Map<String, Object>>)SpreadsheetUtilities.getProductParametersFromSheet(termSheet).get("events");
			// The text is normalised to year-month-day.
			assertEquals("2016-09-15", events.get(0).get("paymentDate"));
		}
		finally {
			// The temporary copy is removed even if parsing fails.
			termSheet.delete();
		}
	}

	@Test
	public void getValuesForValuesOneDirectoryWithOneConfiguration() throws Exception {
		Map<String, Map<String, Object>> results = Valuation.getValuesFor("spreadsheets/products/example/", "spreadsheets/marketdata/", "20160729",
				"spreadsheets/marketdata/fixings/coupon-fixings.xlsx", "spreadsheets/marketdata/issuercurves/ISSUER_CURVES_20160729.xlsx", "modelconfiguration/lmm - USD.xlsx");
		// All ten term sheets get an entry, whether valued or not.
		assertEquals(10, results.size());
		assertEquals("USD", results.get("US0000000086").get("currency"));
		assertTrue((Double)results.get("US0000000086").get("value") > 90.0);
		// A EUR product gets no value under the USD configuration.
		assertNull(results.get("XS0000000011").get("value"));
	}
}
