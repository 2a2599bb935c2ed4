/*
 * Maps a UsersNotifications entity field by field onto a Notification. An empty title and a null
 * level get fallback values, and the icon resource is the same for every type.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.ui.R;
import com.fenvelin.belveria.entities.UsersNotifications;
import com.belveria.data.Notification;

public class NotificationConverter extends BasicEntityConverter<UsersNotifications, Notification> {
    @Override
    public Notification convert(UsersNotifications entity) throws EntityConverterException {
        Notification notif = new Notification();
        notif.setID(entity.getId());
        // A null or empty title becomes "???", so the title is never blank.
        if(entity.getTitle() !=null && !entity.getTitle().equals("")) {
            notif.setTitle(entity.getTitle());
        } else {
            notif.setTitle("???");
        }
        notif.setResIcon(getIconResFromType(entity.getType()));
        notif.setIconUrl(entity.getIconUrl());
        notif.setContent(entity.getContent());
        notif.setCategory(entity.getCategory());
        notif.setFireDate(entity.getNotifDate());
        notif.setAppUri(entity.getAppUri());
        // Only the exact status "READ" marks the notification read; any other value marks it
        // unread. The status must be non-null.
        if(entity.getStatus().equals("READ")) notif.markRead(); else notif.markUnread();
        if(entity.getLevel() == null) notif.setImportance(0); else notif.setImportance(entity.getLevel());
        notif.setType(entity.getType());
        return notif;
    }

    private String getTitleFromType(String type) {
        return "No title";
    }

    /**
     * Ignores the type and always returns the same notification drawable.
     */
    private int getIconResFromType(String type) {
        return R.drawable.ic_notifications_black_24dp;
    }


}
