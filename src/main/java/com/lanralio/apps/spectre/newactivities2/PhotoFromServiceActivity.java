/*
 * Opens the SandriosCamera camera with the picker shown and cropping off, then finishes straight
 * away, so the activity only serves to launch the camera.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.Activity;
import android.os.Bundle;

import com.lanralio.apps.spectre.newactivities2.cameralib.SandriosCamera;

public class PhotoFromServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new SandriosCamera(this,368)
                .setShowPicker(true)
                .setMediaAction(101)
                .enableImageCropping(false).launchCamera();

        finish();
    }
}
