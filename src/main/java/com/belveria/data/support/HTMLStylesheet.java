/*
 * Holds a stylesheet location, either a URL string or a file's absolute path.
 */
package com.belveria.data.support;

import java.io.File;

public class HTMLStylesheet {
	private String mPath;
	
	public HTMLStylesheet(String url) {
		mPath = url;
	}
	
	public HTMLStylesheet(File f) {
		mPath = f.getAbsolutePath();
	}
	
	public String getURL() {
		return mPath;
	}

}
