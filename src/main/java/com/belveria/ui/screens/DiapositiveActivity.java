package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.belveria.data.Media;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Full screen photos ("media"), opened at the position given as the last segment of the data Uri
 * ("media://<id>/<position>"), with the copyright of the photo shown.
 */
public class DiapositiveActivity extends FenvelinCompatActivity {

    /**
     * Never null after onCreate; a missing extra gives an empty pager.
     */
    private ArrayList<Media> mMedia;
    private TextView txtCopyright;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diapositive);

        mMedia = (ArrayList<Media>) getIntent().getSerializableExtra("media");
        if (mMedia == null) mMedia = new ArrayList<>();

        txtCopyright = findViewById(R.id.txtCopyright);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mMedia.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is the ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(DiapositiveActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = mMedia.get(position).getUrl();
                // A null or empty URL leaves the page blank instead of being loaded.
                if (url != null && !url.isEmpty()) {
                    Picasso.with(DiapositiveActivity.this).load(url).into(imageView);
                }
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes a page's view when the pager drops it, so only pages near the current
                // one stay in the container.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCopyright(position);
            }
        });

        int position = getStartPosition(getIntent().getData());
        // Out-of-range positions stay on page 0; false skips the scroll animation.
        if (position >= 0 && position < mMedia.size()) viewPager.setCurrentItem(position, false);
        // Called directly because no onPageSelected fires when the pager stays on page 0.
        showCopyright(viewPager.getCurrentItem());
    }

    private static int getStartPosition(Uri data) {
        if (data == null || data.getLastPathSegment() == null) return 0;
        try {
            return Integer.parseInt(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showCopyright(int position) {
        // Worked: with an empty list, position 0 is not below size 0, so the label gets null and
        // is hidden.
        String copyright = position < mMedia.size() ? mMedia.get(position).getCopyright() : null;
        txtCopyright.setText(copyright);
        txtCopyright.setVisibility(copyright == null || copyright.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
