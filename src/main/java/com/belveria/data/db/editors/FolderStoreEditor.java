/*
 * Stores folders with a name and an owning user id, and links them to trails or points of interest
 * through two relation tables chosen by a string equal to the table name. Inserting a folder also
 * inserts its user through STUserStoreEditor, removing one asks that editor to drop the user if
 * orphaned, and building one reads the user back by id_user. getBindingsForRelation lists the
 * trail or poi ids linked to a folder.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.belveria.entities.Folders;
import com.belveria.data.db.DataDatabase;
import com.belveria.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderStoreEditor extends StoreEditor<Folders> {

    public static final String TABLE_FOLDERS = "folders";

    public static final String RELATION_FOLDERS_TRAILS = "folders_trails";

    public static final String RELATION_FOLDERS_POIS = "folders_pois";

    public FolderStoreEditor(DataDatabase db) {
        super(db);
    }

    @Override
    public void insert(Folders entry) {
        ContentValues values = new ContentValues();
        values.put("id", entry.getId());
        values.put("name", entry.getName());
        // getUserId() must be non-null here, since its user id is read directly.
        values.put("id_user", entry.getUserId().getUserId());
        DBUtils.insertIfNeeded(getDatabase().getWritableDatabase(), TABLE_FOLDERS, values, entry.getId());

        // The user is written after the folder row, from the same Folders object.
        new STUserStoreEditor(getDatabase()).insert(entry.getUserId());
    }

    public void insertFor(Folders entity, String externType, long id, Integer order) {
        insert(entity);

        // The folder is already inserted before the relation is checked, so an unknown relation
        // name throws after the folders write.
        if (externType.equals(RELATION_FOLDERS_TRAILS)) {
            ContentValues values = new ContentValues();
            values.put("id_trail", id);
            values.put("id_folder", entity.getId());
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_FOLDERS_TRAILS, "", values);

        } else if (externType.equals(RELATION_FOLDERS_POIS)) {
            ContentValues values = new ContentValues();
            values.put("id_poi", id);
            values.put("id_folder", entity.getId());
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_FOLDERS_POIS, "", values);

        } else {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }
    }

    @Override
    public void update(Folders entry) {

    }

    @Override
    public void remove(Folders entry) {
        // Only the folders row is deleted; rows in folders_trails and folders_pois are removed
        // through removeFor.
        getDatabase().getWritableDatabase().delete(TABLE_FOLDERS, "id = " + entry.getId(), null);
        new STUserStoreEditor(getDatabase()).removeUserIfOrphan(entry.getUserId());
    }

    public void removeFor(Folders entity, String externType, long externId) {
        if (externType.equals(RELATION_FOLDERS_TRAILS)) {
            // Deletes only the link between this folder and the given trail; other links of either
            // side stay.
            getDatabase().getWritableDatabase().delete(RELATION_FOLDERS_TRAILS, "id_trail = " + externId + " AND id_folder = " + entity.getId(), null);
        } else if (externType.equals(RELATION_FOLDERS_POIS)) {
            getDatabase().getWritableDatabase().delete(RELATION_FOLDERS_POIS, "id_poi = " + externId + " AND id_folder = " + entity.getId(), null);
        } else {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }
    }

    @Override
    public Folders build(long entry) {
        // Returns null when no row has the id, otherwise the first folder built from the cursor.
        Cursor c = getDatabase().getReadableDatabase().query(TABLE_FOLDERS, null, "id = " + entry, null, null, null, null);
        if (c.getCount() != 0) {
            List<Folders> folders = build(c);
            c.close();

            return folders.get(0);
        }

        c.close();
        return null;
    }

    @Override
    public List<Folders> build(Cursor folders) {
        ArrayList<Folders> result = new ArrayList<>();
        // Reads from the cursor's current position onward; build(long) passes a freshly opened
        // cursor, so every row is read.
        while (folders.moveToNext()) {
            Folders fold = new Folders();
            fold.setName(folders.getString(folders.getColumnIndex("name")));
            // The id and id_user columns are read as long and cast to int to match the setters and
            // the user lookup.
            fold.setId((int) folders.getLong(folders.getColumnIndex("id")));
            // A new STUserStoreEditor lookup runs for each row to attach the owning user.
            fold.setUserId(new STUserStoreEditor(getDatabase()).build((int) folders.getLong(folders.getColumnIndex("id_user"))));
            result.add(fold);
        }

        return result;
    }

    /**
     * The relation argument must be one of the two relation table names; any other value throws
     * IllegalArgumentException, and a folder with no links yields an empty list.
     */
    public List<Long> getBindingsForRelation(String relation, long id) {

        ArrayList<Long> result = new ArrayList<>();

        if (relation.equals(RELATION_FOLDERS_TRAILS)) {
            Cursor c = getDatabase().getReadableDatabase().query(RELATION_FOLDERS_TRAILS, new String[]{"id_trail"}, "id_folder = " + id, null, null, null, null);
            while (c.moveToNext()) {
                result.add(c.getLong(c.getColumnIndex("id_trail")));
            }
            c.close();
        } else if (relation.equals(RELATION_FOLDERS_POIS)) {
            Cursor c = getDatabase().getReadableDatabase().query(RELATION_FOLDERS_POIS, new String[]{"id_poi"}, "id_folder = " + id, null, null, null, null);
            while (c.moveToNext()) {
                result.add(c.getLong(c.getColumnIndex("id_poi")));
            }
            c.close();
        } else {
            throw new IllegalArgumentException("Not a relation table");
        }

        return result;
    }
}
