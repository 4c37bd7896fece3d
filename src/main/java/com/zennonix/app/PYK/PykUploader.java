package com.zennonix.app.PYK;

/**
 * Uploads the device's contacts for PYK matching; upload() runs the upload task it was made with.
 */
public class PykUploader {
    private final Runnable uploadTask;

    public PykUploader(Runnable uploadTask) {
        this.uploadTask = uploadTask;
    }

    public void upload() {
        uploadTask.run();
    }
}
