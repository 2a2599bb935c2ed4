/*
 * Storage shape for one criterion value, shared by the entities that hold such values. A value is
 * a date, a number, a plain string or HTML, and the string and HTML forms each have language
 * variants. setCriteria and setCriterableId bind the value to its criterion and to its owner.
 */
package com.fenvelin.belveria.entities;

import java.util.Date;

/**
 * Value of one criterion attached to a criterable object.
 *
 */
public interface CriteriaValues {
	
	public Date getValueDate();

	public void setValueDate(Date valueDate);
	
	public String getValueHtmlstring();

	public void setValueHtmlstring(String valueHtmlstring);
		
	public Double getValueNumeric();

	public void setValueNumeric(Double valueNumeric);
		
	public String getValueString();

	public void setValueString(String valueString);
	
	// Localized strings
	public String getValueStringEn();

	public void setValueStringEn(String valueStringEn);

	public String getValueStringNl() ;

	public void setValueStringNl(String valueStringNl);

	public String getValueStringDe() ;

	public void setValueStringDe(String valueStringDe) ;

	public String getValueStringEs() ;
	
	public void setValueStringEs(String valueStringEs) ;

	public String getValueStringIt();

	public void setValueStringIt(String valueStringIt);
	
	public String getValueHtmlstringEn();

	public void setValueHtmlstringEn(String valueHtmlstringEn);
	
	public String getValueHtmlstringNl();

	public void setValueHtmlstringNl(String valueHtmlstringNl);

	public String getValueHtmlstringDe();

	public void setValueHtmlstringDe(String valueHtmlstringDe);
	
	public String getValueHtmlstringEs();

	public void setValueHtmlstringEs(String valueHtmlstringEs);

	public String getValueHtmlstringIt();

	public void setValueHtmlstringIt(String valueHtmlstringIt);
	
	public void setCriteria(Criteria c);
	
	/**
	 * The owner is given by id alone; each implementation decides which entity that id refers to.
	 */
	void setCriterableId(Integer criterableId);
	
}
