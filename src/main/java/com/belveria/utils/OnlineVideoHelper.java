package com.belveria.utils;

public class OnlineVideoHelper {
	
	/**
	 * Takes the video id out of an embed, short or watch URL and builds its medium-quality
	 * thumbnail URL. Any failure, including a URL without "watch?v=", is logged and gives "".
	 */
	public static String getScreenshotYoutubeURL(String youtubeURLString) {
		// Example video from youtube ? : http://youtu.be/02Rt8ZssbV8
		// We convert it to the youtube thumbnail url
		try {
			// Convert the URL to standard format
            if(youtubeURLString.contains("//www.youtube.com/embed")){// filters for urls like //www.youtube.com/embed/H9J4LA5FTCI, with or without https:
                youtubeURLString = youtubeURLString.split("//www.youtube.com/embed/")[1].split("\\?")[0];
            }else {
                youtubeURLString = youtubeURLString.replace("youtu.be/", "www.youtube.com/watch?v=");
                if (youtubeURLString.contains("&")) youtubeURLString = youtubeURLString.split("&")[0];
                if (youtubeURLString.contains("#")) youtubeURLString = youtubeURLString.split("#")[0];
                // The text after the first "watch?v=", up to any further "?", is the id, since
                // other query parameters and fragments were already cut off.
                youtubeURLString = youtubeURLString.split("watch\\?v=")[1].split("\\?")[0];
            }

			return "https://img.youtube.com/vi/" + youtubeURLString
					+ "/mqdefault.jpg";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * Takes the video id out the same way as getScreenshotYoutubeURL and returns a canonical watch
     * URL, or "" on failure.
     */
    public static String resolveYoutubeURL(String youtubeURL){
        String resolvedURL = "";
        // Example video from youtube ? : http://youtu.be/02Rt8ZssbV8
        // We convert it to the standard youtube watch url
        try {
            // Convert the URL to standard format
            if(youtubeURL.contains("//www.youtube.com/embed")){// filters for urls like //www.youtube.com/embed/H9J4LA5FTCI, with or without https:
                youtubeURL = youtubeURL.split("//www.youtube.com/embed/")[1].split("\\?")[0];
            }else {
                youtubeURL = youtubeURL.replace("youtu.be/", "www.youtube.com/watch?v=");
                if (youtubeURL.contains("&")) youtubeURL = youtubeURL.split("&")[0];
                if (youtubeURL.contains("#")) youtubeURL = youtubeURL.split("#")[0];
                youtubeURL = youtubeURL.split("watch\\?v=")[1].split("\\?")[0];
            }

            resolvedURL = "http://youtube.com/watch?v=" + youtubeURL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolvedURL;
    }

}
