package com.belveria.data.support;

import com.belveria.data.Trace;

import java.util.HashMap;

/**
 * This class exists because we cannot pass all the description of traces
 * to activity through Intent.
 */
public class TraceStore {
	private static TraceStore __INSTANCE;
	private HashMap<Integer, String> mTraces;
	
	public static TraceStore instance() {
		if(__INSTANCE==null) __INSTANCE = new TraceStore();
		return __INSTANCE;
	}
	
	private TraceStore() {
		mTraces = new HashMap<Integer, String>();
	}
	
	public int storeTrace(Trace trace) {
		// Traces with fewer than two segments are not stored, and -1 is returned. -1 could also be
		// a real hash.
		if(trace.getSegments().size()<2) return -1;
		String traceWKT = trace.toWKT();
		// The key is the WKT hash, so identical traces share one entry.
		int key = traceWKT.hashCode();
		mTraces.put(key, traceWKT);
		return key;
	}
	
	public Trace retrieveTrace(int key) {
		// Each key can be read only once; the entry is removed after it is read.
		Trace t = Trace.fromWKT(mTraces.get(key));
		mTraces.remove(key);
		return t;
	}
}
