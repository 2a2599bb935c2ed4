/*
 * Builds tile URLs from a template containing <<DYN_...>> placeholders. The constructor rewrites
 * each placeholder into a bare DYN_ token once, and getMapTileURL then fills in the zoom plus
 * either the TMS x/y pair or the plain x/y pair. An HTTP agent can be set and is returned to
 * callers.
 */
package com.fenvelin.libs.maps.maptypes;

public class TMSMapType extends RasterDownloadableMapType {
	
	public static final String STRING_REPLACEMENT_X = "<<DYN_X>>";
	public static final String STRING_REPLACEMENT_Y = "<<DYN_Y>>";
	public static final String STRING_REPLACEMENT_Z = "<<DYN_Z>>";
	public static final String STRING_REPLACEMENT_XTMS = "<<DYN_XTMS>>";
	public static final String STRING_REPLACEMENT_YTMS = "<<DYN_YTMS>>";
	
	protected String mHttpAgent;
	protected int extrapolatedMaxZoom = 21;
	protected String mUrlScheme;
	
	public TMSMapType(String urlScheme, String mapName) {
		super(mapName);
		mUrlScheme = buildUrlScheme(urlScheme);
	}
	
	public void setHttpAgent(String httpAgent) {
		this.mHttpAgent = httpAgent;
	}
	
	@Override
	public String getHttpAgent() {
		return mHttpAgent;
	}


	private String buildUrlScheme(String originalScheme) {
		// The closing ">>" keeps "<<DYN_X>>" from matching inside "<<DYN_XTMS>>", so the order of
		// these replacements does not matter.
		String scheme = originalScheme.replace(STRING_REPLACEMENT_Z, "DYN_Z");
		scheme = scheme.replace(STRING_REPLACEMENT_Y, "DYN_Y");
		scheme = scheme.replace(STRING_REPLACEMENT_X, "DYN_X");
		scheme = scheme.replace(STRING_REPLACEMENT_YTMS, "DYN_YTMS");
		scheme = scheme.replace(STRING_REPLACEMENT_XTMS, "DYN_XTMS");
		return scheme;
	}
	
	@Override
	public String getMapTileURL(int x, int y, int zoom) {
		String url = mUrlScheme.replace("DYN_Z", zoom+"");
		// Plain replace("DYN_X") would also hit the prefix of DYN_XTMS and leave e.g. "3TMS", so
		// the TMS tokens are handled in their own branch; when DYN_XTMS is present, only the TMS
		// tokens are filled.
		if(mUrlScheme.contains("DYN_XTMS")) {
			int tilemax1d = 1 << zoom;
			// Example at zoom 3: tilemax1d is 8, so y=2 becomes 8-2-1=5.
			url = url.replace("DYN_XTMS", (x%tilemax1d)+"").replace("DYN_YTMS", (tilemax1d-y-1)+"");
		} else {
			url = url.replace("DYN_X", x+"").replace("DYN_Y", y+"");
		}
		
		return url;
	}
}
