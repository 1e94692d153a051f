/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products;

import java.util.HashMap;
import java.util.Map;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * Base class of products valued by Monte Carlo simulation of a LIBOR market model.
 */
public abstract class AbstractLIBORMonteCarloProduct {

	private final String currency;

	public AbstractLIBORMonteCarloProduct(String currency) {
		this.currency = currency;
	}

	public AbstractLIBORMonteCarloProduct() {
		this(null);
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * @param evaluationTime The evaluation time.
	 * @param model The model.
	 * @return The value at evaluationTime on every path: the numeraire there times the
	 * numeraire-relative value of the flows paid at or after evaluationTime.
	 * @throws CalculationException Thrown if the valuation fails.
	 */
	public abstract RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException;

	/**
	 * @param model The model.
	 * @return The value at time 0 (the average over all paths).
	 * @throws CalculationException Thrown if the valuation fails.
	 */
	public double getValue(LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return getValue(0.0, model).getAverage();
	}

	/**
	 * @param evaluationTime The evaluation time.
	 * @param model The model.
	 * @return A map with the "value" (Double, average over paths) and its Monte Carlo "error".
	 * @throws CalculationException Thrown if the valuation fails.
	 */
	public Map<String, Object> getValues(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		RandomVariable values = getValue(evaluationTime, model);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("value", values.getAverage());
		result.put("error", values.getStandardError());
		return result;
	}

	/**
	 * @param evaluationTime The evaluation time.
	 * @param model The model.
	 * @param entityKey The key of the data to modify (e.g. "discountCurve").
	 * @param dataModified The new data.
	 * @return The values (see getValues) on the model with the modified data.
	 * @throws CalculationException Thrown if the valuation fails.
	 */
	public Map<String, Object> getValuesForModifiedData(double evaluationTime, LIBORModelMonteCarloSimulationInterface model, String entityKey, Object dataModified) throws CalculationException {
		Map<String, Object> dataModifiedMap = new HashMap<String, Object>();
		dataModifiedMap.put(entityKey, dataModified);
		return getValues(evaluationTime, model.getCloneWithModifiedData(dataModifiedMap));
	}
}
