/*
 * Brings MainActivity to the front when a non-null intent arrives, starting it from the
 * application context.
 */
package com.raltania.videocallrecorder.service;

import android.app.IntentService;
import android.content.Intent;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecorder.activity.MainActivity;

public class OpenAppService extends IntentService {
    public OpenAppService() {
        super("OpenAppService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent startIntent = new Intent(MainApplication.getContext(), MainActivity.class);
            // The new-task flag is required because the activity is started from a context that is
            // not an activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MainApplication.getContext().startActivity(startIntent);
        }
    }
}
