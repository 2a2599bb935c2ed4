/*
 * Builds a Category from a server category entity. The offline flag decides between local offline
 * icon URLs and the server URLs, and the name is translated from six language variants.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Category;
import com.belveria.utils.OfflineModeUtils;

public class CategoryConverter extends BasicEntityConverter<Categories, Category> {
    private boolean mOffline;

    public CategoryConverter setOffline(boolean offline) {
        mOffline = offline;
        return this;
    }

    @Override
    public Category convert(Categories serverEntity) throws EntityConverterException {
        try {
            String agIconUrl;
            String agIconBackgroundUrl;

            // Offline, both URLs go through OfflineModeUtils; online, a null URL becomes an empty
            // string.
            if(mOffline) {
                agIconUrl = OfflineModeUtils.getOfflineUrl(serverEntity.getUrlSymbol());
                agIconBackgroundUrl = OfflineModeUtils.getOfflineUrl(serverEntity.getUrlBanner());
            } else {
                agIconUrl = (serverEntity.getUrlSymbol() == null ? "" : serverEntity.getUrlSymbol());
                agIconBackgroundUrl = (serverEntity.getUrlBanner() == null ? "" : serverEntity.getUrlBanner());
            }
            Category newCategory = new Category(serverEntity.getId().intValue(), GLSTLocaleHelper.translate(serverEntity.getNameFr(), serverEntity.getNameEn(), serverEntity.getNameNl(), serverEntity.getNameDe(), serverEntity.getNameEs(), serverEntity.getNameIt()), agIconUrl, agIconBackgroundUrl);

            // Any parent category at all marks the result as a child.
            newCategory.setIsChild(serverEntity.getParentCategory() != null);

            // Both flags are set only for the exact value 1; null, 0 or 2 leave the Category
            // defaults.
            if(serverEntity.getEnableDifficultyEstimation() != null && serverEntity.getEnableDifficultyEstimation().intValue() == 1)
                newCategory.setDifficultyEstimationEnabled(true);

            if(serverEntity.getUseForTimeEstimation() != null && serverEntity.getUseForTimeEstimation().intValue() == 1)
                newCategory.setUseForTimeEstimation(true);

            newCategory.setAverageSpeed(serverEntity.getAvgSpeed());
            return newCategory;
        } catch(Exception e) {
            // A null id, which makes intValue() throw, or any other failure is rethrown as
            // EntityConverterException.
            throw new EntityConverterException(e);
        }
    }
}
