/*
 * Parses coupon formula strings through the IndexFactory singleton and checks the shape of the
 * returned index tree: node types, scaling factors and constant legs. parse passes the same two
 * numeric arguments, 0.0 and 0.25, with every formula. fixed asserts that a node is a FixedCoupon
 * and evaluates it at time 0 without a simulation, which works only for constants. Formulas the
 * parser cannot map come back as UnsupportedIndex rather than as an exception.
 */
package net.mellelor.applications.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex;
import net.mellelor.montecarlo.interestrate.products.indices.AnalyticModelForwardCurveIndex;
import net.mellelor.montecarlo.interestrate.products.indices.ConstantMaturitySwaprate;
import net.mellelor.montecarlo.interestrate.products.indices.FixedCoupon;
import net.mellelor.montecarlo.interestrate.products.indices.LIBORIndex;
import net.mellelor.montecarlo.interestrate.products.indices.LinearCombinationIndex;
import net.mellelor.montecarlo.interestrate.products.indices.MaxIndex;
import net.mellelor.montecarlo.interestrate.products.indices.MinIndex;
import net.mellelor.montecarlo.interestrate.products.indices.PerformanceIndex;
import net.mellelor.montecarlo.interestrate.products.indices.PowIndex;
import net.mellelor.montecarlo.interestrate.products.indices.ProductIndex;
import net.mellelor.montecarlo.interestrate.products.indices.TimeDiscreteEndOfMonthIndex;
import net.mellelor.montecarlo.interestrate.products.indices.TriggerIndex;
import net.mellelor.montecarlo.interestrate.products.indices.UnsupportedIndex;

/**
 * Coupon formulas of each shape that IndexFactory parses, checked on the types and numbers of the tree.
 */
public class IndexFactoryTest {

	private static AbstractIndex parse(String formula) {
		return IndexFactory.getInstance().getIndexForString(formula, 0.0, 0.25);
	}

	private static double fixed(Object index) {
		// Fails with the actual class name when the node is not a constant.
		assertTrue(index.getClass().getSimpleName(), index instanceof FixedCoupon);
		// A constant needs no model, so a null simulation is passed, and get(0) reads its single
		// value.
		return ((FixedCoupon)index).getValue(0.0, (LIBORModelMonteCarloSimulationInterface)null).get(0);
	}

	@Test
	public void fixedCouponsAndFactors() {
		// Surrounding blanks are ignored and a percent sign divides by 100.
		assertEquals(0.0522, fixed(parse(" 5.22% ")), 1E-12);
		assertEquals(0.03, fixed(parse("0.03")), 1E-12);
		// Constant arithmetic folds into one constant: 2*5.22% = 10.44%, and 10/2% = 10/0.02 =
		// 500, so % binds to its number before the division.
		assertEquals(0.1044, fixed(parse("2*5.22%")), 1E-12);
		assertEquals(500.0, fixed(parse("10/2%")), 1E-9);
		// A blank formula yields null, not an index.
		assertNull(parse("  "));
	}

	@Test
	public void indexWithSpreadAndFixingOffset() {
		// A sum: index1 is the LIBOR scaled by 2, and index2 is the constant spread with scaling
		// 1.
		LinearCombinationIndex index = (LinearCombinationIndex)parse("2*#[EURIBOR 3M]@M3M+0.5%");
		assertEquals(2.0, index.getScaling1(), 0.0);
		assertEquals(1.0, index.getScaling2(), 0.0);
		assertEquals(0.005, fixed(index.getIndex2()), 1E-12);
		LIBORIndex libor = (LIBORIndex)index.getIndex1();
		assertEquals("EURIBOR", libor.getName());
		// The period length follows the tenor, 3M = 0.25.
		assertEquals(0.25, libor.getPeriodLength(), 0.0);

		// A difference: 1% minus the index.
		LinearCombinationIndex difference = (LinearCombinationIndex)parse("1%-#[LIBOR (USD) 3M]");
		// A constant minus an index is reordered, with the index first at scaling -1 and the
		// constant second.
		assertEquals(-1.0, difference.getScaling1(), 0.0);
		assertEquals(0.01, fixed(difference.getIndex2()), 1E-12);
		assertEquals("LIBOR (USD)", ((LIBORIndex)difference.getIndex1()).getName());
		// 1% minus a function keeps the 1%.
		LinearCombinationIndex numberMinusFunction = (LinearCombinationIndex)parse("1%-MAX(#[EURIBOR 3M],0%)");
		assertEquals(-1.0, numberMinusFunction.getScaling1(), 0.0);
		assertTrue(numberMinusFunction.getIndex1() instanceof MaxIndex);
		assertEquals(0.01, fixed(numberMinusFunction.getIndex2()), 1E-12);

		// An unknown fixing offset is unsupported.
		assertTrue(parse("#[EURIBOR 3M]@X3Y") instanceof UnsupportedIndex);
	}

	@Test
	public void nonThreeMonthLiborGetsItsBasis() {
		// A non-3M tenor gives the LIBOR term plus a basis term.
		LinearCombinationIndex index = (LinearCombinationIndex)parse("#[EURIBOR 6M]");
		assertEquals(0.5, ((LIBORIndex)index.getIndex1()).getPeriodLength(), 0.0);
		// The basis is one analytic forward curve minus another, with scalings +1 and -1.
		LinearCombinationIndex basis = (LinearCombinationIndex)index.getIndex2();
		assertTrue(basis.getIndex1() instanceof AnalyticModelForwardCurveIndex);
		assertTrue(basis.getIndex2() instanceof AnalyticModelForwardCurveIndex);
		assertEquals(1.0, basis.getScaling1(), 0.0);
		assertEquals(-1.0, basis.getScaling2(), 0.0);
		// The 3M index is used as it is.
		assertTrue(parse("#[EURIBOR 3M]") instanceof LIBORIndex);
	}

	@Test
	public void swapRateAndInflationIndices() {
		// A CMS name maps to a swap rate index; a price index with a fixing offset maps to the
		// end-of-month index.
		assertTrue(parse("#[CMS (EUR) 10Y]") instanceof ConstantMaturitySwaprate);
		assertTrue(parse("#[EUROZONE CONSUMER PRICE INDEX]@M3M") instanceof TimeDiscreteEndOfMonthIndex);
		// EURIBOR 3M quoted ACT/365 is the 3M index scaled by 360/365.
		LinearCombinationIndex act365 = (LinearCombinationIndex)parse("#[EURIBOR 3M ACT/365]");
		// The ACT/365 suffix rescales by 360/365 ≈ 0.9863.
		assertEquals(360.0/365.0, act365.getScaling1(), 1E-15);
	}

	@Test
	public void functionsAndOperators() {
		// IF with one comparison, or with an AND of two comparisons, gives a trigger index.
		assertTrue(parse("IF(#[EURIBOR 3M]>2%,3%,1%)") instanceof TriggerIndex);
		assertTrue(parse("IF(AND(#[EURIBOR 3M]>1%,#[EURIBOR 3M]<=3%),3%,1%)") instanceof TriggerIndex);
		assertTrue(parse("MIN(#[EURIBOR 3M],5%)") instanceof MinIndex);
		assertTrue(parse("MAX(#[EURIBOR 3M],0%)") instanceof MaxIndex);

		// The formula splits at the top-level plus, keeping the function intact as the first term.
		LinearCombinationIndex sumRight = (LinearCombinationIndex)parse("MAX(#[EURIBOR 3M],#[EURIBOR 6M])+0.25%");
		assertTrue(sumRight.getIndex1() instanceof MaxIndex);
		assertEquals(0.0025, fixed(sumRight.getIndex2()), 1E-12);

		LinearCombinationIndex productLeft = (LinearCombinationIndex)parse("2.5%*#[EURIBOR 3M]/4");
		// Constant factors on both sides combine: 2.5% * 1/4 = 0.00625.
		assertEquals(0.00625, productLeft.getScaling1(), 1E-15);

		// Two bracketed sums multiplied give a product index, and an index divided by an index
		// gives a performance index.
		assertTrue(parse("(#[EURIBOR 3M]+1%)*(#[EURIBOR 6M]+1%)") instanceof ProductIndex);
		assertTrue(parse("#[EUROZONE CONSUMER PRICE INDEX]/#[EUROZONE CONSUMER PRICE INDEX]@M3M") instanceof PerformanceIndex);
		assertTrue(parse("(#[EURIBOR 3M])^(0.5)") instanceof PowIndex);

		// In a difference of two swap rates, the second leg is scaled by -1.
		LinearCombinationIndex difference = (LinearCombinationIndex)parse("#[CMS (EUR) 10Y]-#[CMS (EUR) 2Y]");
		assertEquals(-1.0, difference.getScaling2(), 0.0);
		assertTrue(difference.getIndex2() instanceof ConstantMaturitySwaprate);

		// Surrounding brackets are stripped.
		LinearCombinationIndex bracketed = (LinearCombinationIndex)parse("(#[CMS (EUR) 10Y]+#[CMS (EUR) 2Y])");
		// Once the outer brackets are removed, the sum parses as a plain linear combination.
		assertEquals(1.0, bracketed.getScaling2(), 0.0);
	}

	@Test
	public void unsupportedFormulaGivesUnsupportedIndex() {
		// SQRT is not among the known functions.
		assertTrue(parse("SQRT(#[EURIBOR 3M])") instanceof UnsupportedIndex);
	}
}
