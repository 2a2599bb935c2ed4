/*
 * Stores and reads users in the users table, keyed by user_id. insert delegates to
 * DBUtils.insertIfNeeded on that key. removeUserIfOrphan deletes a user only when no trail or
 * place names it as creator or owner and no folder names it as its user.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.belveria.entities.STUsers;
import com.belveria.data.db.DataDatabase;
import com.belveria.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class STUserStoreEditor extends StoreEditor<STUsers> {

    public static final String TABLE_USERS = "users";

    public STUserStoreEditor(DataDatabase db){
        super(db);
    }

    @Override
    public void insert(STUsers u) {

        // A null is_pro is written as SQL NULL, and build(Cursor) then leaves the field unset.
        ContentValues v = new ContentValues();
        v.put("user_id",u.getUserId());
        v.put("publish_name",u.getPublishName());
        v.put("url_icon","");
        if(u.getIsPro() == null)
            v.putNull("is_pro");
        else
            v.put("is_pro",u.getIsPro());

        // Precondition: the user id is non-null, since intValue is called on it; PlaceStoreEditor
        // checks this before calling.
        DBUtils.insertIfNeeded(getDatabase().getWritableDatabase(),TABLE_USERS,v,"user_id",u.getUserId().intValue());

    }

    @Override
    public void update(STUsers u) {

    }

    /**
     * Five count queries check trails by creator and owner, places by creator and owner, and
     * folders by user. The user is deleted only if all five counts are zero.
     */
    public void removeUserIfOrphan(STUsers u){
        //check trails created
        {
            Cursor c1 = getDatabase().getWritableDatabase()
                    .query("trails", new String[]{"id_user"}, "id_user = " + u.getUserId(), null, null, null, null);
            boolean trailsCreated = c1.getCount() != 0;
            c1.close();

            //check trails owned
            c1 = getDatabase().getWritableDatabase()
                    .query("trails", new String[]{"id_user"}, "id_user_owner = " + u.getUserId(), null, null, null, null);
            boolean trailsOwned = c1.getCount() != 0;
            c1.close();

            //check pois created
            c1 = getDatabase().getWritableDatabase()
                    .query(PlaceStoreEditor.TABLE_POIS, new String[]{"id_user"}, "id_user = " + u.getUserId(), null, null, null, null);
            boolean poisCreated = c1.getCount() != 0;
            c1.close();

            //check pois owned
            c1 = getDatabase().getWritableDatabase()
                    .query(PlaceStoreEditor.TABLE_POIS, new String[]{"id_user"}, "id_user_owner = " + u.getUserId(), null, null, null, null);
            boolean poisOwned = c1.getCount() != 0;
            c1.close();

            //check folders
            c1 = getDatabase().getWritableDatabase()
                    .query("folders", new String[]{"id_user"}, "id_user = " + u.getUserId(), null, null, null, null);
            boolean folders = c1.getCount() != 0;
            c1.close();
            if (!trailsCreated && !poisCreated && !folders && !trailsOwned && !poisOwned)
                remove(u);
        }
    }


    @Override
    public void remove(STUsers u) {
        // Deletes unconditionally by user_id, with no reference check; use removeUserIfOrphan to
        // delete only when nothing refers to the user.
        getDatabase().getWritableDatabase()
                .delete(TABLE_USERS,"user_id = "+u.getUserId(),null);
    }

    @Override
    public STUsers build(long id) {

        Cursor c = getDatabase().getReadableDatabase()
                .query(TABLE_USERS,null,"user_id = "+id,null,null,null,null);
        STUsers result ;
        // An unknown id gives null; otherwise the first user mapped from the cursor is returned.
        if(c.getCount()==0) {
            result = null;

        }
        else{
            List<STUsers> users= build(c);
            result = users.get(0);
        }
        c.close();
        return result;
    }

    @Override
    public List<STUsers> build(Cursor c) {
        List<STUsers> result = new ArrayList<>();
        while(c.moveToNext()){
            STUsers u = new STUsers();
            // The id is read as a long and narrowed to int to fit the setter.
            u.setUserId((int)c.getLong(c.getColumnIndex("user_id")));
            u.setPublishName(c.getString(c.getColumnIndex("publish_name")));
            if(!c.isNull(c.getColumnIndex("is_pro")))
                u.setIsPro(c.getInt(c.getColumnIndex("is_pro")));


            result.add(u);
        }

        return result;
    }
}
