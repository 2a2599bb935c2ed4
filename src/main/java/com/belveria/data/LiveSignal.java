package com.belveria.data;

import java.util.Date;

/**
 * Représente un signal ou un changement survenant dans la base de données.
 *
 * Type de signaux : LiveSignal.getEvent()
 * - "poi_download" : description, meta-info ou image dont le téléchargement est terminé
 * - "trail_download" : description, meta-info ou image dont le téléchargement d'une trail est terminé
 * - "newsfeed" : nouveau messages/fil d'actualités récupéré ou envoyé depuis un serveur
 * - "notification" : nouvelle notification ou message (autres que pour les news-feeds) récupéré depuis un serveur
 * - "debug" : un message quelconque (pour le debugging)
 */
public class LiveSignal {
	public static final String TYPE_SIGNAL_POI_DOWNLOAD = "poi_download";
	public static final String TYPE_SIGNAL_TRAIL_DOWNLOAD = "trail_download";
	public static final String TYPE_SIGNAL_NEWSFEED = "newsfeed";
	public static final String TYPE_SIGNAL_NOTIFICATION = "notification";
	public static final String TYPE_SIGNAL_IMPORT_STATUS = "import";
	public static final String TYPE_SIGNAL_DEBUG = "debug";
	public static final String TYPE_SIGNAL_OTHER = "other";

	private Date mFireDate;
	private String mEvent;
	/**
	 * What the payload holds depends on the event type; readers must cast it according to
	 * getEvent().
	 */
	private Object mData;
	
	public LiveSignal(Date fireDate, String event, Object data) {
		mFireDate = fireDate;
		mEvent = event;
		mData = data;
	}
	
	public String getEvent() {
		return mEvent;
	}
	
	public Date getFireDate() {
		return mFireDate;
	}
	
	public Object getData() {
		return mData;
	}
}
