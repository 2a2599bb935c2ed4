/*
 * Builds the expanded notification view for an active recording, filling six measure slots and a
 * status line with a play/pause button whose tap goes to GPSRecorderService. build reads the
 * current measure preferences, asks MeasureDisplayer for the display list and turns each entry
 * into text before writing it into the RemoteViews. The record's pause flag and state code pick
 * the status text, the button icon and which service action the button sends.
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
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.PendingIntents;
import com.belveria.data.Record;
import com.belveria.data.measure.DisplayType;
import com.belveria.data.measure.MeasureDisplayer;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.ObjectDisplay;
import com.belveria.data.measure.TextDisplay;
import com.belveria.service.GPSRecorderService;

import java.util.List;

public class AdvancedRecordingNotificationWidget extends RecordingNotificationWidget {
    public AdvancedRecordingNotificationWidget(Context context, Record record) {
        super(context, record);
    }

    @Override
    public RemoteViews build() {
        // Without a record there is nothing to show, so the caller gets null instead of a view.
        if(mRecord==null)return null;
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.widget_notification_record_advanced);
        // This inflated copy never reaches the notification; it is kept only to read the text
        // colour the layout gives txtRecord, which later tints the button.
        View content = LayoutInflater.from(mContext).inflate(R.layout.widget_notification_record_advanced,null);


        MeasurePreferences measurePreferences = MeasurePreferences.fromPreferences();
        MeasureDisplayer measureDisplayer = new MeasureDisplayer(mRecord,measurePreferences);
        List<ObjectDisplay> mDisplays = measureDisplayer.getDisplays();
        // The slots are fixed at six, so getDisplays must return at least six entries or get
        // throws IndexOutOfBoundsException.
        for(int i=0; i<6;i++){

            // A non-text entry is rebuilt as a text display so its value and unit can be shown
            // below.
            ObjectDisplay display = mDisplays.get(i);
            if(!(display instanceof TextDisplay)){
                display = measureDisplayer.buildDisplay(display.getIdentifier(),DisplayType.TextDisplay);
            }
            // View ids are found by name, numbered from 1: for i = 0 the ids are txtMeasureName1
            // and txtMeasureValue1.
            String nameId = "txtMeasureName"+(i+1);
            String valueId = "txtMeasureValue"+(i+1);
            int nameViewId = AndroidUtils.getResourceIdFromResourceName(nameId,R.id.class);

            int valueViewId = AndroidUtils.getResourceIdFromResourceName(valueId,R.id.class);


            // The title comes from the original display entry, while value and unit come from the
            // text display rebuilt above.
            contentView.setTextViewText(nameViewId,mDisplays.get(i).getTitle());
            // Value and unit are joined with one space, so a value "12.4" with unit "km" shows as
            // "12.4 km".
            contentView.setTextViewText(valueViewId,((TextDisplay)display).getValue()+" "+((TextDisplay)display).getUnit());



        }
        String text = null;
        // The pause flag is checked before the state code, so a paused record shows the play icon
        // whatever its state.
        if(mRecord.isPaused()){
            text = App.getGlobalResources().getString(R.string.recording)+ " " +App.getGlobalResources().getString(R.string.app_name)+" \u2022 "+App.getGlobalResources().getString(com.fenvelin.universal.R.string.word_record_state_paused);
            contentView.setImageViewResource(R.id.btnPlayPause, com.fenvelin.universal.R.drawable.ic_play_arrow_white_24dp);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(50,"start"));
        } else if(mRecord.getState()==19){
            text = App.getGlobalResources().getString(R.string.recording)+ " " +App.getGlobalResources().getString(R.string.app_name)+" \u2022 "+App.getGlobalResources().getString(com.fenvelin.universal.R.string.word_record_state_ready);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(50,"start"));
        } else if(mRecord.getState()==20){
            text = App.getGlobalResources().getString(R.string.recording)+ " " +App.getGlobalResources().getString(R.string.app_name)+" \u2022 "+App.getGlobalResources().getString(com.fenvelin.universal.R.string.word_record_state_in_progress);
            contentView.setImageViewResource(R.id.btnPlayPause,R.drawable.ic_pause_white_24dp);
            contentView.setOnClickPendingIntent(R.id.btnPlayPause,obtainPendingIntentAction(51,"pause"));
        } else if(mRecord.getState()==22){
            text = App.getGlobalResources().getString(R.string.recording)+ " " +App.getGlobalResources().getString(R.string.app_name)+" \u2022 "+App.getGlobalResources().getString(com.fenvelin.universal.R.string.word_record_state_end);
            contentView.setImageViewResource(R.id.btnPlayPause, com.fenvelin.universal.R.drawable.ic_play_arrow_white_24dp);
            contentView.setViewVisibility(R.id.btnPlayPause, View.INVISIBLE);
        }
        contentView.setTextViewText(R.id.txtRecord, text);
        // The tint uses the colour of the locally inflated txtRecord, so the icon follows the
        // layout's text colour.
        contentView.setInt(R.id.btnPlayPause,"setColorFilter",((TextView)content.findViewById(R.id.txtRecord)).getCurrentTextColor());

        return contentView;
    }

    private PendingIntent obtainPendingIntentAction(int requestCode,String service){
        Intent intent = new Intent(mContext, GPSRecorderService.class);
        intent.setData(Uri.parse("belveria://recorder/"+service));

        return PendingIntents.getService(mContext,requestCode,intent,0);
    }
}
