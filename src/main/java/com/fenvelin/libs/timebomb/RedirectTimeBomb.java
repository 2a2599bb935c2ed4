/*
 * Asks a remote version service whether this app build must, may or need not be updated, and shows
 * the matching dialog. Status, dialog texts, build and time of the last check are kept in shared
 * preferences. A cached answer for the same build younger than a day is reused without a network
 * call. Network work runs on a new thread, while listener callbacks and the dialog are posted to
 * the main looper. check only reports; checkAndDisplay may also show the dialog. When the service
 * fails, a saved optional or mandatory status is used.
 */
package com.fenvelin.libs.timebomb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.HttpUtils;

import java.util.Date;
import java.util.HashMap;

public class RedirectTimeBomb {

	/**
	 * Codes stored under the status preference. NO is also the default when nothing was saved.
	 */
	public static final int REDIRECT_TIME_BOMB_NO = 0;
	public static final int REDIRECT_TIME_BOMB_OPTIONAL = 1;
	public static final int REDIRECT_TIME_BOMB_MANDATORY = 2;

	private Context mContext;
	private RedirectTimeBombAppContext mAppContext;
	private RedirectTimeBombListener mListener;
	/**
	 * Bound to the main looper, so listener calls and dialogs run on the UI thread whichever
	 * thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public RedirectTimeBomb(Context context, RedirectTimeBombAppContext appContext, RedirectTimeBombListener listener) {
		mListener = listener;
		mContext = context;
		mAppContext = appContext;
	}

	public void check() {
		checkAndDisplay(false);
	}

	public void checkAndDisplay() {
		checkAndDisplay(true);
	}

	/**
	 * Check the version service for new version
	 * and prompt a simple or mandatory option
	 */
	private void checkAndDisplay(final boolean interactive) {
		//If the last check is less than one day old and was done for the same build,
		//we end here with last status
		if ((System.currentTimeMillis() -  getLastUpdate().getTime()) < 86400000 && getLastBuild().equals(mAppContext.getBuildVersion())) {

			//Nous avons déjà eu une réponse les dernières 24 heures pour cette version, nous l'affichons.

			warnListenerWithResponse(getStatus());

			setLastBuild(mAppContext.getBuildVersion());

			if (triggerBypassIfApplicable(interactive)) return;

			displayAlertDialog();
			return;
		}

		Runnable task = () -> {
			try {
				// Runs off the main thread because it performs a blocking HTTP request.
				AppAvailabilityResponse response = getAppAvailability();

				// Stored before the state is validated, so the timestamp is refreshed even when
				// the state turns out unknown and the catch path runs.
				setLastUpdate(new Date());

				String appState = response.getState();

				// A null state throws a NullPointerException here, which the catch below handles
				// like any other failure.
				if (appState.equals("optional")) {
					setStatus(REDIRECT_TIME_BOMB_OPTIONAL);
					setLastBuild(mAppContext.getBuildVersion());
					// Only optional and mandatory answers overwrite the saved texts. A none answer
					// keeps the old texts, but its NO status keeps them from being shown.
					saveSettingsOfResponse(response);

				} else if (appState.equals("mandatory")) {
					setStatus(REDIRECT_TIME_BOMB_MANDATORY);
					setLastBuild(mAppContext.getBuildVersion());
					saveSettingsOfResponse(response);

				} else if (appState.equals("none")) {
					setStatus(REDIRECT_TIME_BOMB_NO);
					setLastBuild(mAppContext.getBuildVersion());

				} else {
					throw new Exception("UnknownValueResponse: Value is unknown. Must be none, optional or mandatory");
				}

				warnListenerWithResponse(getStatus());

				if (triggerBypassIfApplicable(interactive)) return;

				displayAlertDialog();

			} catch (Exception e) {
				GLog.w("RedirectTimeBomb", "TIME BOMB --- EXCEPTION " + e.toString());

				// True only for optional or mandatory, so an earlier none answer is handled the
				// same as having nothing saved.
				if (isStatusSaved()) {
					//Not possible to load new response, but we have something to display as-is
					warnListenerWithResponse(getStatus());

					//We are not in interactive mode. No reason to display the message again.
					if (!interactive) {
						warnListenerBypassed();
						return;
					}

					if (getStatus() == REDIRECT_TIME_BOMB_NO) {
						warnListenerBypassed();
						return;
					}

					//If there is optional update message to display AND there's no connectivity, skip displaying
					if (getStatus() == REDIRECT_TIME_BOMB_OPTIONAL && !FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
						warnListenerBypassed();
						return;
					}

					displayAlertDialog();

				} else {
					//No response saved => nothing to display
					warnListenerWithResponse(REDIRECT_TIME_BOMB_NO);
					warnListenerBypassed();
				}
			}
		};

		// The caller returns at once and learns the outcome only through the listener.
		new Thread(task).start();
	}

	/**
	 * Returns true after posting timeBombBypassed when no dialog should appear: a non-interactive
	 * check, a NO status, or an optional status while the connection is off. A mandatory status in
	 * interactive mode returns false, so that dialog is shown even offline.
	 */
	private boolean triggerBypassIfApplicable(boolean interactive) {
		//We are not in interactive mode. No reason to display the message again.
		if (!interactive) {
			warnListenerBypassed();
			return true;
		}

		if (getStatus() == REDIRECT_TIME_BOMB_NO) {
			warnListenerBypassed();
			return true;
		}

		//If there is optional update message to display AND there's no connectivity, skip displaying
		if (getStatus() == REDIRECT_TIME_BOMB_OPTIONAL && !FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
			warnListenerBypassed();
			return true;
		}

		return false;
	}

	/**
	 * Status and texts are read from preferences when the post runs on the main thread. mContext
	 * must be an Activity, since both buttons cast it to finish it.
	 */
	private void displayAlertDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String negativeButtonCaption = getStatus() == REDIRECT_TIME_BOMB_MANDATORY ? App.getGlobalResources().getString(R.string.word_exit) : App.getGlobalResources().getString(R.string.word_ignore);

				// Literal backslash-n pairs in the saved caption are turned into real line breaks.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
						.setTitle(getTitle())
						.setMessage(getCaption().replace("\\n", "\n"))
						.setNegativeButton(negativeButtonCaption, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// For a mandatory update, the only way past the dialog is
								// finishing the activity with RESULT_OK. Ignoring an optional one
								// reports a bypass to the listener.
								if (getStatus() == REDIRECT_TIME_BOMB_MANDATORY) {
									((Activity) mContext).setResult(Activity.RESULT_OK);
									((Activity) mContext).finish();
								} else {
									warnListenerBypassed();
								}
							}
						})
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the saved web page with whatever app handles a view
								// intent, then finishes the activity for both statuses.
								Intent myIntent = new Intent(Intent.ACTION_VIEW);
								myIntent.setData(Uri.parse(getWebPage()));
								mContext.startActivity(myIntent);
								((Activity) mContext).setResult(Activity.RESULT_OK);
								((Activity) mContext).finish();
							}
						})
						// Ensures user click on a button
						.setCancelable(false);

				AlertDialog dialog = builder.create();

				dialog.show();
			}
		});

	}

	/**
	 * Checks whether a status of the app was already saved
	 *
	 * @return true if a status other than REDIRECT_TIME_BOMB_NO is saved
	 */
	private boolean isStatusSaved() {
		// A saved NO cannot be told apart from no saved status, since NO is also the default.
		return getStatus() != REDIRECT_TIME_BOMB_NO;
	}

	// *****************************************************************
	// GETTER AND SETTER
	// *****************************************************************

	private int getStatus() {
		return App.getPreferences().getInt("RedirectTimeBomb_Status", REDIRECT_TIME_BOMB_NO);
	}

	private String getTitle() {
		return App.getPreferences().getString("RedirectTimeBomb_Title", "");
	}

	private String getCaption() {
		return App.getPreferences().getString("RedirectTimeBomb_Caption", "");
	}

	private String getWebPage() {
		return App.getPreferences().getString("RedirectTimeBomb_WebPage", "");
	}

	private String getStoreLink() {
		return App.getPreferences().getString("RedirectTimeBomb_StoreLink", "");
	}

	public Date getLastUpdate() {
		// The default 0 is the epoch, so with no stored check the one-day window has already
		// passed and the service is queried.
		long ltime = App.getPreferences().getLong("RedirectTimeBomb_lastUpdate", 0);
		return new Date(ltime);
	}

	private void setLastUpdate(Date date) {
		SharedPreferences.Editor editor = App.getPreferences().edit();
		editor.putLong("RedirectTimeBomb_lastUpdate", date.getTime());
		// commit writes synchronously, so the value is in place before the next preference read.
		editor.commit();
	}

	public String getLastBuild() {
		return App.getPreferences().getString("RedirectTimeBomb_lastVersion", "");
	}

	private void setLastBuild(String version) {
		SharedPreferences.Editor editor = App.getPreferences().edit();
		editor.putString("RedirectTimeBomb_lastVersion", version);
		editor.commit();
	}

	private void saveSettingsOfResponse(AppAvailabilityResponse response) {
		String title = response.getTitle();
		String caption = response.getCaption();
		String webPage = response.getWebPage();
		String storeLink = response.getStoreLink();

		SharedPreferences.Editor editor = App.getPreferences().edit();
		editor.putString("RedirectTimeBomb_Title", title);
		editor.putString("RedirectTimeBomb_Caption", caption);
		editor.putString("RedirectTimeBomb_WebPage", webPage);
		editor.putString("RedirectTimeBomb_StoreLink", storeLink);
		editor.commit();
	}

	private void setStatus(int status) {
		SharedPreferences.Editor editor = App.getPreferences().edit();
		editor.putInt("RedirectTimeBomb_Status", status);
		editor.commit();
	}

	/**
	 * Send the latest response to the {@link RedirectTimeBombListener}
	 *
	 * @param response the status to report
	 */
	private void warnListenerWithResponse(final int response) {
		// Posted rather than called directly, so the listener runs on the main thread in the order
		// of the posts. A null listener is skipped.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.timeBombResponse(response);
				}
			}
		});
	}

	/**
	 * Signals that the check ended without a dialog, or that an optional dialog was ignored.
	 */
	private void warnListenerBypassed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.timeBombBypassed();
				}
			}
		});
	}

	/**
	 * Builds the query from platform, package name, build and language, then unwraps the service's
	 * envelope. A status of ERROR throws; otherwise the data object is converted into
	 * AppAvailabilityResponse. A missing status throws through the null dereference, and every
	 * throw reaches the caller's fallback path.
	 */
	private AppAvailabilityResponse getAppAvailability() throws Exception {
		// GET CURRENT VERSION
		String versionApp = mAppContext.getBuildVersion();

		String undulatedAPIResponse = HttpUtils.get(String.format("https://version.tiles.example/?platform=%s&app=%s&build=%s&lang=%s", "android", App.getApplication().getPackageName(), versionApp, mAppContext.getLanguage()), 2).asString();

		ObjectMapper mapper = new ObjectMapper();

		HashMap<String, Object> apiResponse = mapper.readValue(undulatedAPIResponse, HashMap.class);

		if (apiResponse.get("status").equals("ERROR")) {
			throw new Exception("Status returned ERROR");
		}

		Object data = apiResponse.get("data");

		return mapper.convertValue(data, AppAvailabilityResponse.class);

	}
}
