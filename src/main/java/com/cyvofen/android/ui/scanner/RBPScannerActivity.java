/*
 * Scans EAN-13 and EAN-8 barcodes from the camera preview and returns the first decoded code to
 * the caller. The camera is opened in onResume and released in onPause, while the preview surface
 * arrives separately through the SurfaceHolder callbacks. The preview starts from whichever of
 * onResume or surfaceCreated finds the other half already there. Each preview frame goes to
 * onPreviewFrame, which passes its luminance to a ZXing reader limited by the hints set in
 * onCreate; the scanned flag ignores later frames once a code has been returned.
 */
package com.cyvofen.android.ui.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera's preview and decodes each preview frame for an EAN barcode. The first code
 * found is returned under "ean" with RESULT_OK.
 */
public class RBPScannerActivity extends RBPBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Held only between onResume and onPause and null otherwise; surfaceCreated checks it before
     * starting the preview.
     */
    private Camera camera;
    /**
     * Read when the camera opens; onPreviewFrame needs it to know each frame's width and height.
     */
    private Camera.Size previewSize;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the preview only
     * while it is set.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Becomes true on the first decoded code, so frames still delivered before finish takes effect
     * are skipped.
     */
    private boolean scanned = false;
    private final MultiFormatReader reader = new MultiFormatReader();

    public static Intent createStartActivityIntent(Context context) {
        return new Intent(context.getApplicationContext(), RBPScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats keeps the reader from trying other barcode types on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
        reader.setHints(hints);

        ((SurfaceView)findViewById(R.id.previewView)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none; it throws a RuntimeException when it cannot connect, for example while another
            // app holds the camera.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // No back camera, or it is in use elsewhere: nothing to scan with.
        if (camera == null) {
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the device lists it, because setParameters throws on
        // an unsupported value.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The parameters object holds the camera's current preview size, which the frames will
        // have.
        previewSize = parameters.getPreviewSize();
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (camera != null) {
            // The callback is cleared first so that no more frames reach onPreviewFrame once the
            // camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Camera

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // Without a preview display no frames arrive, so the screen closes.
            finish();
        }
    }

    /**
     * Frames come in the camera's default NV21 format, whose first width x height bytes are the
     * luminance the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned) {
            return;
        }
        // The crop covers the whole frame (left 0, top 0, full width and height), and false means
        // no horizontal mirroring; a 640x480 preview, for example, uses the first 307200 bytes of
        // data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            // decodeWithState keeps the hints set in onCreate instead of setting them again on
            // each call, and it throws NotFoundException when no code is found.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            scanned = true;
            Intent intent = new Intent();
            intent.putExtra("ean", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // No barcode in this frame; the next one is tried.
        } finally {
            // reset clears the reader's state from this decode after every attempt, whether it
            // found a code or not.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If onResume has already opened the camera, it is waiting for this surface, so the
        // preview starts here.
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }
}
