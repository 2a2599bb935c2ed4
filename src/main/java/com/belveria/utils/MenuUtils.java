/*
 * Searches a menu's top-level items for an id and returns the first match or null; items inside
 * submenus are not visited.
 */
package com.belveria.utils;

import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {
    public static MenuItem findMenuItem(Menu menu, int menuItemId){
        for (int i = 0; i < menu.size(); i++){
            if (menu.getItem(i).getItemId() == menuItemId){
                return menu.getItem(i);
            }
        }
        return null;
    }
}
