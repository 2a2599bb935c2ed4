/*
 * Builds a TrailActivity from a trail-category entity. The category is converted by a new
 * CategoryConverter that receives this converter's offline flag, then the modified flag,
 * difficulty and duration are copied, and any failure is rethrown wrapped in
 * EntityConverterException.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.belveria.data.Category;
import com.belveria.data.TrailActivity;

/**
 * Creates a TrailActivity instance from a TrailsCategories entity
 *
 *
 */
public class TrailActivityConverter extends BasicEntityConverter<TrailsCategories, TrailActivity> {

    private boolean mOffline;

    /**
     * Returns this for chaining; it must be called before convert to affect how the category is
     * converted.
     */
    public TrailActivityConverter setOffline(boolean offline) {
        mOffline = offline;
        return this;
    }

    @Override
    public TrailActivity convert(TrailsCategories entity) throws EntityConverterException {
        try {
            TrailActivity trailActivity = new TrailActivity();

            CategoryConverter categoryConverter = new CategoryConverter();
            Category category = categoryConverter.setOffline(mOffline).convert(entity.getCategories());


            trailActivity.setCategory(category);
            // A non-null, non-zero modified value sets neverRecomputeValues to true; null or 0
            // sets it to false.
            trailActivity.setNeverRecomputeValues(entity.getModified()!=null && entity.getModified().intValue()!=0);
            if (entity.getDifficulty() == null) {
                // A missing difficulty is stored as -1.
                trailActivity.setDifficulty(-1);
            }
            else {
                trailActivity.setDifficulty(entity.getDifficulty());
            }
            // Duration is required: a null value throws NullPointerException, which the catch
            // wraps, and intValue drops any fractional part.
            trailActivity.setDuration(entity.getDuration().intValue());

            return trailActivity;

        }
        catch (Exception e) {
            throw new EntityConverterException(e);
        }
    }
}
