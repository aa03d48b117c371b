/*
 * Only inflates the notification layout in onCreate. The activity has no other behaviour.
 */
package com.raltania.videocallrecorder.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.raltania.videocallrecordergurusohag.R;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
    }
}
