/*
 * Preference screen with three pages, each a PreferenceFragment that loads one XML preference
 * resource. onBuildHeaders lists the pages for the header list, and isValidFragment is the
 * platform check made before a fragment named by an incoming intent is instantiated. The same
 * three class names therefore appear in both places, and adding a page means adding both its
 * header and its name to the check.
 */
package com.belveria.ui.screens;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.fenvelin.apps.belveria.R;

import java.util.List;

/**
 * Settings: navigation, notifications and data health (storage, weight, fitness app) pages. Callers open a page
 * directly with EXTRA_SHOW_FRAGMENT (and EXTRA_NO_HEADERS); otherwise the list of pages is shown.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are shown in the order they are added here.
        target.add(buildHeader(R.string.settings_navigation, NavigationPreferenceFragment.class));
        target.add(buildHeader(R.string.settings_notifications, NotificationPreferenceFragment.class));
        target.add(buildHeader(R.string.settings_data_health, DataHealthPreferenceFragment.class));
    }

    /**
     * Only the title resource and the fragment's class name are set; tapping the header makes the
     * activity instantiate that class by name.
     */
    private static Header buildHeader(int titleRes, Class<? extends PreferenceFragment> fragment) {
        Header header = new Header();
        header.titleRes = titleRes;
        header.fragment = fragment.getName();
        return header;
    }

    /**
     * Only this screen's own pages may be opened through EXTRA_SHOW_FRAGMENT.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Names are compared exactly, so any other fragment name is refused, subclasses of these
        // pages included.
        return NavigationPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || DataHealthPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class NavigationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences come only from XML; these pages add no listeners or code of their own.
            addPreferencesFromResource(R.xml.pref_navigation);
        }
    }

    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
        }
    }

    public static class DataHealthPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_health);
        }
    }
}
