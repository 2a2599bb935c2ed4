/*
 * Captures the build version and package name when constructed, plus a caller-given language.
 * RedirectTimeBomb reads the build and language to form its query and to tie cached answers to a
 * build.
 */
package com.fenvelin.libs.timebomb;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.CompileInfo;

public class RedirectTimeBombAppContext {
    private String mBuildNumber;
    private String mPackageName;
    private String mLang;

    public RedirectTimeBombAppContext(String lang) {
        mBuildNumber = CompileInfo.instance().getBuildVersion();
        mPackageName = App.getApplication().getPackageName();
        mLang = lang;
    }

    public String getBuildVersion() {
        return mBuildNumber;
    }

    public String getLanguage() {
        return mLang;
    }
}
