/*
 * Compact stat tile showing an icon next to a value text, inflated from view_small_stat and filled
 * by setData.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

public class SmallStatView extends FrameLayout {

    TextView txtStatValue;
    ImageView imgStatIcon;

    public SmallStatView(Context context) {
        super(context);
        setupLayout();
    }

    public SmallStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public SmallStatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public SmallStatView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout()
    {
        // Inflated with the application context and no parent, so the root's layout attributes are
        // dropped; the MATCH_PARENT params passed to addView size it to this frame.
        View mainView = LayoutInflater.from(App.getApplication()).inflate(R.layout.view_small_stat, null);
        txtStatValue = (TextView)mainView.findViewById(R.id.txtStatValue);
        imgStatIcon = (ImageView)mainView.findViewById(R.id.imgStatIcon);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(Drawable drawable, String statValue)
    {
        imgStatIcon.setImageDrawable(drawable);

        // The value is always made visible, even for a null or empty string.
        txtStatValue.setVisibility(View.VISIBLE);
        txtStatValue.setText(statValue);
    }
}
