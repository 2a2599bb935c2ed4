/*
 * Contract for producing an HTML page with its encoding and MIME type.
 */
package com.belveria.data.support;

public interface HTMLBuilder {
	public String getHTML();
	public String getEncoding();
	public String getMimeType();
}
