/*
 * Declares the single build method that notification widgets use to produce RemoteViews.
 */
package com.belveria.ui.widgets;

import android.widget.RemoteViews;

public interface NotificationWidget {
    public RemoteViews build();
}
