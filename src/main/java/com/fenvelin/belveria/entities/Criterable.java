/*
 * Contract for objects that hold criterion values. Values are added through typed overloads,
 * either with a loaded Criteria or by alias, and are read back by alias in typed form. String
 * values can also be handled per language as a map or for one language code.
 */
package com.fenvelin.belveria.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implemented by objects that possess criteria.
 *
 */
public interface Criterable {
	
	public CriteriaValues getCriteriaValue(String criterionAlias);
	public void addCriteria(Criteria c, Boolean value);
	public void addCriteria(Criteria c, Integer value);
	public void addCriteria(Criteria c, String value);
	/**
	 * Adds one criterion with several string values, which getCriteriaValueMultipleString returns.
	 */
	public void addCriteria(Criteria c, ArrayList<String> values);
	public void addCriteriaByAlias(String alias, Boolean value);
	public void addCriteriaByAlias(String alias, Double value);
	public void addCriteriaByAlias(String alias, Integer value);
	public void addCriteriaByAlias(String alias, Date value);
	public void addCriteriaByAlias(String alias, String value);
	/**
	 * After the default value, the arguments go in the order En, Nl, De, Es, It; getting them out
	 * of order stores text under the wrong language.
	 */
	public void addCriteriaByAlias(String alias, String value, String valueEn, String valueNl, String valueDe,String valueEs, String valueIt);
	public void addCriteriaByAlias(String alias, ArrayList<String> values);
	public Date getCriteriaValueDate(String alias);
	public String getCriteriaValueString(String alias);
	public HashMap<String, String> getCriteriaValueLocalizedString(String alias);
	public String getCriteriaValueLocalizedStringForLang(String alias, String lang);
	public Integer getCriteriaValueInteger(String alias);
	public ArrayList<String> getCriteriaValueMultipleString(String alias);
	public boolean hasCriteria(String alias);
}
