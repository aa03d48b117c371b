/*
 * Shows a vertical list of music choices, supplied by MusicSelectAdapter and separated by
 * dividers. It sits under an action bar whose up button closes the screen.
 */
package com.raltania.videocallrecorder.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.raltania.videocallrecordergurusohag.R;
import com.raltania.videocallrecorder.common.ListDividerDecoration;

import app.ui.MusicSelectAdapter;

public class MusicSelectActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private MusicSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_select);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.ams_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerDecoration(this, 0, 1, R.color.colorDivider));
        adapter = new MusicSelectAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for every item, so the default handling never runs. Only the home (up) item has
     * an effect, which is to finish the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
