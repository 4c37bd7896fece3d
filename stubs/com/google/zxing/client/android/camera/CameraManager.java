// Stand-in for com.google.zxing.client.android.camera.CameraManager of the ZXing "android" client
// (the camera driver of the barcode scanner, a device; not served by Maven Central). It keeps the
// driver's open/preview/torch state; the camera delivers no preview frames.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    private final Context context;
    private boolean open;
    private boolean previewing;
    private boolean torch;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no surface for the camera preview");
        }
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
        previewing = false;
    }

    public synchronized void startPreview() {
        previewing = open;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized void setTorch(boolean on) {
        torch = on && open;
    }

    /** No camera: no frame is ever handed to the handler. */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
    }
}
