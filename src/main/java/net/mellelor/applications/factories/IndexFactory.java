/*
 * Turns a coupon formula string into a tree of index objects for the Monte Carlo interest-rate
 * product classes. The one public parser upper-cases and trims the text, then tries a fixed
 * sequence of regular expressions: fixed rates, bracketed index names, linear combinations,
 * conditionals, MIN/MAX, products, sums, ratios and powers. The first branch that matches and
 * builds a result decides the shape of the node. Sub-expressions captured by that pattern are
 * parsed by calling the same method again, so nested formulas become nested index objects. Text
 * that no pattern accepts yields an UnsupportedIndex.
 */
package net.mellelor.applications.factories;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;
import net.mellelor.montecarlo.interestrate.products.components.AccrualAccount;
import net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex;
import net.mellelor.montecarlo.interestrate.products.indices.AnalyticModelForwardCurveIndex;
import net.mellelor.montecarlo.interestrate.products.indices.AnalyticModelIndex;
import net.mellelor.montecarlo.interestrate.products.indices.ConstantMaturitySwaprate;
import net.mellelor.montecarlo.interestrate.products.indices.DateIndex;
import net.mellelor.montecarlo.interestrate.products.indices.FixedCoupon;
import net.mellelor.montecarlo.interestrate.products.indices.LIBORIndex;
import net.mellelor.montecarlo.interestrate.products.indices.LaggedIndex;
import net.mellelor.montecarlo.interestrate.products.indices.LinearCombinationIndex;
import net.mellelor.montecarlo.interestrate.products.indices.MaxIndex;
import net.mellelor.montecarlo.interestrate.products.indices.MinIndex;
import net.mellelor.montecarlo.interestrate.products.indices.PerformanceIndex;
import net.mellelor.montecarlo.interestrate.products.indices.PowIndex;
import net.mellelor.montecarlo.interestrate.products.indices.ProductIndex;
import net.mellelor.montecarlo.interestrate.products.indices.TimeDiscreteEndOfMonthIndex;
import net.mellelor.montecarlo.interestrate.products.indices.TriggerIndex;
import net.mellelor.montecarlo.interestrate.products.indices.UnsupportedIndex;

import org.junit.Assert;

public class IndexFactory {
	/**
	 * Chooses how a EURIBOR or LIBOR name with a tenor is modelled. The field starts as true, and
	 * nothing in this class changes it, so non-3M tenors get a basis-spread term added.
	 */
	private boolean isSimpleMultiCurve = true;

	/**
	 * Lazily created shared instance. The Pattern fields below are compiled once per instance, so
	 * reusing this object avoids recompiling them.
	 */
	private static IndexFactory indexFactory;
		
	/**
	 * Text with no brackets and no commas. It delimits function arguments outside brackets, such
	 * as the three parts of IF(a,b,c).
	 */
	private static String expressionWithoutBrackedComma =
			"[^(),]*";
	/**
	 * Possessive quantifiers (*+, ++) never give back characters. This keeps the deeply nested
	 * alternations below from backtracking through every split of plain text.
	 */
	private static String expressionWithoutBracked0 =
			"[^()]*+";
	private static String expressionWithoutBracked1 =
			"[^()]++";
	private static String expressionBracketedLevel0 =
			expressionWithoutBracked0;
	/**
	 * Plain text around exactly one bracket pair whose content has no further brackets, e.g.
	 * "2*(#[A]+1)".
	 */
	private static String expressionBracketedLevel1 =
			expressionWithoutBracked0 + "(?:" + "\\(" + expressionWithoutBracked1 + "\\)" + ")" + expressionWithoutBracked0;
	/**
	 * Each level wraps one to three copies of the level below in an outer bracket pair. Level 2
	 * therefore covers depth two, and level 4 covers brackets nested four deep; deeper nesting is
	 * not matched.
	 */
	private static String expressionBracketedLevel2 =
			expressionWithoutBracked0 + "\\(" + "(?:" + expressionBracketedLevel1 + "){1,3}" + "\\)" + expressionWithoutBracked0;
	private static String expressionBracketedLevel3 =
			expressionWithoutBracked0 + "\\(" + "(?:" + expressionBracketedLevel2 + "){1,3}" + "\\)" + expressionWithoutBracked0;
	private static String expressionBracketedLevel4 =
			expressionWithoutBracked0 + "\\(" + "(?:" + expressionBracketedLevel3 + "){1,3}" + "\\)" + expressionWithoutBracked0;
	private static String expressionIndex =
			"(?:" + "\\#\\[" + "(?:" + "[^\\[\\]]++" + ")" + "\\]" + "(?:" + "@[a-zA-Z]++\\d++[a-zA-Z]++" + ")?" + ")";
	/**
	 * Same token as expressionIndex, but group 1 captures the name and group 2 captures the
	 * optional @-suffix, so the parser can split them.
	 */
	private static String expressionIndexWithGroups =
			"\\#\\[" + "(" + "[^\\[\\]]++" + ")" + "\\]" + "(@[a-zA-Z]++\\d++[a-zA-Z]++)?";
	/**
	 * One to three runs of text, each with bracket nesting of depth zero to four. It is used for
	 * the content between an outer pair of brackets.
	 */
	private static String expressionWithNestedBracketsIfAny =
			"(?:" + "(?:" + expressionBracketedLevel0 + ")" + "|" + "(?:" + expressionBracketedLevel1 + ")" + "|" + "(?:" + expressionBracketedLevel2 + ")" + "|" + "(?:" + expressionBracketedLevel3 + ")" + "|" + "(?:" + expressionBracketedLevel4 + ")" + "){1,3}";
	private static String expressionWithNestedBracketsIfAny1 =
			"(?:" + "(?:" + expressionBracketedLevel0 + ")" + "|" + "(?:" + expressionBracketedLevel1 + ")" + "){1,3}";
	private static String expressionWithNestedBracketsIfAny2 =
			"(?:" + "(?:" + expressionBracketedLevel0 + ")" + "|" + "(?:" + expressionBracketedLevel1 + ")" + "|" + "(?:" + expressionBracketedLevel2 + ")" + "){1,3}";
	/**
	 * A function argument: commas are excluded only outside brackets. Inside a bracket group the
	 * nested expressions accept commas, so IF(MIN(a,b)>0,x,y) splits only at the top-level commas.
	 */
	private static String expressionWithoutCommaOrBracketed =
			expressionWithoutBrackedComma + "(?:" + "\\(" + expressionWithNestedBracketsIfAny + "\\)" + ")*" + expressionWithoutBrackedComma;

	
	// Fixed Coupons and Floats
	private Pattern patternFixedCoupon = Pattern
			.compile("(\\d*+\\.?\\d*+)\\s*(\\%?)");
	/**
	 * Groups: factor, operator, second number, percent sign. For "1*5.22%" this gives "1", "*",
	 * "5.22" and "%".
	 */
	private Pattern patternFixedCouponWithFactor = Pattern
			.compile("(\\d*+\\.?\\d*+)\\s*([\\*|\\/]?)\\s*(\\d*\\.?\\d*)\\s*(\\%?)");
	/**
	 * A single index token with an optional number and operator on either side. Groups 1-3 hold
	 * the left number, percent sign and operator; group 4 is the #[...] token; groups 5-7 hold the
	 * right operator, number and percent sign.
	 */
	private Pattern patternIndex = Pattern
			.compile("(\\d*+\\.?\\d*+)(\\%?)\\s*((?:\\*|\\+|\\-|(?:\\+\\-))?)\\s*(\\#\\[[^\\[\\]]+\\](?:@[\\w\\d]+)?)\\s*((?:\\*|\\+|\\-|(?:\\+\\-))?)\\s*(\\d*\\.?\\d*)(\\%?)");
	/**
	 * Numerator and denominator may each be an index token or a fully bracketed expression. The
	 * pattern is also embedded into patternMIN as a possible second argument.
	 */
	private Pattern patternPerformanceIndex = Pattern
			.compile(
					"((?:\\#\\[[^\\[\\]]++\\](?:@[\\w\\d]+)?)|" + "(?:\\(" + expressionWithNestedBracketsIfAny + "\\))" + ")" + // Numerator index
					"\\s*\\/\\s*" +
					"((?:\\#\\[[^\\[\\]]+\\](?:@[\\w\\d]+)?)" + "|" + "(?:\\(" + expressionWithNestedBracketsIfAny + "\\))" + ")" // Denominator index
			);
	
	// Logical operators IF (AND (...), ...
	private Pattern patternIFAND = Pattern.compile(
			"IF\\("
					+ "AND\\("
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ "\\,"
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ "\\),"
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ "\\,"
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ "\\)"
			);
	
	// Logical operators IF (... , ...)
	private Pattern patternIF = Pattern.compile(
			"IF\\("
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ ","
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ ","
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ "\\)"
			);

	// Min/Max
	private Pattern patternMIN =
			Pattern.compile("((?:MIN)|(?:MAX))\\("
					+ "(" + expressionWithoutCommaOrBracketed + ")"
					+ ","
					+ "((?:" + expressionWithoutCommaOrBracketed + ")"
					+ "|" + "(?:" + patternPerformanceIndex + ")"
					+ ")"
					+ "\\)");

	// Product
	String patternProductIndexPartString =
			"(?:\\d++\\.?\\d*+)"
					+ "|" + "(?:[A-Z]*\\(" + expressionWithNestedBracketsIfAny + "\\))"
					+ "|" + "(?:\\(" + expressionWithNestedBracketsIfAny + "\\)\\/\\d++\\.?\\d*+\\s)"
					+ "|" + "(?:\\(" + expressionWithNestedBracketsIfAny + "\\)\\^\\(" + expressionWithNestedBracketsIfAny + "\\))"
					+ "|" + expressionIndex + ""
					+ "|" + "(?:\\(" + expressionWithNestedBracketsIfAny + "\\)\\^\\d+\\.?\\d*)" + ""
					+ ""; // (5*#[EURIBOR 12M])/(10-10*#[EONIA])
	
	/**
	 * Anchored form "number[%] * part [*|/ number[%]]". Group 3 is one product part: a number, a
	 * function call or bracketed term, a bracketed term divided by a number, a power, or an index
	 * token.
	 */
	private Pattern patternProductLeft =
			Pattern.compile("\\A(\\d+\\.?\\d*)(\\%?)\\s*\\*\\s*" // Group1-2
					+ "("
					+ patternProductIndexPartString	// Group 3
					+ ")"
					+ "\\s*(\\*|\\/)?\\s*(\\d*\\.?\\d*)(\\%?)" // Group 4-6
					+ "\\z");

	/**
	 * Anchored form "part *|/ number[%]". The operator is mandatory here, unlike the optional
	 * trailing operator in patternProductLeft.
	 */
	private Pattern patternProductRight =
			Pattern.compile("\\A("
					+ patternProductIndexPartString	// Group 1
					+ ")"
					+ "\\s*(\\*|\\/)\\s*(\\d+\\.?\\d*)(\\%?)" // Group 2-4
					+ "\\z");

	/**
	 * Group 1 is the first factor, either a number with an optional percent sign or an optionally
	 * named bracket group. Group 2 is every following factor joined by * or /. Bracket depth is
	 * limited to level 2.
	 */
	private Pattern patternProduct =
			Pattern.compile("(" + "(?:\\d++\\.?\\d*+\\%?)" + "|" + "(?:[A-Z]*+\\(" + expressionWithNestedBracketsIfAny2 + "\\))" + ")"
					+ "\\s*+\\*\\s*+"
					+ "("
					+ "(?:"
					+ "(?:\\d++\\.?\\d*+\\%?)" + "|" + "(?:[A-Z]*+\\(" + expressionWithNestedBracketsIfAny2 + "\\))" // Factor or Bracketed expression
					+ ")"
					+ "(?:"
					+ "\\s*+(?:\\*|\\/)\\s*+"
					+ "(?:"
					+ "(?:\\d++\\.?\\d*+\\%?)" + "|" + "(?:[A-Z]*+\\(" + expressionWithNestedBracketsIfAny2 + "\\))" // Factor or Bracketed expression
					+ ")"
					+ ")*+"
					+ ")");

	// Sum/Difference
	private Pattern patternSumRight = Pattern.compile("(.*)(\\+|\\-|(?:\\+\\-))\\s*(\\d*\\.?\\d*)(\\%?)");
	/**
	 * Leading number, optional percent sign and + or -, with the rest of the formula in group 4.
	 * The number may be empty, so "-#[X]" also matches here.
	 */
	private Pattern patternSumLeft = Pattern.compile("(\\d*\\.?\\d*)(\\%?)\\s*((?:\\+|\\-|(?:\\+\\-)))(.*)");

	// Power with expression in the bracket
	private Pattern patternPOW = Pattern.compile("\\((" + expressionWithNestedBracketsIfAny + ")" + "\\)\\^((?:\\d*\\.?\\d*)|(?:\\(\\d*\\.?\\d*\\)))");
	
	/**
	 * Two terms around one + or -. Each term is plain text without +, -, or brackets around at
	 * most one bracket group, so the split is at a top-level operator.
	 */
	private Pattern patternSumOrDifference = Pattern.compile("((?:[^\\+\\-\\(\\)]*)(?:\\(" + expressionWithNestedBracketsIfAny + "\\))?(?:[^\\+\\-\\(\\)]*)" + ")"
			+ "\\s*(\\+|\\-)\\s*"
			+ "(" + "(?:[^\\+\\-\\(\\)]*)"+ "(?:\\(" + expressionWithNestedBracketsIfAny + "\\))?" + "(?:[^\\+\\-\\(\\)]*)" + ")");

	// Linear combination of two CPIs (Start End)
	private Pattern patternLinearCombinationCPI = Pattern.compile("(" + expressionIndex + ")"
			+ "\\s*\\+\\s*"
			+ "(" + "\\(\\s*\\#\\[DAYOFMONTH\\]\\s*\\-\\s*1\\s*\\)\\s*\\/\\s*\\#\\[MAXDAYSINMONTH\\]" + ")"
			+ "\\s*\\*\\s*"
			+ "\\("
			+ "("
			+ expressionIndex + ")"
			+ "\\s*\\-\\s*"
			+ "("
			+ expressionIndex + ")"
			+ "\\)");
	
	// Linear combination of two CPIs
	private Pattern patternLinearCombination = Pattern.compile("(" + expressionIndex + ")"
			+ "\\s*\\+\\s*"
			+ "(" + "(?:\\d+\\/\\d+)" + "|" + "(?:\\(\\d+\\s*\\-\\s*\\d+\\)\\s*\\/\\s*\\d+)" + "|" + "(?:\\(\\(\\d+\\s*\\-\\s*\\d+\\)\\s*\\/\\s*\\d+\\))" + "|" + "\\d+" + ")"
			+ "\\s*\\*\\s*"
			+ "\\("
			+ "("
			+ expressionIndex + ")"
			+ "\\s*\\-\\s*"
			+ "("
			+ expressionIndex + ")"
			+ "\\)");

	
	// Private constructor
	private IndexFactory() {}
	
	// Singleton accessor
	public static synchronized IndexFactory getInstance() {
		// The synchronized accessor ensures that concurrent first calls cannot create two
		// instances.
		if(indexFactory == null) {
			indexFactory = new IndexFactory();
		}
		return indexFactory;
	}
			
	/**
	 * Checks are order-dependent: a formula is handled by the first branch that both matches and
	 * returns. Moving a pattern can change which shape a formula takes; for example, sums with a
	 * trailing constant are split before ratios are considered. A null formula fails at
	 * toUpperCase. A null fixingDateOffset fails when it is unboxed in arithmetic.
	 */
	public AbstractIndex getIndexForString(String indexFormula, Double fixingDateOffset, Double accrualPeriodLength) {
		// Clean-Up
		indexFormula = indexFormula.toUpperCase().trim();
		
		// If empty, return null
		if(indexFormula.isEmpty()) {
			// Callers get null rather than an index object for blank input.
			return null;
		}
		
		// EONIA is used as accrual account, a fixing offset of 0.0 is assumed.
		if(indexFormula.equalsIgnoreCase("CAPITALIZE(#[EONIA],DAILY)")
				|| indexFormula.equalsIgnoreCase("CAPITALIZE(#[EONIA], DAILY)")) {
			// Both accepted spellings differ only in the space after the comma. The upper-casing
			// above makes the comparison effectively case-insensitive.
			String currency = "EUR";
			// The accrual period length doubles as the look-back tenor and the day count of the
			// resulting rate. A null value here throws on unboxing.
			double tenor = accrualPeriodLength;
			String name = "EURIBOR";
			// The daily compounding step is 1/365 of a year.
			double accrualPeriod = 1.0 / 365;
			double accrualDaycount = accrualPeriodLength;
			double fixingOffset = 0.0;
			// Holds the realised account values for dates already fixed, under the account's own
			// name.
			AnalyticModelIndex pastFixings = new AnalyticModelIndex(("EONIA ACCRUAL ACCOUNT (EUR)"), "EONIA ACCRUAL ACCOUNT (EUR)", fixingDateOffset+fixingOffset);
			// The accrual account compounds this short rate over each 1/365 step.
			AbstractIndex accrualIndex = new LIBORIndex(name, fixingDateOffset+fixingOffset, accrualPeriod);
			AbstractProductComponent accrualAccount = new AccrualAccount(currency, pastFixings, accrualIndex, accrualPeriod);
			AbstractProductComponent numeratorIndex = accrualAccount;
			// The denominator is the same account observed one tenor earlier. The performance
			// index therefore gives the account growth over the period.
			AbstractProductComponent denominatorIndex = new LaggedIndex(accrualAccount, -tenor);
			AbstractIndex index = new PerformanceIndex(numeratorIndex, denominatorIndex);
			// Rate from the accrual performance over the period
			AbstractIndex indexRelative = new LinearCombinationIndex(1.0/ accrualDaycount, index, -1.0/ accrualDaycount, new FixedCoupon(1.0));
			// The rate returned is (growth - 1) / daycount. For example, growth 1.005 over 0.25
			// gives (1.005 - 1) / 0.25 = 0.02.
			return indexRelative;
		}
		
		// Fixed coupon
		Matcher matchFixedCoupon = patternFixedCoupon.matcher(indexFormula);
		// The whole string is a single number with an optional percent sign. For example, "5.22%"
		// gives spread 0.0522, and "0.03" gives 0.03.
		if(matchFixedCoupon.matches()) {
			double spread = Double.valueOf(matchFixedCoupon.group(1));
			if(matchFixedCoupon.group(2).equals("%")) {spread /= 100.0;}
			return new FixedCoupon(spread);
		}
		
		// Fixed coupon with factor (1*5.22%), ...
		Matcher matchFixedCouponWithFactor = patternFixedCouponWithFactor.matcher(indexFormula);
		if(matchFixedCouponWithFactor.matches()) {
			// The second number is the rate, scaled by 1/100 when a percent sign follows it.
			double spread = Double.valueOf(matchFixedCouponWithFactor.group(3));
			if(matchFixedCouponWithFactor.group(4).equals("%")) {spread /= 100.0;}
			// With no leading factor and no operator, the second number alone is the coupon.
			if(matchFixedCouponWithFactor.group(1).isEmpty() & matchFixedCouponWithFactor.group(2).isEmpty()) {
				return new FixedCoupon(spread);
			}
			if(matchFixedCouponWithFactor.group(2).equals("*")){
				double multiplicator = Double.valueOf(matchFixedCouponWithFactor.group(1));
				return new FixedCoupon(multiplicator * spread);				
			}
			else if(matchFixedCouponWithFactor.group(2).equals("/")){
				double multiplicator = Double.valueOf(matchFixedCouponWithFactor.group(1));
				// For "/" the first number is divided by the second, e.g. "10/4" gives 2.5.
				return new FixedCoupon(multiplicator / spread);				
			}
			else {
				// Reached when a leading number is followed by a second number with no operator
				// between them, e.g. "5 3".
				throw new IllegalArgumentException("Parse error on fixed coupon: " + indexFormula);
			}
		}
		
		// Indexes (1*#[LIBOR (USD) 3M]*0.5)
		Matcher matchIndex = patternIndex.matcher(indexFormula);
		// Left and right numbers become an affine transform multiplicator * index + spread. For
		// example, "1*#[LIBOR (USD) 3M]*0.5" gives multiplicator 0.5, and "#[EURIBOR 6M]+0.5%"
		// gives spread 0.005.
		if(matchIndex.matches()) {
			double multiplicator = 1.0;
			double spread = 0.0;

			double value1 = 0.0;
			if(!matchIndex.group(1).isEmpty()) {
				value1 = Double.valueOf(matchIndex.group(1));
			}
			if(matchIndex.group(2).equals("%")) {value1 /= 100.0;}
			if(matchIndex.group(3).equals("*")) {multiplicator *= value1;}
			if(matchIndex.group(3).equals("+")) {spread += value1;}
			// A leading minus means "number minus index": spread = value1 and the index sign
			// flips. For example, "5%-#[X]" gives 0.05 - X.
			if(matchIndex.group(3).equals("-")) {spread += value1; multiplicator *= -1.0;}
			if(matchIndex.group(3).equals("+-")) {spread += value1; multiplicator *= -1.0;}

			double value2 = 0.0;
			if(!matchIndex.group(6).isEmpty()) {
				value2 = Double.valueOf(matchIndex.group(6));
			}
			if(matchIndex.group(7).equals("%")) {value2 /= 100.0;}
			if(matchIndex.group(5).equals("*")) {multiplicator *= value2;}
			if(matchIndex.group(5).equals("+")) {spread += value2;}
			// A trailing minus subtracts the number and leaves the index sign unchanged.
			if(matchIndex.group(5).equals("-")) {spread -= value2;}
			if(matchIndex.group(5).equals("+-")) {spread -= value2;}

			String plainIndexString = matchIndex.group(4).trim();
			
			AbstractIndex result = null;

			// If the token does not match here, result stays null and control falls through to the
			// later patterns.
			Matcher matchPlainIndex = Pattern.compile(expressionIndexWithGroups).matcher(plainIndexString);
			if (matchPlainIndex.matches()) {
				String nameFull = matchPlainIndex.group(1);
				String fixingOffsetString = matchPlainIndex.group(2);
				double fixingOffset = 0.0;
				if(fixingOffsetString != null) {
					// Only the form "@M<n>M" is accepted. It moves the fixing back n months, e.g.
					// "@M3M" gives -3/12 = -0.25 years.
					Matcher matchFixingOffset = Pattern.compile("\\@M(\\d+)M").matcher(fixingOffsetString);
					if(matchFixingOffset.matches()) {
						try {
							fixingOffset = -Double.valueOf(matchFixingOffset.group(1))/12;
						}
						catch(Exception e) {
							return new UnsupportedIndex(plainIndexString, new IllegalArgumentException("Unknown fixing offset '" + fixingOffsetString +  "'."));
						}
					}
					else {
						return new UnsupportedIndex(plainIndexString, new IllegalArgumentException("Unknown fixing offset '" + fixingOffsetString +  "'."));
					}
				}
				
				if(result == null) {
					// Matches EURIBOR or LIBOR (CCY) with a tenor in months or years, plus
					// optional trailing words. "EURIBOR 6M" gives tenor 0.5, and "LIBOR (USD) 1Y"
					// gives tenor 1.0.
					Matcher matchLIBORIndex = Pattern.compile("((?:EURIBOR)|(?:LIBOR\\s*\\(\\w\\w\\w\\)))\\s*(\\d+)([MY])(?:\\s[\\w\\d\\s]+)?").matcher(nameFull);
					if(matchLIBORIndex.matches()) {
						String name = matchLIBORIndex.group(1).trim();
						String tenorString = matchLIBORIndex.group(2);
						String tenorUnitString = matchLIBORIndex.group(3);
						double tenorUnit = tenorUnitString.equals("M") ? 1.0/12 : 1.0;
						double tenor = Double.valueOf(tenorString) * tenorUnit;
						AbstractIndex plainIndex = new LIBORIndex(name, fixingDateOffset + fixingOffset, tenor);
						if (isSimpleMultiCurve) {
							// The base curve name is always the index name with tenor 3M.
							String nameBase = name.equals("LIBOR (USD)") ? name + " " + "3M" : name + " " + "3M";
							String nameIndex = name + " " + tenorString + tenorUnitString;

							if(nameBase.equals(nameIndex)) {
								result = plainIndex;
							}
							else {
								// For a non-3M tenor, the result is the plain index plus (forward
								// of this tenor - forward of 3M). For example, EURIBOR 6M becomes
								// EURIBOR6M + (curve EURIBOR 6M - curve EURIBOR 3M).
								AnalyticModelForwardCurveIndex curveIndex = new AnalyticModelForwardCurveIndex(nameIndex, nameIndex, fixingDateOffset, tenor);
								AnalyticModelForwardCurveIndex curveIndexBase = new AnalyticModelForwardCurveIndex(nameBase, nameBase, fixingDateOffset, tenor);
								result = new LinearCombinationIndex(1.0, plainIndex, 1.0, new LinearCombinationIndex(1.0, curveIndex, -1.0, curveIndexBase));
							}
						}
						else {
							result = plainIndex;
						}
					}
				}
				
				if(result == null) {
					// The LIBOR pattern rejects this name because "/" is not a word character. It
					// is handled here as EURIBOR 3M rescaled from a 365- to a 360-day basis
					// through the multiplicator.
					if(nameFull.equalsIgnoreCase("EURIBOR 3M ACT/365")) {
						multiplicator *= 360.0 / 365.0;
						result = getIndexForString("#[EURIBOR 3M]", fixingDateOffset, accrualPeriodLength);
					}
				}

				if(result == null) {
					Matcher matchCMSIndex =
							Pattern.compile("CMS\\s*\\((\\w\\w\\w)\\)\\s*(\\d+)Y")
							.matcher(nameFull);
					// A constant maturity swap rate, e.g. "CMS (USD) 10Y" gives maturity 10 on
					// "LIBOR (USD)" with 0.25 float tenor. EUR uses "EURIBOR" with tenor 0.5.
					if(matchCMSIndex.matches()) {
						String currency = matchCMSIndex.group(1);
						double maturity = Double.valueOf(matchCMSIndex.group(2));
						double tenor;
						if(currency.equals("EUR")) {
							tenor = 0.5;
						}
						else {
							tenor = 0.25;
						}
						String name = currency.equals("EUR") ? "EURIBOR" : "LIBOR (" + currency + ")";
						result = new ConstantMaturitySwaprate(name, currency, fixingDateOffset + fixingOffset, maturity, tenor);
					}
				}

				if(result == null) {
					Matcher matchEIISDA =
							Pattern.compile("EIISDA\\s*(\\d+)")
							.matcher(nameFull);
					// Treated as a EUR swap rate whose maturity in years is the number after the
					// name, e.g. "EIISDA 10" gives maturity 10.
					if(matchEIISDA.matches()) {
						String currency = "EUR";
						double maturity = Double.valueOf(matchEIISDA.group(1));
						double tenor;
						if(currency.equals("EUR")) {
							tenor = 0.5;
						}
						else {
							tenor = 0.25;
						}
						String name = currency.equals("EUR") ? "EURIBOR" : "LIBOR (" + currency + ")";
						result = new ConstantMaturitySwaprate(name, currency, fixingDateOffset+fixingOffset, maturity, tenor);
					}
				}

				if (result == null) {
					// The names are compared after upper-casing, which is why the mixed-case
					// literals use equalsIgnoreCase.
					if(nameFull.equals("EUROZONE CONSUMER PRICE INDEX")
							|| nameFull.equals("ALL ITEMS RETAIL PRICES")
							|| nameFull.equalsIgnoreCase("French Consumer Price Index Ex Tobacco")
							|| nameFull.equalsIgnoreCase("Spanish Consumer Price Index")
							|| nameFull.equalsIgnoreCase("Italian Consumer Price Index")
							|| nameFull.equalsIgnoreCase("US Urban Consumer Price Index")
							|| nameFull.equalsIgnoreCase("Canadian Consumer Price Index")
							|| nameFull.equalsIgnoreCase("Finland Consumer Price Index")
							|| nameFull.equalsIgnoreCase("Denmark Consumer Price Index")
							|| nameFull.equalsIgnoreCase("Belgian Consumer Price Index")
							|| nameFull.equalsIgnoreCase("German Consumer Price Index")
							) {
						// Time-discrete end-of-month model for CPI
						AbstractIndex index					= new AnalyticModelIndex(nameFull, nameFull,				  	 0.0);
						// The fixing offset in years is turned into whole months for the
						// end-of-month wrapper, e.g. -0.25 becomes -3. The underlying index itself
						// carries offset 0.
						result								= new TimeDiscreteEndOfMonthIndex(nameFull, index, (int)Math.round((fixingDateOffset+fixingOffset)*12));
					}
					else {
						// Model Index
						result = new AnalyticModelIndex(nameFull, nameFull,	fixingDateOffset+fixingOffset);
					}
				}
			}
		
			if(result != null) {
				// The wrapper is skipped when the transform is the identity.
				if(multiplicator == 1.0 && spread == 0.0) {
					return result;
				}
				return new LinearCombinationIndex(multiplicator, result, 1.0, new FixedCoupon(spread));
			}
		}
		
		Matcher matchLinearCombination = patternLinearCombination.matcher(indexFormula);
		// Handles "#[A] + w * (#[B] - #[C])". The weight may be an integer, "a/b", or "(a-b)/c"
		// with optional outer brackets. This is tried before the CPI day-of-month form, whose
		// factor is not numeric.
		if(matchLinearCombination.matches()) {
			String index1String	= matchLinearCombination.group(1);
			String factor		= matchLinearCombination.group(2);
			String index2String	= matchLinearCombination.group(3);
			String index3String	= matchLinearCombination.group(4);
			
			double weight = Double.NaN;
			
			Matcher factorRatio3Arg = Pattern.compile("\\((\\d+)\\s*\\-\\s*(\\d+)\\)\\s*\\/\\s*(\\d+)").matcher(factor);
			if(!factorRatio3Arg.matches()) {
				factorRatio3Arg = Pattern.compile("\\(\\((\\d+)\\s*\\-\\s*(\\d+)\\)\\s*\\/\\s*(\\d+)\\)").matcher(factor);
			}
			if(factorRatio3Arg.matches()) {
				String weight1String	= factorRatio3Arg.group(1);
				String weight2String	= factorRatio3Arg.group(2);
				String weight3String	= factorRatio3Arg.group(3);
				// For example, "(15-1)/30" gives weight 14/30.
				weight = (Double.valueOf(weight1String)-Double.valueOf(weight2String)) / Double.valueOf(weight3String);
			}
			else {
				Matcher factorRatio = Pattern.compile("(\\d+)\\/(\\d+)").matcher(factor);
				if(factorRatio.matches()) {
					String weight1String	= factorRatio.group(1);
					String weight3String	= factorRatio.group(2);
					weight = Double.valueOf(weight1String) / Double.valueOf(weight3String);
				}
				else {
					Matcher factorFactor = Pattern.compile("\\d+").matcher(factor);
					if(factorFactor.matches()) {
						weight = Double.valueOf(factorFactor.group(0));
					}
				}
			}
			
			if(!Double.isNaN(weight)) {
				// When C equals A, A + w(B - A) is rewritten as (1 - w)A + wB. For example, w =
				// 1/3 gives 2/3 A + 1/3 B.
				if(index3String.equalsIgnoreCase(index1String)) {
					// 2-Term linear combination
					AbstractProductComponent index1 = getIndexForString(index1String, fixingDateOffset, accrualPeriodLength);
					AbstractProductComponent index2 = getIndexForString(index2String, fixingDateOffset, accrualPeriodLength);
					return new LinearCombinationIndex(1.0-weight, index1, weight, index2);
				}
				else {
					// 3-Term linear combination
					AbstractProductComponent index1 = getIndexForString(index1String, fixingDateOffset, accrualPeriodLength);
					AbstractProductComponent index2 = getIndexForString(index2String, fixingDateOffset, accrualPeriodLength);
					AbstractProductComponent index3 = getIndexForString(index3String, fixingDateOffset, accrualPeriodLength);
					return new LinearCombinationIndex(1.0, index1, weight, new LinearCombinationIndex(1.0, index2, -1.0, index3));
				}
			}
			else {
				return new UnsupportedIndex(new IllegalArgumentException("Unparsable factor in index formula: " + indexFormula));
			}
		}
		
		Matcher matchLinearCombinationCPI = patternLinearCombinationCPI.matcher(indexFormula);
		if (matchLinearCombinationCPI.matches()) {
			String index1String = matchLinearCombinationCPI.group(1);
			String dateIndexString = matchLinearCombinationCPI.group(2);
			String index2String = matchLinearCombinationCPI.group(3);
			String index3String = matchLinearCombinationCPI.group(4);
			
			// Builds the interpolation weight (day of month - 1) / days in month. For example, day
			// 16 of a 30-day month gives 0.5.
			DateIndex dateIndexNum = new DateIndex("dayofmonth", DateIndex.DateIndexType.DAY);
			DateIndex dateIndexMax = new DateIndex("maxdayofmonth", DateIndex.DateIndexType.NUMBER_OF_DAYS_IN_MONTH);

			AbstractIndex dateIndexNumMinusOne = new LinearCombinationIndex(1.0, dateIndexNum, -1.0, new FixedCoupon(1.0));
			AbstractIndex dateIndexRatio = new PerformanceIndex(dateIndexNumMinusOne, dateIndexMax);
			
			AbstractProductComponent index1 = getIndexForString(index1String, fixingDateOffset, accrualPeriodLength);
			AbstractProductComponent index2 = getIndexForString(index2String, fixingDateOffset, accrualPeriodLength);
			AbstractProductComponent index3 = getIndexForString(index3String, fixingDateOffset, accrualPeriodLength);
			
			// Linear combination (2 terms)
			AbstractIndex spread = new LinearCombinationIndex(1.0, index2, -1.0, index3);
			AbstractProductComponent weighted = new ProductIndex(dateIndexRatio, spread);
			// The result is A + weight * (B - C), with the weight taken from the calendar at
			// evaluation.
			return new LinearCombinationIndex(1.0, index1, 1.0, weighted);
		}
	
		Matcher matchSpread3 = Pattern
				.compile("\\(\\((\\d+)\\-(\\d+)\\)\\*\\#\\[EURIBOR\\ (\\d+)M\\]\\+\\((\\d+)\\-(\\d+)\\)\\*\\#\\[EURIBOR\\ (\\d+)M\\]\\)\\/\\((\\d+)\\-(\\d+)\\)")
				.matcher(indexFormula);
		// Only this exact spacing-free layout is recognised. For "((10-3)*#[EURIBOR
		// 3M]+(3-0)*#[EURIBOR 6M])/(10-0)" the weights are 0.7 and 0.3. The LIBORIndex objects are
		// built directly, without the basis-spread path used for plain tokens.
		if(matchSpread3.matches()) {
			double a1 = Double.valueOf(matchSpread3.group(1));
			double a2 = Double.valueOf(matchSpread3.group(2));
			double b1 = Double.valueOf(matchSpread3.group(4));
			double b2 = Double.valueOf(matchSpread3.group(5));
			double c1 = Double.valueOf(matchSpread3.group(7));
			double c2 = Double.valueOf(matchSpread3.group(8));
			
			String tenorString1 = matchSpread3.group(3);
			String tenorString2 = matchSpread3.group(6);
			
			double tenor1 = Double.valueOf(tenorString1)/12.0;
			double tenor2 = Double.valueOf(tenorString2)/12.0;
			
			return new LinearCombinationIndex((a1-a2)/(c1-c2), new LIBORIndex("EURIBOR", fixingDateOffset, tenor1),(b1-b2)/(c1-c2), new LIBORIndex("EURIBOR", fixingDateOffset, tenor2));
		}

		Matcher matchIFAND = patternIFAND.matcher(indexFormula);
		if(matchIFAND.matches()) {
			String condition1	= matchIFAND.group(1);
			String condition2	= matchIFAND.group(2);
			String argIfTrue	= matchIFAND.group(3);
			String argIfFalse	= matchIFAND.group(4);
			
			// IF(AND(c1,c2),t,f) is rewritten as IF(c1, IF(c2,t,f), f) and parsed again. The false
			// argument therefore appears in both branches.
			return getIndexForString("IF("+condition1+","+"IF("+condition2+","+argIfTrue+","+argIfFalse+")"+","+argIfFalse+")", fixingDateOffset, accrualPeriodLength);
		}
		
		Matcher matchIF = patternIF.matcher(indexFormula);
		if (matchIF.matches()) {
			String condition	= matchIF.group(1);
			String argIfTrue	= matchIF.group(2);
			String argIfFalse	= matchIF.group(3);
			
			// Splits at the comparison operator. Because the first group backtracks from the
			// right, "A<=B" yields "A", "<=" and "B". The ">=" alternative is tried first so that
			// two-character operators win over single ones. If no operator is found, the IF is not
			// handled here and control falls through.
			Matcher matchCondition = Pattern.compile("([^>]+)((?:>=)|(?:<=)|>|<)([^>]+)").matcher(condition);
			if(matchCondition.matches()) {
				String conditionLHS		= matchCondition.group(1);
				String operator			= matchCondition.group(2);
				String conditionRHS		= matchCondition.group(3);

				AbstractProductComponent resultCondtionLHS =	getIndexForString(conditionLHS,	fixingDateOffset, accrualPeriodLength);
				AbstractProductComponent resultCondtionRHS =	getIndexForString(conditionRHS,	fixingDateOffset, accrualPeriodLength);
				
				AbstractProductComponent resultPositive =		getIndexForString(argIfTrue,	fixingDateOffset, accrualPeriodLength);
				AbstractProductComponent resultNegative =		getIndexForString(argIfFalse,	fixingDateOffset, accrualPeriodLength);
				
				// LHS<=RHS: if condition LHS-RHS ≤ 0 then resultPositive else resultNegative
				if(operator.equals("<=")) {
					AbstractProductComponent conditionIndex = new LinearCombinationIndex(-1.0, resultCondtionLHS, 1.0, resultCondtionRHS);
					return new TriggerIndex(conditionIndex, resultPositive, resultNegative);
				}
				
				// LHS>=RHS: if condition LHS-RHS ≥ 0 then resultPositive else resultNegative
				if(operator.equals(">=")) {
					AbstractProductComponent conditionIndex = new LinearCombinationIndex(1.0, resultCondtionLHS, -1.0, resultCondtionRHS);
					return new TriggerIndex(conditionIndex, resultPositive, resultNegative);
				}
				else if(operator.equals("<")) {
					AbstractProductComponent conditionIndex = new LinearCombinationIndex(1.0, resultCondtionLHS, -1.0, resultCondtionRHS);
					// Each strict operator uses the same difference as the opposite non-strict
					// one, with the branches swapped. "<" is thus the complement of ">=", and ">"
					// is the complement of "<=".
					return new TriggerIndex(conditionIndex, resultNegative, resultPositive);
				}
				else if(operator.equals(">")) {
					AbstractProductComponent conditionIndex = new LinearCombinationIndex(-1.0, resultCondtionLHS, 1.0, resultCondtionRHS);
					return new TriggerIndex(conditionIndex, resultNegative, resultPositive);
				}
			}
		}
		
		// MIN/MAX 
		Matcher matchMIN = patternMIN.matcher(indexFormula);
		if (matchMIN.matches()) {
			String function	= matchMIN.group(1);
			String arg1		= matchMIN.group(2);
			String arg2		= matchMIN.group(3);
			
			// Each argument is parsed independently. The second argument may also be a ratio of
			// two terms.
			AbstractProductComponent indexArg1 = getIndexForString(arg1, fixingDateOffset, accrualPeriodLength);
			AbstractProductComponent indexArg2 = getIndexForString(arg2, fixingDateOffset, accrualPeriodLength);

			if(function.equals("MIN")) {
				// Min (with two arguments)
				return new MinIndex(new AbstractProductComponent[]{indexArg1, indexArg2});
			}
			else if(function.equals("MAX")) {
				// Max (with two arguments)
				return new MaxIndex(new AbstractProductComponent[]{indexArg1, indexArg2});
			}
			else {
				Assert.assertTrue("Expecting MIN or MAX function in coupon.", false);
			}
		}

		// Product
		Matcher matchProduct = patternProductLeft.matcher(indexFormula);
		if(matchProduct.matches()){
			String factor1 			= matchProduct.group(1);
			String factor1PercentageSign	= matchProduct.group(2);
			String indexString1 	= matchProduct.group(3);
			String operator2 		= matchProduct.group(4);
			String factor2	 		= matchProduct.group(5);
			String factor2PercentageSign	= matchProduct.group(6);

			double multiplicator = 1.0;
			// The captured factor is at least one digit here, so the null and empty checks only
			// guard the parse.
			if(factor1 != null && !factor1.isEmpty()) {
				multiplicator *= Double.valueOf(factor1);
			}
			if(factor1PercentageSign != null && factor1PercentageSign.equals("%")) {
				multiplicator /= 100.0;				
			}
			
			// Denominator/numerator
			double factor2value = 1.0;
			if(!factor2.isEmpty()) {
				factor2value *= Double.valueOf(factor2);				
			}
			if(factor2PercentageSign.equals("%")) {
				factor2value /= 100.0;				
			}
			// Division is folded into the multiplicator as a reciprocal. For example, "2*#[EURIBOR
			// 6M]/4" gives 2 * 0.25 = 0.5. A zero divisor fails through a JUnit assertion, which
			// throws AssertionError.
			if(operator2 != null && operator2.equals("/")) {
				Assert.assertTrue("Division by zero in coupon " + indexFormula + ".", factor2value != 0.0);
				factor2value = 1.0/factor2value;				
			}
			multiplicator *= factor2value;
			
			AbstractProductComponent index = getIndexForString(indexString1, fixingDateOffset, accrualPeriodLength);
			
			// A plain scaling is expressed as a linear combination with a zero fixed coupon.
			return new LinearCombinationIndex(multiplicator, index, 1.0, new FixedCoupon(0.0));				
		}
		
		// Denominator/numerator
		Matcher matchProductRight = patternProductRight.matcher(indexFormula);
		if(matchProductRight.matches()){
			String indexString 		= matchProductRight.group(1);
			String operator2 		= matchProductRight.group(2);
			String factor2	 		= matchProductRight.group(3);
			String factor2PercentageSign	= matchProductRight.group(4);
			
			double multiplicator = 1.0;
			if(!factor2.isEmpty()) {
				multiplicator *= Double.valueOf(factor2);				
			}
			if(factor2PercentageSign.equals("%")) {
				multiplicator /= 100.0;				
			}
			// For example, "#[X]*50%" gives 0.5, and "(#[X]+1%)/2" gives 0.5 times the bracketed
			// term.
			if(operator2 != null && operator2.equals("/")) {
				Assert.assertTrue("Division by zero in coupon " + indexFormula + ".", multiplicator != 0.0);
				multiplicator = 1.0/multiplicator;				
			}
			
			AbstractProductComponent index = getIndexForString(indexString, fixingDateOffset, accrualPeriodLength);
			
			return new LinearCombinationIndex(multiplicator, index, 1.0, new FixedCoupon(0.0));				
		}

		// Multiplicator product
		Matcher matchProduct2 = patternProduct.matcher(indexFormula);
		if(matchProduct2.matches()){
			String indexString1 = matchProduct2.group(1);
			String indexString2 = matchProduct2.group(2);
			// Group 2 may still contain several factors joined by * or /. Its recursive parse
			// splits it further, so a chain becomes nested ProductIndex nodes.
			AbstractIndex indexSpec = new ProductIndex(getIndexForString(indexString1, fixingDateOffset, accrualPeriodLength), getIndexForString(indexString2, fixingDateOffset, accrualPeriodLength));
			return indexSpec;				
		}

		// Sum/Difference
		Matcher matchSumRight = patternSumRight.matcher(indexFormula);
		// The greedy first group takes everything up to the last + or - that is followed only by a
		// number. For example, "#[A]*2+0.5%" gives left-hand side "#[A]*2" and spread 0.005.
		if(matchSumRight.matches()){
			String leftHandSide				= matchSumRight.group(1); 
			String operator					= matchSumRight.group(2);
			String valueString				= matchSumRight.group(3);
			String percentageSign			= matchSumRight.group(4);

			Assert.assertTrue(operator.equals("+") || operator.equals("-"));
			
			double multiplicator = 1.0;
			double spread = 0.0;

			double value2 = 0.0;
			if(!valueString.isEmpty()) {
				value2 = Double.valueOf(valueString);
			}
			if(percentageSign.equals("%")) {value2 /= 100.0;}
			if(operator.equals("+")) {spread += value2;}
			if(operator.equals("-")) {spread -= value2;}
			
			AbstractProductComponent indexLeftHandSide	= getIndexForString(leftHandSide, fixingDateOffset, accrualPeriodLength);
			return new LinearCombinationIndex(multiplicator, indexLeftHandSide, 1.0, new FixedCoupon(spread));				
		}
		
		// Sum/Difference
		Matcher matchSum = patternSumLeft.matcher(indexFormula);
		if(matchSum.matches()){
			String valueString		= matchSum.group(1);
			String percentageSign	= matchSum.group(2);
			String operator			= matchSum.group(3);
			String rightHandSide		= matchSum.group(4);

			Assert.assertTrue(operator.equals("+") || operator.equals("-"));
			
			double multiplicator = 1.0;
			double spread = 0.0;

			double value2 = 0.0;
			if(!valueString.isEmpty()) {
				value2 = Double.valueOf(valueString);
			}
			if(percentageSign.equals("%")) {value2 /= 100.0;}
			if(operator.equals("+")) {spread += value2;}
			// A leading number minus an expression becomes spread - expression, e.g. "1%-#[X]"
			// gives 0.01 - X. An empty number gives pure negation.
			if(operator.equals("-")) {spread += value2; multiplicator = -1.0;}
			
			AbstractProductComponent indexRightHandSide	= getIndexForString(rightHandSide, fixingDateOffset, accrualPeriodLength);
			return new LinearCombinationIndex(multiplicator, indexRightHandSide, 1.0, new FixedCoupon(spread));				
		}

		// Ratio
		Matcher matchPerformanceIndex = patternPerformanceIndex.matcher(indexFormula);
		if(matchPerformanceIndex.matches()){
			String index1String = matchPerformanceIndex.group(1);
			String index2String = matchPerformanceIndex.group(2);
			AbstractIndex numeratorIndex =	getIndexForString(index1String, fixingDateOffset, accrualPeriodLength);
			AbstractIndex denominatorIndex = getIndexForString(index2String, fixingDateOffset, accrualPeriodLength);
			// The ratio is numerator over denominator.
			return new PerformanceIndex(numeratorIndex, denominatorIndex);				
		}
		
		// Power
		Matcher matchPOW = patternPOW.matcher(indexFormula);
		if(matchPOW.matches()) {
			String arg1				= matchPOW.group(1);
			String exponentString	= matchPOW.group(2);
			
			AbstractProductComponent	index = getIndexForString(arg1, fixingDateOffset, accrualPeriodLength);
			
			// The pattern allows an empty exponent, so this check turns "(X)^" into an explicit
			// error.
			if(exponentString.isEmpty()) {
				throw new IllegalArgumentException("Missing exponent in index " + indexFormula);
			}

			// Handle optional braces around the exponent
			Matcher matchExponent = Pattern.compile("\\((\\d*\\.?\\d*)\\)").matcher(exponentString);
			// Both "(X)^2" and "(X)^(0.5)" are accepted; the brackets are stripped before parsing.
			double exponent = matchExponent.matches() ?  Double.valueOf(matchExponent.group(1)) : Double.valueOf(exponentString);

			return new PowIndex(index, exponent);
		}
		
		// Sum/Difference
		Matcher matchSpread = patternSumOrDifference.matcher(indexFormula);
		if(matchSpread.matches()){
			String leftHandSide	= matchSpread.group(1);
			String operator		= matchSpread.group(2);
			String rightHandSide	= matchSpread.group(3);

			double multiplicator = 1.0;
			if(operator.equals("-")) {
				multiplicator = -1.0;
			} else if(operator.equals("+")) {
				multiplicator = 1.0;
			} else {
				throw new AssertionError("Expected operator + or - in index " + indexFormula);				
			}

			AbstractProductComponent indexLeftHandSide	= getIndexForString(leftHandSide, fixingDateOffset, accrualPeriodLength);
			AbstractProductComponent indexRightHandSide	= getIndexForString(rightHandSide, fixingDateOffset, accrualPeriodLength);
			// The right-hand term is added with sign +1 or -1. For example, "#[A]-#[B]" reaches
			// this branch and gives A - B.
			return new LinearCombinationIndex(1.0, indexLeftHandSide, multiplicator, indexRightHandSide);
		}

		Matcher matchBracket = Pattern.compile(
								"\\A" +		// Beginning (No character before)
								"\\(((?:" + 
								expressionWithoutCommaOrBracketed + 
								"){1,3})" + 
								"\\)" + 
								"\\z")			// End (no character after)
				.matcher(indexFormula);
		// A formula wrapped whole in one bracket pair, e.g. "(#[A]+1%)", is unwrapped and parsed
		// again.
		if(matchBracket.matches()) {
			// If the whole index is enclosed by brackets, strip them and try again
			String indexString = matchBracket.group(1);
			return getIndexForString(indexString, fixingDateOffset, accrualPeriodLength);
		}

		// Reaching this line means no branch produced an index. The failure is returned as an
		// index object rather than thrown.
		return new UnsupportedIndex(indexFormula, new IllegalArgumentException("Index " + indexFormula + " not supported."));
	}

}
