/*
 * Empty nested classes that serve only as Jackson view types, such as the ones passed as
 * JSONResponse filters.
 */
package com.fenvelin.libs.sityapi.json;

public class JsonViews {
    public static class limited {}
    public static class extended {}
}
