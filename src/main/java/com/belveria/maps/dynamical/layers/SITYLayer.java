/*
 * Loads map tiles for a downloadable tile layer, serving them from the local tile store while
 * offline or without internet. Online, it fetches through the parent class and keeps a tile only
 * if checkTile accepts it.
 */
package com.belveria.maps.dynamical.layers;

import com.fenvelin.libs.maps.layers.TMSDownloadableLayer;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.connectivity.OfflineManager;

public class SITYLayer extends TMSDownloadableLayer {
    public SITYLayer(String name, String urlPattern){
        super(name, urlPattern);
    }
    @Override
    public byte[] tileLoad(int x, int y, int zoom) {
        AppConnectivity connectivity = AppConnectivity.instance();
        OfflineManager offlineManager = OfflineManager.instance();
        if(!connectivity.isInternetEnabled() || offlineManager.isOffline()){
            if(tileExists(x,y,zoom)){
                byte[] data = tileOpen(x,y,zoom);
                return data;
            }else{
                return null;
            }
        }else{
            byte[] bytes = super.tileLoad(x,y,zoom);
            // A rejected download is neither saved nor returned, so a bad tile is never cached.
            if(checkTile(bytes)) {
                tileSave(bytes, x, y, zoom, false);
            }else{
                bytes = null;
            }
            return bytes;
        }
    }
}
