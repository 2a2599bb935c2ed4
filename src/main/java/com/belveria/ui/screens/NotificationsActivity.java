/*
 * Requests one page of notifications sorted by date through the shared AppDataManager and hands
 * the list to the adapter when it arrives. A click on an unread item marks it read locally at once
 * and sends the read mark to the server under its own request code. The click then opens the
 * item's app URI if it has one. Only the list request's answer is handled. The read-mark answer is
 * ignored, so a local read mark stays whatever the server replies.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Notification;
import com.belveria.data.adapters.NotificationRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.utils.AppUriResolver;

import java.util.ArrayList;

/**
 * The user's in-app notifications, newest first. Opening one marks it read and opens its app link.
 */
public class NotificationsActivity extends FenvelinCompatActivity implements DataManagerListener {

    /**
     * Separate request codes keep this screen's answers apart from the others that reach the
     * shared manager's listeners.
     */
    private static final int REQUEST_NOTIFICATIONS = 3601;
    private static final int REQUEST_MARK_READ = 3602;
    private static final int NOTIFICATIONS_PER_PAGE = 30;

    private NotificationRecyclerViewAdapter mAdapter;
    private ProgressBar prgCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        prgCircle = findViewById(R.id.prgCircle);
        RecyclerView rcvNotifications = findViewById(R.id.rcvNotifications);
        rcvNotifications.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NotificationRecyclerViewAdapter(this, new ArrayList<>());
        mAdapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                Notification notification = ((NotificationRecyclerViewAdapter.ViewHolder) viewHolder).listObject;
                if (notification == null) return;
                // Items already read skip the server call and only open their link. The local mark
                // and the redraw come first, so the row changes without waiting for the server.
                if (notification.isUnread()) {
                    notification.markRead();
                    mAdapter.notifyDataSetChanged();
                    // The ID is sent as a one-element array.
                    AppDataManager.instance().asyncMarkNotificationAsRead(REQUEST_MARK_READ, new String[]{notification.getID()});
                }
                // An item without an app URI is only marked read, and nothing opens.
                if (notification.getAppUri() != null) {
                    new AppUriResolver(Uri.parse(notification.getAppUri())).exec(NotificationsActivity.this);
                }
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {
            }
        });
        rcvNotifications.setAdapter(mAdapter);

        AppDataManager.instance().addListener(this);
        // Asks for a page size of NOTIFICATIONS_PER_PAGE, sorted by STSortInfo.PER_DATE, with no
        // filter. It is sent after addListener so the answer reaches this screen.
        AppDataManager.instance().asyncMyNotifications(REQUEST_NOTIFICATIONS, new STPageInfo(NOTIFICATIONS_PER_PAGE), STSortInfo.PER_DATE, STFilterInfo.NONE);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // Answers to REQUEST_MARK_READ also arrive here and stop at this check.
        if (requestCode != REQUEST_NOTIFICATIONS) return;
        runOnUiThread(() -> {
            prgCircle.setVisibility(View.GONE);
            // A result that is not a list only hides the progress circle and leaves the adapter's
            // current items.
            if (result instanceof ArrayList) mAdapter.setItems((ArrayList<Notification>) result);
        });
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
        if (requestCode != REQUEST_NOTIFICATIONS) return;
        // On failure the list keeps the empty list it started with.
        runOnUiThread(() -> prgCircle.setVisibility(View.GONE));
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }
}
