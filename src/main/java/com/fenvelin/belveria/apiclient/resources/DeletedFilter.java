/*
 * Copies a collection of Deletable items into a new list without the ones whose deletion date is
 * set; null input gives null and the input collection is left unchanged.
 */
package com.fenvelin.belveria.apiclient.resources;

import com.fenvelin.belveria.entities.Deletable;

import java.util.ArrayList;
import java.util.Collection;

public class DeletedFilter {
    public static ArrayList filterDeletedItems(Collection items) {
        if (items == null) {
            return null;
        }
        ArrayList<Deletable> filteredItems = new ArrayList<>(items);
        // The index moves on only when nothing is removed, because remove(i) shifts the next item
        // into slot i.
        for (int i = 0; i < filteredItems.size();) {
            Deletable d = filteredItems.get(i);
            if (d.getDeletionDate() != null) {
                filteredItems.remove(i);
            } else {
                i++;
            }
        }
        return filteredItems;
    }
}
