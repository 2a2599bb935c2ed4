/*
 * Holds two binding types. UpdateBindings flattens a map of Uri to progress into two parallel
 * lists that callers read by index. EntryBinding sorts numeric ids into one list per table name
 * and reports their combined count.
 */
package com.belveria.data.db;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadBindings {


    public static class UpdateBindings{
        private ArrayList<Uri> mUris;
        private ArrayList<Integer> mProgress;

        /**
         * Both lists are filled in the same loop, so index i of mUris and index i of mProgress
         * always describe the same entry. The order follows the HashMap's key iteration, which
         * HashMap does not fix.
         */
        public UpdateBindings(HashMap<Uri,Integer> hashMap){
            mUris = new ArrayList<Uri>();
            mProgress = new ArrayList<Integer>();
            for (Uri uri: hashMap.keySet()){
                mUris.add(uri);
                mProgress.add(hashMap.get(uri));
            }
        }

        /**
         * Unboxes the stored Integer, so a null progress value taken from the map throws
         * NullPointerException here rather than in the constructor.
         */
        public int getProgressAtIndex(int index){
            return mProgress.get(index);
        }

        public Uri getUriAtIndex(int index){
            return mUris.get(index);
        }

        public int size(){
            return mUris.size();
        }
    }

    public static class EntryBinding{
        private ArrayList<Long> mPlacesID;
        private ArrayList<Long> mCommunitiesID;
        private ArrayList<Long> mTrailsID;
        private ArrayList<Long> mCategoriesID;
        private ArrayList<Long> mMediasID;

        public EntryBinding(){
            mPlacesID = new ArrayList<Long>();
            mCommunitiesID = new ArrayList<Long>();
            mTrailsID = new ArrayList<Long>();
            mCategoriesID = new ArrayList<Long>();
            mMediasID = new ArrayList<>();
        }

        /**
         * Table names must match exactly and case-sensitively; any other name, such as "poi",
         * throws IllegalArgumentException. Duplicates are kept, so the same id added twice counts
         * twice in getCount.
         */
        public void addBinding(String table, long id){
            if (table.equals("pois"))
                mPlacesID.add(id);
            else if (table.equals("communities"))
                mCommunitiesID.add(id);
            else if (table.equals("trails"))
                mTrailsID.add(id);
            else if (table.equals("categories"))
                mCategoriesID.add(id);
            else if (table.equals("medias"))
                mMediasID.add(id);
            else
                throw new IllegalArgumentException("Not one of the requirement tables");
        }

        public int getCount(){
            return  mPlacesID.size()+ mCommunitiesID.size()+ mTrailsID.size()+ mCategoriesID.size()+ mMediasID.size();
        }

        /**
         * Like the other getters, returns the field list itself, so changes a caller makes to it
         * change this binding.
         */
        public ArrayList<Long> getTrailsIdentifiers(){
            return mTrailsID;
        }

        public ArrayList<Long> getPlacesIdentifiers(){
            return mPlacesID;
        }

        public ArrayList<Long> getCommunitiesIdentifiers(){
            return mCommunitiesID;
        }

        public ArrayList<Long> getCategoriesIdentifiers(){
            return mCategoriesID;
        }
        public ArrayList<Long> getMediasIdentifiers(){ return mMediasID;}


    }
}
