package com.belveria.ui.utils;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.belveria.ui.screens.fragments.slides.TutorialVideosSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the introductory slides. The video slide is presented again whenever the list of intro
 * videos provided by the server differs from the one last presented to the user.
 */
public class PresentationSlideManager {


    private static final int VERSION_CODE_FIRST = -1;
    private static final int VERSION_CODE_QUICKGUIDE_UPDATE = 10750;

    /**
     * True when no list has been recorded yet or the server list differs; when both are null the
     * video slide is still shown.
     */
    public static boolean hasSomethingToPresentToUser(){
        String currentVideos = App.getPreferences().getString("server.intro.videos", null);
        String oldVideos = App.getPreferences().getString("app.logic.oldPresentedVideos", null);
        if(oldVideos!=null && oldVideos.equals(currentVideos)){
            return false;
        }else{
            return true;
        }

    }

    public static int getLastIntroVersionCode() {
        return App.getPreferences().getInt("app.firstLaunch.version", VERSION_CODE_FIRST);
    }

    public static void updateLastIntroVersionCode() {
        // Records a fixed code rather than the running app's version, and VERSION_CODE_FIRST is
        // returned until this has run.
        App.getPreferences().putInt("app.firstLaunch.version", 12160202);
    }

    /**
     * Returns a list of fragments to display which explain the app to the user.
     *
     * @return A list of fragments.
     */
    public static List<Fragment> getSlidesToDisplay() {
        List<Fragment> slides = new ArrayList<>();
        // With no list stored, splitting the empty default gives one empty entry, so the slide
        // shows a single link built from an empty URI.
        String[] videosURLS = App.getPreferences().getString("server.intro.videos", "").split(";");

        TutorialVideosSlide videosSlide = TutorialVideosSlide.newInstance(App.getGlobalResources().getString(R.string.nav_drawer_guide),
                App.getGlobalResources().getString(R.string.message_user_guide_videos), videosURLS, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
        slides.add(videosSlide);

        //We always return at least one slide.
        return slides;
    }

}
