/*
 * Copies the date, type and first data field of an AsyncSignal into a new LiveSignal.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.asyncclient.AsyncSignal;
import com.belveria.data.LiveSignal;

import java.util.Date;

public class LiveSignalConverter extends BasicEntityConverter<AsyncSignal, LiveSignal> {

	@Override
	public LiveSignal convert(AsyncSignal source) throws EntityConverterException {
		Date signalDate = source.getDate_signal();
		String signalTypeStr = source.getType_signal();
		String data = source.getData1_signal();
		
		// A missing or empty type becomes "other", so a LiveSignal never carries a null or empty
		// type string.
		if(signalTypeStr == null || signalTypeStr.equals(""))
			signalTypeStr = "other";

		return new LiveSignal(signalDate, signalTypeStr, data);
	}
}
