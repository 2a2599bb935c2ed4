/*
 * Builds the video guide slide: a title and description over a solid background, a vertical list
 * with one YouTube link view per URL passed to newInstance, and an underlined link that opens the
 * help pages in a browser. Arguments go from newInstance into the Bundle, into fields in onCreate,
 * and onto the inflated layout in onCreateView. Building the view also records the server's
 * current intro video list as presented. PresentationSlideManager.hasSomethingToPresentToUser
 * compares against that record to decide whether to show the slide again.
 */
package com.belveria.ui.screens.fragments.slides;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.IntentUtils;
import com.belveria.ui.views.YoutubeLinkView;

/**
 * A {@link androidx.fragment.app.Fragment} subclass that represents a tutorial video slide.
 * <p/>
 * Use the {@link TutorialVideosSlide#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutorialVideosSlide extends QuickGuideSlide {


    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_VIDEOS = "videos";
    private static final String ARG_BGRESCOLOR = "bgResourceColor";

    private String mTitle;
    private String mDesc;
    private String[] mVideos;
    private int mBackgroundColor;

    private LinearLayout llCompleteUserGuide;
    private TextView txtCompleteUserGuide;
    private TextView txtVideos0Title;
    private TextView txtVideos1Title;

    private OnFragmentInteractionListener mListener;

    public TutorialVideosSlide() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title
     * @param desc
     * @param videosUrls
     * @param backgroundColorResId
     * @return A new instance of fragment TutorialVideosSlide.
     */
    public static TutorialVideosSlide newInstance(String title, String desc, String[] videosUrls, int backgroundColorResId) {
        TutorialVideosSlide fragment = new TutorialVideosSlide();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, desc);
        // The array is stored whole, and each entry becomes one link view in onCreateView, so an
        // empty array yields a slide with no videos.
        args.putStringArray(ARG_VIDEOS, videosUrls);
        args.putInt(ARG_BGRESCOLOR, backgroundColorResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mDesc = getArguments().getString(ARG_DESC);
            mVideos = getArguments().getStringArray(ARG_VIDEOS);
            mBackgroundColor = getArguments().getInt(ARG_BGRESCOLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_tutorial_videos, container, false);
        view.setBackgroundColor(mBackgroundColor);

        TextView titleTxt = (TextView) view.findViewById(R.id.title);
        titleTxt.setText(mTitle);

        TextView descTxt = (TextView) view.findViewById(R.id.description);
        descTxt.setText(mDesc);

        LinearLayout llVideos = (LinearLayout) view.findViewById(R.id.llVideos);
        // Each view gets a fixed 200 by 150 dp box, converted to pixels through DPI, with a 10 dp
        // gap below it and horizontal centering inside the list.
        for(String video : mVideos){
            YoutubeLinkView videoView = new YoutubeLinkView(getContext());
            videoView.setYoutubeVideoURI(Uri.parse(video));
            videoView.setMinimumHeight(DPI.toPixels(150f));
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(DPI.toPixels(200f), DPI.toPixels(150f));
            llParams.bottomMargin = DPI.toPixels(10f);
            llParams.gravity = Gravity.CENTER_HORIZONTAL;
            llVideos.addView(videoView, llParams);

        }
        // The server list is copied into the presented key each time the view is built, not when
        // the user leaves the slide. Once both keys hold the same string,
        // hasSomethingToPresentToUser returns false until the server list changes. A missing
        // server value is passed on as null, and a null presented value is treated there as
        // something new.
        String video = App.getPreferences().getString("server.intro.videos", null);
        App.getPreferences().putString("app.logic.oldPresentedVideos", video);

        txtCompleteUserGuide = (TextView) view.findViewById(R.id.txtCompleteUserGuide);
        // The label is wrapped in u tags and parsed by Html.fromHtml so it renders underlined like
        // a link.
        txtCompleteUserGuide.setText(Html.fromHtml("<u>"+getString(R.string.word_see_user_guide)+"</u>"));
        llCompleteUserGuide = (LinearLayout) view.findViewById(R.id.llCompleteUserGuide);
        llCompleteUserGuide.setOnClickListener((v)-> {
            // The help page address embeds the language code from string resources, so each
            // translation opens its own localized page.
            String faqUrl = String.format("https://www.trailguide.example/%s/wiki/?page=help&content=Mobile_Apps", getString(R.string.current_language_code));
            IntentUtils.sendBrowserIntent(getActivity(), faqUrl);
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnFragmentInteractionListener fails here with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
