/*
 * Turns a map-based bond description into priced product objects. The input holds notional,
 * redemption, legs and events, and the events carry coupon, cap, floor, sinking, call, put and
 * extension data. The output is an analytic portfolio of cashflows, swap legs and caps, three
 * Monte Carlo product collections, an info map and accrued-interest entries. createProduct first
 * scans the events and subtracts every sinking to find the final notional. It then sorts the
 * events latest first and walks back in time, adding each sinking back so every period sees the
 * notional outstanding during it. Because the walk runs backwards, each exercise date wraps all
 * later cashflows into an option on them, so earlier options nest around later ones.
 */
package net.mellelor.applications.factories;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.mellelor.marketdata.products.AnalyticProductInterface;
import net.mellelor.marketdata.products.Cap;
import net.mellelor.marketdata.products.SwapLeg;
import net.mellelor.modelling.UnsupportedProduct;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct;
import net.mellelor.montecarlo.interestrate.products.Portfolio;
import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;
import net.mellelor.montecarlo.interestrate.products.components.Cashflow;
import net.mellelor.montecarlo.interestrate.products.components.IndexedValue;
import net.mellelor.montecarlo.interestrate.products.components.Notional;
import net.mellelor.montecarlo.interestrate.products.components.Option;
import net.mellelor.montecarlo.interestrate.products.components.ProductCollection;
import net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex;
import net.mellelor.montecarlo.interestrate.products.indices.AccruedInterest;
import net.mellelor.montecarlo.interestrate.products.indices.CappedFlooredIndex;
import net.mellelor.montecarlo.interestrate.products.indices.FixedCoupon;
import net.mellelor.montecarlo.interestrate.products.indices.LIBORIndex;
import net.mellelor.montecarlo.interestrate.products.indices.LinearCombinationIndex;
import net.mellelor.montecarlo.interestrate.products.indices.UnsupportedIndex;
import net.mellelor.time.Period;
import net.mellelor.time.Schedule;
import net.mellelor.time.ScheduleInterface;
import net.mellelor.time.daycount.DayCountConventionInterface;
import net.mellelor.time.daycount.DayCountConvention_30E_360;
import net.mellelor.time.daycount.DayCountConvention_30E_360_ISDA;
import net.mellelor.time.daycount.DayCountConvention_30U_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;
import net.mellelor.time.daycount.DayCountConvention_ACT_365A;
import net.mellelor.time.daycount.DayCountConvention_ACT_365L;
import net.mellelor.time.daycount.DayCountConvention_ACT_ACT_ISDA;
import net.mellelor.time.daycount.DayCountConvention_NL_365;
import net.mellelor.time.daycount.DayCountConvention_NONE;
import net.mellelor.time.daycount.DayCountConvention_UNKNOWN;

/**
 * Lazily created single instance. The private flags below steer how createProduct treats
 * make-whole calls, extensions, accrued interest, sinking rescaling, cap/floor checks, empty
 * floors and the running-period test.
 */
public class ProductFactory {

	/**
	 * When true, wholeCallStrike is ignored. When false, a make-whole strike becomes the call
	 * strike and must not appear together with a regular call strike.
	 */
	private boolean	isIgnoreMakeWholeCall = true;
	/**
	 * When true, the running period's accrued interest is added with weight -1 to all three
	 * simulation lists.
	 */
	private boolean	isExcludeAccruedInterest = false;
	/**
	 * When false, a non-empty extensionStrike is treated as a call at that strike, and an event
	 * that also has a call strike throws.
	 */
	private	boolean isIgnoreExtensions = false;
	/**
	 * When true, the four result portfolios are scaled by the initial redemption notional over the
	 * notional outstanding today.
	 */
	private boolean isUseSinkingRecaling = true;
	/**
	 * When true, fixed cap and floor levels are compared, and a cap below the floor throws.
	 */
	private boolean isStriktChecking = false;
	/**
	 * When true, an empty floor string is replaced by "0.0" before the coupon is built.
	 */
	private boolean isAlwaysFloorAtZero = true;
	/**
	 * Chooses the running-period test for accrued interest: the period-start based test when true,
	 * the fixing-date based test when false.
	 */
	private boolean isUseNewRunningPeriod = true;

	private static Logger logger = java.util.logging.Logger.getLogger("net.mellelor.applications");

	/**
	 * Holds the instance created by the first getInstance call.
	 */
	private static ProductFactory productFactory = null;

	private ProductFactory() {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances; every later call returns
	 * the same object.
	 */
	public synchronized static ProductFactory getInstance() {
		if(productFactory == null) {
			productFactory = new ProductFactory();
		}
		return productFactory;
	}

	/*
	 * Interprets the product description and builds analytic and
	 * Monte-Carlo representations of the product.
	 */
	public Map<String,Object> createProduct(Map<String,Object> productParameters, Calendar evaluationDate, Double fixing) throws ParseException {	
		
		// Products and info collected during the analysis
		Map<String,Object> resultProducts = new HashMap<String,Object>();
		Map<String,Object> productInfo = new HashMap<String,Object>();
		// The info map is put into the result immediately. isCurrentPeriodInArrears is added
		// during the loop, and the summary flags are added after it.
		resultProducts.put("info",productInfo);
		Calendar referenceDate = evaluationDate;
		// Summary values collected while walking the events and written into the info map at the
		// end.
		Boolean isCallable = false;
		Boolean isAnalytic = true;
		int	infoNumberOfCallDatesRemaining = 0;
		int infoNumberOfPutDatesRemaining = 0;
		Set<String> infoSetOfCoupons = new HashSet<String>();
		Boolean infoHasCap = false;
		Boolean infoHasFloor = false;

		// The date pattern is read from the input itself. Lenient parsing lets out-of-range fields
		// roll over instead of failing.
		DateFormat dateFormat	= new SimpleDateFormat((String)productParameters.get("config.dateFormat"));
		dateFormat.setLenient(true);

		String  id = (String)productParameters.get("isin");
		Boolean isInflation = (Boolean)productParameters.get("isInflation");
		String  listingCurrency         = (String)productParameters.get("listingCurrency");
		String  paymentCurrency			= (String)productParameters.get("paymentCurrency");
		ArrayList<Map<String,Object>> legs	= (ArrayList<Map<String,Object>>) productParameters.get("legs");

		// The first leg's day count convention and fixing method serve as defaults for legs that
		// leave them empty. With no legs the defaults are empty strings.
		String defaultLegDaycountConvention = (legs.size() > 0 ? (String)legs.get(0).get("daycountConvention") : "");
		String defaultLegFixingMethod = (legs.size() > 0 ? (String)legs.get(0).get("fixingMethod") : "");

		// Consistency check
		if(!paymentCurrency.equals(listingCurrency)) logger.warning(id + ": Payment currency does not match listing currency.");

		// Every analytic cashflow and swap leg discounts on a curve named after the product
		// identifier.
		String issuerCurveName = id;

		/*
		 * Let's establish start notional.
		 */
		// Initial notional at vaulation for coupon calculation.
		String notionalForCouponString = (String)productParameters.get("notional");
		if(notionalForCouponString.isEmpty()) {
			throw new IllegalArgumentException("Notional not set.");
		}
		double notionalForCoupon = Double.valueOf(notionalForCouponString);

		// Notional at payout - if not a constant, it is modelled as a stochastic scaling of the redemption.
		String notionalForRedemptionString = (String)productParameters.get("redemption");
		if(notionalForRedemptionString.isEmpty()) {
			throw new IllegalArgumentException("Redemption not set.");
		}
		String indexationString = (String)productParameters.get("indexation");
		if(indexationString == null) indexationString = "";

		// A numeric redemption becomes the redemption amount. A non-numeric one is caught below,
		// keeps the coupon notional as the amount and is read as an index name instead.
		double notionalForRedemption = notionalForCoupon;
		AbstractProductComponent notionalForRedemptionStochasticScaling = new FixedCoupon(1.0);
		try{
			notionalForRedemption = Double.valueOf(notionalForRedemptionString);
		} catch(NumberFormatException e) {
			// The redemption scaling is 0.01 × index + 0.0 × zero, so an index value of 100 scales
			// redemption by 1. It is applied only in productSimulation.
			notionalForRedemptionStochasticScaling = new LinearCombinationIndex(0.01, IndexFactory.getInstance().getIndexForString(notionalForRedemptionString, 0.0, null),0.0, new FixedCoupon(0));
		}
		AbstractProductComponent indexation = new FixedCoupon(1.0);
		if(!indexationString.isEmpty()) {
			indexation = IndexFactory.getInstance().getIndexForString(indexationString, 0.0, null);
		}

		// Redemption notional before any sinking is subtracted. It converts price strikes into
		// amounts and sets the final rescaling weight.
		double notionalForRedemptionInitial = notionalForRedemption;

		/*
		 * We parse the events and store them in a sorted list.
		 */
		ArrayList<Map<String,Object>> eventParameterList = (ArrayList<Map<String, Object>>) productParameters.get("events");
		// Pairs an event's parameters with the date used to order it. compareTo looks only at that
		// date.
		class  Event implements Comparable<Event> {
			public final Date			effectiveDate;
			public final Map<String,Object>	eventParameters;

			public Event(Date effectiveDate, Map<String, Object> eventParameters) {
				this.effectiveDate   = effectiveDate;
				this.eventParameters = eventParameters;
			}

			@Override
			public int compareTo(Event o) {
				return this.effectiveDate.compareTo(o.effectiveDate);
			}
		}
		ArrayList<Event> events = new ArrayList<Event>();

		// Collect initial info
		String sinkingIndexing = null;
		// First pass: checks that each sinking value is a Double and subtracts every sinking from
		// both notionals. Afterwards both hold the notional left after the last sinking; for
		// example, notional 100 with sinkings 20 then 30 leaves 50.
		for(int i=0; i<eventParameterList.size(); i++) {
			Map<String,Object> eventParameters = eventParameterList.get(i);

			// Check sinking
			if(eventParameters.get("sinking") != null && !(eventParameters.get("sinking") instanceof Double)) throw new IllegalArgumentException("Value for key 'sinking' has to be of type Double.");
			Double sinkingAmount = (Double)eventParameters.get("sinking");
			if(sinkingAmount == null) sinkingAmount = 0.0;
			notionalForCoupon -= sinkingAmount;
			notionalForRedemption -= sinkingAmount;

			String eventSinkingIndexing = (String)eventParameters.get("sinkingIndexing");
			// The first non-null sinkingIndexing is used for all sinkings. Any later non-empty
			// value that differs from it throws.
			if(sinkingIndexing == null) {
				sinkingIndexing = eventSinkingIndexing;
			} else if(eventSinkingIndexing != null && !eventSinkingIndexing.isEmpty() && !sinkingIndexing.equals(eventSinkingIndexing)) {
				throw new IllegalArgumentException("Indexing changes in sinking schedule.");
			}

			Date	effectiveDate;
			Date dateExercise = null;
			try {
				dateExercise = dateFormat.parse((String)eventParameters.get("optionExerciseDate"));
			}
			catch (ParseException e) {}

			Date	datePaymentDate = null;
			try {
				datePaymentDate = dateFormat.parse((String)eventParameters.get("paymentDate"));
			} catch (ParseException e) {}

			// An event is ordered by its exercise date when that parses, else by its payment date.
			// An unparseable string leaves its date null rather than throwing.
			effectiveDate = (dateExercise != null ? dateExercise : datePaymentDate);

			if(effectiveDate == null) throw new IllegalArgumentException("Missing payment date for event" + i + ".");

			events.add(new Event(effectiveDate, eventParameters));

		}
		// Sorting ascending and then reversing makes the main loop run from the latest event to
		// the earliest.
		Collections.sort(events);
		Collections.reverse(events);

		// Day count convention for simulation time.
		DayCountConventionInterface simulationTimeDCC = new DayCountConvention_ACT_365();

		// Define standard structures storing cashflows paid at times and the option schedule
		ArrayList<AnalyticProductInterface> periodsUnderlyingAnalytic = new ArrayList<AnalyticProductInterface>();

		ArrayList<AbstractProductComponent> periodsUnderlyingPlainSimulation = new ArrayList<AbstractProductComponent>();
		ArrayList<AbstractProductComponent> periodsUnderlyingSimulation = new ArrayList<AbstractProductComponent>();
		ArrayList<AbstractProductComponent> periodsProductSimulation = new ArrayList<AbstractProductComponent>();

		// Include redemption at maturity.
		String maturityString = (String)productParameters.get("maturity");
		String maturityFinalString = (String)productParameters.get("maturityFinal");
		Boolean isExtendible = (Boolean)productParameters.get("isExtendible");
		// Maturity is an ACT/365 year fraction from the evaluation date. Extendible products use
		// maturityFinal instead.
		double  maturity = getDaycountFraction(evaluationDate,dateFormat.parse(maturityString),simulationTimeDCC);
		if(isExtendible != null && isExtendible == true ) {
			maturity = getDaycountFraction(evaluationDate,dateFormat.parse(maturityFinalString),simulationTimeDCC);
		}
		// The redemption is paid on the notional left after all sinkings. productSimulation wraps
		// it in the redemption scaling, while the other two lists and the analytic portfolio get
		// the bare amount.
		AbstractProductComponent redemptionCashflow = new Cashflow(paymentCurrency,notionalForRedemption,maturity,false);
		periodsProductSimulation.add(new IndexedValue(maturity, notionalForRedemptionStochasticScaling, redemptionCashflow));
		periodsUnderlyingPlainSimulation.add(redemptionCashflow);
		periodsUnderlyingSimulation.add(redemptionCashflow);
		periodsUnderlyingAnalytic.add(new net.mellelor.marketdata.products.Cashflow(paymentCurrency,notionalForRedemption,maturity,false, issuerCurveName));

		// At each step build the products
		AccruedInterest currentPeriodAccruedInterest = null;
		// Overwritten in the loop by the redemption notional at each event paid after evaluation.
		// It ends at the value of the earliest such event, which is the notional outstanding
		// today.
		double notionalOutStanding = notionalForRedemption;
		Double previousPeriodStart = null;
		// Main pass, latest event first. Each iteration handles any option on the event and,
		// unless the event is option-only, builds the coupon period, the analytic parts and the
		// sinking cashflow, adding the event's sinking back to both notionals.
		for(Event event : events) {
			Map<String,Object> eventParameters = event.eventParameters;

			/*
			 * Sanity of callable information
			 */
			String	type = (String)eventParameters.get("leg");
			String	strikeCall		= (String)eventParameters.get("callStrike");
			String  strikePut		= (String)eventParameters.get("putStrike");
			String	extensionStrikeString = (String)eventParameters.get("extensionStrike");
			String	extensionTypeString = (String)eventParameters.get("extensionType");
			// An extension is priced as a call at the extension strike. Only the european and
			// american types (in any case) pass.
			if(!isIgnoreExtensions && !extensionStrikeString.isEmpty()) {
				if(!strikeCall.isEmpty()) throw new IllegalArgumentException("Call option and extension at the same time - not supported.");
				if(extensionTypeString.toLowerCase().equals("european") || extensionTypeString.toLowerCase().equals("american"))
					strikeCall = extensionStrikeString;
				else
					throw new IllegalArgumentException("Extension type " + extensionTypeString + " unsupported.");
			}
			String	strikeWholeCall = (String)eventParameters.get("wholeCallStrike");
			// With make-whole calls enabled, a make-whole strike replaces the empty call strike.
			if(!isIgnoreMakeWholeCall) {
				if(!strikeCall.isEmpty() && !strikeWholeCall.isEmpty()) throw new IllegalArgumentException("Call option and whole call at the same time - not supported.");
				if(!strikeWholeCall.isEmpty())		strikeCall =  strikeWholeCall;
			}

			Date dateExercise = null;
			String optionExerciseDateString = (String)eventParameters.get("optionExerciseDate");
			try {
				if(!optionExerciseDateString.isEmpty()) dateExercise = dateFormat.parse(optionExerciseDateString);
			}
			catch (ParseException e) {
				throw new IllegalArgumentException(id + ": malformed optionExerciseDate.");
			}

			// A call or put strike needs a parsed exercise date.
			if(!((strikeCall.isEmpty() && strikePut.isEmpty()) || dateExercise != null)) {
				throw new IllegalArgumentException("Option without exercise date.");
			}

			// Events without strikes get -1, which keeps them out of the option branch below.
			double exerciseDate = (strikeCall.isEmpty() && strikePut.isEmpty()) ? -1 :
				getDaycountFraction(evaluationDate, dateExercise,simulationTimeDCC);
			if(exerciseDate > maturity) Logger.getLogger("net.mellelor.applications").warning(id + ": Exercise date beyond maturity.");

			// Only exercise dates after evaluation and not after maturity create options. Past
			// exercises, and those beyond maturity apart from the warning above, are dropped.
			if(exerciseDate > 0 && exerciseDate <= maturity) {

				if(strikeCall != null && !strikeCall.isEmpty()) isCallable = true;
				if(strikePut != null && !strikePut.isEmpty()) isCallable = true;

				// Everything collected since the previous exercise date, meaning all later
				// cashflows including later options, becomes the underlying. The list then
				// restarts with just this option, so options nest by backward induction.
				AbstractProductComponent optionComponent = new ProductCollection(periodsProductSimulation);
				periodsProductSimulation = new ArrayList<AbstractProductComponent>();

				if(!strikeCall.isEmpty()) {
					infoNumberOfCallDatesRemaining++;

					// The strike is defined to be a price, hence we need to multiply it with the notional to get the monetary strike.
					AbstractLIBORMonteCarloProduct strikeCashflow = null;
					AbstractLIBORMonteCarloProduct underlyingCashflow = optionComponent;
					try {
						// The strike price is scaled from the initial to the current redemption
						// notional: strike 101 with initial 100 and 50 outstanding gives 50.5.
						// Here the notional is the value after this event's sinking, because that
						// sinking is added back only further down.
						strikeCashflow = new Cashflow(paymentCurrency,Double.valueOf(strikeCall)/notionalForRedemptionInitial*notionalForRedemption,exerciseDate,false);
					} catch (NumberFormatException e) {
						// A non-numeric call strike is read as an index. It is paid on a unit
						// amount scaled the same way.
						strikeCashflow = new IndexedValue(exerciseDate,	IndexFactory.getInstance().getIndexForString(strikeCall, 0.0, null), new Cashflow(paymentCurrency,1.0/notionalForRedemptionInitial*notionalForRedemption,exerciseDate,false));
					}
					if(currentPeriodAccruedInterest != null) {
						// Adds the accrued interest of the period built in the previous iteration,
						// which is the next later period, to the call strike.
						strikeCashflow = new Portfolio(new AbstractLIBORMonteCarloProduct[] {strikeCashflow, currentPeriodAccruedInterest}, new double[] {1.0,1.0});
					}
					optionComponent = new Option(exerciseDate-0, false, strikeCashflow, underlyingCashflow);
				}

				if(!strikePut.isEmpty()) {
					infoNumberOfPutDatesRemaining++;

					// The strike is defined to be a price, hence we need to multiply it with the notional to get the monetary strike.
					AbstractLIBORMonteCarloProduct strikeCashflow = null;
					AbstractLIBORMonteCarloProduct underlyingCashflow = optionComponent;
					strikeCashflow = new Cashflow(paymentCurrency,Double.valueOf(strikePut)/notionalForRedemptionInitial*notionalForRedemption,exerciseDate,false);
					if(currentPeriodAccruedInterest != null) {
						// For a put, that accrued interest is subtracted from both strike and
						// underlying. It is also added as its own item to the restarted list.
						strikeCashflow = new Portfolio(new AbstractLIBORMonteCarloProduct[] {strikeCashflow, currentPeriodAccruedInterest}, new double[] {1.0,-1.0});
						underlyingCashflow = new Portfolio(paymentCurrency,new AbstractLIBORMonteCarloProduct[] {optionComponent, currentPeriodAccruedInterest}, new double[] {1.0,-1.0});
						periodsProductSimulation.add(currentPeriodAccruedInterest);
					}
					// Put is exercised slightly before the exercise date.
					optionComponent = new Option(exerciseDate-2.7397260273972603E-5, true, strikeCashflow, underlyingCashflow);
				}

				// The resulting option (call, put, or a put wrapped around a call) becomes the
				// first item of the restarted list.
				periodsProductSimulation.add(optionComponent);
			}

			// Option-only events add no coupon period, sinking or analytic part.
			if(type.equals("option")) continue;

			// The leg field is parsed as a number and used as a 1-based index into legs, so "1"
			// and "1.0" both pick the first leg.
			int legNumber = (int)Double.parseDouble((String) eventParameters.get("leg"));
			if(legNumber == 0) throw new IllegalArgumentException("Unknown leg number or type: " + type);

			//Collect leg info
			Map<String,Object> legParameters = ((ArrayList<Map<String,Object>>) productParameters.get("legs")).get(legNumber-1);

			String legDaycountConvention	= (String)legParameters.get("daycountConvention");
			if(legDaycountConvention == null || legDaycountConvention.isEmpty()) legDaycountConvention = defaultLegDaycountConvention;
			String legFixingMethod = (String)legParameters.get("fixingMethod");
			if(legFixingMethod == null || legFixingMethod.isEmpty()) legFixingMethod = defaultLegFixingMethod;
			String legCouponUsage = (String)legParameters.get("couponUsage");
			// Only an empty coupon usage or "pay out" (in any case) is accepted.
			if(!legCouponUsage.isEmpty() && !legCouponUsage.equalsIgnoreCase("pay out")) throw new IllegalArgumentException("Coupon usage unsupported: " + legCouponUsage);

			Date	datePayment			= dateFormat.parse((String)eventParameters.get("paymentDate"));
			String	datePeriodStartString 	= (String)eventParameters.get("periodStartDate");
			Date	datePeriodStart			= (datePeriodStartString != null && !datePeriodStartString.isEmpty()) ? dateFormat.parse(datePeriodStartString) : null;
			String	datePeriodEndString		= (String)eventParameters.get("periodEndDate");
			Date	datePeriodEnd			= (datePeriodEndString != null && !datePeriodEndString.isEmpty()) ? dateFormat.parse(datePeriodEndString) : null;
			// The period end is moved one calendar day later. Every later use sees the moved date:
			// in-arrears fixing, year fractions, the schedule and accrued interest.
			if(datePeriodEnd != null) {
				Calendar c = new GregorianCalendar();
				c.setTime(datePeriodEnd);
				c.add(Calendar.DAY_OF_MONTH, 1);
				datePeriodEnd = c.getTime();
			}

			// Paranoia: check leg payment currency
			String	legPaymentCurrency = (String)legParameters.get("paymentCurrency");
			// A different leg payment currency only logs a warning; all flows still use the
			// product payment currency.
			if(!legPaymentCurrency.isEmpty() && !legPaymentCurrency.equals(paymentCurrency)) {
				logger.warning(id + " changed leg payment currency at time " + datePayment);
			}

			String	coupon			= (String)eventParameters.get("coupon");
			String	cap				= (String)eventParameters.get("cap");
			String  floor			= (String)eventParameters.get("floor");

			/*
			 *  Collecting info.
			 */
			infoSetOfCoupons.add(coupon.trim().toUpperCase());
			// hasCap and hasFloor come from the raw strings, before an empty floor is defaulted to
			// zero.
			infoHasCap = infoHasCap || !cap.isEmpty();
			infoHasFloor = infoHasFloor || !floor.isEmpty();

			// Is this a deferred payment or a deferred period.
			if(datePeriodStart == null && datePeriodEnd != null) throw new IllegalArgumentException("Period without period start.");
			if(datePeriodStart != null && datePeriodEnd == null) throw new IllegalArgumentException("Period without period end.");
			// A pure payment event with no coupon, cap or floor gets a zero-length period at its
			// payment date. Events carrying rates must supply both period dates.
			if(datePeriodStart == null && datePeriodEnd == null) {
				if(coupon.isEmpty() && cap.isEmpty() && floor.isEmpty()) {
					// Payment without accrual period: use the payment date as a degenerate period
					datePeriodEnd = datePayment;
					datePeriodStart = datePeriodEnd;
				} else
					throw new IllegalArgumentException("Period without accrual period.");
			}

			if(isAlwaysFloorAtZero && (floor == null || floor.isEmpty())) floor = "0.0";

			/*
			 * Now build the coupon, cap, floor and fixing
			 */
			boolean isInArrears = legFixingMethod.equalsIgnoreCase("in arrears");
			// A single in-arrears period makes the whole product non-analytic.
			isAnalytic = isAnalytic && !isInArrears;

			// In arrears fixes at the moved period end; otherwise the fixing is at period start.
			Date dateFixing = isInArrears ? datePeriodEnd : datePeriodStart;

			Double sinkingAmount = (Double)eventParameters.get("sinking");
			if(sinkingAmount == null) sinkingAmount = 0.0;
			// Adding this event's sinking back gives the notional outstanding during this period,
			// since every later event has already added its own. With sinkings 20 then 30 on 100,
			// the event with 30 runs on 80 and the earlier one on 100.
			notionalForCoupon += sinkingAmount;
			notionalForRedemption += sinkingAmount;

			// Convert string to day count convention
			String periodDccString = legDaycountConvention.toLowerCase().trim();
			// Maps the leg convention text (lower-cased and trimmed) to a day count class. Several
			// spellings share a class, and unknown text goes to DayCountConvention_UNKNOWN, which
			// keeps the text.
			DayCountConventionInterface periodDcc = null;
			if(periodDccString.equals("act/360")) {
				periodDcc = new DayCountConvention_ACT_360();
			} else if(periodDccString.equals("act/365")) {
				periodDcc = new DayCountConvention_ACT_365();
			} else if(periodDccString.equals("act/365a")) {
				periodDcc = new DayCountConvention_ACT_365A();
			} else if(periodDccString.equals("act/365f")) {
				periodDcc = new DayCountConvention_ACT_365();
			} else if(periodDccString.equals("act/365l")) {
				periodDcc = new DayCountConvention_ACT_365L();
			} else if(periodDccString.equals("nl/365")) {
				periodDcc = new DayCountConvention_NL_365();
			} else if(periodDccString.equals("act/act (isda)")) {
				periodDcc = new DayCountConvention_ACT_ACT_ISDA();
			} else if(periodDccString.equals("act/act")) {
				periodDcc = new DayCountConvention_ACT_ACT_ISDA();
			} else if(periodDccString.equals("30e/360")) {
				periodDcc = new DayCountConvention_30E_360();
			} else if(periodDccString.equals("30/360 isma")) {
				periodDcc = new DayCountConvention_30E_360();
			} else if(periodDccString.equals("30e+/360")) {
				periodDcc = new DayCountConvention_30E_360(true);
			} else if(periodDccString.equals("30u/360")) {
				periodDcc = new DayCountConvention_30U_360();
			} else if(periodDccString.equals("30/360")) {
				periodDcc = new DayCountConvention_30E_360_ISDA();
			} else if(periodDccString.equals("30/360 isda")) {
				periodDcc = new DayCountConvention_30E_360_ISDA();
			} else if(periodDccString.equals("30e/360 isda")) {
				periodDcc = new DayCountConvention_30E_360_ISDA();
			} else if(periodDccString.equals("act/act (icma)")) {
				periodDcc = new DayCountConvention_ACT_ACT_ISDA();
			} else if(periodDccString.equals("no day count")) {
				periodDcc = new DayCountConvention_NONE();
			} else {
				periodDcc = new DayCountConvention_UNKNOWN(periodDccString);
			}

			// Set up the coupon parameters
			double periodStart = getDaycountFraction(evaluationDate, datePeriodStart,simulationTimeDCC);
			// All four times are ACT/365 year fractions from the evaluation date, so negative
			// values lie in the past.
			double periodEnd   = getDaycountFraction(evaluationDate, datePeriodEnd,simulationTimeDCC);
			double paymentDate	  = getDaycountFraction(evaluationDate, datePayment,simulationTimeDCC);
			double fixingDate	  = getDaycountFraction(evaluationDate, dateFixing,simulationTimeDCC);

			// Simplify daycount for zero coupon with zero floor and no cap.
			if(((coupon.isEmpty() || coupon.equals("0%") || coupon.matches("0\\.0*")) && (floor.isEmpty() || floor.equals("0%") || floor.matches("0\\.0*")) && cap.isEmpty()))
				periodDcc = new DayCountConvention_NONE();

			// Because the loop runs backwards, the previous iteration's period start is compared
			// with this period's end. A mismatch is only logged.
			if(previousPeriodStart != null && previousPeriodStart != periodEnd) {
				logger.warning("periodEnd[i] does not match periodStart[i+1] for " + id + " periodStart=" + datePeriodStart + " periodEnd=" + datePeriodEnd);
			}
			previousPeriodStart = periodStart;

			// Set up the cashflow
			boolean couponFlow = true;
			boolean notionalFlow = false;
			boolean payer = false;

			// The period accrues on the coupon notional outstanding during it.
			Notional notional = new Notional(notionalForCoupon,paymentCurrency);

			// Coupon, cap and floor strings become indices, and the period length in years is
			// passed along with each.
			AbstractIndex indexOfCoupon = IndexFactory.getInstance().getIndexForString(coupon,0.0,periodEnd-periodStart);
			AbstractIndex indexOfCap = IndexFactory.getInstance().getIndexForString(cap,0.0,periodEnd-periodStart);
			AbstractIndex indexOfFloor = IndexFactory.getInstance().getIndexForString(floor,0.0,periodEnd-periodStart);

			// A coupon string that yields no index pays zero.
			if(indexOfCoupon == null) indexOfCoupon = new FixedCoupon(0.0);

			if(isStriktChecking && indexOfCap instanceof FixedCoupon && indexOfFloor instanceof FixedCoupon) {
				if(((FixedCoupon)indexOfCap).getCoupon().get(0) < ((FixedCoupon)indexOfFloor).getCoupon().get(0)) {
					throw new IllegalArgumentException("Cap is smaller than floor.");
				}
			}

			// Deterministic means the coupon is fixed and the cap and floor are fixed or absent,
			// so a past fixing date needs no fixing value.
			boolean isIndexDeterministic = indexOfCoupon instanceof FixedCoupon && (indexOfCap == null || indexOfCap instanceof FixedCoupon) && (indexOfFloor == null || indexOfFloor instanceof FixedCoupon);

			AbstractProductComponent component;
			// A past fixing on a non-deterministic index, with EONIA coupons excluded: a period
			// not yet paid uses the fixing argument as a fixed rate, and a paid one becomes an
			// unsupported index. Every such unpaid period receives the same fixing value.
			if(fixingDate < 0 && !isIndexDeterministic && !coupon.toUpperCase().contains("EONIA")) {
				// Fixing is in the past and the index is not deterministic.
				if(paymentDate >= 0) {
					if(fixing != null) {
						component = new FixedCoupon(fixing);
						indexOfCoupon = new FixedCoupon(fixing);
					}
					else {
						component = new UnsupportedIndex(new IllegalArgumentException("No fixing for coupon coupon \"" + coupon + "\"."));
					}
				} else {
					// Period in the past.
					component = new UnsupportedIndex(new IllegalArgumentException("No fixing for a past period."));
				}
			} else {
				component = new CappedFlooredIndex(indexOfCoupon, indexOfCap, indexOfFloor);
			}

			// A zero coupon with a zero or empty floor and no cap gets ACT/ACT ISDA. With the
			// default floor "0.0", an empty coupon passes both this test and the earlier one, and
			// this later assignment is the one that remains.
			if((coupon.isEmpty() || coupon.matches("0\\.0+\\%")) && cap.isEmpty() && (floor.isEmpty() || floor.matches("0\\.0+\\%?")))
				periodDcc = new DayCountConvention_ACT_ACT_ISDA();

			/*
			 * Add accrued interest if period is a running period
			 */
			boolean isRunningPeriodOld = fixingDate < 0 && paymentDate >= 0 && component != null;
			// The new test treats a period as running when it started on or before evaluation and
			// is paid after it; for example, start -0.1 and payment 0.15 qualify. The old test
			// instead asks for a past fixing and a payment not in the past.
			boolean isRunningPeriodNew = periodStart <= 0 && paymentDate > 0 && component != null;
			boolean isRunningPeriod = (isUseNewRunningPeriod && isRunningPeriodNew) || (!isUseNewRunningPeriod && isRunningPeriodOld);
			if(isRunningPeriod)
			{
				productInfo.put("isCurrentPeriodInArrears",isInArrears);
				double fixingDateForAccruedInterest = fixingDate;
				// For inflation products the accrued-interest fixing time is clamped to evaluation
				// or earlier.
				if(isInflation) fixingDateForAccruedInterest = Math.min(fixingDate, 0.0);
				// The accrued-interest index is the coupon component times the coupon notional.
				AbstractProductComponent accruedInterestIndex = new LinearCombinationIndex(notionalForCoupon, component, 0.0, new FixedCoupon(0));
				AccruedInterest interest = new AccruedInterest("accruedInterest", paymentCurrency, referenceDate, calendarFromDate(datePeriodStart), calendarFromDate(datePeriodEnd), accruedInterestIndex, fixingDateForAccruedInterest, periodDcc, false);

				Double accruedInterestValue = Double.NaN;

				/*
				 * In-arrears accrued interest is only kept for inflation products.
				 */
				if (isInArrears && !isInflation) {
					interest = null;
				}

				// Analytic accrued value = notional × index value × day count fraction from the
				// reference date to the period end, e.g. 100 × 0.02 × 0.25 = 0.5. If the component
				// cannot be valued this way, the exception is swallowed and the value stays NaN.
				try {
					accruedInterestValue = notionalForCoupon * ((AbstractIndex)component).getValue(null) * periodDcc.getDaycountFraction(referenceDate,calendarFromDate(datePeriodEnd));
				} catch(Exception e) {}

				// Stored even when the in-arrears rule above has set it to null.
				resultProducts.put("accruedInterest", interest);
				resultProducts.put("accruedInterest.analytic", accruedInterestValue);

				if(isExcludeAccruedInterest) {
					/*
					 * Accrued interest is excluded from the products.
					 */
					periodsProductSimulation.add(new LinearCombinationIndex(-1, interest, 0.0, new FixedCoupon(0)));
					periodsUnderlyingPlainSimulation.add(new LinearCombinationIndex(-1, interest, 0.0, new FixedCoupon(0)));
					periodsUnderlyingSimulation.add(new LinearCombinationIndex(-1, interest, 0.0, new FixedCoupon(0)));
				}
			}

			/*
			 * Add products to analytic model.
			 */
			boolean isUnsupported = false;
			// Defaults for the analytic replication: no forward curve, a cap strike of 1E6 that
			// acts as no cap, a zero floor and a unit multiplier.
			String forwardCurveName = null;
			String tenorCode = null;
			String volatilitySurfaceName = null;
			String discountCurveName = issuerCurveName;
			double fixedCoupon		= 0.0;
			double capStrike		= 1E6;
			double floorStrike		= 0.0;
			double muliplicator 	= 1.0;
			// A fixed component contributes only its rate, read at the fixing time without a
			// model.
			if(component instanceof FixedCoupon) {
				fixedCoupon = ((FixedCoupon)component).getValue(fixingDate, (LIBORModelMonteCarloSimulationInterface)null).get(0);
				forwardCurveName = null;
			} else if(component instanceof CappedFlooredIndex){
				// A cap or floor level that is not fixed cannot be replicated analytically.
				if(indexOfCap != null) {
					if(indexOfCap instanceof FixedCoupon) {
						capStrike = ((FixedCoupon)indexOfCap).getValue(fixingDate, (LIBORModelMonteCarloSimulationInterface)null).get(0);
					}
					else {
						isUnsupported = true;
					}
				}
				if(indexOfFloor != null) {
					if(indexOfFloor instanceof FixedCoupon) {
						floorStrike = ((FixedCoupon)indexOfFloor).getValue(fixingDate, (LIBORModelMonteCarloSimulationInterface)null).get(0);
					}
					else {
						isUnsupported = true;
					}
				}
				if(indexOfCoupon instanceof FixedCoupon) {
					forwardCurveName = null;
					fixedCoupon = ((FixedCoupon)indexOfCoupon).getValue(fixingDate, (LIBORModelMonteCarloSimulationInterface)null).get(0);
					// A fixed coupon with a cap and floor is clamped directly, e.g. 0.05 with
					// floor 0 and cap 0.04 gives 0.04.
					fixedCoupon = Math.min(Math.max(fixedCoupon,floorStrike),capStrike);
				} else if(indexOfCoupon instanceof LIBORIndex) {
					LIBORIndex indexLIBOR = ((LIBORIndex)indexOfCoupon);
					// The tenor code is the index period in whole months, so 0.5 gives 6M. The
					// volatility surface is always the index's 3M CAP surface.
					tenorCode = Integer.toString((int)(indexLIBOR.getPeriodLength() * 12.0)) + "M".trim();
					forwardCurveName =  indexLIBOR.getName() + " " + tenorCode;
					volatilitySurfaceName = indexLIBOR.getName() +  " 3M CAP";
					// The fixed leg pays the floor strike, so the caps below add only the part of
					// the rate above it.
					fixedCoupon = floorStrike;
				} else if(indexOfCoupon instanceof LinearCombinationIndex) {
					// Handles a scaled LIBOR plus a scaled fixed spread, a·L + s. Strikes are
					// shifted by s and divided by a, and the weights are multiplied by a. Example:
					// a = 2, s = 0.01, floor 0, no cap gives fixedCoupon 0 and floor -0.005, so 2
					// × (0 + max(L + 0.005, 0)) = max(2L + 0.01, 0).
					if(((LinearCombinationIndex)indexOfCoupon).getIndex1() instanceof LIBORIndex && ((LinearCombinationIndex)indexOfCoupon).getIndex2() instanceof FixedCoupon) {
						LIBORIndex indexLIBOR = (LIBORIndex)((LinearCombinationIndex)indexOfCoupon).getIndex1();
						tenorCode = Integer.toString((int)(indexLIBOR.getPeriodLength() * 12.0)) + "M".trim();
						double spread = ((FixedCoupon)((LinearCombinationIndex)indexOfCoupon).getIndex2()).getValue(fixingDate, (LIBORModelMonteCarloSimulationInterface)null).get(0);
						double muliplicator2 = ((LinearCombinationIndex)indexOfCoupon).getScaling2();
						double muliplicator1 = ((LinearCombinationIndex)indexOfCoupon).getScaling1();
						spread *= muliplicator2;
						forwardCurveName =  indexLIBOR.getName() + " " + tenorCode;
						volatilitySurfaceName = indexLIBOR.getName() +  " 3M CAP";
						fixedCoupon = floorStrike;
						floorStrike -= spread;
						capStrike -= spread;
						muliplicator = muliplicator1;
						fixedCoupon /= muliplicator1;
						floorStrike /= muliplicator1;
						capStrike /= muliplicator1;
					} else {
						isUnsupported = true;
					}
				} else {
					isUnsupported = true;
				}
			}

			// Analytic valuation requires the period length to match the tenor of the index.
			isAnalytic = isAnalytic && !isUnsupported && (tenorCode == null || (tenorCode.equalsIgnoreCase("1M") && Math.abs(periodEnd-periodStart - 1.0/12.0) < 0.1) || (tenorCode.equalsIgnoreCase("3M") && Math.abs(periodEnd-periodStart - 0.25) < 0.1) || (tenorCode.equalsIgnoreCase("6M") && Math.abs(periodEnd-periodStart - 0.5) < 0.1) || (tenorCode.equalsIgnoreCase("9M") && Math.abs(periodEnd-periodStart - 0.75) < 0.1) || (tenorCode.equalsIgnoreCase("12M") && Math.abs(periodEnd-periodStart - 1.0) < 0.1));

			// The tenor test above accepts a period length within 0.1 years of the tenor, so 3M
			// accepts 0.15 to 0.35. A one-period schedule is built from the fixing, payment and
			// period dates; if construction throws, the period is unsupported analytically.
			ScheduleInterface schedule = null;
			try {
				schedule = new Schedule(referenceDate, periodDcc, new Period[] { 
						new Period(calendarFromDate(dateFixing), calendarFromDate(datePayment), calendarFromDate(datePeriodStart), calendarFromDate(datePeriodEnd)) 
				});
			} catch(Exception e) {}

			isUnsupported = isUnsupported || schedule == null;
			if(!isUnsupported) {
				ArrayList<AnalyticProductInterface> components = new ArrayList<AnalyticProductInterface>();
				ArrayList<Double> componentWeights = new ArrayList<Double>();

				// The fixed leg pays fixedCoupon on notional × multiplier. For floating coupons, a
				// long cap at the floor strike and a short cap at the cap strike are added, so
				// floor + max(L−F,0) − max(L−C,0) replicates min(max(L,F),C).
				components.add(new SwapLeg(schedule, null, fixedCoupon , discountCurveName, false));
				componentWeights.add(notionalForCoupon * muliplicator);

				if(forwardCurveName != null) {
					Cap upperCap = new Cap(schedule, forwardCurveName, capStrike, false, discountCurveName, volatilitySurfaceName);
					components.add(new Cap(schedule, forwardCurveName, floorStrike, false, discountCurveName, volatilitySurfaceName));
					components.add(upperCap);
					componentWeights.add(notionalForCoupon * muliplicator);
					componentWeights.add(-notionalForCoupon * muliplicator);
				}
				periodsUnderlyingAnalytic.add(new net.mellelor.marketdata.products.Portfolio(components, componentWeights));
			} else {
				// One unsupported period makes the whole product non-analytic. An
				// UnsupportedProduct holding the reason takes the period's place in the portfolio.
				isAnalytic = false;
				periodsUnderlyingAnalytic.add(new UnsupportedProduct(new IllegalArgumentException("Unsupported for analytic valuation: coupon=" + coupon + ", cap=" + cap + ", floor=" + floor)));
			}

			// Set up the cashflow
			double daycountFraction = getDaycountFraction(datePeriodStart, datePeriodEnd, periodDcc);
			if(periodDccString.equals("act/act (icma)")) {
				Double paymentFrequency = (Double)legParameters.get("paymentFrequency");
			}

			// Uses the period day count fraction, which is NaN if either date is null or the
			// convention throws.
			net.mellelor.montecarlo.interestrate.products.components.Period period = new net.mellelor.montecarlo.interestrate.products.components.Period(periodStart,periodEnd,fixingDate,paymentDate, notional, component, daycountFraction, couponFlow, notionalFlow, payer, false);
			// Kept for the next iteration, which handles the earlier event, so an option there can
			// add or subtract this period's accrued interest.
			currentPeriodAccruedInterest = (component != null ? new AccruedInterest("accruedInterest", paymentCurrency, referenceDate, calendarFromDate(datePeriodStart), calendarFromDate(datePeriodEnd), new LinearCombinationIndex(notionalForCoupon, component, 0.0, new FixedCoupon(0)), fixingDate, periodDcc, false) : null);

			// The plain list uses the bare coupon index without cap, floor or fixing substitution.
			// The other two lists use the built component.
			periodsUnderlyingPlainSimulation.add(new net.mellelor.montecarlo.interestrate.products.components.Period(periodStart,periodEnd,fixingDate,paymentDate, notional, indexOfCoupon, daycountFraction, couponFlow, notionalFlow, payer, false));
			periodsUnderlyingSimulation.add(period);
			periodsProductSimulation.add(period);

			// Sinking
			AbstractProductComponent sinkingStochasticScaling = new FixedCoupon(1.0);
			// Every sinking is scaled by the single sinkingIndexing found in the first pass, or by
			// 1 when there is none.
			if(sinkingIndexing != null && !sinkingIndexing.isEmpty()) {
				sinkingStochasticScaling = IndexFactory.getInstance().getIndexForString(sinkingIndexing, 0.0, null);
			}
			// The sinking is paid at the payment date: productSimulation gets it scaled, while the
			// other lists and the analytic portfolio get it unscaled. Events without a sinking add
			// a zero cashflow.
			AbstractProductComponent sinkingCashflow = new Cashflow(paymentCurrency,sinkingAmount,paymentDate,false);
			periodsProductSimulation.add(new IndexedValue(paymentDate, sinkingStochasticScaling, sinkingCashflow));
			periodsUnderlyingPlainSimulation.add(sinkingCashflow);
			periodsUnderlyingSimulation.add(sinkingCashflow);
			periodsUnderlyingAnalytic.add(new net.mellelor.marketdata.products.Cashflow(paymentCurrency,sinkingAmount.doubleValue(),paymentDate,false, issuerCurveName));

			// Since iteration runs backwards, the last update comes from the earliest event still
			// paid after evaluation.
			if(paymentDate > 0) {
				notionalOutStanding = notionalForRedemption;
			}
		}

		if((Boolean)productParameters.get("isCallable") != isCallable) logger.warning("Product marked as callable did not have any option.");

		// Store info from this analysis.
		productInfo.put("isAnalytic",isAnalytic);
		productInfo.put("isCallable", isCallable);
		productInfo.put("numberOfCallDatesRemaining", infoNumberOfCallDatesRemaining);
		productInfo.put("numberOfPutDatesRemaining", infoNumberOfPutDatesRemaining);
		productInfo.put("hasCap", infoHasCap);
		productInfo.put("hasFloor", infoHasFloor);

		net.mellelor.marketdata.products.Portfolio portfolio = new net.mellelor.marketdata.products.Portfolio(periodsUnderlyingAnalytic);

		ProductCollection collectionUnderlyingPlainSimulation = new ProductCollection(periodsUnderlyingPlainSimulation);
		ProductCollection collectionUnderlyingSimulation = new ProductCollection(periodsUnderlyingSimulation);
		ProductCollection collectionProductSimulation = new ProductCollection(periodsProductSimulation);

		// Rescales the result to the initial notional: initial 100 with 50 outstanding gives
		// weight 2. Zero outstanding gives weight 0.
		double weight = (notionalOutStanding != 0) ? (notionalForRedemptionInitial / notionalOutStanding) : 0.0;

		/*
		 * Scale all sinkings to initial count.
		 */
		if(!isUseSinkingRecaling || notionalForRedemptionInitial == 0.0) {
			// With rescaling switched off or a zero initial redemption, the weight is 1.
			weight = 1.0;
		}

		// All four result portfolios use the same weight.
		resultProducts.put("underlyingAnalytic",new net.mellelor.marketdata.products.Portfolio(portfolio,weight));
		resultProducts.put("underlyingPlainSimulation",new Portfolio(collectionUnderlyingPlainSimulation,weight));
		resultProducts.put("underlyingSimulation",new Portfolio(collectionUnderlyingSimulation,weight));
		resultProducts.put("productSimulation",new Portfolio(collectionProductSimulation,weight));

		// Current notional is 100 scaled by the indexation index, or by a fixed 1.0 when no
		// indexation is given.
		resultProducts.put("currentNotional",new IndexedValue(0.0, new FixedCoupon(100.0), indexation));

		return resultProducts;
	}

	/**
	 * Converts the start to a Calendar and delegates. Any exception, for example from a null date,
	 * yields NaN instead of propagating.
	 */
	private static double getDaycountFraction(Date startDate, Date endDate, DayCountConventionInterface dcc) {
		double daycountfraction = Double.NaN;
		try{
			Calendar startDateAsCalendar = new GregorianCalendar();
			startDateAsCalendar.setTime(startDate);
			daycountfraction = getDaycountFraction(startDateAsCalendar,endDate,dcc);
		} catch(Exception e) {
		}
		return daycountfraction;
	}


	/**
	 * Year fraction from a Calendar start to a Date end under the given convention. Unlike the
	 * Date overload, exceptions propagate.
	 */
	private static double getDaycountFraction(Calendar startDate, Date endDate, DayCountConventionInterface dcc) {
		Calendar endDateAsCalendar = new GregorianCalendar();
		endDateAsCalendar.setTime(endDate);
		return dcc.getDaycountFraction(startDate, endDateAsCalendar);
	}


	/**
	 * Wraps the Date in a new GregorianCalendar in the default time zone and locale.
	 */
	private static Calendar calendarFromDate(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar;
	}

}
