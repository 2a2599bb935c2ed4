/*
 * Base for the entity editors: it keeps the DataDatabase given at construction and declares the
 * insert, update and remove operations, plus two builds, one by id and one mapping cursor rows to
 * entities.
 */
package com.belveria.data.db.editors;

import android.database.Cursor;

import com.belveria.data.db.DataDatabase;

import java.util.List;

public abstract class StoreEditor<T> {

    private DataDatabase mDB ;
    //--------------------------------------------

    public StoreEditor(DataDatabase db){
        mDB = db;
    }
    protected DataDatabase getDatabase(){
        return mDB;
    }

    //--------------------------------------------

    public abstract void insert(T t);
    public abstract void update(T t);
    public abstract void remove(T t);
    public abstract T build(long id);
    public abstract List<T> build(Cursor c);

    //--------------------------------------------

}
