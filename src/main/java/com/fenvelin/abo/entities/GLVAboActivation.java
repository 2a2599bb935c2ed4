/*
 * Holds one activation as mapped from JSON, with unknown properties ignored. The end date is
 * computed from startDate plus duration in days, and the remaining-days values are computed from
 * that end date. The computed values are marked @JsonIgnore and are not written back. Every
 * derived value is null when either startDate or duration is null.
 */
package com.fenvelin.abo.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GLVAboActivation implements Expirable, Serializable {

	
	private Integer activationId;
	
	private Date startDate;
	
	/**
	 * Length of the activation in days; it may be fractional because it is a Double.
	 */
	private Double duration;
	
	private String data1;
	
	private String data2;

	private Boolean autoRenew;
	
	private String currentProductRef;
	private String initialProductRef;
	
	/**
	 * Excluded from both Jackson mapping and Java serialization, so it only lives in memory.
	 */
	@JsonIgnore
    private transient Object internalActivation;
	
	public Integer getActivationId() {
		return activationId;
	}

	public void setActivationId(Integer activationId) {
		this.activationId = activationId;
	}
	

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public String getData1() {
		return data1;
	}

	public void setData1(String data1) {
		this.data1 = data1;
	}

	

	public String getData2() {
		return data2;
	}

	public void setData2(String data2) {
		this.data2 = data2;
	}

	public Boolean getAutoRenew() {
		return autoRenew;
	}

	public void setAutoRenew(Boolean autoRenew) {
		this.autoRenew = autoRenew;
	}

	@Override
	public Date getEndDate() {
		if (startDate == null || duration == null) return null;
		// The end date is not stored; it is recomputed from the current startDate and duration on
		// every call.
		return DateUtils.addDays(startDate, duration);
	}

	@JsonIgnore
	public Double getRemainingDays()
	{
		Date endDate = getEndDate();
		if (endDate == null) return null;
		// Measured from the current time, so the result changes between calls.
		return DateUtils.daysBetweenDouble(new Date(), endDate);
	
	}

	@JsonIgnore
	public Integer getRemainingDaysAsInt() {
		Double rd = getRemainingDays();
		if (rd == null) return null;
		// Rounds up, so 2.1 remaining days becomes 3 and -0.5 becomes 0.
		return (int)Math.ceil(rd); 
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public Object getInternalActivation() {
		return internalActivation;
	}

	public void setInternalActivation(Object internalActivation) {
		this.internalActivation = internalActivation;
	}

	public String getCurrentProductRef() {
		return currentProductRef;
	}

	public void setCurrentProductRef(String currentProductRef) {
		this.currentProductRef = currentProductRef;
	}

	public String getInitialProductRef() {
		return initialProductRef;
	}

	public void setInitialProductRef(String initialProductRef) {
		this.initialProductRef = initialProductRef;
	}
	
	
	
}
