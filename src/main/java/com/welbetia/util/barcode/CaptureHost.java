package com.welbetia.util.barcode;

import android.os.Handler;

import com.google.zxing.client.android.camera.CameraManager;

/**
 * A screen that scans barcodes: its camera, and the handler that hears the decoder's results.
 */
public interface CaptureHost {
    CameraManager getCameraManager();

    Handler getHandler();
}
