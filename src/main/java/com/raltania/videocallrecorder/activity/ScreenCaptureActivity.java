/*
 * Asks the system for screen capture consent as soon as it is created, passes a granted result to
 * RecorderService, then finishes whether or not consent was given.
 */
package com.raltania.videocallrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.raltania.videocallrecorder.service.RecorderService;

/**
 * Shows nothing: asks for the screen capture permission and hands a grant to RecorderService.
 */
public class ScreenCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 301);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denial or another request code starts nothing, and the activity closes either way.
        if (requestCode == 301 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, RecorderService.class);
            // The consent result intent travels to the service as the captureData extra.
            intent.putExtra("captureData", data);
            startService(intent);
        }
        finish();
    }
}
