/*
 * Checks that Valuation.main, given three arguments, prints its usage text and adds no entry to
 * the spreadsheets directory.
 */
package net.mellelor.applications.spreadsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class ValuationUsageTest {

	@Test
	public void wrongNumberOfArgumentsPrintsUsageAndWritesNothing() throws Exception {
		File spreadsheets = new File("spreadsheets");
		// Needs a spreadsheets directory under the working directory, since list() returns null
		// otherwise.
		int filesBefore = spreadsheets.list().length;

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Valuation.main(new String[] { "one", "two", "three" });
		}
		finally {
			// Restored in finally so later output goes to the real console even if main throws.
			System.setOut(out);
		}

		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("Please provide the follwing arguments:"));
		assertTrue(text, text.contains("prefix for output file"));
		assertEquals(filesBefore, spreadsheets.list().length);
	}
}
