/*
 * Stat row with an icon, a label and an optional value, inflated from view_stat; setData fills all
 * three.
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
import com.belveria.data.Category;

public class StatView extends FrameLayout {

    TextView txtStatLabel;
    TextView txtStatValue;
    ImageView imgStatIcon;

    private Category mCategory = null;

    public StatView(Context context) {
        super(context);
        setupLayout();
    }

    public StatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public StatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public StatView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout()
    {
        // Inflated with the application context and no parent, so the root's layout attributes are
        // dropped; the MATCH_PARENT params passed to addView size it to this frame.
        View subLayout = LayoutInflater.from(App.getApplication()).inflate(R.layout.view_stat, null);
        txtStatLabel = (TextView)subLayout.findViewById(R.id.txtStatLabel);
        txtStatValue = (TextView)subLayout.findViewById(R.id.txtStatValue);
        imgStatIcon = (ImageView)subLayout.findViewById(R.id.imgStatIcon);
        addView(subLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(Drawable drawable, String statLabel, String statValue)
    {
        imgStatIcon.setImageDrawable(drawable);
        txtStatLabel.setText(statLabel);
        // A null value hides the value text with GONE so it takes no space, and an empty string
        // still shows it. A non-null value sets it VISIBLE again, because the view may be reused
        // after a null.
        if(statValue==null)
            txtStatValue.setVisibility(View.GONE);
        else
        {
            txtStatValue.setVisibility(View.VISIBLE);
            txtStatValue.setText(statValue);
        }
    }
}
