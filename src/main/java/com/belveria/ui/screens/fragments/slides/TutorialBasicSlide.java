/*
 * Builds one guide slide with a title, a description and an image over a solid background. The
 * image and a circle view behind it are animated by CircularAnimation in endless loops. Values go
 * from newInstance into the fragment's argument Bundle, are read back into fields in onCreate, and
 * are applied to the inflated layout in onCreateView, so onCreate must run before the view is
 * built. The hosting activity has to implement OnFragmentInteractionListener, which onAttach
 * checks.
 */
package com.belveria.ui.screens.fragments.slides;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.belveria.ui.animation.CircularAnimation;

/**
 * A {@link androidx.fragment.app.Fragment} subclass that represents a basic tutorial slide. The parameters of the slide can be customized.
 * <p/>
 * For the method {@link #newInstance}, you are required to provide parameters.
 */
public class TutorialBasicSlide extends QuickGuideSlide {

    /**
     * Bundle keys shared by newInstance and onCreate; changing one side alone would leave the
     * matching field at its default.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_IMAGE = "imgResource";
    private static final String ARG_BGRESCOLOR = "bgResourceColor";

    private String _title;
    private String _desc;
    private int _imageResource;
    private int _backgroundColor;
    private OnFragmentInteractionListener mListener;


    /**
     * Use this factory method to create a new instance of the fragment.
     *
     * @param title
     * @param desc
     * @param imageResId
     * @param backgroundColorResId
     * @return A new instance of TutorialBasicSlide.
     */
    public static TutorialBasicSlide newInstance(String title, String desc, int imageResId, int backgroundColorResId) {
        // Values go into the argument Bundle rather than a constructor because the framework
        // recreates fragments through the empty constructor and restores only their arguments.
        TutorialBasicSlide fragment = new TutorialBasicSlide();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, desc);
        args.putInt(ARG_IMAGE, imageResId);
        args.putInt(ARG_BGRESCOLOR, backgroundColorResId);
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialBasicSlide() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null texts, and 0 as the background
        // color, which setBackgroundColor draws as fully transparent.
        if (getArguments() != null) {
            _title = getArguments().getString(ARG_TITLE);
            _desc = getArguments().getString(ARG_DESC);
            _imageResource = getArguments().getInt(ARG_IMAGE);
            _backgroundColor = getArguments().getInt(ARG_BGRESCOLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.slide_tutorial_basic, container, false);
        // The stored int is used directly as an ARGB color, not looked up as a resource.
        view.setBackgroundColor(_backgroundColor);

        TextView titleTxt = (TextView) view.findViewById(R.id.title);
        titleTxt.setText(_title);

        TextView descTxt = (TextView) view.findViewById(R.id.description);
        descTxt.setText(_desc);

        //Add the image.
        ImageView imgView = (ImageView) view.findViewById(R.id.image);
        imgView.setImageResource(_imageResource);
        // The two animations repeat forever with different durations (15 s and 12 s) and different
        // second arguments (10 and 15), so the two layers never move in lockstep.
        Animation animation = new CircularAnimation(imgView, 10f);
        animation.setDuration(15000);
        animation.setRepeatCount(Animation.INFINITE);
        imgView.startAnimation(animation);

        View imgViewCircleBack = view.findViewById(R.id.circleImage);
        animation = new CircularAnimation(imgView, 15f);
        animation.setDuration(12000);
        animation.setRepeatCount(Animation.INFINITE);
        imgViewCircleBack.startAnimation(animation);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for an activity that does not implement the interface, and the rethrown
        // exception names that activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached fragment does not keep the old activity reachable.
        mListener = null;
    }

}
