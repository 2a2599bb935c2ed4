/*
 * Builds the compact recording notification: travelled distance, elapsed time, a status line and a
 * play/pause button. Both figures come from the last stored measures in the record's database,
 * with zero used when none is stored yet. The record's pause flag and state code choose the status
 * text and the button's icon and service action. The context and record fields are protected so
 * subclasses can build other layouts from the same data.
 */
package com.belveria.ui.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.util.android.PendingIntents;
import com.belveria.data.Record;
import com.belveria.service.GPSRecorderService;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.Locale;

public class RecordingNotificationWidget implements NotificationWidget {
    protected Context mContext;
    protected Record mRecord;

    public RecordingNotificationWidget(Context context, Record record) {
        this.mContext = context;
        this.mRecord=record;
    }

    @Override
    public RemoteViews build() {
        if(mRecord==null)return null;
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.widget_notification_record);
        // The inflated view is a different layout from the one built above and never reaches the
        // notification; only txtRecord's text colour is read from it, to tint the icons.
        View content = LayoutInflater.from(mContext).inflate(R.layout.widget_notification_record_advanced,null);
        // The formatter is created with the argument 2.
        DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(2);
        Measure distanceMeasure = mRecord.getDatabase().getLastMeasure("distance.registered");
        long iDistance = 0;
        if(distanceMeasure!=null){
            // The stored distance value is cast to Double and truncated, so 1234.9 becomes 1234
            // before formatting.
            iDistance =((Double)distanceMeasure.getValue()).longValue();
        }
        contentView.setTextViewText(R.id.txtLength,distanceFormatter.format(iDistance));
        DurationFormatter durationFormatter = new DurationFormatter(2, Locale.getDefault());
        Measure durationMeasure = mRecord.getDatabase().getLastMeasure("duration");
        long iDuration=0;
        if(durationMeasure!=null){
            // Duration is stored as a Long of milliseconds; the division below turns it into whole
            // seconds, e.g. 125400 becomes 125.
            iDuration = ((Long)durationMeasure.getValue()).longValue();
        }
        contentView.setTextViewText(R.id.txtDuration,durationFormatter.format(iDuration/1000));
        String text = null;
        // A paused record is handled first, whatever its state code; states 19, 20 and 22 then set
        // the ready, recording and end texts.
        if(mRecord.isPaused()){
            text = "SityTrail \u2022 "+mContext.getString(R.string.widget_navigation_title_pause);
            contentView.setImageViewResource(R.id.btnPlayPause, com.fenvelin.universal.R.drawable.ic_play_arrow_white_24dp);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(50,"start"));
        } else if(mRecord.getState()==19){
            text = "SityTrail \u2022 "+mContext.getString(R.string.widget_navigation_title_ready);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(50,"start"));
        } else if(mRecord.getState()==20){
            text = "SityTrail \u2022 "+mContext.getString(R.string.widget_navigation_title_recording);
            contentView.setImageViewResource(R.id.btnPlayPause,R.drawable.ic_pause_white_24dp);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(51,"pause"));
        } else if(mRecord.getState()==22){
            text = "SityTrail \u2022 "+mContext.getString(R.string.widget_navigation_title_end);
            contentView.setImageViewResource(R.id.btnPlayPause, com.fenvelin.universal.R.drawable.ic_play_arrow_white_24dp);
            // At the end of a recording the button is hidden but still takes its space, so the
            // layout does not shift.
            contentView.setViewVisibility(R.id.btnPlayPause, View.INVISIBLE);
        }
        contentView.setTextViewText(R.id.txtRecord, text);
        TextView txtNavigation = (TextView) content.findViewById(R.id.txtRecord);
        // All four icons get the same colour filter, so they match the status text.
        contentView.setInt(R.id.imgRecord,"setColorFilter",txtNavigation.getCurrentTextColor());
        contentView.setInt(R.id.imgLength,"setColorFilter",txtNavigation.getCurrentTextColor());
        contentView.setInt(R.id.imgDuration,"setColorFilter",txtNavigation.getCurrentTextColor());
        contentView.setInt(R.id.btnPlayPause,"setColorFilter",txtNavigation.getCurrentTextColor());


        return contentView;
    }

    private PendingIntent obtainPendingIntentAction(int requestCode,String service){
        Intent intent = new Intent(mContext, GPSRecorderService.class);
        intent.setData(Uri.parse("belveria://recorder/"+service));

        return PendingIntents.getService(mContext,requestCode,intent,0);
    }
}
