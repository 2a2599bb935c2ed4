/*
 * Keeps one row per download URL in the downloads table and links each download to external
 * entities through downloads_objects rows that carry an extern type and extern id. Insertion skips
 * URLs that already have a row, so insertFor can read the id back by URL and then add the link
 * row. The status column drives processing: nextEntryToProcess picks a status-0 row, markEntry
 * changes status, and removeFor resets it to 0 once no links remain. getUpdateBindings expands the
 * entities linked to one download into place and trail ids through other editors and computes a
 * completion percentage for each.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenvelin.libs.db.SQLBuilder;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DownloadBindings;
import com.belveria.data.entities.DownloadObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadStoreEditor extends StoreEditor<DownloadObject> {

    /**
     * Download rows; the columns used here are id, url, true_url, file_size and status.
     */
    public static final String TABLE_DOWNLOADS = "downloads";

    /**
     * Link rows pairing a download_id with an (extern_type, extern_id); several links may point at
     * one download.
     */
    public static final String RELATION_DOWNLOAD_OBJECTS = "downloads_objects";

    public DownloadStoreEditor(DataDatabase db) {
        super(db);
    }

    @Override
    public void insert(DownloadObject entry) {
        // The URL is used as a LIKE pattern; any matching row means nothing is written, so
        // inserting the same URL twice keeps one row and its current status.
        Cursor c = getDatabase().getWritableDatabase().query(TABLE_DOWNLOADS, new String[]{"id"}, "url LIKE ?", new String[]{entry.getUrl()}, null, null, null);
        boolean needToInsert = c.getCount() == 0;
        c.close();

        if (needToInsert) {
            ContentValues values = new ContentValues();
            values.put("url", entry.getUrl());
            values.put("true_url", entry.getTrueUrl());
            values.put("file_size", entry.getSize());
            values.put("status", entry.getStatus());

            // insertOrThrow raises an SQLException on failure rather than returning -1.
            getDatabase().getWritableDatabase().insertOrThrow(TABLE_DOWNLOADS, "", values);
        }
    }

    @Override
    public void update(DownloadObject entry) {
        // no update
    }

    public void insertFor(DownloadObject download, String externType, long id) {
        insert(download);
        // The id is read back by URL because insert returns nothing and may have skipped writing a
        // new row.
        long downloadID = getIdFromPath(download.getUrl());
        if (downloadID == -1) {
            // something wrong
            throw new RuntimeException("A download object that was be added is not present anymore!");
        }

        // No check is made here for an existing link with the same download, type and id.
        ContentValues ics = new ContentValues();
        ics.put("download_id", downloadID);
        ics.put("extern_id", id);
        ics.put("extern_type", externType);
        getDatabase().getWritableDatabase().insertOrThrow(RELATION_DOWNLOAD_OBJECTS, "", ics);
    }

    @Override
    public void remove(DownloadObject entry){
        // Only the downloads row is deleted; rows in downloads_objects are removed by
        // clearAndRemove, which calls this after deleting them.
        getDatabase().getWritableDatabase().delete(TABLE_DOWNLOADS, "URL LIKE ?", new String[]{entry.getUrl()});
    }

    public void removeFor(DownloadObject download, String externType, long id) {
        getDatabase().getWritableDatabase().delete(RELATION_DOWNLOAD_OBJECTS, "extern_type = ? AND extern_id = " + id, new String[]{externType});

        // getEntryBindings only counts links whose extern_id is above 0; when none are left the
        // status goes back to 0.
        if (getEntryBindings(download).getCount() <= 0) {
            // mark the download obect as idle (because it was not associated anymore with a
            // trail or a place)
            markEntry(download, 0);
        }
    }

    /** Do not call this method without logic, for exemple, it will remove a download entry that is
     * associated with many trails or places. Can be a problem or a feature! */
    public void clearAndRemove(DownloadObject download) {
        // Returns without deleting anything when no row matches the URL.
        long downloadID = getIdFromPath(download.getUrl());
        if (downloadID == -1) {
            return;
        }

        // cleaning links
        getDatabase().getWritableDatabase().delete(RELATION_DOWNLOAD_OBJECTS, "download_id = " + downloadID, null);
        // Links are deleted first, so no downloads_objects row still names the removed download
        // id.
        remove(download);
    }

    /**
     * Returns the first row whose url matches the LIKE pattern, or null when none does; the cursor
     * is closed on both paths.
     */
    public DownloadObject build(String downloadURL) {
        Cursor c = getDatabase().getReadableDatabase().query(TABLE_DOWNLOADS, null, "url LIKE ?", new String[]{downloadURL}, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            DownloadObject downloadObject = new DownloadObject();
            downloadObject.setUrl(c.getString(c.getColumnIndex("url")));
            downloadObject.setSize(c.getLong(c.getColumnIndex("file_size")));
            downloadObject.setStatus(c.getInt(c.getColumnIndex("status")));

            // A NULL true_url leaves the object's true URL as it was after construction.
            if (!c.isNull(c.getColumnIndex("true_url"))) {
                downloadObject.setTrueUrl(c.getString(c.getColumnIndex("true_url")));
            }

            c.close();

            return downloadObject;
        }

        c.close();

        return null;
    }

    @Override
    public DownloadObject build(long downloadID) {
        Cursor c = getDatabase().getReadableDatabase().query(TABLE_DOWNLOADS, null, "id = " + downloadID, null, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            DownloadObject downloadObject = new DownloadObject();
            downloadObject.setUrl(c.getString(c.getColumnIndex("url")));
            downloadObject.setSize(c.getLong(c.getColumnIndex("file_size")));
            downloadObject.setStatus(c.getInt(c.getColumnIndex("status")));

            if (!c.isNull(c.getColumnIndex("true_url"))) {
                downloadObject.setTrueUrl(c.getString(c.getColumnIndex("true_url")));
            }

            c.close();

            return downloadObject;
        }

        c.close();

        return null;
    }

    @Override
    public List<DownloadObject> build(Cursor cursor) {
        // Cursor-based building is not supported here; callers must build by id or by URL.
        throw new IllegalStateException("This StoreEditor cannot manage to build a DownloadObject!");
    }

    private long getIdFromPath(String url) {
        // Returns the id of the first matching row, or -1, which insertFor and clearAndRemove
        // treat as not found.
        Cursor c = getDatabase().getReadableDatabase().query(TABLE_DOWNLOADS, new String[]{"id"}, "url LIKE ?", new String[]{url}, null, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            long id = c.getLong(c.getColumnIndex("id"));
            c.close();
            return id;
        }

        c.close();
        return -1;
    }

    public DownloadObject nextEntryToProcess() {
        SQLBuilder builder = new SQLBuilder(128);
        // Selects rows with status 0; with no ORDER BY, which matching row comes first is left to
        // SQLite.
        builder.select("*").
                from(TABLE_DOWNLOADS).
                where("downloads.status = 0").
                groupBy("id");

        Cursor c = getDatabase().getReadableDatabase().rawQuery(builder.toSQL(), null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            long downloadID = c.getLong(c.getColumnIndex("id"));
            c.close();

            // Only the id is taken from this cursor; the object is rebuilt by a second query
            // through build(long).
            return build(downloadID);
        }

        c.close();
        return null;
    }

    public void markEntry(DownloadObject object, int newStatus) {
        ContentValues updatingValues = new ContentValues();
        updatingValues.put("status", newStatus);

        // Updates every row whose url matches the LIKE pattern; nothing changes when no row
        // matches.
        getDatabase().getWritableDatabase().update(TABLE_DOWNLOADS, updatingValues, "url LIKE ?", new String[]{object.getUrl()});
    }

    public DownloadBindings.EntryBinding getEntryBindings(DownloadObject entry) {
        DownloadBindings.EntryBinding bindings = new DownloadBindings.EntryBinding();
        // A null entry or URL yields an empty binding without querying.
        if (entry == null || entry.getUrl() == null) { return bindings; }

        SQLBuilder builder = new SQLBuilder(128);
        // The inner join keeps only downloads that have links, and the extern_id>0 filter drops
        // links with zero or negative ids.
        builder.select("*").
                from(TABLE_DOWNLOADS).
                innerJoin(RELATION_DOWNLOAD_OBJECTS, "downloads.id = downloads_objects.download_id").
                where("url LIKE ? and downloads_objects.extern_id>0");

        Cursor c = getDatabase().getWritableDatabase().rawQuery(builder.toSQL(), new String[]{entry.getUrl()});

        while(c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("extern_id"));
            String type = c.getString(c.getColumnIndex("extern_type"));

            // Each link row adds one (type, id) pair to the bindings.
            bindings.addBinding(type, id);
        }
        c.close();
        return bindings;
    }

    public DownloadBindings.UpdateBindings getUpdateBindings(DownloadObject entry) {

        // Starts from the trails, places, communities, categories and medias linked directly to
        // this download.
        DownloadBindings.EntryBinding eb = getEntryBindings(entry);
        ArrayList<Long> trails = eb.getTrailsIdentifiers();
        ArrayList<Long> places = eb.getPlacesIdentifiers();
        ArrayList<Long> communities = eb.getCommunitiesIdentifiers();

        CommunityStoreEditor communityStoreEditor = new CommunityStoreEditor(getDatabase());
        // first step, we'll get the direct children of the communities
        for(long id : communities) {
            // Ids bound to each community are appended; duplicates are allowed here and merged
            // later when they become map keys.
            List<Long> commPOIs = communityStoreEditor.getBindingsForRelation("communities_pois", id);
            places.addAll(commPOIs);

            List<Long> commTrails = communityStoreEditor.getBindingsForRelation("communities_trails", id);
            trails.addAll(commTrails);
        }

        // second step, we'll make the update of what is left
        ArrayList<Long> categories = eb.getCategoriesIdentifiers();
        CategoryStoreEditor catStoreEditor = new CategoryStoreEditor(getDatabase());
        for(long id : categories) {
            // Places and trails bound to each linked category are appended in the same way.
            List<Long> catPOIs = catStoreEditor.getBindingsForRelation("pois_categories", id);
            places.addAll(catPOIs);

            List<Long> catTrs = catStoreEditor.getBindingsForRelation("trails_categories", id);
            trails.addAll(catTrs);
        }

        ArrayList<Long> medias = eb.getMediasIdentifiers();
        MediaStoreEditor mediaStoreEditor = new MediaStoreEditor(getDatabase());
        for(long id : medias) {
            // Places and trails that use each linked media are appended too.
            List<Long> placesMedias = mediaStoreEditor.getBindingsForRelation("pois_medias", id);
            places.addAll(placesMedias);

            List<Long> trailsMedias = mediaStoreEditor.getBindingsForRelation("trails_medias", id);
            trails.addAll(trailsMedias);
        }

        ArrayList<Long> trailsPlaces = eb.getPlacesIdentifiers();
        PlaceStoreEditor placeStoreEditor = new PlaceStoreEditor(getDatabase());
        for(Long id : trailsPlaces) {
            // For each place id from the bindings, the ids returned for trails_pois are appended
            // to the trails list.
            List<Long> pois = placeStoreEditor.getBindingsForRelation("trails_pois", id);
            trails.addAll(pois);
        }

        // preparing objects bindings
        HashMap<Uri, Integer> percentMap = new HashMap<>();
        for(long id : places) {
            // Ids of 0 or below are skipped.
            if (id > 0)
                percentMap.put(Uri.parse("place://" + id), null);
        }

        for(long id : trails) {
            if (id > 0)
                percentMap.put(Uri.parse("trail://" + id), null);
        }

        TrailStoreEditor trailStoreEditor = new TrailStoreEditor(getDatabase());
        // Putting to an existing key only replaces its value, so the key set is not structurally
        // modified during this loop.
        for(Uri uri : percentMap.keySet()) {
            String schema = uri.getScheme();
            // The host holds the decimal id written when the key was built.
            long id = Long.parseLong(uri.getHost());

            if (schema.equals("trail")) {
                List<DownloadObject> downloads = trailStoreEditor.getDownloadObjects(id);
                percentMap.put(uri, percentFromDownloadObjects(downloads));
            } else if (schema.equals("place")) {
                List<DownloadObject> downloads = placeStoreEditor.getDownloadObjects(id);
                percentMap.put(uri, percentFromDownloadObjects(downloads));
            }
        }

        return new DownloadBindings.UpdateBindings(percentMap);
    }

    public static int percentFromDownloadObjects(List<DownloadObject> objects) {
        int todo = 0, done = 0, abort = 0;
        for(DownloadObject obj : objects) {
            if (obj == null) { continue; }

            if (obj.getStatus() == 0)
                todo++;
            else if (obj.getStatus() == -1)
                abort++;
            else if (obj.getStatus() == 1)
                done++;
        }

        if (abort > 0)
            return -2;
        else if (todo == 0)
            return 101;

        // Float arithmetic keeps the fraction from truncating to 0 before it is scaled to a
        // percentage.
        float doneF = done;
        return (int) (doneF / (1.0f * todo + doneF) * 100.0f);
    }
}
