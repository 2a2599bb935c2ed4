/*
 * Wraps any exception in a GLVError carrying a code, a string resource for the user and a plain
 * message. API error codes 2 and 3 get fixed resources, and other API errors look up a string
 * resource by the exception's locale key. Every non-API exception becomes code -1.
 */
package com.belveria.utils;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.util.android.AndroidUtils;

public class GLVErrorUtils {
    public static GLVError encapsulate(Exception exception) {
        if (exception instanceof SityAPIException) {
            SityAPIException apiException = (SityAPIException) exception;
            if (apiException.getErrorCode() == 2) {
                return new GLVError(
                        2,
                        R.string.error_no_response,
                        "Server temporarily unavailable");
            } else if (apiException.getErrorCode() == 3) {
                return new GLVError(
                        3,
                        R.string.error_authenticate,
                        "Cannot authenticate");
            } else {
                int responseIdentifier = AndroidUtils.getResourceIdFromResourceName(
                        apiException.getErrorLocaleKey(),
                        R.string.class);

                // When the lookup gives no positive id, the generic unknown-error text is used
                // while the API's own code and message are kept.
                if (responseIdentifier <= 0) responseIdentifier = R.string.error_unknown;

                return new GLVError(
                        apiException.getErrorCode(),
                        responseIdentifier,
                        apiException.getMessage());
            }
        } else {
            return new GLVError(-1, R.string.error_displaying_data, "Internal app error");
        }
    }
}
