/*
 * Deprecated empty class with no fields or methods of its own.
 */
package com.belveria.data.db.editors;

@Deprecated
public class AreaDownloadStoreEditor
{
}
