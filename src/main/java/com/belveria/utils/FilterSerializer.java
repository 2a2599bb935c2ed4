package com.belveria.utils;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.belveria.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Stores filter lists as Java-serialized files under the resources path, one ".dat" file per
 * resource name.
 */
public class FilterSerializer {
    private FilterSerializer() {}

    /**
     * Récupère le filtre précédemment enregistré <br/>
     * Lit le fichier sérialisé ; renvoie une liste vide en cas d'échec
     * @param resourceName : le nom du fichier/la ressource à lire
     */

    public static ArrayList<FilterCriteriaElement> restoreFilters(String resourceName) {
        // Result unused. Only the call's side effects, if any, matter here.
        JsonUtils.getObjectMapper();
        try {

            File file = new File(StoragePaths.getResourcesStoragePath() + "/" + resourceName + ".dat");
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                // An unchecked cast. Any read or cast failure, including a missing file, returns
                // an empty list below.
                return (ArrayList<FilterCriteriaElement>) ois.readObject();
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Enregistre les infos du filtre donné <br/>
     * Sérialise la liste dans un fichier
     * @param resourceName : le nom du fichier/la ressource à enregistrer
     */

    public static void saveFilters(ArrayList<FilterCriteriaElement> filters, String resourceName) {

        try {
            File file = new File(StoragePaths.getResourcesStoragePath() + "/" + resourceName + ".dat");

            // If writeObject throws, the stream is never closed.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(filters);
            oos.close();
        } catch (Exception e) {
            GLog.w("Cannot save filters with identifier " + resourceName, e);
        }

    }

}
