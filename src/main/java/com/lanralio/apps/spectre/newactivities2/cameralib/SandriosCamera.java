/*
 * Starts the system image-capture intent for result from the held activity, using the stored
 * request code. The picture comes back through that activity's onActivityResult.
 */
package com.lanralio.apps.spectre.newactivities2.cameralib;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Opens the phone's camera for a picture, answering to the given request code.
 */
public class SandriosCamera {
    private final Activity activity;
    private final int requestCode;

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        return this;
    }

    public SandriosCamera enableImageCropping(boolean imageCropping) {
        return this;
    }

    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // requestCode is passed unchanged, so the caller matches it in onActivityResult to tell
        // this capture apart from other results.
        activity.startActivityForResult(intent, requestCode);
    }
}
