/*
 * Maps category entities to rows of the categories table and to two link tables that tie
 * categories to trails and to places (pois), reading them back through Android SQLite cursors.
 * insert writes a category after first writing its parent chain, then registers its symbol and
 * banner images with DownloadStoreEditor under the categories table name and the category id.
 * insertFor and removeFor add or drop a single link row, each picked by the relation-table name.
 * build, buildForTrail and buildForPlace rebuild entities, resolving every referenced category
 * with a separate query on its id. Every call opens the writable or readable database of the
 * DataDatabase passed to the constructor, and the class declares no fields besides its name
 * constants.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.entities.DownloadObject;
import com.belveria.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryStoreEditor extends StoreEditor<Categories>
{
    /**
     * Table with one row per category. The same name is the owner tag under which the symbol and
     * banner downloads are registered and removed.
     */
    public static final String TABLE_CATEGORIES           = "categories";
    /**
     * Link table pairing a place id (id_poi) with a category id; this class writes no other
     * columns into it.
     */
    public static final String RELATION_POIS_CATEGORIES   = "pois_categories";
    /**
     * Link table pairing a trail id with a category id, and also carrying that pairing's duration,
     * difficulty and optional modified value.
     */
    public static final String RELATION_TRAILS_CATEGORIES = "trails_categories";


    public CategoryStoreEditor(DataDatabase database)
    {
        super(database);
    }

    @Override
    public void insert(Categories category)
    {
        // The six localized names, the alias, the type, both image URLs and the matching fields
        // are always put into the row, even when they are null.
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("alias", category.getAlias());
        values.put("type_category", category.getTypeCategory());
        values.put("name_fr", category.getNameFr());
        values.put("name_en", category.getNameEn());
        values.put("name_nl", category.getNameNl());
        values.put("name_de", category.getNameDe());
        values.put("name_es", category.getNameEs());
        values.put("name_it", category.getNameIt());
        values.put("url_symbol", category.getUrlSymbol());
        values.put("url_banner", category.getUrlMobileBanner());
        // The parent id is stored in this row, and the parent itself is inserted first by a
        // recursive call. A chain such as C with parent B with parent A therefore writes A, then
        // B, then C. A null parent is stored as an explicit NULL.
        if(category.getParentCategory()!=null)
        {
            values.put("parent_category", category.getParentCategory().getId());
            insert(category.getParentCategory());
        }
        else {
            values.putNull("parent_category");
        }
        values.put("matching_espaceloisirs", category.getMatchingEspaceloisirs());
        values.put("matching_routing", category.getMatchingRouting());
        // The three optional settings are put only when non-null, so an absent value is left out
        // of the row values instead of being written as NULL.
        if(category.getUseForTimeEstimation()!=null)
        {
            values.put("use_for_time_estimation", category.getUseForTimeEstimation());
        }
        if(category.getEnableDifficultyEstimation()!=null)
        {
            values.put("enable_difficulty_estimation", category.getEnableDifficultyEstimation());
        }
        if(category.getAvgSpeed()!=null)
        {
            values.put("avg_speed", category.getAvgSpeed());
        }

        // The row is written through DBUtils.insertIfNeeded, keyed by the category id, after any
        // parent rows have been written.
        DBUtils.insertIfNeeded(getDatabase().getWritableDatabase(), TABLE_CATEGORIES, values, category.getId());

        // Each image URL that is neither null nor empty is registered as a DownloadObject bound to
        // this category. With both URLs set, two registrations are made under the same table and
        // id.
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        if(category.getUrlSymbol()!=null && !category.getUrlSymbol().equals(""))
        {
            DownloadObject downloadObject = new DownloadObject(category.getUrlSymbol(), 0);
            downloadStoreEditor.insertFor(downloadObject, TABLE_CATEGORIES, category.getId());
        }

        if(category.getUrlMobileBanner()!=null && !category.getUrlMobileBanner().equals(""))
        {
            DownloadObject downloadObject = new DownloadObject(category.getUrlMobileBanner(), 0);
            downloadStoreEditor.insertFor(downloadObject, TABLE_CATEGORIES, category.getId());
        }
    }

    @Override
    public void update(Categories object)
    {

    }

    @Override
    public void remove(Categories object)
    {
        // Deletes the category row, then unbinds the symbol download from this category. Link rows
        // in the two relation tables are not touched here.
        getDatabase().getWritableDatabase().delete(TABLE_CATEGORIES, "id = "+object.getId(), null);
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        DownloadObject downloadObject = new DownloadObject(object.getUrlSymbol(), 0);
        downloadStoreEditor.removeFor(downloadObject, TABLE_CATEGORIES, object.getId());
    }

    /**
     * Drops one link between this category and a trail or a place, picked by the relation name,
     * and leaves the category row in place. Any other relation name throws
     * IllegalArgumentException.
     */
    public void removeFor(Categories object, String relation, long bindingentityId)
    {
        if(relation.equals(RELATION_TRAILS_CATEGORIES))
        {
            getDatabase().getWritableDatabase().delete(RELATION_TRAILS_CATEGORIES, "id_trail = "+bindingentityId+" AND id_category = "+object.getId(), null);
        }
        else if(relation.equals(RELATION_POIS_CATEGORIES))
        {
            getDatabase().getWritableDatabase().delete(RELATION_POIS_CATEGORIES, "id_poi = "+bindingentityId+" AND id_category = "+object.getId(), null);
        }
        else
        {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }
    }

    /**
     * The expected type of object depends on the relation: a TrailsCategories for the trails link
     * and a bare Categories for the places link. A mismatched pair fails on the cast with
     * ClassCastException, and any other table name throws IllegalArgumentException.
     */
    public void insertFor(Object object, String relationTable, long bindingEntityId)
    {
        if(relationTable.equals(RELATION_TRAILS_CATEGORIES))
        {
            TrailsCategories trailsCategories = (TrailsCategories)object;
            // The category is inserted before the link, so the link refers to a stored category
            // row. modified is written only when it is present.
            insert(trailsCategories.getCategories());
            ContentValues values = new ContentValues();
            values.put("id_trail", bindingEntityId);
            values.put("id_category", trailsCategories.getCategories().getId());
            values.put("duration", trailsCategories.getDuration());
            values.put("difficulty", trailsCategories.getDifficulty());
            if(trailsCategories.getModified()!=null)
            {
                values.put("modified", trailsCategories.getModified());
            }
            // insertOrThrow raises an SQLException when the row cannot be inserted, instead of
            // returning -1.
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_TRAILS_CATEGORIES, "", values);
        }
        else if(relationTable.equals(RELATION_POIS_CATEGORIES))
        {
            Categories category = (Categories) object;
            insert(category);
            ContentValues values = new ContentValues();
            values.put("id_poi", bindingEntityId);
            values.put("id_category", category.getId());
            getDatabase().getWritableDatabase().insertOrThrow(RELATION_POIS_CATEGORIES, "", values);
        }
        else
        {
            throw new IllegalArgumentException("Relation doesn't exists!");
        }
    }

    @Override
    public Categories build(long id)
    {
        // Looks up one category by id. It returns null when no row matches, otherwise the first
        // entity built from the cursor, and it closes the cursor on both paths.
        Cursor cursor = getDatabase().getReadableDatabase().query(TABLE_CATEGORIES, null, "id = "+id, null, null, null, null);
        if(cursor.getCount()==0)
        {
            cursor.close();
            return null;
        }
        else
        {
            List<Categories> categories = build(cursor);
            cursor.close();
            return categories.get(0);
        }
    }

    @Override
    public List<Categories> build(Cursor cursor)
    {
        // Walks every remaining row of the cursor and maps each one back to a Categories. The
        // caller keeps ownership of the cursor and closes it.
        List<Categories> res = new ArrayList<>();
        while(cursor.moveToNext())
        {
            Categories category = new Categories();
            category.setNameFr(cursor.getString(cursor.getColumnIndex("name_fr")));
            category.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
            category.setNameNl(cursor.getString(cursor.getColumnIndex("name_nl")));
            category.setNameDe(cursor.getString(cursor.getColumnIndex("name_de")));
            category.setNameEs(cursor.getString(cursor.getColumnIndex("name_es")));
            category.setNameIt(cursor.getString(cursor.getColumnIndex("name_it")));
            category.setUrlSymbol(cursor.getString(cursor.getColumnIndex("url_symbol")));
            category.setUrlMobileBanner(cursor.getString(cursor.getColumnIndex("url_banner")));
            category.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            category.setId(cursor.getInt(cursor.getColumnIndex("id")));
            // The parent is rebuilt by a further query on its stored id, so loading one category
            // loads its whole parent chain, one query per level.
            category.setParentCategory(build(cursor.getInt(cursor.getColumnIndex("parent_category"))));
            category.setMatchingEspaceloisirs(cursor.getString(cursor.getColumnIndex("matching_espaceloisirs")));
            category.setMatchingRouting(cursor.getString(cursor.getColumnIndex("matching_routing")));
            // The optional settings are set only when their column is not NULL, matching insert,
            // so an entity saved without them reads back with them unset.
            if(!cursor.isNull(cursor.getColumnIndex("use_for_time_estimation")))
            {
                category.setUseForTimeEstimation(cursor.getInt(cursor.getColumnIndex("use_for_time_estimation")));
            }
            if(!cursor.isNull(cursor.getColumnIndex("enable_difficulty_estimation")))
            {
                category.setEnableDifficultyEstimation(cursor.getInt(cursor.getColumnIndex("enable_difficulty_estimation")));
            }
            if(!cursor.isNull(cursor.getColumnIndex("avg_speed")))
            {
                category.setAvgSpeed(cursor.getDouble(cursor.getColumnIndex("avg_speed")));
            }

            res.add(category);
        }
        return res;
    }

    public List<TrailsCategories> buildForTrail(int trailId)
    {
        // Reads every link row for the trail. Each row becomes a TrailsCategories holding the
        // link's duration and difficulty plus the category fetched by its id.
        Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_TRAILS_CATEGORIES, null, "id_trail = "+trailId, null, null, null, null);
        List<TrailsCategories> res = new ArrayList<>();
        while(cursor.moveToNext())
        {
            TrailsCategories trailsCategories = new TrailsCategories();
            trailsCategories.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            trailsCategories.setDifficulty(cursor.getInt(cursor.getColumnIndex("difficulty")));
            trailsCategories.setCategories(build(cursor.getInt(cursor.getColumnIndex("id_category"))));
            if(!cursor.isNull(cursor.getColumnIndex("modified")))
            {
                trailsCategories.setModified(cursor.getInt(cursor.getColumnIndex("modified")));
            }
            res.add(trailsCategories);
        }
        cursor.close();
        return res;
    }

    public List<Categories> buildForPlace(int placeId)
    {
        // Returns one category per link row of the place, each loaded through build(id). A place
        // with no link rows gives an empty list.
        Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_POIS_CATEGORIES, null, "id_poi = "+placeId, null, null, null, null);
        List<Categories> res = new ArrayList<>();
        while(cursor.moveToNext())
        {
            res.add(build(cursor.getInt(cursor.getColumnIndex("id_category"))));
        }
        cursor.close();
        return res;
    }

    /**
     * Returns the ids of the trails or places bound to the category, chosen by the relation name.
     * For example, with trails_categories rows (trail 5, category 2) and (trail 8, category 2),
     * asking for category 2 yields 5 and 8. Any other name throws IllegalArgumentException.
     */
    public List<Long> getBindingsForRelation(String relation, long categoryId)
    {
        List<Long> result = new ArrayList<>();
        if(relation.equals(RELATION_TRAILS_CATEGORIES))
        {
            Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_TRAILS_CATEGORIES,
                    new String[]{"id_trail"},
                    "id_category = "+categoryId,
                    null,
                    null,
                    null,
                    null);
            while(cursor.moveToNext())
            {
                result.add(cursor.getLong(cursor.getColumnIndex("id_trail")));
            }
            cursor.close();
        }
        else if(relation.equals(RELATION_POIS_CATEGORIES))
        {
            Cursor cursor = getDatabase().getReadableDatabase().query(RELATION_POIS_CATEGORIES,
                    new String[]{"id_poi"},
                    "id_category = "+categoryId,
                    null,
                    null,
                    null,
                    null);
            while(cursor.moveToNext())
            {
                result.add(cursor.getLong(cursor.getColumnIndex("id_poi")));
            }
            cursor.close();
        }
        else
        {
            throw new IllegalArgumentException("Not a relation table");
        }
        return result;
    }

    /**
     * Collects the stored DownloadObject for each image URL of the category. The result holds up
     * to two entries, symbol before banner, and null URLs are skipped.
     */
    public List<DownloadObject> getDownloadObjects(long id)
    {
        DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(getDatabase());
        List<DownloadObject> result = new ArrayList<>();
        // Only the two URL columns are fetched, and the values are read from the first row after
        // moveToFirst.
        Cursor cursor = getDatabase().getReadableDatabase().query(TABLE_CATEGORIES, new String[] {"url_symbol", "url_banner"}, "id = "+id, null, null, null, null);
        cursor.moveToFirst();
        String symbolURL = cursor.getString(cursor.getColumnIndex("url_symbol"));
        if(symbolURL!=null)
        {
            result.add(downloadStoreEditor.build(symbolURL));
        }
        String bannerURL = cursor.getString(cursor.getColumnIndex("url_banner"));
        if(bannerURL!=null)
        {
            result.add(downloadStoreEditor.build(bannerURL));
        }
        cursor.close();
        return result;
    }
}
