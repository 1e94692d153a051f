/*
 * Builds interest-rate and inflation market models from nested parameter maps. createAnalyticModel
 * adds every "curves" entry through addIndexCurveToModel first, and only then calibrates each
 * "capletVolatilities" entry through addVolatilitySurfaceToModel, because the caps priced during
 * that calibration look up their forward and discount curves in the model by name.
 * createLIBORMarketModel takes such a model and reads the four parameters of a parametric caplet
 * surface as starting volatility parameters. It turns lognormal swaption quotes into calibration
 * items via createCalibrationItem and getParSwaprate, then wraps the LIBOR market model in a Monte
 * Carlo simulation. Each add step returns a model that the caller reassigns, and two static flags
 * choose between alternative starting values and curve branches.
 */
package net.mellelor.applications.factories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.calibration.ParameterTransformation;
import net.mellelor.marketdata.model.AnalyticModel;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.Curve;
import net.mellelor.marketdata.model.curves.CurveFromProductOfCurves;
import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurve;
import net.mellelor.marketdata.model.curves.DiscountCurveFromProductOfCurves;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveNelsonSiegelSvensson;
import net.mellelor.marketdata.model.curves.ForwardCurveFromDiscountCurve;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveNelsonSiegelSvensson;
import net.mellelor.marketdata.model.curves.IndexCurveFromDiscountCurve;
import net.mellelor.marketdata.model.curves.PiecewiseCurve;
import net.mellelor.marketdata.model.curves.SeasonalCurve;
import net.mellelor.marketdata.model.volatilities.AbstractVolatilitySurfaceParametric;
import net.mellelor.marketdata.model.volatilities.CapletVolatilities;
import net.mellelor.marketdata.model.volatilities.CapletVolatilitiesParametric;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface;
import net.mellelor.marketdata.products.AnalyticProductInterface;
import net.mellelor.marketdata.products.Cap;
import net.mellelor.marketdata.products.Swap;
import net.mellelor.montecarlo.BrownianMotion;
import net.mellelor.montecarlo.interestrate.LIBORMarketModel;
import net.mellelor.montecarlo.interestrate.LIBORMarketModelInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulation;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModel;
import net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModelParametric;
import net.mellelor.montecarlo.interestrate.modelplugins.BlendedLocalVolatilityModel;
import net.mellelor.montecarlo.interestrate.modelplugins.LIBORCorrelationModelExponentialDecay;
import net.mellelor.montecarlo.interestrate.modelplugins.LIBORCovarianceModelFromVolatilityAndCorrelation;
import net.mellelor.montecarlo.interestrate.modelplugins.LIBORVolatilityModel;
import net.mellelor.montecarlo.interestrate.modelplugins.LIBORVolatilityModelFourParameterExponentialFormIntegrated;
import net.mellelor.montecarlo.interestrate.products.SwaptionAnalyticApproximation;
import net.mellelor.montecarlo.process.ProcessEulerScheme;
import net.mellelor.optimizer.OptimizerFactoryCMAES;
import net.mellelor.optimizer.SolverException;
import net.mellelor.time.ScheduleGenerator;
import net.mellelor.time.TimeDiscretization;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendar;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarExcludingTARGETHolidays;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarExcludingWeekends;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConventionInterface;
import net.mellelor.time.daycount.DayCountConvention_30E_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;

/**
 * Factory for the configuration of analytic model configuration using a Map.
 * 
 * This class provides factories to create an analytic model or a
 * LIBOR market model from a Map. The code is experimental.
 *
 * <p>
 * <b>Disclaimer:</b><br>
 * The code in this class serves a specialized application purpose and may contain assumptions not met in general.
 * </p>
 */
public class ModelFactory {

	/**
	 * When true, caplet surface calibration starts from a=0.5, b=0.2, c=0.5, d=0.02; when false,
	 * it starts from a=0.5, b=1.0, c=0.5, d=0.2. Nothing in this class reassigns it after
	 * initialization.
	 */
	private static boolean isUseNewCapletCalibInitialValue = true ;
	/**
	 * Selects which of the two annualizedZeroCouponRate branches of addIndexCurveToModel runs.
	 * Only the branch taken when true supports configurable fixing lags, averaged seasonality and
	 * an explicit missing-base-value error. Nothing in this class reassigns it.
	 */
	private static boolean isUseNewCPICurve = true;

	/*
	 * Lazily created singleton instance.
	 */

	private static ModelFactory modelFactory;

	/**
	 * Private so that instances come only from getInstance; the factory methods shown are all
	 * static and need no instance.
	 */
	private ModelFactory() {}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, because the null
	 * test and the assignment both run under the class lock.
	 */
	public static synchronized ModelFactory getInstance()
	{
		if ( modelFactory == null )
		{
			modelFactory = new ModelFactory();
		}
		return modelFactory;
	}


	/**
	 * Create a Monte-Carlo model from a model parameter set.
	 * 
	 * @param analyticModel Analytic model to be used.
	 * @param modelParameters  The model parameters.
	 * @return Will return the Libor Market Model
	 * @throws CalculationException if model could not be calibrated
	 */
	public static LIBORModelMonteCarloSimulationInterface createLIBORMarketModel(AnalyticModelInterface analyticModel, Map<String, Object> modelParameters) throws CalculationException {

		// Same logger name as in addVolatilitySurfaceToModel; it receives the missing-swaption
		// warning and the calibrated parameter dump.
		Logger logger = Logger.getLogger("net.mellelor.applications");

		/*
		 * Get the forward curve and create the tenor time discretization.
		 */
		String forwardCurveName = (String)modelParameters.get("forwardCurve");
		// This one curve serves as the projection curve of the LMM, the curve handed to the
		// blended local volatility model, and the curve used for par swap rates in every
		// calibration item.
		ForwardCurveInterface forwardCurve = analyticModel.getForwardCurve(forwardCurveName);

		// Numeric entries must be stored as Double, since they are cast rather than parsed. Counts
		// are also Doubles and are truncated by intValue, so 40.9 becomes 40.
		double liborPeriodLength	= (Double)modelParameters.get("tenorDiscretization.step");
		int liborRateNumberOfSteps = ((Double)modelParameters.get("tenorDiscretization.numberOfSteps")).intValue();
		// The tenor grid starts at 0.0 and is built from a step count and a step length; 40 steps
		// of 0.5, for example, reach 20.0.
		TimeDiscretization liborPeriodDiscretization = new TimeDiscretization(0.0, liborRateNumberOfSteps, liborPeriodLength);

		/*
		 * Create the simulation time discretization
		 */
		double dt = (Double)modelParameters.get("timeDiscretization.step");
		// The simulation time grid is built the same way from its own keys. It drives the
		// volatility, correlation and covariance models and the Brownian motion.
		int numberOfSteps = ((Double)modelParameters.get("timeDiscretization.numberOfSteps")).intValue();
		TimeDiscretization timeDiscretization = new TimeDiscretization(0.0, numberOfSteps, dt);

		/*
		 * The model uses no separate discount curve
		 */
		DiscountCurve discountCurve = null;

		/*
		 * Get the caplet volatility surface
		 */		
		String volatilitySurfaceName = (String)modelParameters.get("volatilitySurface");
		// The cast requires the named surface to be a CapletVolatilitiesParametric, such as those
		// registered by createAnalyticModelZeroVol. Casting null succeeds in Java, so a missing
		// surface reaches the null check, while a surface of another type throws
		// ClassCastException first.
		CapletVolatilitiesParametric volatilitySurface = (CapletVolatilitiesParametric) analyticModel.getVolatilitySurface(volatilitySurfaceName);
		if(volatilitySurface == null)
			throw new IllegalArgumentException("Caplet volatitliy surface " + volatilitySurfaceName + " missing.");

		// The first four surface parameters become a, b, c, d of the four-parameter LIBOR
		// volatility model, so the array must hold at least four entries.
		double[] volatilityParameters = volatilitySurface.getParameter();

		boolean isCalibrateCaplets = false;
		LIBORVolatilityModel volatilityModel = new LIBORVolatilityModelFourParameterExponentialFormIntegrated(
				timeDiscretization, liborPeriodDiscretization,
				volatilityParameters[0] ,								// a
				volatilityParameters[1] ,								// b
				volatilityParameters[2]	,								// c
				volatilityParameters[3],								// d
				isCalibrateCaplets										// isCalibrateCaplets
				);

		// Correlation settings come from a nested map. Its numberOfFactors sets the correlation
		// model's factor count, which is separate from monteCarlo.numberOfFactors read later for
		// the Brownian motion.
		Map<String, Object> correlationParameters = (Map<String, Object>)modelParameters.get("correlationModel");
		LIBORCorrelationModelExponentialDecay correlationModel =
				new LIBORCorrelationModelExponentialDecay(
						timeDiscretization, liborPeriodDiscretization,
						((Double)correlationParameters.get("numberOfFactors")).intValue(),					// numberOfFactors
						((Double)correlationParameters.get("correlationDecay")).doubleValue(),				// correlationDecayParam
						true);

		// Combines volatility and correlation over both grids. This is the covariance model handed
		// to the LMM, unless the blending step below wraps it.
		AbstractLIBORCovarianceModel covarianceModel =
				new LIBORCovarianceModelFromVolatilityAndCorrelation(
						timeDiscretization, liborPeriodDiscretization,
						volatilityModel, correlationModel);


		// Properties default to a lognormal state space under the spot measure; only the blending
		// step can switch the state space.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("stateSpace", LIBORMarketModel.StateSpace.LOGNORMAL.name());
		
		properties.put("liborCap", new Double(10.0));
		
		// Blending is optional: when the key is absent or its value is exactly 0.0, both the
		// covariance model and the lognormal state space stay unchanged.
		if(modelParameters.containsKey("logNormalToNormalBlending")) {
			double logNormalToNormalBlending = (Double)modelParameters.get("logNormalToNormalBlending");
			// Allow blending between normal and lognormal dynamics
			if(logNormalToNormalBlending != 0.0) {
				// Any non-zero value wraps the covariance model together with the forward curve
				// and switches the state space to NORMAL. The cast requires the covariance model
				// to be an AbstractLIBORCovarianceModelParametric.
				covarianceModel = new BlendedLocalVolatilityModel((AbstractLIBORCovarianceModelParametric)covarianceModel, forwardCurve, logNormalToNormalBlending, false);
				properties.put("stateSpace", LIBORMarketModel.StateSpace.NORMAL.name());
			}
		}
		
		properties.put("measure", LIBORMarketModel.Measure.SPOT.name());

		/*
		 * Caplet volatilities at the forward rate for maturities 1 to 19 (not used as calibration items)
		 */
		ArrayList<LIBORMarketModel.CalibrationItem> calibrationItems = new ArrayList<LIBORMarketModel.CalibrationItem>();

		for(double maturity = 1.0; maturity < 20; maturity++) {
			double strike = forwardCurve.getForward(analyticModel, maturity);
			double vol = volatilitySurface.getValue(maturity, strike, VolatilitySurfaceInterface.QuotingConvention.VOLATILITYLOGNORMAL);

			// Create a corresponding caplet volatility
			CapletVolatilities caplet = new CapletVolatilities("", volatilitySurface.getReferenceDate(), forwardCurve,
					new double[] {maturity}, new double[] {strike}, new double[] {vol},
					VolatilitySurfaceInterface.QuotingConvention.VOLATILITYLOGNORMAL,
					discountCurve);
		}

		/* 
		 * Calibrate the libor market model to swaption volatilities
		 */
		String name = (String)modelParameters.get("swaptionVolatilitySurface");
		// Each entry in swaptionVolatilities is a map holding a name, a volatilityType, a
		// referenceDate and parallel arrays of quotes.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> swaptionVolatilities = (List<Map<String, Object>>)modelParameters.get("swaptionVolatilities");
		Map<String, Object> swaptionVolatilityParameters = null;
		// The scan never stops early, so when several lognormal entries share the requested name,
		// the last one wins. The name comparison is case-sensitive, while the type comparison
		// ignores case.
		for(Map<String, Object> volatilitySurfaceParameters : swaptionVolatilities) {
			// Register a swaption volatility surface, if available
			String parametersName = (String)volatilitySurfaceParameters.get("name");
			String parametersType = (String)volatilitySurfaceParameters.get("volatilityType");
			// Entries of any other volatility type are skipped, so a normal-volatility surface
			// with the requested name is never chosen.
			if(!parametersType.toLowerCase().equals("volatilitylognormal")) continue;
			if(parametersName.equals(name))
				swaptionVolatilityParameters = volatilitySurfaceParameters;
		}

		// Without a matching entry, calibrationItems stays empty and only a warning is logged.
		if(swaptionVolatilityParameters != null) {
			String swaptionTenor = (String)swaptionVolatilityParameters.get("tenorCode");
			double swapPeriodLength=0.5;
			String[] symbols      = (String[])swaptionVolatilityParameters.get("symbol");
			String[] expiries     = (String[])swaptionVolatilityParameters.get("expiry");
			// Falls back to the key "expriy" when "expiry" is absent. The arrays are read by the
			// same index i, so tenor, moneyness and value must be at least as long as the expiry
			// array.
			if(expiries == null) expiries = (String[])swaptionVolatilityParameters.get("expriy");
			String[] tenors       = (String[])swaptionVolatilityParameters.get("tenor");
			Double[] moneynesses  = (Double[])swaptionVolatilityParameters.get("moneyness");
			Double[] values       = (Double[])swaptionVolatilityParameters.get("value");
			Double[] weights      = (Double[])swaptionVolatilityParameters.get("weight");

			for(int i=0; i<expiries.length; i++) {
				Date referenceDate = (Date)swaptionVolatilityParameters.get("referenceDate");
				Calendar referenceDateAsCalendar = new GregorianCalendar();
				referenceDateAsCalendar.setTime(referenceDate);
				// Expiry and tenor codes are both offset from the reference date, not from each
				// other, and measured in ACT/365. A 10Y tenor spans 3652 or 3653 days, about
				// 10.01, which rounds to 10.0 below.
				double expiry = new DayCountConvention_ACT_365().getDaycountFraction(referenceDateAsCalendar, BusinessdayCalendar.createDateFromDateAndOffsetCode(referenceDateAsCalendar, expiries[i]));
				double tenor = new DayCountConvention_ACT_365().getDaycountFraction(referenceDateAsCalendar, BusinessdayCalendar.createDateFromDateAndOffsetCode(referenceDateAsCalendar, tenors[i]));
				// Rounds to the nearest quarter year to remove day-count noise. An expiry of 732
				// days gives 2.0055; times 4 that is 8.022, rint gives 8, so the expiry is 2.0.
				// Math.rint rounds halves to even, so 0.125 becomes 0.0.
				expiry = Math.rint(expiry*4)/4;
				tenor = Math.rint(tenor*4)/4;
				// Quotes with a zero rounded tenor, and all expiries below two years, are dropped;
				// the 2.0 from the example above is kept.
				if(expiry == 0.0 || tenor == 0.0 || expiry < 2.00) continue;

				double moneyness = moneynesses[i];
				double targetVolatility = values[i];

				// Swap periods are fixed at half a year, so a 10.0 tenor gives 20 periods, and a
				// 2.25 tenor gives 4.5, which Math.round turns into 5.
				int numberOfPeriods = (int) Math.round(tenor / swapPeriodLength);

				// The quoted moneyness becomes an offset added to the par swap rate inside
				// createCalibrationItem, and the quoted value becomes the target volatility.
				calibrationItems.add(createCalibrationItem(expiry, swapPeriodLength, numberOfPeriods, moneyness, targetVolatility,forwardCurve, discountCurve));
			}
		}
		else {
			logger.warning("No swaption data available for " + name + ".");
		}

		// The constructor receives the tenor grid, the analytic model, the forward curve, the null
		// discount curve, the covariance model, the calibration items and the properties. The
		// covariance model read back afterwards is logged as the calibrated one.
		LIBORMarketModelInterface liborMarketModel =
				new LIBORMarketModel(	liborPeriodDiscretization, 
						analyticModel,
						forwardCurve,	 discountCurve, covarianceModel, calibrationItems.toArray(new LIBORMarketModel.CalibrationItem[0]), properties);

		// The cast to the parametric type is what gives access to the parameter array for the log
		// line.
		AbstractLIBORCovarianceModelParametric covarianceModelCalibrated = ((AbstractLIBORCovarianceModelParametric)liborMarketModel.getCovarianceModel());
		logger.info("Calibrated parameters of LMM are: " + java.util.Arrays.toString(covarianceModelCalibrated.getParameter()));

		/*
		 * Create the Monte-Carlo model class.
		 */
		int numberOfFactors	= ((Double)modelParameters.get("monteCarlo.numberOfFactors")).intValue();
		int numberOfPaths	= ((Double)modelParameters.get("monteCarlo.numberOfPaths")).intValue();
		// Paths come from a Brownian motion on the simulation grid with the configured factor and
		// path counts and a fixed seed, so repeated calls with the same parameters produce the
		// same paths. An Euler scheme advances the model along them.
		ProcessEulerScheme process = new ProcessEulerScheme(new BrownianMotion(timeDiscretization, numberOfFactors, numberOfPaths, 3141 /* seed */));
		LIBORModelMonteCarloSimulation lmmSimulation = new LIBORModelMonteCarloSimulation(liborMarketModel, process);

		return lmmSimulation;
	}

	/**
	 * Helper to create a LMM calibration item from a swaption valuation on the analytic model.
	 * 
	 * @param exerciseDate The exercise date of the swaption.
	 * @param swapPeriodLength The period length between payments.
	 * @param numberOfPeriods Number of swap periods.
	 * @param moneyness Moneyness
	 * @param targetVolatility Target volatility
	 * @param forwardCurve Forward curve
	 * @param discountCurve Discount curve
	 * @return The CalibrationItem
	 * @throws CalculationException Thrown if the valuation of the model internal valuation model failed.
	 */
	private static LIBORMarketModel.CalibrationItem createCalibrationItem(double exerciseDate, double swapPeriodLength, int numberOfPeriods, double moneyness, double targetVolatility, ForwardCurveInterface forwardCurve, DiscountCurveInterface discountCurve) throws CalculationException {
		// Builds a regular swap schedule from exerciseDate in steps of swapPeriodLength. With
		// exercise 2.0, period 0.5 and 3 periods, fixings are 2.0, 2.5, 3.0, payments are 2.5,
		// 3.0, 3.5, and swapTenor is 2.0, 2.5, 3.0, 3.5.
		double[] fixingDates = new double[numberOfPeriods];
		double[] paymentDates = new double[numberOfPeriods];
		double[] swapTenor = new double[numberOfPeriods+1];
		for(int periodStartIndex=0; periodStartIndex<numberOfPeriods; periodStartIndex++) {
			fixingDates[periodStartIndex] = exerciseDate + periodStartIndex * swapPeriodLength;
			paymentDates[periodStartIndex] = exerciseDate + (periodStartIndex+1) * swapPeriodLength;
			swapTenor[periodStartIndex] = exerciseDate + periodStartIndex * swapPeriodLength;
		}
		// swapTenor holds one more point than there are periods; its last point is the final
		// payment date.
		swapTenor[numberOfPeriods] = exerciseDate + (numberOfPeriods) * swapPeriodLength;

		// The strike is the par swap rate on swapTenor shifted by moneyness, so 0.0 gives an
		// at-the-money swaption and 0.01 a strike one percentage point higher.
		double swaprate = moneyness + getParSwaprate(forwardCurve, discountCurve, swapTenor);
		double[] swaprates = new double[numberOfPeriods];
		java.util.Arrays.fill(swaprates, swaprate);

		// The approximation reports its value in volatility units, so the LMM calibration compares
		// it directly with targetVolatility. Each item carries weight 1.0.
		SwaptionAnalyticApproximation swaptionAnalytic = new SwaptionAnalyticApproximation(swaprate, swapTenor, SwaptionAnalyticApproximation.ValueUnit.VOLATILITY);
		return new LIBORMarketModel.CalibrationItem(	/* calibrationProduct */
				swaptionAnalytic,
				/* targetValue */
				targetVolatility,
				/* weight */
				1.0);
	}


	/**
	 * Helper to calculate the par swap rate of a swap on the given tenor.
	 * 
	 * @param forwardCurve The forward curve.
	 * @param discountCurve The dicount curve.
	 * @param swapTenor The swap tenor as time discretization.
	 * @return The par swaprate.
	 * @throws CalculationException If par swaprate cannot be calculated.
	 */
	private static double getParSwaprate(ForwardCurveInterface forwardCurve, DiscountCurveInterface discountCurve, double[] swapTenor) throws CalculationException {
		// The same tenor array serves as both the fixing grid and the payment grid, so each period
		// fixes at its start and pays at its end.
		return Swap.getForwardSwapRate(
				new TimeDiscretization(swapTenor),
				new TimeDiscretization(swapTenor),
				forwardCurve,
				discountCurve);
	}

	/**
	 * Create an Analytic model from a model parameter set.
	 * 
	 * @param modelParameters  The model parameters.
	 * @return Will return the analytic model
	 */
	public static AnalyticModelInterface createAnalyticModel(Map<String, Object> modelParameters) {
		// Starts from an empty model. Both keys are optional, and a missing one adds nothing.
		AnalyticModelInterface analyticModel = new AnalyticModel();
		ArrayList<Map<String, Object>> indexCurves = (ArrayList<Map<String, Object>>) modelParameters.get("curves");
		// Curves are added before any volatility surface, since cap pricing during surface
		// calibration reads forward and discount curves from the model.
		if(indexCurves != null) {
			for(Map<String, Object> indexCurve : indexCurves) {
				analyticModel = addIndexCurveToModel(indexCurve, analyticModel);
			}
		}

		ArrayList<Map<String, Object>> volatilitySurfaces = (ArrayList<Map<String, Object>>) modelParameters.get("capletVolatilities");
		if(volatilitySurfaces != null) {
			for(Map<String, Object> volatilitySurfaceParameters : volatilitySurfaces) {
				// If one surface's calibration fails, the exception is printed and that surface is
				// left out. The model built so far is kept, because the reassignment never
				// happens.
				try {
					analyticModel = addVolatilitySurfaceToModel(volatilitySurfaceParameters, analyticModel);
				} catch (CalculationException e) {
					e.printStackTrace();
				} catch (SolverException e) {
					e.printStackTrace();
				}
			}
		}
		return analyticModel;
	}


	// Creates an analytic model with zero caplet volatility surfaces
	public static AnalyticModelInterface createAnalyticModelZeroVol(Map<String, Object> modelParameters) {
		// Loads curves as createAnalyticModel does, but turns each caplet entry into an
		// uncalibrated surface with all four parameters 0.0. There is no volatilityType check and
		// no cap pricing, so each entry needs only name and referenceDate.
		AnalyticModelInterface analyticModel = new AnalyticModel();
		ArrayList<Map<String, Object>> indexCurves = (ArrayList<Map<String, Object>>) modelParameters.get("curves");
		if(indexCurves != null) {
			for(Map<String, Object> indexCurve : indexCurves) {
				analyticModel = addIndexCurveToModel(indexCurve, analyticModel);
			}
		}

		ArrayList<Map<String, Object>> volatilitySurfaces = (ArrayList<Map<String, Object>>) modelParameters.get("capletVolatilities");
		if(volatilitySurfaces != null) {
			for(Map<String, Object> volatilitySurfaceParameters : volatilitySurfaces) {

				// Upper-cased as in addVolatilitySurfaceToModel, so both methods register a given
				// entry under the same name.
				String name = ((String) volatilitySurfaceParameters.get("name")).toUpperCase();
				Date date = (Date) volatilitySurfaceParameters.get("referenceDate");
				Calendar referenceDate = GregorianCalendar.getInstance();
				referenceDate.setTime(date);
				// Vol down to 0
				CapletVolatilitiesParametric parametric = new CapletVolatilitiesParametric(name, referenceDate, 0.0, 0.0, 0.0, 0.0);
				analyticModel = analyticModel.addVolatilitySurfaces(new VolatilitySurfaceInterface[]{parametric});				
			}
		}
		return analyticModel;
	}

	/**
	 * Adds a volatility surface to an existing analytic market data model.
	 * This just returns the given model if the surface is not lognormal.
	 * 
	 * @param volatilitySurfaceParameters
	 * @param analyticModel
	 * @throws CalculationException
	 * @throws SolverException
	 * @return analytic model updated model
	 */
	private static AnalyticModelInterface addVolatilitySurfaceToModel(Map<String, Object> volatilitySurfaceParameters, AnalyticModelInterface analyticModel) throws CalculationException, SolverException {
		// volatilitiesATM maps maturity offset codes, as read by
		// BusinessdayCalendar.createDateFromDateAndOffsetCode, to quoted volatilities.
		String name = ((String)volatilitySurfaceParameters.get("name")).toUpperCase();
		Date date = (Date)volatilitySurfaceParameters.get("referenceDate");
		Calendar referenceDate = GregorianCalendar.getInstance();
		referenceDate.setTime(date);
		String discountCurveName = (String) volatilitySurfaceParameters.get("discountCurve");
		String forwardCurveName = (String) volatilitySurfaceParameters.get("forwardCurve");
		@SuppressWarnings("unchecked")
		Map<String, Object> volatilitiesMap = (Map<String, Object>)volatilitySurfaceParameters.get("volatilitiesATM");

		// Caps accrue on ACT/360, independent of the ACT/365 year fractions used elsewhere in this
		// class.
		ScheduleGenerator.DaycountConvention capDayCountConvention = ScheduleGenerator.DaycountConvention.ACT_360;

		String type = (String)volatilitySurfaceParameters.get("volatilityType");
		// Only lognormal surfaces are calibrated; the check ignores case. For any other type the
		// model is returned unchanged, and no surface of that name is registered.
		if(!type.toLowerCase().equals("volatilitylognormal")) return analyticModel;

		double initialA = 0.5;
		double initialB = 0.2;
		double initialC = 0.5;
		double initialD = 0.02;
		// The flag replaces the default starting values with the second set; both sets lie within
		// the bounds defined below.
		if(!isUseNewCapletCalibInitialValue) {
			initialA = 0.5;
			initialB = 1.0;
			initialC = 0.5;
			initialD = 0.2;
		}
		
		// This surface carries the starting values, and its name is the one the caps reference.
		// The caps are therefore priced against whichever candidate surface of that name the
		// calibration places in the model.
		CapletVolatilitiesParametric parametric = new CapletVolatilitiesParametric(name, referenceDate,
						initialA,		// a
						initialB,		// b
						initialC,		// c
						initialD);	// d
		
		Vector<AnalyticProductInterface> calibrationProducts = new Vector<AnalyticProductInterface>();
		ArrayList<Double> calibrationTargetValues = new ArrayList<Double>();

		// Builds one cap per usable quote and records its price under a flat surface as the
		// target. The calibration therefore matches cap values, not volatilities.
		for(Map.Entry<String, Object> volatilityEntry : volatilitiesMap.entrySet())
		{
			String maturity = volatilityEntry.getKey();

			// Non-numeric entries, such as a null or a String, are skipped without error.
			if(!(volatilityEntry.getValue() instanceof Double)) continue;
			double volatility = (Double)volatilityEntry.getValue();
			
			// The cap starts on the reference date. tradeDate is the same Calendar object, not a
			// copy.
			Calendar tradeDate = referenceDate;

			Calendar maturityDate = BusinessdayCalendar.createDateFromDateAndOffsetCode(referenceDate, maturity);

			// Quotes above 2.0 are dropped and quotes between 1.0 and 2.0 are capped at 1.0: 2.5
			// is skipped, 1.5 becomes 1.0, and 0.35 is used as is.
			if(volatility > 2.0) continue;
			if(volatility > 1.0) volatility = 1.0;

			// Create a corresponding cap
			Cap cap = new Cap(
					ScheduleGenerator.createScheduleFromConventions(
							referenceDate,
							/*startDate*/		tradeDate,
							/*maturity*/		maturityDate,
							/*frequency*/		ScheduleGenerator.Frequency.SEMIANNUAL,
							/*daycountConvention*/		capDayCountConvention,
							/*shortPeriodConvention*/	ScheduleGenerator.ShortPeriodConvention.FIRST,
							/*dateRollConvention*/		BusinessdayCalendarInterface.DateRollConvention.FOLLOWING,
							/*businessdayCalendar*/		new BusinessdayCalendarExcludingWeekends(),
							/*stubPeriodLength*/		0, 0),
					forwardCurveName, /*strike*/ 0.0, true,
					discountCurveName + "-discounting",
					parametric.getName(), VolatilitySurfaceInterface.QuotingConvention.VOLATILITYLOGNORMAL);

			// Create a flat volatility surface
			CapletVolatilitiesParametric parametric1 = new CapletVolatilitiesParametric(name, referenceDate,
					0.0,		// a
					0.0,		// b
					0.0,		// c
					volatility);	// d
			// A flat surface with a=b=c=0 and d equal to the quote is added to a clone, so
			// analyticModel is untouched. Because it has the calibrated surface's name, the cap
			// picks it up without any change to the cap itself.
			AnalyticModelInterface flatModel = analyticModel.clone().addVolatilitySurfaces(new VolatilitySurfaceInterface[] {parametric1});
			double valueTarget = cap.getValue(0.0 /* evaluationTime */, flatModel);
			calibrationProducts.add(cap);
			calibrationTargetValues.add(new Double(valueTarget));
		}

		// Bounds in the order a, b, c, d: a in [0, 1], b in [0, 2], c at least 0.1 with no upper
		// limit, and d in [0, 0.2].
		double[] parameterLowerBounds = new double[] {0.00, 0.00, 0.1, 0.0};
		double[] parameterUpperBounds = new double[] {1.0, 2.0, Double.POSITIVE_INFINITY, 0.2};
		// Maps parameters to unconstrained solver coordinates and back, so any solver value maps
		// back inside the bounds. Both loops run over the given array's length and index the
		// four-element bound arrays with it.
		ParameterTransformation parameterTransformation = new ParameterTransformation() {

			@Override
			public double[] getSolverParameter(double[] parameter) {
				double[] solverParameter = parameter.clone();
				for(int i=0; i<parameter.length; i++) {
					if(Double.isInfinite(parameterUpperBounds[i]) && !Double.isInfinite(parameterLowerBounds[i])) {
						// Lower bound only: s = sqrt((p - L + 1)^2 - 1). For c = 0.5 with L = 0.1
						// this is sqrt(1.96 - 1), about 0.980. A p between L - 2 and L makes the
						// radicand negative and gives NaN.
						solverParameter[i] = Math.sqrt(Math.pow(parameter[i]-parameterLowerBounds[i]+1.0,2.0)-1.0);
					}
					else if(!Double.isInfinite(parameterUpperBounds[i]) && Double.isInfinite(parameterLowerBounds[i])) {
						// Upper bound only, mirroring the lower-bound case around U. None of the
						// bounds used here lead into this branch or the unbounded one.
						solverParameter[i] = Math.sqrt(Math.pow(parameterUpperBounds[i]-parameter[i]+1.0,2.0)-1.0);
					}
					else if(!Double.isInfinite(parameterUpperBounds[i]) && !Double.isInfinite(parameterLowerBounds[i])) {
						// Both bounds finite: p is scaled to [-1, 1] and passed through asin. For
						// d = 0.02 in [0, 0.2] that is asin(-0.8), about -0.927; for a = 0.5 in
						// [0, 1] it is 0.
						solverParameter[i] = Math.asin(2.0 * (parameter[i] - parameterLowerBounds[i]) / (parameterUpperBounds[i] - parameterLowerBounds[i]) - 1);
					}
					else {
						solverParameter[i] = parameter[i];
					}
					// Equal bounds pin a parameter to that value; none of the bounds here are
					// equal.
					if(parameterLowerBounds[i] == parameterUpperBounds[i]) {
						solverParameter[i] = parameterUpperBounds[i];
					}
				}
				return solverParameter;
			}

			@Override
			public double[] getParameter(double[] solverParameter) {
				double[] problemParameter = solverParameter.clone();
				for(int i=0; i<problemParameter.length; i++) {
					if(Double.isInfinite(parameterUpperBounds[i]) && !Double.isInfinite(parameterLowerBounds[i])) {
						// Inverse of the lower-bound mapping: L - 1 + sqrt(s^2 + 1) is at least L
						// for every real s. s = 0.980 gives 0.1 - 1 + 1.4 = 0.5.
						problemParameter[i] = parameterLowerBounds[i] - 1.0 + Math.sqrt(solverParameter[i]*solverParameter[i]+1.0);
					}
					else if(!Double.isInfinite(parameterUpperBounds[i]) && Double.isInfinite(parameterLowerBounds[i])) {
						problemParameter[i] = parameterUpperBounds[i] + 1.0 - Math.sqrt(solverParameter[i]*solverParameter[i]+1.0);
					}
					else if(!Double.isInfinite(parameterUpperBounds[i]) && !Double.isInfinite(parameterLowerBounds[i])) {
						// Inverse of the asin mapping, which stays within [L, U] for any s: s =
						// -0.927 gives (1 - 0.8) * 0.2 / 2 = 0.02.
						problemParameter[i] = parameterLowerBounds[i] + (Math.sin(solverParameter[i]) + 1.0) * (parameterUpperBounds[i] - parameterLowerBounds[i]) / 2.0;
					}
					else {
						problemParameter[i] = solverParameter[i];
					}
					if(parameterLowerBounds[i] == parameterUpperBounds[i]) {
						problemParameter[i] = parameterUpperBounds[i];
					}
				}
				return problemParameter;
			}

		};

		// Created but not used by the calibration below
		new OptimizerFactoryCMAES(
				0.0,
				500,
				parameterLowerBounds,
				parameterUpperBounds,
				new double[] {0.05, 0.05, 0.05, 0.005});

		// Calibrate the surface
		AbstractVolatilitySurfaceParametric calibratedSurface = parametric.getCloneCalibrated(
				analyticModel,
				calibrationProducts,
				calibrationTargetValues, null, parameterTransformation);
		// The calibrated clone holds the fitted a, b, c, d. They are logged and stored back into
		// the input map below.
		double[] calibratedParameters = calibratedSurface.getParameter();

		// Calculate some statistics
		AnalyticModelInterface modelCalibrated = analyticModel.clone();
		// The fit is checked on a further clone, so computing the statistic does not alter
		// analyticModel.
		modelCalibrated = modelCalibrated.addVolatilitySurfaces(new VolatilitySurfaceInterface[] {calibratedSurface});
		// Accumulates squared differences between each cap's value under the calibrated surface
		// and its target. Errors of 0.001 and -0.003 give sqrt((0.000001 + 0.000009) / 2), about
		// 0.00224. With no usable quotes the division is 0.0 / 0 and rms is NaN.
		double rms = 0.0;
		for(int i=0; i<calibrationProducts.size(); i++) {
			double valueMarket = calibrationTargetValues.get(i).doubleValue();
			double value = calibrationProducts.get(i).getValue(0.0, modelCalibrated);
			rms += (value-valueMarket)*(value-valueMarket);
		}
		rms = Math.sqrt(rms / calibrationProducts.size());
		Logger logger = Logger.getLogger("net.mellelor.applications");		
		logger.info("Calibrated surface " + name + " with accuracy " + rms + " (on volatility). Parameters are : " + java.util.Arrays.toString(calibratedParameters));

		// Results are written into the caller's parameter map, which must therefore be mutable;
		// earlier values under these keys are overwritten.
		volatilitySurfaceParameters.put("calibration.parameters", calibratedParameters);
		volatilitySurfaceParameters.put("calibration.accuracy rms(avg(lognormalvolatility)", rms);

		// The calibrated surface is added to the original model, not to the clone used for the
		// statistic.
		analyticModel = analyticModel.addVolatilitySurfaces(new VolatilitySurfaceInterface[] {calibratedSurface});

		return analyticModel;
	}


	/**
	 * Adds a discount or curve to an existing analytic market data model.
	 * This just returns a model if the curve cannot be implemented.
	 * 
	 * @param indexCurve
	 * @param analyticModel
	 * @return updated analytic model
	 */
	private static AnalyticModelInterface addIndexCurveToModel(Map<String, Object> indexCurve, AnalyticModelInterface analyticModel) {

		// Dispatches on forwardsType, ignoring case. annualizedZeroCouponRate builds an index
		// curve from fixings and zero rates, nss-base-spread builds a product of two
		// Nelson-Siegel-Svensson discount curves with a derived forward curve, and nss builds one
		// such discount curve plus an optional forward curve. Any other value returns the model
		// unchanged, and a missing forwardsType throws NullPointerException.
		String name = ((String) indexCurve.get("name")).toUpperCase();
		// Progress goes to standard output, not to the logger used elsewhere in this class.
		System.out.println("Adding curve " + name + ".");
		Date date = (Date) indexCurve.get("referenceDate");
		Calendar referenceDate = GregorianCalendar.getInstance();
		referenceDate.setTime(date);
		// Curve times in this method are ACT/365 year fractions from referenceDate, so fixings
		// before that date get negative times.
		DayCountConventionInterface modelDcc = new DayCountConvention_ACT_365();

		// Taken only when the flag is false. Here the lag is always three months, and seasonality
		// can come only from explicit monthly factors.
		if(!isUseNewCPICurve && ((String) indexCurve.get("forwardsType")).equalsIgnoreCase("annualizedZeroCouponRate")) {

			@SuppressWarnings("unchecked")
			Map<Date, Double> indexFixings = (Map<Date, Double>)indexCurve.get("indexFixings");
			/*
			 * Calculate sorted fixings up to reference date.
			 */
			double[] fixingTimes = new double[indexFixings.size()];
			double[] fixingValue = new double[indexFixings.size()];

			int i=0;
			List<Date> fixingDates = new ArrayList<Date>(indexFixings.keySet());
			Collections.sort(fixingDates);
			for(Date fixingDate : fixingDates) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(fixingDate);
				fixingTimes[i] = modelDcc.getDaycountFraction(referenceDate, calendar);
				fixingValue[i] = indexFixings.get(fixingDate);
				i++;
			}

			CurveInterface curveOfFixings = new Curve(
					name,
					referenceDate,
					Curve.InterpolationMethod.PIECEWISE_CONSTANT_RIGHTPOINT,
					Curve.ExtrapolationMethod.CONSTANT,
					Curve.InterpolationEntity.VALUE,
					fixingTimes,
					fixingValue);

			// Generate Seasonal Curve
			SeasonalCurve curve = null;
			String[] monthList = {"january","february","march","april","may","june","july","august","september","october","november","december"};
			@SuppressWarnings("unchecked")
			Map<String, Double> seasonalFactors = (Map<String, Double>)indexCurve.get("seasonalFactors");
			// Turns twelve monthly factors into cumulative levels at times 0, 1/12, ..., 11/12,
			// each level being the previous one times exp of that month's factor. A january factor
			// of 0.01 followed by a february factor of -0.005 gives 1.01005, then exp(0.005),
			// about 1.00501. All twelve lower-case month keys must be present, since a missing one
			// unboxes null.
			if(seasonalFactors != null && seasonalFactors.size() > 0) {
				double[] seasonTimes = new double[12];
				double[] seasonValue = new double[12];
				double seasonValueCummulated = 1.0;
				for(int j=0; j<12; j++) {
					seasonValueCummulated *= Math.exp(seasonalFactors.get(monthList[j]));
					seasonTimes[j] = j/12.0;
					seasonValue[j] = seasonValueCummulated;
				}

				curve = new SeasonalCurve(name + "-seasonal",
						referenceDate,
						new Curve(name + "-seasonal-base",
								referenceDate,
								Curve.InterpolationMethod.PIECEWISE_CONSTANT_LEFTPOINT,
								Curve.ExtrapolationMethod.CONSTANT,
								Curve.InterpolationEntity.VALUE,
								seasonTimes,
								seasonValue));
			}

			/*
			 * Calculate scheudled discount function.
			 */
			@SuppressWarnings("unchecked")
			Map<Date, Double> annualizedZeroRates = (Map<Date, Double>)indexCurve.get("indexForwards");

			double[] times = new double[annualizedZeroRates.size()];
			double[] givenDiscountFactors = new double[annualizedZeroRates.size()];			
			int index=0;

			List<Date> dates = new ArrayList<Date>(annualizedZeroRates.keySet());
			Collections.sort(dates);
			for(Date forwardDate : dates) {

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(forwardDate);
				Calendar cpiDate = (Calendar) calendar.clone();

				// Moves the node to the last day of the month three months before the forward
				// date.
				cpiDate.set(Calendar.DAY_OF_MONTH, 1);
				cpiDate.add(Calendar.MONTH, -3);
				cpiDate.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

				times[index] = modelDcc.getDaycountFraction(referenceDate, cpiDate);
				double rate = annualizedZeroRates.get(forwardDate);
				givenDiscountFactors[index] = 1.0 / Math.pow(1.0 + rate, new DayCountConvention_30E_360().getDaycountFraction(referenceDate, calendar));

				index++;
			}

			DiscountCurveInterface discountCurve = DiscountCurve.createDiscountCurveFromDiscountFactors(
					name,
					referenceDate,
					times,
					givenDiscountFactors,
					null /* isParameter */,
					Curve.InterpolationMethod.LINEAR,
					Curve.ExtrapolationMethod.CONSTANT,
					Curve.InterpolationEntity.LOG_OF_VALUE);

			Calendar baseDate = (Calendar) referenceDate.clone();
			baseDate.set(Calendar.DAY_OF_MONTH, 1);
			baseDate.add(Calendar.MONTH, -3);
			baseDate.set(Calendar.DAY_OF_MONTH, baseDate.getActualMaximum(Calendar.DAY_OF_MONTH));

			double baseValue = indexFixings.get(baseDate.getTime());
			double baseTime = new DayCountConvention_ACT_365().getDaycountFraction(referenceDate, baseDate);

			double currentProjectedIndexValue = baseValue;
			if(curve != null) {
				currentProjectedIndexValue /= curve.getValue(baseTime);
				CurveInterface indexCurveCurv = new IndexCurveFromDiscountCurve(name, currentProjectedIndexValue, discountCurve);			
				CurveInterface indexCurvWithSeason = new CurveFromProductOfCurves(name, referenceDate, new CurveInterface[] {indexCurveCurv, curve});
				PiecewiseCurve indexCurveWithFixing = new PiecewiseCurve(indexCurveCurv, curveOfFixings, -Double.MAX_VALUE, fixingTimes[fixingTimes.length-1]);
				analyticModel = analyticModel.addCurve(name, indexCurveWithFixing);
			}
			else {
				CurveInterface indexCurveCurv = new IndexCurveFromDiscountCurve(name, currentProjectedIndexValue, discountCurve);			
				PiecewiseCurve indexCurveWithFixing = new PiecewiseCurve(indexCurveCurv, curveOfFixings, -Double.MAX_VALUE, fixingTimes[fixingTimes.length-1]);
				analyticModel = analyticModel.addCurve(name, indexCurveWithFixing);
			}
		}

		else if(isUseNewCPICurve && ((String) indexCurve.get("forwardsType")).equalsIgnoreCase("annualizedZeroCouponRate")) {

			// The default annualizedZeroCouponRate branch while the flag is true. indexFixings and
			// indexForwards are both keyed by Date, the latter holding annualized zero rates.
			@SuppressWarnings("unchecked")
			Map<Date, Double> indexFixings = (Map<Date, Double>)indexCurve.get("indexFixings");
			/*
			 * Calculate sorted fixings up to reference date.
			 */
			double[] fixingTimes = new double[indexFixings.size()];
			double[] fixingValue = new double[indexFixings.size()];

			int i=0;
			// Sorting makes fixingTimes ascend, so its last element is the latest fixing; that
			// element later bounds the span of the fixing curve.
			List<Date> fixingDates = new ArrayList<Date>(indexFixings.keySet());
			Collections.sort(fixingDates);
			for(Date fixingDate : fixingDates) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(fixingDate);
				fixingTimes[i] = modelDcc.getDaycountFraction(referenceDate, calendar);
				fixingValue[i] = indexFixings.get(fixingDate);
				i++;
			}

			CurveInterface curveOfFixings = new Curve(
					name,
					referenceDate,
					Curve.InterpolationMethod.PIECEWISE_CONSTANT_RIGHTPOINT,
					Curve.ExtrapolationMethod.CONSTANT,
					Curve.InterpolationEntity.VALUE,
					fixingTimes,
					fixingValue);

			// Generate Seasonal Curve
			SeasonalCurve curve = null;
			@SuppressWarnings("unchecked")
			Map<String, Double> seasonalFactors = (Map<String, Double>)indexCurve.get("seasonalFactors");
			// Seasonality comes either from twelve explicit monthly factors or from averaging
			// fixings over a number of years, never both. With neither, or with an empty factor
			// map and no averaging, no seasonal curve is built.
			Double seasonalAveragingNumerOfYears = (Double) indexCurve.get("seasonalAveragingNumerOfYears");

			// Builds the same cumulative monthly levels as the flag-false branch, with the same
			// need for all twelve lower-case month keys.
			if(seasonalFactors != null && seasonalFactors.size() > 0 && seasonalAveragingNumerOfYears == null) {
				String[] monthList = {"january","february","march","april","may","june","july","august","september","october","november","december"};
				double[] seasonTimes = new double[12];
				double[] seasonValue = new double[12];
				double seasonValueCummulated = 1.0;
				for(int j=0; j<12; j++) {
					seasonValueCummulated *= Math.exp(seasonalFactors.get(monthList[j]));
					seasonTimes[j] = j/12.0;
					seasonValue[j] = seasonValueCummulated;
				}

				curve = new SeasonalCurve(name + "-seasonal",
						referenceDate,
						new Curve(name + "-seasonal-base",
								referenceDate,
								Curve.InterpolationMethod.PIECEWISE_CONSTANT_LEFTPOINT,
								Curve.ExtrapolationMethod.CONSTANT,
								Curve.InterpolationEntity.VALUE,
								seasonTimes,
								seasonValue));
			} else if (seasonalAveragingNumerOfYears != null && seasonalFactors == null){
				// The year count is truncated, so 3.7 becomes 3, and the seasonal curve is derived
				// from the raw fixings map.
				int numberOfYearsToAverage = seasonalAveragingNumerOfYears.intValue();
				curve = new SeasonalCurve(name + "-seasonal",
						referenceDate,
						indexFixings,
						numberOfYearsToAverage);
			} else if(seasonalAveragingNumerOfYears != null && seasonalFactors != null) {
				// Any non-null factor map, even an empty one, conflicts with an averaging count.
				throw new IllegalArgumentException("Specified seasonal factors and seasonal averaging at the same time.");
			}


			/*
			 * Calculate scheduled discount function.
			 */
			@SuppressWarnings("unchecked")
			Map<Date, Double> annualizedZeroRates = (Map<Date, Double>)indexCurve.get("indexForwards");

			double[] times = new double[annualizedZeroRates.size()];
			double[] givenDiscountFactors = new double[annualizedZeroRates.size()];			
			int index=0;

			// Optional lag settings. When either is missing, every curve node and the base date
			// stay on their unlagged dates.
			String forwardsFixingLag = (String) indexCurve.get("forwardsFixingLag");
			String forwardsFixingType = (String) indexCurve.get("forwardsFixingType");

			List<Date> dates = new ArrayList<Date>(annualizedZeroRates.keySet());
			Collections.sort(dates);
			for(Date forwardDate : dates) {

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(forwardDate);
				Calendar cpiDate = (Calendar) calendar.clone();

				// With endOfMonth and a lag of -2M, -3M or -4M, the node moves to the last day of
				// the month that many months back. Any other combination with both keys set
				// throws.
				if(forwardsFixingType != null && forwardsFixingLag != null) {
					if(forwardsFixingType.equals("endOfMonth")) {
						cpiDate.set(Calendar.DAY_OF_MONTH, 1);
						// Setting day 1 before shifting keeps the month subtraction free of
						// day-of-month clamping; the last day is then taken from the shifted month
						// itself.
						if(forwardsFixingLag.equals("-2M")) {
							cpiDate.add(Calendar.MONTH, -2);
						} else if(forwardsFixingLag.equals("-3M")) {
							cpiDate.add(Calendar.MONTH, -3);
						} else if(forwardsFixingLag.equals("-4M")) {
							cpiDate.add(Calendar.MONTH, -4);
						} else {
							throw new IllegalArgumentException("Unsupported fixing type for forward in curve " + indexCurve.get("name"));
						}
						cpiDate.set(Calendar.DAY_OF_MONTH, cpiDate.getActualMaximum(Calendar.DAY_OF_MONTH));
					}
					else {
						throw new IllegalArgumentException("Unsupported fixing type for forward in curve " + indexCurve.get("name"));
					}
				}

				// Node times are measured to the lagged date.
				times[index] = modelDcc.getDaycountFraction(referenceDate, cpiDate);
				double rate = annualizedZeroRates.get(forwardDate);
				// The discount factor is 1/(1 + r)^t, where t is the 30E/360 fraction to the
				// unlagged forward date. r = 0.02 and t = 2 give 1/1.0404, about 0.9612.
				givenDiscountFactors[index] = 1.0 / Math.pow(1.0 + rate, new DayCountConvention_30E_360().getDaycountFraction(referenceDate, calendar));

				index++;
			}

			// Interpolates linearly in the log of the discount factors and extrapolates flat
			// beyond the nodes.
			DiscountCurveInterface discountCurve = DiscountCurve.createDiscountCurveFromDiscountFactors(
					name,
					referenceDate,
					times,
					givenDiscountFactors,
					null /* isParameter */,
					Curve.InterpolationMethod.LINEAR,
					Curve.ExtrapolationMethod.CONSTANT,
					Curve.InterpolationEntity.LOG_OF_VALUE);

			// The base date applies the same lag rule to referenceDate. Without the lag keys it is
			// referenceDate itself, including its time of day.
			Calendar baseDate = (Calendar) referenceDate.clone();
			if(forwardsFixingType != null && forwardsFixingType.equals("endOfMonth") && forwardsFixingLag != null) {
				baseDate.set(Calendar.DAY_OF_MONTH, 1);
				if(forwardsFixingLag.equals("-2M")) {
					baseDate.add(Calendar.MONTH, -2);
				} else if(forwardsFixingLag.equals("-3M")) {
					baseDate.add(Calendar.MONTH, -3);
				} else if(forwardsFixingLag.equals("-4M")) {
					baseDate.add(Calendar.MONTH, -4);
				} else {
					throw new IllegalArgumentException("Unsupported fixing type for forward in curve " + indexCurve.get("name"));
				}
				baseDate.set(Calendar.DAY_OF_MONTH, baseDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}

			// The fixing is looked up by exact Date equality, so the stored key must match the
			// computed base date to the millisecond. A missing fixing, as with an empty map,
			// throws IllegalArgumentException.
			Double baseValue = indexFixings.get(baseDate.getTime());
			if(baseValue == null) {
				throw new IllegalArgumentException("Curve " + name + " has missing index value for base date " + baseDate.getTime());
			}
			// baseTime is zero or negative, since the base date never lies after referenceDate.
			double baseTime = new DayCountConvention_ACT_365().getDaycountFraction(referenceDate, baseDate);

			double currentProjectedIndexValue = baseValue;
			if(curve != null) {
				// Dividing by the seasonal level at baseTime takes the seasonal factor out of the
				// base value before it seeds the index curve; the product with the seasonal curve
				// below puts it back.
				currentProjectedIndexValue /= curve.getValue(baseTime);
				CurveInterface indexCurveCurv = new IndexCurveFromDiscountCurve(name, currentProjectedIndexValue, discountCurve);
				CurveInterface indexCurveWithSeason = new CurveFromProductOfCurves(name, referenceDate, new CurveInterface[] {indexCurveCurv, curve});
				// The interval runs from -Double.MAX_VALUE to one day (1/365) after the last
				// fixing time and delimits where curveOfFixings applies. The branch without
				// seasonality uses the last fixing time itself as the boundary.
				PiecewiseCurve indexCurveWithFixing = new PiecewiseCurve(indexCurveWithSeason, curveOfFixings, -Double.MAX_VALUE, fixingTimes[fixingTimes.length-1]+1.0/365.0);
				analyticModel = analyticModel.addCurve(name, indexCurveWithFixing);
			}
			else {
				CurveInterface indexCurveCurv = new IndexCurveFromDiscountCurve(name, currentProjectedIndexValue, discountCurve);			
				PiecewiseCurve indexCurveWithFixing = new PiecewiseCurve(indexCurveCurv, curveOfFixings, -Double.MAX_VALUE, fixingTimes[fixingTimes.length-1]);
				analyticModel = analyticModel.addCurve(name, indexCurveWithFixing);
			}
		}
		else if(((String) indexCurve.get("forwardsType")).equalsIgnoreCase("nss-base-spread")) {

			// Needs twelve Double entries, base.beta.0 to base.tau.1 and spread.beta.0 to
			// spread.tau.1; a missing one fails when unboxed.
			@SuppressWarnings("unchecked")
			Map<String, Object> parametersCurve = (Map<String, Object>)indexCurve.get("indexParameters");

			String[] parameterNames = new String[] { "beta.0", "beta.1", "beta.2", "beta.3", "tau.0", "tau.1" };
			double[] parametersBaseline = new double[6];
			double[] parametersSpread = new double[6];
			for(int i=0; i<6; i++) {
				parametersBaseline[i] = (Double)parametersCurve.get("base." + parameterNames[i]);
				parametersSpread[i] = (Double)parametersCurve.get("spread." + parameterNames[i]);
			}

			// The upper-cased tenor code sets the forward period of the derived forward curve,
			// rolled on TARGET business days with the following convention.
			String paymentOffsetCode = ((String)indexCurve.get("tenorCode")).toUpperCase();
			BusinessdayCalendarInterface paymentOffsetBusinessdayCalendar = new BusinessdayCalendarExcludingTARGETHolidays();
			BusinessdayCalendarInterface.DateRollConvention paymentOffsetDateRollConvention = BusinessdayCalendarInterface.DateRollConvention.FOLLOWING;
			
			// Both component curves share this lambda and are given a null reference date.
			double lambda = 0.999315537303217;
			DiscountCurveInterface curveBase = new DiscountCurveNelsonSiegelSvensson(name + "-baseline", null, parametersBaseline, lambda);
			DiscountCurveInterface curveSpread = new DiscountCurveNelsonSiegelSvensson(name + "-spread", null, parametersSpread, lambda);
			// The discount curve is the product of the baseline and spread curves. The forward
			// curve refers to it by name, so both are added to the model together.
			DiscountCurveInterface discountCurve = new DiscountCurveFromProductOfCurves(name+"-discountCurve", null, new DiscountCurveInterface[] {curveBase, curveSpread});
			ForwardCurveFromDiscountCurve curve = new ForwardCurveFromDiscountCurve(name, discountCurve.getName(), referenceDate, paymentOffsetCode, paymentOffsetBusinessdayCalendar, paymentOffsetDateRollConvention);

			analyticModel = analyticModel.addCurves(new CurveInterface[] { discountCurve, curve });

		} else if(((String) indexCurve.get("forwardsType")).equalsIgnoreCase("nss")) {
			// Reads six parameters under the plain keys beta.0 to tau.1, without base or spread
			// prefixes.
			@SuppressWarnings("unchecked")
			Map<String, Object> parametersCurve = (Map<String, Object>)indexCurve.get("indexParameters");

			String[] parameterNames = new String[] { "beta.0", "beta.1", "beta.2", "beta.3", "tau.0", "tau.1" };
			double[] parametersNSS = new double[6];
			for(int i=0; i<6; i++) {
				parametersNSS[i] = (Double)parametersCurve.get(parameterNames[i]);
			}
			
			// Registered under the upper-cased name plus "-discounting", the same suffix
			// addVolatilitySurfaceToModel appends to a surface's discountCurve entry. It uses a
			// lambda of 1.0.
			DiscountCurveNelsonSiegelSvensson discountCurve = new DiscountCurveNelsonSiegelSvensson(name + "-discounting",
					referenceDate, parametersNSS, 1.0	/* lambda */);
			analyticModel = analyticModel.addCurves(new CurveInterface[] { discountCurve });
			
			String tenorCode = (String)indexCurve.get("tenorCode");
			// The forward curve is optional: without tenorCode, only the discount curve is added.
			if(tenorCode != null) {
				tenorCode = tenorCode.toUpperCase();

				String indexDCCString = (String)indexCurve.get("index.dayCountConvention");

				DayCountConventionInterface indexDCC;
				// Accepts act/360 or act/365 in any case, defaults to ACT/365 when the key is
				// absent, and throws for anything else.
				if(indexDCCString != null) {
					if(indexDCCString.equalsIgnoreCase("act/360"))		indexDCC = new DayCountConvention_ACT_360();
					else if(indexDCCString.equalsIgnoreCase("act/365"))	indexDCC = new DayCountConvention_ACT_365();
					else
						throw new IllegalArgumentException("Unknown value in key 'index.dayCountConvention': " + indexCurve.get("index.dayCountConvention"));
				}
				else indexDCC = new DayCountConvention_ACT_365();

				// Shares the discount curve's NSS parameters but is registered under the plain
				// upper-cased name.
				ForwardCurveInterface forwardCurve = new ForwardCurveNelsonSiegelSvensson(name, referenceDate,
						tenorCode,
						new BusinessdayCalendarExcludingTARGETHolidays(),
						BusinessdayCalendarInterface.DateRollConvention.FOLLOWING,
						indexDCC,
						parametersNSS,
						1.00);
				analyticModel = analyticModel.addCurves(new CurveInterface[] { forwardCurve });
			}
		}

		// Every branch that adds curves reassigns analyticModel, so callers must use the returned
		// model, as createAnalyticModel does for each entry.
		return analyticModel;
	}
}
