/*
 * Wraps a HashMap keyed by String so that callers get a typed map whose iteration yields values
 * only. Each method passes straight through to the private map, and clone gives the copy its own
 * map so the two can change independently.
 */
package com.fenvelin.libs.audio.cocos2d.utils.collections;

import java.util.HashMap;
import java.util.Iterator;

public final class StringMap<T> implements Iterable<T>, Cloneable
{
    private HashMap<String, T> mMap;
    
    public StringMap()
    {
        mMap = new HashMap<String, T>();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public StringMap<T> clone()
    {
        try
        {
            StringMap<T> dup = (StringMap<T>) super.clone();
            // super.clone copies only the map reference; cloning the HashMap gives the copy its
            // own entry table, while the value objects stay shared between both maps.
            dup.mMap = (HashMap<String, T>) mMap.clone();
            return dup;
        }
        catch (CloneNotSupportedException ex)
        {
            // Not reached while the class implements Cloneable; null here only satisfies the
            // checked exception.
            return null;
        }
    }
    
    public boolean containsValue(Object object)
    {
        return mMap.containsValue(object);
    }
    
    public boolean containsKey(String key)
    {
        return mMap.containsKey(key);
    }
    
    public T get(String key)
    {
        return mMap.get(key);
    }
    
    public T put(String key, T value)
    {
        return mMap.put(key, value);
    }
    
    public T remove(String key)
    {
        return mMap.remove(key);
    }
    
    public int size()
    {
        return mMap.size();
    }
    
    public void clear()
    {
        mMap.clear();
    }
    
    @Override
    public Iterator<T> iterator()
    {
        // Iterates values only, in HashMap order, which is unspecified; keys are not visible
        // through iteration.
        return mMap.values().iterator();
    }
}
