/*
 * Shows a dialog asking the user to exempt the app from battery optimization, or from a Huawei
 * protected-apps list when that logic applies. Concrete subclasses supply the header colour and
 * the more-info link. displayHelp first decides whether the dialog is needed, then inflates and
 * fills the layout and adds buttons. Every exit reports back through listener.onDismiss: the early
 * skip, the negative button, the cancel, and the positive button after the settings screen is
 * opened.
 */
package com.fenvelin.libs.battery.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.devicescompatibility.HuaweiUtils;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.libs.util.android.PreservingBatteryListener;

public abstract class AndroidBatteryBackgroundHelper {

	/**
	 * Preference key for the don't-show-again choice; displayHelp reads it and the checkbox
	 * listener writes it.
	 */
	public static final String APP_LOGIC_SAVE_BATTERY_DIALOG_DONT_SHOW_AGAIN = "app.logic.saveBatteryDialog.dontShowAgainV2";
	protected final Context mContext;
	protected final Kind mKind;

	/**
	 * Check switches the title and content strings, and PreEmptive switches the need test in
	 * displayHelp; PostEmptive takes the default paths.
	 */
	public enum Kind {
		PreEmptive,
		PostEmptive,
		Check
	}

	public AndroidBatteryBackgroundHelper(Context context, Kind kind){
		mContext = context;
		mKind = kind;
	}


	protected abstract void showMoreInfoLink();

	public void displayHelp(final PreservingBatteryListener listener) {
		displayHelp(listener, true);
	}

	public void displayHelpIfNeeded(final PreservingBatteryListener listener) {
		displayHelp(listener, false);
	}

	/**
	 * forceDisplay only overrides the don't-show-again preference. A dialog that is not needed is
	 * never shown, even when forced.
	 */
	protected void displayHelp(final PreservingBatteryListener listener, boolean forceDisplay) {
		final GLVPreferenceManager preferences = App.getPreferences();
		boolean dontShowAgain = preferences.getBoolean(APP_LOGIC_SAVE_BATTERY_DIALOG_DONT_SHOW_AGAIN, false);
		boolean displayNeeded;
		if (mKind == Kind.PreEmptive) {
			// PreEmptive needs the dialog on Huawei protected-apps devices, or when the app is not
			// yet exempt from battery optimizations.
			displayNeeded = HuaweiUtils.hasHuaweiProtectedAppsLogic() || !isIgnoringBatteryOptimizations();
		} else {
			displayNeeded = isDisplayNeeded();
		}
		// Example: with the preference set, displayHelpIfNeeded dismisses at once, while
		// displayHelp still shows the dialog with the checkbox hidden.
		if((dontShowAgain && !forceDisplay) || !displayNeeded) {
			if (listener != null) listener.onDismiss();
			return;
		}

		View container = LayoutInflater.from(mContext).inflate(R.layout.dialog_android_protected_apps, null);
		View bgWarning = container.findViewById(R.id.bgWarning);
		int color = getHeaderColor();
		bgWarning.setBackgroundColor(color);
		TextView txtTitle = container.findViewById(android.R.id.text1);
		TextView txtDescription = container.findViewById(android.R.id.text2);
		TextView txtMoreInfo = container.findViewById(R.id.txtMoreInfo);
		txtMoreInfo.setPaintFlags( txtMoreInfo.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
		txtMoreInfo.setOnClickListener(v -> showMoreInfoLink());
		AppCompatCheckBox cbDontShowAgain = container.findViewById(android.R.id.checkbox);

		txtTitle.setText(getTitleRes());
		txtDescription.setText(getContentRes());
		if(dontShowAgain) {
			cbDontShowAgain.setVisibility(View.GONE);
		}else {
			cbDontShowAgain.setText(R.string.word_dont_show_again);
			// The preference is written on every toggle, so unchecking the box before closing
			// clears it again.
			cbDontShowAgain.setOnCheckedChangeListener((b, ch) -> App.getPreferences().putBoolean(APP_LOGIC_SAVE_BATTERY_DIALOG_DONT_SHOW_AGAIN, ch));
		}

		// The label is OK when the app is already exempt and "later" otherwise, because then
		// nothing remains to change.
		int cancelButtonRes = isIgnoringBatteryOptimizations() ? android.R.string.ok : R.string.later;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(container)
                .setNegativeButton(cancelButtonRes, (dialog, which) -> {
					if (listener != null) listener.onDismiss();
				})
                .setOnCancelListener(dialog -> {
					if (listener != null) listener.onDismiss();
				});
		// The settings button is added only when there is something to change, using the same test
		// as the PreEmptive need check.
		if(HuaweiUtils.hasHuaweiProtectedAppsLogic() || !isIgnoringBatteryOptimizations()) {
			builder.setPositiveButton(R.string.settings, (dialog, which) -> {
				showSettingsToChange();
				if (listener != null) listener.onDismiss();
			});
		}
		builder.show();
	}

	protected int getContentRes() {
		// The Huawei description takes precedence over both Kind-specific texts.
		if(HuaweiUtils.hasHuaweiProtectedAppsLogic()){
			return HuaweiUtils.getProtectedAppsDescriptionRes();
		}
		if(mKind == Kind.Check) {
			return isIgnoringBatteryOptimizations()
					? R.string.content_battery_warning_check
					: R.string.content_battery_warning_unauthorized;
		}else{
			return isIgnoringBatteryOptimizations()
					? R.string.content_battery_warning_authorized
					: R.string.content_battery_warning_unauthorized;
		}
	}

	protected int getTitleRes() {
		return mKind == Kind.Check
				? R.string.title_battery_optimizations_check
				: R.string.title_battery_optimizations;
	}

	protected abstract int getHeaderColor();

	public void showSettingsToChange() {
		if(HuaweiUtils.hasHuaweiProtectedAppsLogic()){
			HuaweiUtils.showHuaweiProtectedAppsSettings(mContext);
		}else {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			// The request screen is targeted at this app through a package: URI built from the
			// application's package name.
			intent.setData(Uri.parse("package:" + App.getApplication().getPackageName()));
			mContext.startActivity(intent);
		}
	}

	private boolean isDisplayNeeded(){
		return Build.MANUFACTURER != null;
	}

	public boolean isIgnoringBatteryOptimizations() {
		// On Huawei protected-apps devices this returns false without querying PowerManager, so
		// those devices always count as not exempt.
		if(!HuaweiUtils.hasHuaweiProtectedAppsLogic()){
			PowerManager svc = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			return svc.isIgnoringBatteryOptimizations(mContext.getPackageName());
		}else{
			return false;
		}
	}
}
