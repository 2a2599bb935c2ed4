/*
 * Shows a preview image for a video URI and opens that URI with an ACTION_VIEW intent on tap.
 * setYoutubeVideoURI stores the URI and uses Picasso to load the preview URL from
 * OnlineVideoHelper into imgPreview.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvelin.apps.belveria.R;
import com.belveria.utils.OnlineVideoHelper;
import com.squareup.picasso.Picasso;

public class YoutubeLinkView extends FrameLayout {

    private Uri mYoutubeURI;
    private ImageView imgPreview;

    public YoutubeLinkView(Context context) {
        super(context);
        setupLayout();
    }

    public YoutubeLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public YoutubeLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public YoutubeLinkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout()
    {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.view_youtube_link, null);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.imgPreview = mainView.findViewById(R.id.imgPreview);
        // The click handler reads mYoutubeURI at tap time, so it opens whichever URI was set last.
        mainView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(mYoutubeURI);
            getContext().startActivity(intent);
        });
    }

    public void setYoutubeVideoURI(Uri uri)
    {
        mYoutubeURI = uri;
        // Requires a non-null URI, since getPreviewImageURL calls toString on it.
        String previewURL = getPreviewImageURL();
        Picasso.with(getContext()).load(Uri.parse(previewURL)).into(imgPreview);
    }

    public String getPreviewImageURL()
    {
        // The preview address is derived from the full URI string, and its format is left to
        // OnlineVideoHelper.
        return OnlineVideoHelper.getScreenshotYoutubeURL(mYoutubeURI.toString());
    }
}
