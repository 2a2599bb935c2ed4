/*
 * Shows catalog trails and places as clustered map markers whose pin icons are downloaded and
 * drawn before clustering. clusterize stores the items, and downloadIcons starts one Picasso
 * loader per distinct icon URL. Each loader turns its image into a pin bitmap and stores it in
 * mCachedIcons. Once the cache holds as many pins as there are distinct URLs,
 * internalClusterization builds a ClusterModel and puts the markers for the current zoom on the
 * map. As a map listener, the layer only swaps markers for the new zoom level on camera changes,
 * without rebuilding the model. A generation counter makes loaders from an older clusterize call
 * drop their results.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.ClusterModel;
import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Trail;
import com.belveria.maps.cluster.AndroidClusterModelAssembler;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.maps.utils.MarkerWrapper;
import com.belveria.utils.ComplexDrawableUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClusterLayerV2 extends ObjectLayer implements GMapListener {

    /**
     * Built by internalClusterization and null until the first build; the methods that read it
     * return early while it is null.
     */
    private ClusterModel<MarkerWrapper> mModel;
    /**
     * Last zoom seen, compared in onCameraChange so that markers are rebuilt only when the zoom
     * level changes.
     */
    private float mCurZoom;
    /**
     * Markers now on the map, keyed by their "node" attribute; cleanIfNotOfType and
     * getObjectsNearMarker read it.
     */
    private HashMap<Object, GMarker> mElements = new HashMap<>();
    private BBOX mCurBBOX;
    private GCameraPosition mOldCamera = null;
    /**
     * Items from the latest clusterize call; both URL listing and model building read this list.
     */
    private List<STCatalogObject> mItems = new ArrayList<>();
    private static final int CLUSTERIZE_RANGE_PIXELS = 64;
    /**
     * Keys are the icon URLs given by getIconUrlForCatalogObject, so a trail key keeps its
     * "#color" suffix. The entry count is compared with the distinct URL count to detect the end
     * of a batch.
     */
    private HashMap<String, Bitmap> mCachedIcons = new HashMap<>(); //Map contenant les bitmaps déjà téléchargées.
    private boolean mClusterEnabled = true;
    /**
     * Incremented by each downloadIcons call; every loader captures it at creation and ignores its
     * bitmap if it has changed since.
     */
    private int mDownloadGeneration = 0;
    /**
     * Keeps the current batch's loaders referenced; Picasso holds its targets weakly, so an
     * unreferenced loader could be collected before its callback runs.
     */
    private final List<ClusterLayerBitmapLoader> mLoaders = new ArrayList<>();


    public ClusterLayerV2() {
        setName(getClass().getName());
    }


    @Override public void setMap(GMap map) {
        // Only the changes from no map to a map, and back, touch the listener, so calling setMap
        // again with a map does not subscribe twice.
        if(map!=null && getMap() == null) {
            //On mémorise l'état initial de la caméra. Appelé une fois.
            mCurZoom = (float) map.getZoom();
            // The listener is added through a Handler post on the current thread's looper, so it
            // is registered after the current message finishes rather than inside setMap.
            mCurBBOX = map.getBBOX();

            //On souscrit aux changements d'évènements de la caméra.
            new Handler().post( () -> map.addListener(this));
        } else if(map == null && getMap() != null) {
            // Unsubscribes before super.setMap replaces the map, while getMap still returns the
            // old one.
            getMap().removeListener(this);
        }

        super.setMap(map);
    }

    public void hideMarkers() {
        if(mModel == null) return;

        // Dims every marker in the model, including those not shown at the current zoom; alpha 0.2
        // leaves them faintly visible, and showMarkers restores 1.
        for(MarkerWrapper wrapper : mModel.getAllElements()) {
            wrapper.getMarker().setAlpha(0.2f);
        }
    }

    public void showMarkers() {
        if(mModel == null) return;

        for(MarkerWrapper wrapper : mModel.getAllElements()) {
            wrapper.getMarker().setAlpha(1f);
        }
    }



    /**
     * Called by a loader once every distinct icon URL has a cached pin.
     */
    protected void onBitmapLoadCompleted() {
        //On clusterize tous les markers.
        internalClusterization();
    }

    /**
     * Appelée lorsque le layer est supprimé.
     * On se désabonne ainsi également des évènements de la carte.
     */
    @Override
    public void remove() {
        //On retire le listener de la carte lorsque le layer est lui-même supprimé.
        if(getMap()!=null) {
            getMap().removeListener(this);
        }
        super.remove();
    }


    @Override
    public void onCameraChange(GCameraPosition camera) {
        // Panning without a zoom change keeps the current markers; only a different zoom value
        // triggers a rebuild.
        if(mCurZoom != camera.zoom) {
            //On a changé de niveau de zoom.
            mCurZoom = (float) camera.zoom;
            setupClusterZoomLevelMarkers();
        }
    }

    /**
     * Replaces the on-map markers with the model's markers for mCurZoom without clustering again.
     */
    private void setupClusterZoomLevelMarkers() {
        if(mModel == null) return;

        mElements.clear();
        // The old markers are removed before the new level's markers are added, so two levels are
        // never shown together.
        clearMarkers();

        //On insère les marqueurs dans la map.
        int zoom = Math.min((int)mCurZoom, 18);
        // The zoom is truncated and capped at 18, the top level given to the assembler. For
        // example, a camera zoom of 19.6 becomes 19 and then 18, and 12.9 becomes 12.
        List<MarkerWrapper> markers = mModel.feedZoomLevel(zoom);
        for(MarkerWrapper markerWrapper : markers) {
            GMarker marker = markerWrapper.getMarker();

            //On ajoute cet élément dans la liste, en identifiant le marker par son noeud.
            Object node = marker.getAttribute("node");
            // Markers with the same node overwrite each other here, though each one is still added
            // to the map.
            mElements.put(node, marker);


            //Dans tous les cas, on insère le marqueur dans la carte.
            addMarker(marker);
        }
    }


    /**
     * Rebuilds at once with the icons already cached and the current items; no new download is
     * started.
     */
    public void setClusterEnabled(boolean enabled) {
        mClusterEnabled = enabled;
        internalClusterization();
    }

    public void clusterize(List<STCatalogObject> items) {
        mItems = items;

        GLog.d(this, "Clusterize "+mItems.size()+" elements");

        //On va télécharger toutes les bitmaps nécessaires pour les icônes.
        if(mItems.isEmpty()) {
            // With no items there is nothing to download, so the layer is rebuilt at once, which
            // removes all markers.
            internalClusterization();
        } else {
            // A non-empty list is clustered later, from the callback of the loader that completes
            // the batch.
            downloadIcons(mItems);
        }
    }

    private void internalClusterization() {
        // Without a map nothing is cleared or built, and mModel keeps its previous value.
        if(getMap() == null) return;

        //On supprime tous les markers de la carte.
        clearMarkers();
        mElements = new HashMap<>();


        // 18 is the highest zoom level built, the same cap that setupClusterZoomLevelMarkers
        // applies.
        AndroidClusterModelAssembler builder = new AndroidClusterModelAssembler(getMap(), 18);
        builder.setEnabled(mClusterEnabled);
        // The assembler gets the shared cache, so markers can use the pins the loaders prepared.
        builder.setCachedIcons(mCachedIcons);


        //On convertit les éléments de catalogue en géolocalisables.
        ArrayList<Geolocalizable> items = new ArrayList<>();
        for(STCatalogObject item : mItems) { items.add(item);}

        //On génère le clustering, à partir de la liste des poi.
        mModel = builder.assemble(items);


        setupClusterZoomLevelMarkers();
    }

    //region Téléchargement d'icones

    private String getIconUrlForCatalogObject(CatalogObject object) {
        // Trail URLs get "#" and a decimal color int appended, which downloadIcons splits off
        // again. Place URLs carry no suffix. Any other object type yields null.
        if (object instanceof Trail) {
            Trail trail = (Trail)object;

            // Without a category, the trail uses the bundled trail drawable as an android.resource
            // URI.
            if(trail.getMainCategory() == null) {
                //On a pas défini de catégorie pour ce trail. On va donc choisir une icône générique.
                String iconUrl = "android.resource://com.fenvelin/drawable/"+ AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_trail_sity_black_24dp);

                //On ajoute une information supplémentaire, la couleur du contour à appliquer selon le status de l'auteur de la randonnée.
                int color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
                // Author labels 1, 2 and 3 each select a label color; any other label keeps the
                // primary color.
                switch (((STCatalogObjectOwner)object.getAuthor()).getLabel()){
                    case 1:
                        color = App.getGlobalResources().getColor(R.color.colorLabelPro);
                        break;
                    case 2:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuidePlus);
                        break;
                    case 3:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuide);
                        break;

                }

                // getColor returns a packed ARGB int, so an opaque color gives a negative number
                // after "#", which Integer.parseInt in downloadIcons reads back.
                iconUrl += "#"+color; //Ajout des métadonnées destinées au Téléchargeur.
                return iconUrl;


            } else {
                String iconUrl = trail.getMainCategory().getIconUrl();
                // An empty category icon URL falls back to the bundled trail drawable.
                if (iconUrl.equals("")) {
                    iconUrl = "android.resource://com.fenvelin/drawable/"+ AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_trail_sity_black_24dp);
                }


                //On ajoute une information supplémentaire, la couleur du contour à appliquer selon le status de l'auteur de la randonnée.
                int color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
                switch (((STCatalogObjectOwner)object.getAuthor()).getLabel()){
                    case 1:
                        color = App.getGlobalResources().getColor(R.color.colorLabelPro);
                        break;
                    case 2:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuide);
                        break;
                    case 3:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuidePlus);
                        break;

                }

                iconUrl += "#"+color;//Ajout des métadonnées destinées au Téléchargeur.

                return iconUrl;
            }

        } else if (object instanceof Place) {
            Place place = (Place) object;
            String iconUrl = place.getSymbolUrl();
            // Fallback order: the place's own symbol URL, then its category icon if there is a
            // category, then the bundled place drawable. A place therefore never returns null or
            // an empty string.
            if ((iconUrl == null || iconUrl.equals("")) && place.getMainCategory() != null) {
                iconUrl = place.getMainCategory().getIconUrl();
            }
            if(iconUrl == null || iconUrl.equals("")) {
                iconUrl = "android.resource://com.fenvelin/drawable/"+ AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_place_sity_white_24dp);
            }
            return iconUrl;
        }
        return null;
    }

    /**
     * Distinct URLs in first-seen order, recomputed from mItems on each call. Its size is the
     * number of pins a batch must cache.
     */
    private ArrayList<String> getUrlsToDownload() {
        ArrayList<String> finalList = new ArrayList<>();
        for(CatalogObject object : mItems) {
            String url = getIconUrlForCatalogObject(object);
            if(!finalList.contains(url)) finalList.add(url);
        }
        return finalList;
    }


    /**
     * One Picasso target per icon URL; it draws the downloaded image into a pin and records it in
     * the shared cache.
     */
    public final class ClusterLayerBitmapLoader implements Target {

            private Uri mUri;
            private CatalogObjectType mType;
            private Integer mColor;
            /**
             * Captured in the constructor; downloadIcons increments the counter before creating
             * the loaders of a new batch.
             */
            private final int mGeneration = mDownloadGeneration;


            public ClusterLayerBitmapLoader(CatalogObjectType type, Integer color, Uri uri) {
                mUri = uri;
                mType = type;
                mColor = color;
            }



            private void prepareBitmap(Bitmap bitmap) {
                // A loader from an older batch stops here, so its pin neither enters the cache nor
                // triggers clustering.
                if(mGeneration != mDownloadGeneration) return;
                if(mType == CatalogObjectType.Trail) {


                    //On va initialiser le pin drawer.
                    //Si l'icône n'est pas trouvée, onBitmapFailed fournit l'image d'erreur à la place.
                    Bitmap decorationSrc = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_map_pin_black_24dp));
                    // A trail pin is 50dp square with 26dp white content; the decoration is tinted
                    // with the URL's color, or the primary color when there is none.
                    PinDrawer pin = new PinDrawer(decorationSrc, bitmap);
                    pin.setSize(DPI.toPixels(50), DPI.toPixels(50));
                    pin.setPinContentSize(DPI.toPixels(26), DPI.toPixels(26));
                    pin.setPinContentOffset(DPI.toPixels(2), DPI.toPixels(0));
                    pin.setPinContentTint(Color.WHITE);

                    if(mColor != null) {
                        pin.setPinDecorationTint(mColor);
                    } else {
                        pin.setPinDecorationTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
                    }

                    pin.setBorderTint(Color.WHITE);
                    // The key is rebuilt as the URI plus "#" plus the color to match the string
                    // from getUrlsToDownload. For example, "a#7" is split into "a" and 7 and
                    // stored again under "a#7".
                    mCachedIcons.put(mUri.toString()+"#"+mColor, pin.drawBitmap());

                } else if (mType == CatalogObjectType.Place){
                    Bitmap decorationSrc = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_bg_24dp));
                    // A place pin is 27dp with 20dp content, always tinted with the primary color,
                    // and keyed by its URI alone.
                    PinDrawer pin = new PinDrawer(decorationSrc, bitmap);
                    pin.setSize(DPI.toPixels(27), DPI.toPixels(27));
                    pin.setPinContentSize(DPI.toPixels(20), DPI.toPixels(20));
                    pin.setPinContentOffset(DPI.toPixels(2), DPI.toPixels(2));
                    pin.setPinContentTint(Color.WHITE);
                    pin.setPinDecorationTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
                    pin.setBorderTint(Color.WHITE);
                    mCachedIcons.put(mUri.toString(), pin.drawBitmap());
                }



                //Si on a téléchargé toutes les bitmaps, on lance la clusterisation.
                if(getUrlsToDownload().size() == mCachedIcons.size()) {
                    // The batch ends when the cache size equals the distinct URL count. Because
                    // the cache is keyed by URL, a URL loaded twice still counts once.
                    onBitmapLoadCompleted();
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                prepareBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failure still yields a pin from the error drawable set in download, so one bad
                // URL does not stop the batch from completing.
                prepareBitmap(ComplexDrawableUtils.drawableToBitmap(errorDrawable));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            public void download() {
                if(mType == CatalogObjectType.Trail) {
                    // The placeholder and error drawables follow the loader type; Picasso delivers
                    // the result to this target asynchronously.
                    Picasso.with(App.getApplication()).load(mUri).placeholder(R.drawable.ic_trail_sity_black_24dp).error(R.drawable.ic_trail_sity_black_24dp).into(this);
                } else {
                    Picasso.with(App.getApplication()).load(mUri).placeholder(R.drawable.ic_place_sity_white_24dp).error(R.drawable.ic_place_sity_white_24dp).into(this);
                }
            }
        }

        private void downloadIcons(List<STCatalogObject> items) {
            // Clearing the cache and bumping the generation before listing URLs starts a fresh
            // batch, and loaders still running for the previous batch are ignored.
            mCachedIcons.clear();
            mDownloadGeneration++;
            mLoaders.clear();
            //On va commencer par télécharger toutes les icônes pour les poi afin de les mettre en cache.
            List<String> urls = getUrlsToDownload();



            // With no items nothing is downloaded, and the cache stays empty.
            if(items.isEmpty()) return;

            CatalogObjectType type = CatalogObjectType.Place;
            // The class of the first item picks the type used by every loader in the batch.
            if(items.get(0) instanceof Trail) type = CatalogObjectType.Trail;

            for(String url : urls) {

                //L'url peut contenir une métadonnée supplémentaire, représentant la couleur de la décoration à appliquer sur les randonnées.
                if(url.indexOf("#")!=-1) {
                    //On a renseigné une couleur. On va seulement télécharger l'image.
                    String direct = url.substring(0, url.indexOf("#"));
                    // For example, "uri#123" gives the direct URI "uri" and the color 123.
                    int color = Integer.parseInt(url.substring(url.indexOf("#")+1));

                    //On envoie le téléchargeur.
                    ClusterLayerBitmapLoader loader = new ClusterLayerBitmapLoader(type, color, Uri.parse(direct));
                    mLoaders.add(loader);
                    loader.download();
                } else {
                    //On a pas renseigné de couleur. On ne complètera donc pas l'image.
                    ClusterLayerBitmapLoader loader = new ClusterLayerBitmapLoader(type, null, Uri.parse(url));
                    mLoaders.add(loader);
                    loader.download();
                }

            }
        }




    /**
     * Looks at one key in the iteration order of mElements. The layer is kept if that key is null,
     * or if it is an instance of type and not a LocationCentroid. Otherwise, clusterize with an
     * empty list empties the layer. An empty mElements always keeps the layer, and a null type
     * empties it unless the key is null.
     */
    public void cleanIfNotOfType(Class type) {
        //On regarde le premier élément dans la liste.
        if(mElements.isEmpty()) return;
        Object test = mElements.keySet().iterator().next();
        if(test == null || ( type != null && type.isInstance(test) && !(test instanceof LocationCentroid) ) ) return;

        //On vide le layer.
        clusterize(new ArrayList<>());
    }

    //endregion


    public List<STCatalogObject> getObjectsNearMarker(GMarker marker) {
        ArrayList<STCatalogObject> results = new ArrayList<>();
        for(GMarker mark :  mElements.values()) {
            // Compares the selected marker with each shown marker using GeoUtils.distanceBetween,
            // keeping those under 30.0 in its units.
            double distance = GeoUtils.distanceBetween(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), mark.getPosition().getLatitude(), mark.getPosition().getLongitude());
            if(distance < 30.0) {
                //On ajoute au résultats.
                Object node = mark.getAttribute("node");
                // Markers whose node is not a catalog object, such as cluster markers, are
                // skipped.
                if(node instanceof STCatalogObject) {
                    results.add((STCatalogObject)node);
                }
            }
        }

        //On place le marker sélectionné en premier dans la liste.
        Object node = marker.getAttribute("node");
        // The node is removed and then inserted at index 0, so the selected item comes first and
        // only once, since a shown marker is within range of itself.
        results.remove(node);
        results.add(0, (STCatalogObject)node);



        return results;
    }

    /**
     * The remaining GMapListener callbacks are empty; this layer reacts only to onCameraChange.
     */
    @Override
    public void onInfoWindowClick(GVectorObject marker) {

    }

    @Override
    public void onMapClick(GLatLng position) {

    }

    @Override
    public void onMapLongClick(GLatLng position) {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onNativeMarkerClick(Object id) {

    }

    @Override
    public void onMarkerClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {

    }


    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject mapMarker) {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onMapError(int type) {

    }

    @Override
    public void onMapTouched(MotionEvent motionEvent) {

    }

    @Override
    public void onGPSLocationChange(Location location) {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }

    @Override
    public void onUserInteractionOnMap(boolean fromDrag) {

    }

    @Override
    public void onUserStartInteractionOnMap() {

    }

    @Override
    public void onNativeInfoWindowClick(Object title) {

    }
}
