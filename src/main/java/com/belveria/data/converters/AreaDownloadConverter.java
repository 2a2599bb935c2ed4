/*
 * Converts a server map-index entity into an AreaDownload by copying its fields. The creation date
 * comes from the local tile cache record with the same identifier, or from the server's
 * modification time when no record exists.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheDatabase;
import com.belveria.data.AreaDownload;
import com.belveria.data.entities.MapIndex;

import java.util.Date;

public class AreaDownloadConverter extends BasicEntityConverter<MapIndex, AreaDownload> {
    private boolean mOffline;

    public AreaDownloadConverter setOffline(boolean offline) {
        this.mOffline = offline;
        return this;
    }

    @Override
    public AreaDownload convert(MapIndex serverEntity) throws EntityConverterException {
        try {
            AreaDownload out = new AreaDownload();

            out.setIdentifier(serverEntity.getUniqueID());
            out.setName(serverEntity.getName());
            out.setData(serverEntity.getDataMap());
            out.setResult(serverEntity.getResultMap());
            out.setBBOX(BBOX.parseBBOX(serverEntity.getBBOX()));
            out.setAction(serverEntity.getAction());
            out.setProgress(serverEntity.getProgress());
            // The server time is in seconds and Date expects milliseconds, so 60 becomes 60000;
            // the 1000L literal keeps the product in long arithmetic.
            out.setLastModified(new Date(serverEntity.getLastModified()*1000L));

            //Try to get creation date.
            GAreaDownload areaDownload = TileCacheDatabase.instance().getAreaDownload(out.getIdentifier());
            if(areaDownload==null){
                out.setCreationDate(new Date(serverEntity.getLastModified()*1000L));
            }else{
                out.setCreationDate(new Date(areaDownload.getDate()));
            }

            return out;
        } catch(Exception e) {
            // Any failure, such as a malformed BBOX string or an error in the cache lookup,
            // surfaces as EntityConverterException.
            throw new EntityConverterException(e);
        }
    }
}
