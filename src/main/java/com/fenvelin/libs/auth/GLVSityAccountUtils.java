/*
 * Adds the current account's token as an ssotoken query parameter to URLs whose host contains
 * either checked name. It blocks while the token is obtained.
 */
package com.fenvelin.libs.auth;

import android.net.Uri;

public class GLVSityAccountUtils {
	public static String injectFreshUserTokenToUrlIfNeeded(String dataTileFileUrl) {
		if(dataTileFileUrl == null)
			return null;
		
		Uri uri = Uri.parse(dataTileFileUrl);

		if(uri.getHost().contains("fenvelin") || uri.getHost().contains("sitytrail")) {
			String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
			if(token == null || token.equals("")) {
				return dataTileFileUrl;
			}

			String encodedQuery;
			// Si pas de token dans la query, on l'ajoute
			if(uri.getQuery() == null || !uri.getQuery().contains("ssotoken=")) {
				encodedQuery = uri.getEncodedQuery();
				if(encodedQuery == null || encodedQuery.equals("")) {
					encodedQuery = "ssotoken=" + token;
				}
				else {
					encodedQuery = "ssotoken=" + token + "&" + encodedQuery;
				}
			}
			else {
				String currentToken = uri.getQueryParameter("ssotoken");
				// An existing ssotoken value is replaced in place by the fresh token.
				encodedQuery = uri.getEncodedQuery().replace("ssotoken=" + currentToken, "ssotoken=" + token);
			}
			// The URL is rebuilt from scheme, host, path and query only.
			return uri.getScheme() + "://" + uri.getHost() + uri.getPath() + "?" + encodedQuery;
		}
		else {
			return dataTileFileUrl;
		}

	}

	
}
