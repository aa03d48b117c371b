/*
 * Switches the recording mode from an intent's "mode" extra. It saves the mode under "record_mode"
 * in the app preferences, marks the matching icon in both notification layouts and posts the
 * notification again. Intents are handled one at a time on the IntentService worker thread.
 */
package com.raltania.videocallrecorder.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

public class ChangeModeService extends IntentService {

    public ChangeModeService() {
        super("ChangeModeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing extra gives 0, which marks the normal icon.
            int mode = intent.getIntExtra("mode", 0);
            // apply() writes the preference in the background, so the call does not wait for the
            // disk.
            MainApplication.getPreferences().edit().putInt("record_mode", mode).apply();
            RemoteViews contentView = MainApplication.notificationView;
            RemoteViews bigContentView = MainApplication.notificationBigView;
            // bigContentView is used under this same check, so both views must be set together.
            if (contentView != null) {
                // A mode other than 0 to 3 leaves the icons as they were, but the notification is
                // still posted again.
                switch (mode) {
                    // Modes 0 and 1 both mark the normal icon as active.
                    case 0:
                    case 1:
                        contentView.setImageViewResource(R.id.inm_img_normal, R.mipmap.ic_notice_normal_active);
                        contentView.setImageViewResource(R.id.inm_img_speak, R.mipmap.ic_notice_speak);
                        contentView.setImageViewResource(R.id.inm_img_bgm, R.mipmap.ic_notice_bgm);
                        bigContentView.setImageViewResource(R.id.inms_img_normal, R.mipmap.ic_notice_normal_active);
                        bigContentView.setImageViewResource(R.id.inms_img_speak, R.mipmap.ic_notice_speak);
                        bigContentView.setImageViewResource(R.id.inms_img_bgm, R.mipmap.ic_notice_bgm);
                        break;
                    case 2:
                        contentView.setImageViewResource(R.id.inm_img_normal, R.mipmap.ic_notice_normal);
                        contentView.setImageViewResource(R.id.inm_img_speak, R.mipmap.ic_notice_speak_active);
                        contentView.setImageViewResource(R.id.inm_img_bgm, R.mipmap.ic_notice_bgm);
                        bigContentView.setImageViewResource(R.id.inms_img_normal, R.mipmap.ic_notice_normal);
                        bigContentView.setImageViewResource(R.id.inms_img_speak, R.mipmap.ic_notice_speak_active);
                        bigContentView.setImageViewResource(R.id.inms_img_bgm, R.mipmap.ic_notice_bgm);
                        break;
                    case 3:
                        contentView.setImageViewResource(R.id.inm_img_normal, R.mipmap.ic_notice_normal);
                        contentView.setImageViewResource(R.id.inm_img_speak, R.mipmap.ic_notice_speak);
                        contentView.setImageViewResource(R.id.inm_img_bgm, R.mipmap.ic_notice_bgm_active);
                        bigContentView.setImageViewResource(R.id.inms_img_normal, R.mipmap.ic_notice_normal);
                        bigContentView.setImageViewResource(R.id.inms_img_speak, R.mipmap.ic_notice_speak);
                        bigContentView.setImageViewResource(R.id.inms_img_bgm, R.mipmap.ic_notice_bgm_active);
                        break;
                }
                // Re-posted so the notification shows the marked icon.
                mNotificationManager.notify(RecorderService.NOTIFICATION_ID, RecorderService.buildNotification(this));
            }

        }
    }
}
