/*
 * A serializable message addressed to a user id, stamped with its creation time, tagged with a
 * type string and carrying two free-form string payloads. Each constructor sets the date to the
 * current time. The TYPE_SIGNAL_* constants give the type values, but nothing checks that
 * type_signal is one of them.
 */
package com.fenvelin.belveria.asyncclient;

import java.io.Serializable;
import java.util.Date;

public class AsyncSignal implements Serializable {
	public static final String TYPE_SIGNAL_NOTIFICATION = "notification";
	public static final String TYPE_SIGNAL_DEBUG = "debug";
	public static final String TYPE_SIGNAL_POI_DOWNLOAD = "poi_download";
	public static final String TYPE_SIGNAL_TRAIL_DOWNLOAD = "trail_download";
	public static final String TYPE_SIGNAL_IMPORT_STATUS = "import";
	public static final String TYPE_SIGNAL_OTHER = "other";
	public static final String TYPE_SIGNAL_NEWSFEED = "newsfeed";
	/**
	 * Stays -1 when the no-argument constructor is used and setTo_user_id is never called.
	 */
	private int to_user_id=-1;
	private Date date_signal;
	/**
	 * Both payloads are plain strings here; this class never reads or checks them.
	 */
	private String data1_signal;
	private String data2_signal;
	private String type_signal;
	
	/**
	 * Only the date is set here; user id stays -1 and type and payloads stay null until the
	 * setters are called.
	 */
	public AsyncSignal() {
		date_signal = new Date();
	}

	public AsyncSignal(int to_user_id, String type_signal) {
		this.to_user_id = to_user_id;
		this.date_signal = new Date();
		this.type_signal = type_signal;
	}
	public AsyncSignal(int to_user_id, String type_signal, String data1_signal, String data2_signal) {
		this.to_user_id = to_user_id;
		this.data1_signal = data1_signal;
		this.data2_signal = data2_signal;
		this.date_signal = new Date();
		this.type_signal = type_signal;
	}

	public int getTo_user_id() {
		return to_user_id;
	}

	public void setTo_user_id(int to_user_id) {
		this.to_user_id = to_user_id;
	}

	public Date getDate_signal() {
		return date_signal;
	}

	public void setDate_signal(Date date_signal) {
		this.date_signal = date_signal;
	}

	public String getData1_signal() {
		return data1_signal;
	}

	public void setData1_signal(String data1_signal) {
		this.data1_signal = data1_signal;
	}

	public String getType_signal() {
		return type_signal;
	}

	public void setType_signal(String type_signal) {
		this.type_signal = type_signal;
	}

	public String getData2_signal() {
		return data2_signal;
	}

	public void setData2_signal(String data2_signal) {
		this.data2_signal = data2_signal;
	}
	
}
