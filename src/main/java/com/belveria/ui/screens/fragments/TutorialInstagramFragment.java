/*
 * Tutorial page that shows three explanation paragraphs and the prepared Instagram share text for
 * a trail. The trail arrives as the Parcelable "object" argument and is read in onCreate.
 * onCreateView then splits one string resource into the three paragraphs and builds the share
 * message with MediaOfTrailSharer.
 */
package com.belveria.ui.screens.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.belveria.data.Trail;
import com.belveria.data.sharers.MediaOfTrailSharer;

public class TutorialInstagramFragment extends Fragment {

    Trail mTrail;

    TextView txtExplanation1;
    TextView txtExplanation2;
    TextView txtExplanation3;
    TextView txtMessage;

    public TutorialInstagramFragment() {
        // Required empty public constructor
    }

    public static TutorialInstagramFragment newInstance() {
        TutorialInstagramFragment fragment = new TutorialInstagramFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static TutorialInstagramFragment newInstance(Parcelable trail) {
        TutorialInstagramFragment fragment = new TutorialInstagramFragment();
        Bundle args = new Bundle();
        // Read back in onCreate under the same "object" key. The no-argument newInstance leaves
        // mTrail null.
        args.putParcelable("object", trail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTrail = getArguments().getParcelable("object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_tutorial_instagram, container, false);

        txtExplanation1 = (TextView) result.findViewById(R.id.txtExplanation1);
        txtExplanation2 = (TextView) result.findViewById(R.id.txtExplanation2);
        txtExplanation3 = (TextView) result.findViewById(R.id.txtExplanation3);
        txtMessage = (TextView) result.findViewById(R.id.txtMessage);

        // The resource must contain at least three paragraphs separated by blank lines. With fewer
        // parts, indexing parts[2] throws ArrayIndexOutOfBoundsException, and any parts after the
        // third are not shown.
        String[] parts = App.getGlobalResources().getString(R.string.message_tutorial_google_share_instagram).split("\n\n");
        txtExplanation1.setText(parts[0]);
        txtExplanation2.setText(parts[1]);
        txtExplanation3.setText(parts[2]);


        String content = MediaOfTrailSharer.buildInstagramShareText(mTrail);
        txtMessage.setText(content);
        return result;
    }
}
