/*
 * Text measure display that also requires subclasses to open a settings screen for the measure
 * from a given Context, while value and unit stay abstract.
 */
package com.belveria.data.measure;

import android.content.Context;
import android.view.View;

public abstract class TextWithSettingsDisplay extends TextDisplay {
    private String mUnit;
    private View mView;


    public TextWithSettingsDisplay(String identifier) {
        super(identifier);
    }


    @Override
    public abstract String getValue();
    @Override
    public abstract String getUnit();

    public abstract void goToSettings(Context context);

}
