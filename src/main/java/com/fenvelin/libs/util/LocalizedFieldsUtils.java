/*
 * Reads and writes per-language String properties by reflection. Each call builds an accessor name
 * from a prefix ("set", "appendTo" or "get"), the capitalized field name and the capitalized
 * language, then invokes that method on the instance.
 */
package com.fenvelin.libs.util;

public class LocalizedFieldsUtils {
    
    public static void setLocalizedField(Object instance, String fieldName, String lang, String value) {
        try {
            String setterName = "set"+StringUtils.capitalize(fieldName)+StringUtils.capitalize(lang);
            // getDeclaredMethod searches only the instance's concrete class, so an inherited
            // setter is not found. Any failure is printed and swallowed, leaving the object
            // unchanged.
            instance.getClass().getDeclaredMethod(setterName, String.class).invoke(instance, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void appendToLocalizedField(Object instance, String fieldName, String lang, String value) {
        try {
            String setterName = "appendTo"+StringUtils.capitalize(fieldName)+StringUtils.capitalize(lang);
            instance.getClass().getDeclaredMethod(setterName, String.class).invoke(instance, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getLocalizedField(Object instance, String fieldName, String lang) {
        try {
            String getterName = "get"+StringUtils.capitalize(fieldName)+StringUtils.capitalize(lang);
            // A missing getter, a wrong return type or an invocation error is printed, and the
            // method then returns null.
            return (String) instance.getClass().getDeclaredMethod(getterName).invoke(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
