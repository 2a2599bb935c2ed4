/*
 * Shows a preview thumbnail for an online video URL and opens the video when tapped. setVideo()
 * parses the URL into an OnlineVideo, keeps it in mOnlineVideo and loads its thumbnail with
 * Picasso, using a placeholder chosen by domain. handleClick() reads the same field to launch an
 * ACTION_VIEW intent for the normalized URL. Until setVideo succeeds, the field is null and taps
 * do nothing.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.OnlineVideo;
import com.squareup.picasso.Picasso;

public class OnlineVideoView extends FrameLayout
{
    private ImageView imgPreview;
    private OnlineVideo mOnlineVideo;

    public OnlineVideoView(@NonNull Context context)
    {
        super(context);
        setupLayout();
    }

    public OnlineVideoView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        setupLayout();
    }

    public OnlineVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public OnlineVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout()
    {
        // Inflated without a parent and added filling this view; the whole inflated root is the
        // click target.
        View rootView= LayoutInflater.from(getContext()).inflate(R.layout.view_youtube_link, null);
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imgPreview= rootView.findViewById(R.id.imgPreview);

        rootView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handleClick();
            }
        });
    }

    /**
     * Any exception while parsing or loading clears mOnlineVideo, so a bad URL leaves a view that
     * ignores taps; the image itself is not reset in that case.
     */
    public void setVideo(String url)
    {
        try
        {
            mOnlineVideo = new OnlineVideo(url);
            String imageURL= getPreviewImageURL();
            int defaultPlaceHolder;
            // Domains are compared exactly; any other domain gets a plain black placeholder.
            if(mOnlineVideo.getDomain().equals("youtube"))defaultPlaceHolder= R.drawable.img_default_youtube;
            else if(mOnlineVideo.getDomain().equals("dailymotion"))defaultPlaceHolder= R.drawable.img_default_dailymotion;
            else if(mOnlineVideo.getDomain().equals("vimeo"))defaultPlaceHolder= R.drawable.img_default_vimeo;
            else defaultPlaceHolder= android.R.color.black;

            Picasso.with(getContext()).load(Uri.parse(imageURL)).placeholder(defaultPlaceHolder).into(imgPreview);
        }
        catch (Exception e)
        {
            mOnlineVideo = null;
        }
    }

    public String getPreviewImageURL()
    {
        // Returns an empty string when no video is set.
        if(mOnlineVideo == null)return "";
        return mOnlineVideo.getThumbnailURL();
    }

    private void handleClick()
    {
        if(mOnlineVideo == null)return;
        // Hands the normalized URL to whichever app handles ACTION_VIEW for it.
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mOnlineVideo.getNormalizedURL()));
        getContext().startActivity(intent);
    }
}
