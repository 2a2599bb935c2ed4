/*
 * Contract for a map fragment that exposes its GMap, root View and visibility.
 */
package com.fenvelin.libs.maps;

import android.view.View;

public interface GMapFragment {

    public GMap getFenvelinMap();

    public View getView();

    public void setVisibility(int visibility);

}
