/*
 * Collects dialog settings into a Bundle through chained setters and, on build, hands that Bundle
 * as arguments to a SimpleDialog. The parent decides the variant: a FragmentActivity gets the
 * support.v4 SimpleDialog, any other activity the support.v7 one. A static theme from setTheme is
 * shared by all builders and added at build time. The static getDialog and dismissDialog find a
 * shown dialog again by its fragment tag.
 */
package com.fenvelin.libs.util.dialogs;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.libs.util.android.DialogUtils;
import com.fenvelin.libs.util.dialogs.support.v4.SimpleDialog;

public class DialogBuilder {

	private static final String KEY_CAPTION = "caption";
	private static final String KEY_CAPTION_HTML = "captionHtml";
	private static final String KEY_BUTTONS = "buttons";
	private static final String KEY_BUNDLE = "bundle";
	private static final String KEY_STYLE = "style";
	private static final String KEY_CANCELABLE = "cancelable";
	private static final String KEY_LIST = "list";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ICON = "icon";

	/**
	 * Shared by every builder; written into each dialog's arguments under "style" when build runs.
	 */
	private static int sTheme;

	/**
	 * Holds all settings; calling a setter twice for the same key keeps only the last value.
	 */
	private Bundle mBundle = new Bundle();
	private int mDialogTag;
	/**
	 * True exactly when the parent is a FragmentActivity; build uses it to pick the dialog class
	 * and to cast the parent.
	 */
	private boolean mOldApi = false;
	private String[] mButtons;
	private ActivityDialogListener mListener = null;
	private Activity mParent = null;

	public DialogBuilder(Activity parent,int tag) {
		if(parent instanceof FragmentActivity) mOldApi = true;
		if(parent instanceof ActivityDialogListener) mListener = (ActivityDialogListener)parent;
		mParent = parent;
		mDialogTag = tag;
	}

	public DialogBuilder setCaption(String caption) {
		mBundle.putString(KEY_CAPTION, caption);
		return this;
	}
	
	public DialogBuilder setCaption(int resId) {
		// The resource is resolved at once through the parent activity, so the Bundle holds text
		// rather than an id.
		mBundle.putString(KEY_CAPTION, mParent.getString(resId));
		return this;
	}

	public DialogBuilder setCaptionHtml(String captionHtml) {
		mBundle.putString(KEY_CAPTION_HTML, captionHtml);
		return this;
	}
	
	public DialogBuilder setTitle(String title) {
		mBundle.putString(KEY_TITLE, title);
		return this;
	}
	
	public DialogBuilder setTitle(int resId) {
		mBundle.putString(KEY_TITLE, mParent.getString(resId));
		return this;
	}

	public DialogBuilder setButtons(String[] buttons) {
		mBundle.putStringArray(KEY_BUTTONS, buttons);
		return this;
	}
	
	public DialogBuilder setButtons(int[] resIds) {
		String[] buttons = DialogUtils.translateToStrings(resIds);
		mBundle.putStringArray(KEY_BUTTONS, buttons);
		return this;
	}

	public DialogBuilder setStyle(int style) {
		mBundle.putInt(KEY_STYLE, style);
		return this;
	}

	public DialogBuilder setBundle(Bundle bundle) {
		mBundle.putBundle(KEY_BUNDLE, bundle);
		return this;
	}

	public DialogBuilder setCancelable(boolean cancelable) {
		mBundle.putBoolean(KEY_CANCELABLE, cancelable);
		return this;
	}

	public DialogBuilder setList(String[] list) {
		mBundle.putStringArray(KEY_LIST, list);
		return this;
	}
	
	public DialogBuilder setList(int[] resIds) {
		String[] list = DialogUtils.translateToStrings(resIds);
		mBundle.putStringArray(KEY_LIST, list);
		return this;
	}
	
	public DialogBuilder setIcon(int resId) {
		mBundle.putInt(KEY_ICON, resId);
		return this;
	}

	public void build() {
		if(mOldApi) {
			SimpleDialog dialog = new SimpleDialog();
			// The tag and shared theme are written last, so they replace any earlier values under
			// the keys "tag" and "style".
			mBundle.putInt("tag",mDialogTag);
			mBundle.putInt("style",sTheme);
			dialog.setArguments(mBundle);
			dialog.show((FragmentActivity)mParent);
		}
		else {
			com.fenvelin.libs.util.dialogs.support.v7.SimpleDialog dialog = new com.fenvelin.libs.util.dialogs.support.v7.SimpleDialog();
			mBundle.putInt("tag",mDialogTag);
			mBundle.putInt("style", sTheme);
			dialog.setArguments(mBundle);
			dialog.show(mParent);
		}
	}

	
	public static GLVDialog getDialog(FragmentActivity activity, int tag) {
		// The fragment is looked up under "dialog" plus the tag, so tag 5 gives "dialog5"; a
		// missing fragment, or one that is not a GLVDialog, yields null.
		String findId = "dialog"+tag;
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(findId);
		if(f == null || !(f instanceof GLVDialog)) return null;
		else return (GLVDialog)f;
	}
	
	
	public static void dismissDialog(FragmentActivity activity, int tag) {
		GLVDialog dialog = getDialog(activity,tag);
		// Does nothing when no matching dialog is found.
		if(dialog != null) dialog.dismiss();
	}
	
	public static void setTheme(int theme) {
		sTheme = theme;
	}
	
}
