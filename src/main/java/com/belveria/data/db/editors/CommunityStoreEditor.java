/*
 * Persists community entities in the communities table and in two link tables that bind a
 * community to trails and to places, and also saves each complete community as a JSON file. insert
 * writes the table row and registers the background image, logo and mini logo with
 * DownloadStoreEditor under the communities table name and the community id. It then serializes
 * the whole object to a file named by the SHA1 of a fixed prefix plus the id. build reads back the
 * reduced table row, while buildComplete reads the JSON file to get every field. insertFor runs
 * insert before it adds the link row, and removeFor drops a link and then removes the community,
 * with its downloads and JSON file, once no link of either kind is left.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Offers;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.entities.DownloadObject;
import com.belveria.utils.DBUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommunityStoreEditor extends StoreEditor<Communities> {
    /**
     * Table with one row per community. The same name is the owner tag for the community's three
     * image downloads.
     */
    public static final String TABLE_COMMUNITIES = "communities";

    /**
     * Link table of (id_trail, id_community) pairs.
     */
    public static final String RELATION_COMMUNITIES_TRAILS = "communities_trails";
    /**
     * Link table of (id_poi, id_community) pairs.
     */
    public static final String RELATION_COMMUNITIES_POIS = "communities_pois";

    public CommunityStoreEditor(DataDatabase database) {
        super(database);
    }

    @Override
    public void insert(Communities community) {
        ContentValues values = new ContentValues();
        values.put("id", community.getId());
        values.put("latitude", community.getLatitude());
        values.put("longitude", community.getLongitude());
        // The name goes into the name column, and the description from getShortDescFr goes into
        // short_desc. build reads both back through setNameFr and setShortDescFr.
        values.put("name", community.getName());
        values.put("short_desc", community.getShortDescFr());
        values.put("lang", community.getLang());
        values.put("status", community.getStatus());
        // admin1 is flattened to one string that GLSTLocaleHelper.translate derives from its six
        // localized names. build restores that single string only through setNameAll, so the
        // separate per-language names are not kept in the table.
        if(community.getAdmin1()==null)
        {
            values.putNull("admin1");
        }
        else
        {
            values.put("admin1", GLSTLocaleHelper.translate(community.getAdmin1().getNameFr(), community.getAdmin1().getNameEn(), community.getAdmin1().getNameNl(), community.getAdmin1().getNameDe(), community.getAdmin1().getNameEs(), community.getAdmin1().getNameIt()));
        }
        values.put("type", community.getType());
        values.put("background_image", community.getBackgroundImage());
        values.put("logo", community.getLogo());
        values.put("mini_logo", community.getMiniLogo());
        // is_pro is written as an explicit NULL when absent, so the isNull check in build leaves
        // isPro unset on read.
        if(community.getIsPro()==null)
        {
            values.putNull("is_pro");
        }
        else
        {
            values.put("is_pro", community.getIsPro());
        }
        values.put("color1", community.getColor1());
        // Shop category and tags are written only when there is a paid trails offer. build
        // recreates the Offers only when paid_trails_shop_category is not NULL, so an offer saved
        // with a null shop category does not come back from the table.
        if(community.getPaidTrailsOffer()!=null)
        {
            values.put("paid_trails_shop_category", community.getPaidTrailsOffer().getShopCategory());
            values.put("paid_trails_shop_tags", community.getPaidTrailsOffer().getShopTags());
        }
        values.put("paid_trails_subscription_ref", community.getPaidTrailsSubscriptionRef());
        values.put("members_count", community.getMembersCount());
        values.put("trails_count", community.getTrailsCount());
        values.put("pois_count", community.getPoisCount());
        values.put("trails_bbox", community.getTrailsBbox());
        values.put("pois_bbox", community.getPoisBbox());

        // Writes the row through DBUtils.insertIfNeeded, keyed by the community id.
        DBUtils.insertIfNeeded(getDatabase().getWritableDatabase(), TABLE_COMMUNITIES, values, community.getId());

        // Each non-null image URL is registered as a DownloadObject bound to this community, which
        // gives up to three registrations.
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        if(community.getBackgroundImage()!=null)
        {
            DownloadObject downloadObject = new DownloadObject(community.getBackgroundImage(), 0);
            downloadStoreEditor.insertFor(downloadObject, TABLE_COMMUNITIES, community.getId());
        }

        if(community.getLogo()!=null)
        {
            DownloadObject downloadObject = new DownloadObject(community.getLogo(), 0);
            downloadStoreEditor.insertFor(downloadObject, TABLE_COMMUNITIES, community.getId());
        }

        if(community.getMiniLogo()!=null)
        {
            DownloadObject downloadObject = new DownloadObject(community.getMiniLogo(), 0);
            downloadStoreEditor.insertFor(downloadObject, TABLE_COMMUNITIES, community.getId());
        }

        // The complete community is also kept as a JSON file named after a hash of its id
        try
        {
            // The file path is the current storage path, then a communities folder, then the SHA1
            // of json.data.community followed by the id; for id 42 the hashed string is
            // json.data.community.42. remove and buildComplete build the same path, so the prefix
            // must match in all three places.
            String sha1 = CryptoUtils.SHA1("json.data.community." + community.getId());
            String dir = GLVStorageOptions.getCurrentStoragePath() + File.separator + "communities";
            (new File(dir)).mkdirs();
            String path = dir + File.separator + sha1;
            File file = new File(path);
            // The object mapper from JsonUtils serializes the whole entity, including fields that
            // have no table column, and buildComplete later reads those fields back.
            JsonUtils.getObjectMapper().writeValue(file, community);
        }
        catch(Exception e)
        {
            // A failure while hashing, creating the folder or writing the file becomes a
            // RuntimeException naming the id. The table row and the download registrations written
            // above stay in place.
            throw new RuntimeException("Unable to save the JSON file of the community "+community.getId());
        }
    }

    @Override
    public void update(Communities object) {
        // Refreshes only the three counters and the two bounding boxes of an existing row. Every
        // other column and the JSON file stay as they were.
        ContentValues values = new ContentValues();
        values.put("members_count", object.getMembersCount());
        values.put("trails_count", object.getTrailsCount());
        values.put("pois_count", object.getPoisCount());
        values.put("trails_bbox", object.getTrailsBbox());
        values.put("pois_bbox", object.getPoisBbox());
        getDatabase().getWritableDatabase().update(TABLE_COMMUNITIES, values, "id = "+object.getId(), null);
    }

    @Override
    public void remove(Communities community) {
        // Deletes the row, unbinds all three image downloads from this community, then deletes the
        // JSON file at the same hashed path that insert used. File.delete returns false without
        // throwing when the file is absent.
        getDatabase().getWritableDatabase().delete(TABLE_COMMUNITIES, "id = " + community.getId(), null);
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        DownloadObject bgDl = new DownloadObject(community.getBackgroundImage(), 0);
        DownloadObject logoDl = new DownloadObject(community.getLogo(), 0);
        DownloadObject miniDl = new DownloadObject(community.getMiniLogo(), 0);
        downloadStoreEditor.removeFor(bgDl, TABLE_COMMUNITIES, community.getId());
        downloadStoreEditor.removeFor(logoDl, TABLE_COMMUNITIES, community.getId());
        downloadStoreEditor.removeFor(miniDl, TABLE_COMMUNITIES, community.getId());

        String sha1 = CryptoUtils.SHA1("json.data.community." + community.getId());
        String dir = GLVStorageOptions.getCurrentStoragePath() + File.separator + "communities";
        String path = dir + File.separator + sha1;
        File file = new File(path);
        file.delete();
    }

    /**
     * Drops one trail or place link, picked by the relation name, and any other name throws
     * IllegalArgumentException. It then deletes the community entirely if that was its last link.
     */
    public void removeFor(Communities object, String relation, long bindingentityId)
    {
        if(relation.equals(RELATION_COMMUNITIES_TRAILS))
        {
            getDatabase().getWritableDatabase().delete(RELATION_COMMUNITIES_TRAILS, "id_trail = "+bindingentityId+" AND id_community = "+object.getId(), null);
        }
        else if(relation.equals(RELATION_COMMUNITIES_POIS))
        {
            getDatabase().getWritableDatabase().delete(RELATION_COMMUNITIES_POIS, "id_poi = "+bindingentityId+" AND id_community = "+object.getId(), null);
        }
        else
        {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }

        removeCommunityIfOrphan(object);
    }

    public void insertFor(Communities community, String relationTable, long bindingEntityId) {
        // insert runs before the relation name is checked. The community row, its downloads and
        // its JSON file are therefore written again on every call, even when the relation name is
        // then rejected with IllegalArgumentException.
        insert(community);
        if (relationTable.equals(RELATION_COMMUNITIES_TRAILS)) {
            ContentValues values = new ContentValues();
            values.put("id_trail", bindingEntityId);
            values.put("id_community", community.getId());

            // insertOrThrow raises an SQLException when the link row cannot be inserted.
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_COMMUNITIES_TRAILS, "", values);
        } else if (relationTable.equals(RELATION_COMMUNITIES_POIS)) {
            ContentValues values = new ContentValues();
            values.put("id_poi", bindingEntityId);
            values.put("id_community", community.getId());
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_COMMUNITIES_POIS, "", values);
        } else {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }
    }

    @Override
    public Communities build(long id) {
        // Returns null when no row has this id, otherwise the first built entity, and closes the
        // cursor on both paths.
        Cursor cursor = getDatabase().getReadableDatabase().query(TABLE_COMMUNITIES, null, "id = " + id, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            List<Communities> communities = build(cursor);
            cursor.close();
            return communities.get(0);
        }
    }

    /**
     * Returns the full community that insert saved as JSON, rather than the reduced table row. A
     * missing or unreadable file becomes a RuntimeException naming the id.
     */
    public Communities buildComplete(long id)
    {
        try
        {
            String sha1 = CryptoUtils.SHA1("json.data.community." + id);
            String dir = GLVStorageOptions.getCurrentStoragePath() + File.separator + "communities";
            (new File(dir)).mkdirs();
            String path = dir + File.separator + sha1;
            File file = new File(path);
            Communities communities = JsonUtils.getObjectMapper().readValue(file, Communities.class);
            return communities;
        }
        catch(Exception e)
        {
            throw new RuntimeException("Unable to read the JSON file of the community "+id);
        }
    }

    @Override
    public List<Communities> build(Cursor cursor) {
        // Maps every remaining cursor row to a Communities. The caller owns the cursor and closes
        // it.
        List<Communities> res = new ArrayList<>();
        while (cursor.moveToNext()) {
            Communities community = new Communities();
            community.setId(cursor.getInt(cursor.getColumnIndex("id")));
            community.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            community.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            community.setNameFr(cursor.getString(cursor.getColumnIndex("name")));
            community.setShortDescFr(cursor.getString(cursor.getColumnIndex("short_desc")));
            community.setLang(cursor.getString(cursor.getColumnIndex("lang")));
            community.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            // An AdminAreas is attached to every built community, even when admin1 was stored as
            // NULL; in that case it carries a null name.
            AdminAreas admin1 = new AdminAreas();
            admin1.setNameAll(cursor.getString(cursor.getColumnIndex("admin1")));
            community.setAdmin1(admin1);
            community.setType(cursor.getString(cursor.getColumnIndex("type")));
            community.setBackgroundImage(cursor.getString(cursor.getColumnIndex("background_image")));
            community.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            community.setMiniLogo(cursor.getString(cursor.getColumnIndex("mini_logo")));
            if (!cursor.isNull(cursor.getColumnIndex("is_pro"))) {
                community.setIsPro(cursor.getInt(cursor.getColumnIndex("is_pro")));
            }
            community.setColor1(cursor.getString(cursor.getColumnIndex("color1")));

            if(!cursor.isNull(cursor.getColumnIndex("paid_trails_shop_category")))
            {
                Offers offers = new Offers();
                offers.setShopCategory(cursor.getString(cursor.getColumnIndex("paid_trails_shop_category")));
                offers.setShopTags(cursor.getString(cursor.getColumnIndex("paid_trails_shop_tags")));
                community.setPaidTrailsOffer(offers);
            }

            community.setPaidTrailsSubscriptionRef(cursor.getString(cursor.getColumnIndex("paid_trails_subscription_ref")));
            community.setMembersCount(cursor.getInt(cursor.getColumnIndex("members_count")));
            community.setTrailsCount(cursor.getInt(cursor.getColumnIndex("trails_count")));
            community.setPoisCount(cursor.getInt(cursor.getColumnIndex("pois_count")));
            community.setTrailsBbox(cursor.getString(cursor.getColumnIndex("trails_bbox")));
            community.setPoisBbox(cursor.getString(cursor.getColumnIndex("pois_bbox")));

            res.add(community);
        }
        return res;
    }

    /**
     * Only the first link row for the trail is used, so the result is at most one community, and
     * it is null when the trail has no link.
     */
    public Communities buildForTrail(int trailId) {
        Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_COMMUNITIES_TRAILS, null, "id_trail = " + trailId, null, null, null, null);
        Communities res = null;
        if(cursor.moveToNext())
        {
            int id_community = cursor.getInt(cursor.getColumnIndex("id_community"));
            res = build(id_community);
        }
        cursor.close();
        return res;
    }

    /**
     * As for trails, the first link row of the place decides, and null is returned when the place
     * has no link.
     */
    public Communities buildForPlace(int placeId) {
        Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_COMMUNITIES_POIS, null, "id_poi = " + placeId, null, null, null, null);
        Communities res = null;
        if(cursor.moveToNext())
        {
            int id_community = cursor.getInt(cursor.getColumnIndex("id_community"));
            res = build(id_community);
        }
        cursor.close();
        return res;
    }

    /**
     * Returns the ids of the trails or places bound to the community, chosen by the relation name.
     * For example, rows (trail 3, community 7) and (trail 9, community 7) give 3 and 9 for
     * community 7. Any other name throws IllegalArgumentException.
     */
    public List<Long> getBindingsForRelation(String relation, long communityId) {
        List<Long> result = new ArrayList<>();
        if (relation.equals(RELATION_COMMUNITIES_TRAILS)) {
            Cursor cursor = getDatabase().getReadableDatabase().query(
                    RELATION_COMMUNITIES_TRAILS,
                    new String[]{"id_trail"},
                    "id_community = " + communityId,
                    null,
                    null,
                    null,
                    null
            );
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(cursor.getColumnIndex("id_trail")));
            }
            cursor.close();
        } else if (relation.equals(RELATION_COMMUNITIES_POIS)) {
            Cursor cursor = getDatabase().getReadableDatabase().query(
                    RELATION_COMMUNITIES_POIS,
                    new String[]{"id_poi"},
                    "id_community = " + communityId,
                    null,
                    null,
                    null,
                    null
            );
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(cursor.getColumnIndex("id_poi")));
            }
            cursor.close();
        } else {
            throw new IllegalArgumentException("Not a relation table");
        }
        return result;
    }

    /**
     * Returns the stored DownloadObject for each non-null image URL of the community, in the order
     * background, logo, mini logo, so the list holds zero to three entries.
     */
    public List<DownloadObject> getDownloadObjects(long id)
    {
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        List<DownloadObject>result = new ArrayList<>();
        Cursor cursor = getDatabase().getReadableDatabase().query(
        TABLE_COMMUNITIES,
        new String[]{"background_image", "logo", "mini_logo"},
        "id = " + id,
        null,
        null,
        null,
        null);
        // Only the three URL columns are fetched, and the values are read from the first row after
        // moveToFirst.
        cursor.moveToFirst();
        String bg = cursor.getString(cursor.getColumnIndex("background_image"));
        if(bg!=null)
        {
            result.add(downloadStoreEditor.build(bg));
        }
        String logo = cursor.getString(cursor.getColumnIndex("logo"));
        if(logo!=null)
        {
            result.add(downloadStoreEditor.build(logo));
        }
        String miniLogo = cursor.getString(cursor.getColumnIndex("mini_logo"));
        if(miniLogo!=null)
        {
            result.add(downloadStoreEditor.build(miniLogo));
        }
        cursor.close();
        return result;
    }

    // Removes the community once neither a trail nor a place is bound to it anymore
    private void removeCommunityIfOrphan(Communities object)
    {
        // orphan starts true, and a matching row in either link table clears it. For example, one
        // trail link and no place link leave orphan false, so nothing is deleted, while zero rows
        // in both tables trigger remove.
        boolean orphan = true;
        Cursor cursor = getDatabase().getWritableDatabase().query(RELATION_COMMUNITIES_TRAILS, new String[]{"id_community"}, "id_community = "+object.getId(), null, null, null, null);
        if(cursor.getCount()!=0)
        {
            orphan = false;
        }
        cursor.close();

        cursor = getDatabase().getWritableDatabase().query(RELATION_COMMUNITIES_POIS, new String[]{"id_community"}, "id_community = "+object.getId(), null, null, null, null);
        if(cursor.getCount()!=0)
        {
            orphan = false;
        }
        cursor.close();

        if(orphan==true)
        {
            // remove deletes the row, the three download bindings and the JSON file of the
            // community.
            remove(object);
        }
    }
}
