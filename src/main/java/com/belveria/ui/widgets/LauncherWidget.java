/*
 * Declares the single build method that launcher widgets use to produce RemoteViews.
 */
package com.belveria.ui.widgets;

import android.widget.RemoteViews;

public interface LauncherWidget {
    public RemoteViews build();
}
