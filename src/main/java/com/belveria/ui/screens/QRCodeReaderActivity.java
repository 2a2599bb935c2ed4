/*
 * Reads one QR code with the device camera through PlatformSpecificUtils, showing it on svCamera
 * once its surface exists, and sends the code back through handleNewBarcode. If the camera cannot
 * start, performFailbackBarcodeSystem launches an outside scanner by intent. Its result comes back
 * through onActivityResult into the same handleNewBarcode. Two flags keep the flow one-way:
 * mUsingOutsideScanner stops both the camera path and a second launch, and mResultSent stops a
 * second result.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.belveria.barcode.ScanResult;

import java.io.IOException;

/**
 * Camera QR code reader. The first code read is returned to the caller as the "SCAN_RESULT" extra
 * (with "SCAN_RESULT_FORMAT"), the same extras as an outside scanner app gives, which is used
 * instead when the device's barcode detector is not available.
 */
public class QRCodeReaderActivity extends FenvelinCompatActivity implements SurfaceHolder.Callback {

    /**
     * The intent action that outside scanner apps answer.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final int REQUEST_OUTSIDE_SCANNER = 2023;

    private SurfaceView svCamera;
    private boolean mResultSent = false;
    private boolean mUsingOutsideScanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);

        svCamera = findViewById(R.id.svCamera);
        svCamera.getHolder().addCallback(this);

        // The scanner is set up here and released in onDestroy, while scanning itself starts and
        // stops with the surface.
        PlatformSpecificUtils.setupBarcodeScanner(this);
    }

    @Override
    protected void onDestroy() {
        PlatformSpecificUtils.releaseBarcodeScanner();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The surface may be created again on return from the outside scanner, and the camera must
        // not start again then.
        if (mUsingOutsideScanner) return;
        try {
            PlatformSpecificUtils.startBarcodeScan(svCamera);
        } catch (SecurityException | IOException e) {
            GLog.w("QRCodeReaderActivity", "Camera unavailable: " + e.getMessage());
            performFailbackBarcodeSystem();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        PlatformSpecificUtils.stopBarcodeScan();
    }

    /**
     * A code was read by the camera: it is returned once.
     */
    public void handleNewBarcode(String barcode) {
        // Codes read after the first one, and null codes, are dropped.
        if (mResultSent || barcode == null) return;
        mResultSent = true;
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", barcode);
        // The format is always reported as "QR_CODE", whichever path read the code.
        result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * No barcode detector on this device: an outside scanner app reads the code.
     */
    public void performFailbackBarcodeSystem() {
        if (mUsingOutsideScanner) return;
        // The flag is set before launching, so any later call returns at once.
        mUsingOutsideScanner = true;
        Intent intent = new Intent(SCAN_ACTION);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, REQUEST_OUTSIDE_SCANNER);
        } catch (ActivityNotFoundException e) {
            // When no app answers SCAN_ACTION, the caller gets RESULT_CANCELED.
            Toast.makeText(this, R.string.error_obtaining_data, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OUTSIDE_SCANNER) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ScanResult scanResult = PlatformSpecificUtils.parseScanResult(data);
            // The code goes through handleNewBarcode, so the one-result rule also covers the
            // outside scanner.
            handleNewBarcode(scanResult.getContents());
        } else {
            // A cancelled or empty answer from the scanner cancels this screen too.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
