/*
 * Builds a Media from a Medias entity. The URL is chosen first, then the entity type decides the
 * mime type and how that URL is stored. A location is attached only when a latitude is present.
 * Any exception is wrapped in an EntityConverterException.
 */
package com.belveria.data.converters;

import android.location.Location;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.OnlineVideoUtils;
import com.fenvelin.belveria.entities.Medias;
import com.belveria.data.Media;
import com.belveria.data.UserPage;
import com.belveria.utils.OfflineModeUtils;

public class MediaConverter extends BasicEntityConverter<Medias, Media> {
	
	private boolean mOffline = false;
	private UserPage mAuthor;
	
	public MediaConverter setOffline(boolean offline) {
		mOffline = offline;
		return this;
	}
	
	public MediaConverter setAuthor(UserPage author) {
		mAuthor = author;
		return this;
	}

	@Override
	public Media convert(Medias source) throws EntityConverterException {
		try{
			Media media = new Media();
			
			media.setID(source.getId());
			String url = "";
			
			// In offline mode photos and sounds point to the offline copy of the full URL, while
			// videos always keep the online URL.
			if (mOffline && !source.getType().equals("video"))
				url  = OfflineModeUtils.getOfflineUrl(source.getFullUrl());
			else {
				// When the entity has no url the media gets an empty string instead of the full
				// URL.
				if (source.getUrl() == null)
					url = "";
				else
					url = source.getFullUrl();
			}
			String type = source.getType();
			// Types other than photo, sound and video leave both the mime type and the URL unset.
			if (type.equals("photo")) {
				media.setMimeType("photo");
				media.setUrl(url);
			}
			else if (type.equals("sound")) {
				media.setMimeType("sound");
				media.setUrl(url);
			}
			else if (type.equals("video")) {
				media.setMimeType("video");
				media.setUrl(OnlineVideoUtils.normalizeUrl(url));
				GLog.d(this, "" + media.getUrl());
			}

			if (source.getLatitude() != null) {
				Location loc = new Location("fenvelin");
				loc.setLatitude(source.getLatitude());
				loc.setLongitude(source.getLongitude());
				
				// Altitude is optional, and without it the Location keeps its default.
				if (source.getAltitude() != null)
					loc.setAltitude(source.getAltitude());
				
				media.setLocation(loc);
			}
			
			media.setCopyright(source.getCopyright());
			
			return media;
			
		}catch (Exception e) {
			throw new EntityConverterException(e);
		}
	}

}
