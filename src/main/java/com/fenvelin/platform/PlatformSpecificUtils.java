/*
 * Connects the app's shared services to Google and Firebase implementations. It initializes Mobile
 * Ads and preloads two placements, installs Firebase reporting handlers and registers the Mapbox
 * map driver. It also converts map-type records into dynamic map types or static layers and drives
 * Google Vision QR scanning. Capability checks return fixed values. Barcode scanning keeps its
 * detector and camera in static fields: setupBarcodeScanner must run before startBarcodeScan or
 * stopBarcodeScan, and releaseBarcodeScanner clears both fields.
 */
package com.fenvelin.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import com.fenvelin.libs.abo.billing.BillingManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.DriverManager;
import com.fenvelin.libs.maps.impl.mapbox.MapboxMapFactory;
import com.fenvelin.libs.maps.layers.FillExtrusionLayer;
import com.fenvelin.libs.maps.layers.StyledVectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.CleanMapType;
import com.fenvelin.libs.maps.maptypes.RasterMapType;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.maps.maptypes.TMSMapType;
import com.fenvelin.libs.maps.maptypes.VectorMapType;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.reporting.CrashReporter;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.staticmap.layers.Layer;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belveria.barcode.ScanResult;
import com.belveria.data.MapType;
import com.belveria.maps.dynamical.SITYMapType;
import com.belveria.maps.statical.RasterBasedMapType;
import com.belveria.maps.statical.VectorBasedMapType;
import com.belveria.pricing.GoogleAdLoader;
import com.belveria.reporting.FirebaseAnalyticsReporter;
import com.belveria.reporting.FirebaseCrashReporter;
import com.belveria.ui.screens.QRCodeReaderActivity;

import java.io.IOException;
import java.util.HashMap;

public class PlatformSpecificUtils {
    public static final String AD_RECORD_SAVED = "ad.sitytrailv2.world.android.recordsaved";
    public static final String AD_TRAILS_LIST1 = "ad.sitytrailv2.world.android.trails.list1";
    public static final String AD_TRAILS_LIST2 = "ad.sitytrailv2.world.android.trails.list2";
    public static final String AD_TRAILS_LIST3 = "ad.sitytrailv2.world.android.trails.list3";
    public static final String AD_TRAILS_OPEN_BANNER = "ad.sitytrailv2.world.android.trails.open.banner";
    public static final String AD_TRAILS_OPEN_VIDEO = "ad.sitytrailv2.world.android.trails.open.video";
    public static final String AD_HOME_NEWSFEED1 = "ad.sitytrailv2.world.android.home.newsfeed1";
    public static final String AD_HOME_NEWSFEED2 = "ad.sitytrailv2.world.android.home.newsfeed2";
    public static final String AD_HOME_NEWSFEED3 = "ad.sitytrailv2.world.android.home.newsfeed3";
    public static final String AD_DIAPOSITIVE = "ad.sitytrailv2.world.android.diapositive";
    public static final String AD_MY_DATA_HOME = "ad.sitytrailv2.world.android.mydata.home";

    /**
     * Filled once by the static initializer below with one ad unit ID per placement key;
     * getAdCodes hands out this same instance.
     */
    private static final HashMap<String, String> mAdCodes = new HashMap<>();
    static {
        mAdCodes.put(AD_RECORD_SAVED, "YOUR_AD_UNIT_ID_RECORD_SAVED");
        mAdCodes.put(AD_TRAILS_LIST1, "YOUR_AD_UNIT_ID_TRAILS_LIST1");
        mAdCodes.put(AD_TRAILS_LIST2, "YOUR_AD_UNIT_ID_TRAILS_LIST2");
        mAdCodes.put(AD_TRAILS_LIST3, "YOUR_AD_UNIT_ID_TRAILS_LIST3");
        mAdCodes.put(AD_TRAILS_OPEN_BANNER, "YOUR_AD_UNIT_ID_TRAILS_OPEN_BANNER");
        mAdCodes.put(AD_TRAILS_OPEN_VIDEO, "YOUR_AD_UNIT_ID_TRAILS_OPEN_VIDEO");
        mAdCodes.put(AD_HOME_NEWSFEED1, "YOUR_AD_UNIT_ID_HOME_NEWSFEED1");
        mAdCodes.put(AD_HOME_NEWSFEED2, "YOUR_AD_UNIT_ID_HOME_NEWSFEED2");
        mAdCodes.put(AD_HOME_NEWSFEED3, "YOUR_AD_UNIT_ID_HOME_NEWSFEED3");
        mAdCodes.put(AD_DIAPOSITIVE, "YOUR_AD_UNIT_ID_DIAPOSITIVE");
        mAdCodes.put(AD_MY_DATA_HOME, "YOUR_AD_UNIT_ID_MY_DATA_HOME");
    }

    public static boolean isAdsFrameworkEnabled() {
        return true;
    }
    public static boolean isSpeechSynthesisAvailable() {
        return true;
    }
    public static boolean allowsStorageOnExternalCard() {
        return false;
    }
    public static boolean isHuaweiMobileServicesAvailable() {
        return false;
    }
    public static boolean areLayersAvailale() {
        return true;
    }

    /**
     * MobileAds.initialize runs first so the SDK is ready before the reward ad for the video
     * placement and the interstitial for the banner placement are requested.
     */
    public static void setupAdsService(Context context) {
        MobileAds.initialize(context);
        MobileAds.setAppMuted(true);
        GoogleAdLoader.instance().preloadRewardAd(context, AD_TRAILS_OPEN_VIDEO);
        GoogleAdLoader.instance().preloadInterstitialAd(AD_TRAILS_OPEN_BANNER);
    }

    /**
     * Installs a Firebase-backed handler on the shared reporter singleton; setupCrashService does
     * the same for crash reports.
     */
    public static void setupAnalyticsService(Context context) {
        AnalyticsReporter analytics = AnalyticsReporter.instance();
        analytics.setHandler(new FirebaseAnalyticsReporter(context));
    }

    public static void setupCrashService(Context context) {
        CrashReporter crash = CrashReporter.instance();
        crash.setHandler(new FirebaseCrashReporter(context));
    }

    /**
     * The billing public key comes from the application metadata bundle under the IAB_KEY name.
     */
    public static void setupInAppBilling() {
        Bundle metaData = App.getMetadata();
        BillingManager.setBase64EncodedPublicKey(metaData.getString("com.fenvelin.libs.abo.IAB_KEY"));
    }

    public static void setupMapView() {
        //We must setup the Builtin drivers
        DriverManager.setDriver(MapboxMapFactory.class.getName());
    }

    /**
     * Goes straight to FirebaseCrashlytics rather than through the CrashReporter handler.
     */
    public static void logExceptionToCrashService(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * A null record yields a CleanMapType rather than null. A type of exactly "STYLED"
     * (case-sensitive) becomes a styled vector map built from its id, style and URL. Any other
     * type string is treated as a TMS tile source wrapped in SITYMapType, together with its zoom
     * range and HD flag. getType() must not return null, since equals is called on it.
     */
    public static BaseMapType convertDynamicMapType(MapType maptype) {
        if (maptype == null) {
            return new CleanMapType();
        }
        BaseMapType type = null;
        if (maptype.getType().equals("STYLED")) {
            type = new StyledVectorMapType(maptype.getMaptypeId(), maptype.getStyle(), maptype.getUrl());
        } else {
            SITYMapType mt = new SITYMapType(new TMSMapType(maptype.getUrl(), maptype.getMaptypeId()));
            mt.setMinZoom(maptype.getMinzoom());
            mt.setMaxZoom(maptype.getMaxzoom());
            mt.setHD(maptype.isHD());
            type = mt;
        }
        return type;
    }

    /**
     * The raster check comes first, so a type matching both is wrapped as raster; a type that is
     * neither yields null, which callers must handle.
     */
    public static Layer convertStaticMapType(MapType maptype) {
        BaseMapType basetype = convertDynamicMapType(maptype);

        Layer layer = null;
        if (basetype instanceof RasterMapType) {
            layer = new RasterBasedMapType((RasterMapType) basetype);
        } else if (basetype instanceof VectorMapType) {
            layer = new VectorBasedMapType((VectorMapType) basetype);
        }
        return layer;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as an update being required,
     * returns false.
     */
    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(App.getApplication());
        return resultCode == ConnectionResult.SUCCESS;
    }

    //region Barcode scanning
    private static BarcodeDetector mBarcodeDetector;
    /**
     * Both fields are set together in setupBarcodeScanner and cleared in releaseBarcodeScanner, so
     * a non-null detector implies a camera source.
     */
    private static CameraSource mCameraSource;

    /**
     * Restricts detection to QR codes. If the detector is not operational, the activity's fallback
     * is used and neither static field is assigned.
     */
    public static void setupBarcodeScanner(final QRCodeReaderActivity qrCodeReaderActivity) {
        BarcodeDetector detector = new BarcodeDetector.Builder(qrCodeReaderActivity)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        if (!detector.isOperational()) {
            qrCodeReaderActivity.performFailbackBarcodeSystem();
        } else {
            // One tracker is created per detected barcode. Updates arrive off the UI thread, so
            // each raw value is posted to the activity's UI thread. A code in view can be reported
            // on repeated updates.
            MultiProcessor.Factory<Barcode> factory = new MultiProcessor.Factory<Barcode>() {
                @Override
                public Tracker<Barcode> create(Barcode barcode) {
                    return new Tracker<Barcode>() {
                        @Override
                        public void onUpdate(final Detector.Detections<Barcode> detections, final Barcode barcode) {
                            qrCodeReaderActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    qrCodeReaderActivity.handleNewBarcode(barcode.rawValue);
                                }
                            });
                        }
                    };
                }
            };

            detector.setProcessor(new MultiProcessor.Builder<Barcode>(factory).build());

            mBarcodeDetector = detector;

            CameraSource.Builder builder = new CameraSource.Builder(qrCodeReaderActivity, mBarcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true);
            mCameraSource = builder.build();
            // The source is only prepared here; the camera starts streaming once startBarcodeScan
            // passes it a surface.
            mCameraSource.stop();
        }
    }

    /**
     * Does nothing if setup failed or the scanner was released. Throws SecurityException without
     * camera permission, and IOException if the camera cannot be opened.
     */
    public static void startBarcodeScan(SurfaceView view) throws SecurityException, IOException {
        if (mBarcodeDetector != null) {
            mCameraSource.start(view.getHolder());
        }
    }

    public static void stopBarcodeScan() {
        if (mBarcodeDetector != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Each field is null-checked, so a second call, or a call before setup, does nothing.
     */
    public static void releaseBarcodeScanner() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
            mBarcodeDetector = null;
        }
    }

    public static FitnessProvider getFitnessProvider() {
        return null;
    }

    public static String getStoreExclusiveProduct() {
        return "SITYTRAIL_PREMIUM_PLUS";
    }
    /**
     * Reads the extras returned by an external scanner; any absent extra comes back as null in
     * ScanResult.
     */
    public static ScanResult parseScanResult(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
        byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
        return new ScanResult(contents, format, rawBytes);
    }

    //endregion

    public static HashMap<String, String> getAdCodes() {
        // The live static map, not a copy.
        return mAdCodes;
    }
    /**
     * Uses id "fel" and the style's metadata.
     */
    public static StyledVectorLayer createBuildingLayer(Style style) {
        return new FillExtrusionLayer("fel", style.getMetadata());
    }

}
