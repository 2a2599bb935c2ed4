/*
 * Parses a video page URL from YouTube, Dailymotion or Vimeo into a video ID, a rebuilt canonical
 * URL and a domain constant. The constructor strips the scheme, picks a per-site normalizer by
 * substring match and lets it fill all three fields. An unsupported or unparsable URL throws
 * MalformedURLException, so every constructed object has its fields set. getThumbnailURL derives
 * an image URL from the stored domain and ID.
 */
package com.fenvelin.libs.util;

import java.net.MalformedURLException;

public class OnlineVideo {
	
	public static final String DOMAIN_YOUTUBE = "youtube";
	public static final String DOMAIN_VIMEO = "vimeo";
	public static final String DOMAIN_DAILYMOTION = "dailymotion";
	public static final String DOMAIN_UNKNOWN = "unknown";
	private String mURL;
	private String mNormalizedURL;
	private String mVideoID;
	private String mDomain;
	
	
	/**
	 * The raw input is kept unchanged in mURL, and the normalized fields come from normalizeURL.
	 */
	public OnlineVideo(String videoURL) throws MalformedURLException {
		mURL = videoURL;
		normalizeURL(videoURL);
	}
	
	private void normalizeURL(String videoURL) throws MalformedURLException {
		//preprocessing: remove http and https to facilitate recognition
		videoURL = videoURL.replace("https:", "");
		videoURL = videoURL.replace("http:", "");
		
		// YouTube is tested first, so a URL matching both a YouTube pattern and another site is
		// treated as YouTube.
		if (videoURL.contains("//www.youtube.com/embed") || videoURL.contains("youtu.be/") || videoURL.contains("www.youtube.com/watch?v=") || videoURL.contains("youtube.com/")) {
			normalizeYoutube(videoURL);
		} else if (videoURL.contains("dailymotion.com") || videoURL.contains("dai.ly")) {
			normalizeDailymotion(videoURL);
		} else if (videoURL.contains("vimeo.com")) {
			normalizeVimeo(videoURL);
		} else {
			// An unmatched host is rejected here, so mDomain is never set to DOMAIN_UNKNOWN by
			// this class.
			throw new MalformedURLException("Video domain not supported");
		}
	}
	
	private void normalizeYoutube(String videoURL) throws MalformedURLException {
		try {
			String videoID;
			String cleanedVideoURL;
			
			// For embed URLs, everything after the embed prefix is taken as the ID.
			if (videoURL.startsWith("//www.youtube.com/embed/")) {
				videoID = videoURL.replace("//www.youtube.com/embed/", "");
			} else {
				cleanedVideoURL =  videoURL;
				// Short links are rewritten into the watch form so that the one split on
				// "watch?v=" below handles them too.
				cleanedVideoURL = cleanedVideoURL.replace("youtu.be/", "www.youtube.com/watch?v=");
				if (cleanedVideoURL.startsWith("//youtube.com")) cleanedVideoURL = cleanedVideoURL.replace("//youtube.com", "//www.youtube.com");
				// Only the part before the first "&" or "#" is kept, which drops extra query
				// parameters and fragments.
				if (cleanedVideoURL.contains("&")) cleanedVideoURL = cleanedVideoURL.split("&")[0];
				if (cleanedVideoURL.contains("#")) cleanedVideoURL = cleanedVideoURL.split("#")[0];
				// When the string has no "watch?v=", index 1 does not exist, and the resulting
				// exception is rethrown below as MalformedURLException.
				videoID = cleanedVideoURL.split("watch\\?v=")[1];
			}
			
			mVideoID = videoID;
			mNormalizedURL = "http://www.youtube.com/watch?v="+mVideoID;
			mDomain = DOMAIN_YOUTUBE;
		}catch (Exception ex) {
			throw new MalformedURLException(ex.getMessage());
		}
	}
	
	private void normalizeDailymotion(String videoURL) throws MalformedURLException {
		try {
			String cleanedVideoURL;
			String videoID;
			int separatorPosition;
			
			if (videoURL.startsWith("//www.dailymotion.com/embed/video/")){
				videoID = videoURL.replace("//www.dailymotion.com/embed/video/", "");
				separatorPosition = videoID.indexOf("?");
				if (separatorPosition != -1) {
					videoID = videoID.substring(0, separatorPosition);
				}
				//if a _ character is in the video url, we remove everything from and including the _
				separatorPosition = videoID.indexOf("_");
				if (separatorPosition != -1) {
					videoID = videoID.substring(0, separatorPosition);
				}
			} else if (videoURL.startsWith("//www.dailymotion.com/video/")) {
				videoID = videoURL.replace("//www.dailymotion.com/video/", "");
				//if a _ character is in the video url, we remove everything from and including the _
				separatorPosition = videoID.indexOf("_");
				if (separatorPosition != -1) {
					videoID = videoID.substring(0, separatorPosition);
				}
			} else {
				// This branch handles dai.ly short links and any other Dailymotion form. Only the
				// "//dai.ly/" prefix is removed before the cut at "_".
				cleanedVideoURL = videoURL.replace("//dai.ly/", "");
				separatorPosition = cleanedVideoURL.indexOf("_");
				if (separatorPosition != -1) {
					cleanedVideoURL = cleanedVideoURL.substring(0, separatorPosition);
				}
				videoID = cleanedVideoURL;
			}
			mVideoID = videoID;
			mNormalizedURL = "https://www.dailymotion.com/video/"+videoID;
			mDomain = DOMAIN_DAILYMOTION;
			
		}catch (Exception ex) {
			throw new MalformedURLException(ex.getMessage());
		}
	}
	
	private void normalizeVimeo(String videoURL) throws MalformedURLException {
		try {
			String videoID;
			if (videoURL.startsWith("//player.vimeo.com/video/")) {
				videoID = videoURL.replace("//player.vimeo.com/video/", "");
			} else {
				videoID = videoURL.replace("//vimeo.com/", "");
			}
			
			mVideoID = videoID;
			mNormalizedURL = "https://vimeo.com/"+videoID;
			mDomain = DOMAIN_VIMEO;
		}catch (Exception ex) {
			// Each normalizer rethrows any runtime failure as MalformedURLException with the same
			// message, so constructor callers handle one exception type.
			throw new MalformedURLException(ex.getMessage());
		}
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getNormalizedURL() {
		return mNormalizedURL;
	}
	
	public String getVideoID() {
		return mVideoID;
	}
	
	public String getDomain() {
		return mDomain;
	}
	
	/**
	 * YouTube and Dailymotion thumbnails are built from the ID. Vimeo always gets one fixed image
	 * URL. Any other domain value yields "".
	 */
	public String getThumbnailURL() {
		String thumbnailURL="";
		if (mDomain.equals(DOMAIN_YOUTUBE)) {
			thumbnailURL = "https://img.youtube.com/vi/"+mVideoID+"/mqdefault.jpg";
		} else if (mDomain.equals(DOMAIN_DAILYMOTION)) {
			thumbnailURL = "http://www.dailymotion.com/thumbnail/video/"+mVideoID;
		} else if (mDomain.equals(DOMAIN_VIMEO)) {
			thumbnailURL = "https://static1.cdn.example/siteimages/upload/files/1547719230img_default_vimeo.png";
		}
		
		return thumbnailURL;
	}
}
