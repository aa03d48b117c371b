/*
 * Sets up a layout holding the recordings list and an up arrow; the activity itself only closes.
 */
package com.raltania.videocallrecorder.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.raltania.videocallrecordergurusohag.R;

/**
 * Holds ui.RecordFragment, the list of recordings.
 */
public class VideoListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes the activity, and every menu item is reported as handled.
            finish();
        }
        return true;
    }
}
