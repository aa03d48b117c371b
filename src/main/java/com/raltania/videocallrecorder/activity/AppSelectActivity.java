/*
 * Shows the installed apps in a four-column grid with an adapter tagged 2 and listens for
 * selectapp broadcasts while the screen exists. For tag 2 it toggles the package in RecordStore:
 * when removeSelectedApp reports a removal the app was selected, otherwise it is added, with a
 * toast either way. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.raltania.videocallrecorder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

import app.ui.AppListAdapter;
import app.util.AppUtils;
import app.util.RecordStore;

/**
 * Lists the installed apps; a tap (selectapp, tag 2) adds the app to the home grid or removes it.
 */
public class AppSelectActivity extends AppCompatActivity {

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView listView = (RecyclerView) findViewById(R.id.asa_list);
        listView.setLayoutManager(new GridLayoutManager(this, 4));
        AppListAdapter adapter = new AppListAdapter(2);
        // The adapter gets the installed apps once; the grid is not refreshed while the screen is
        // open.
        adapter.setApps(AppUtils.getInstalledApps());
        listView.setAdapter(adapter);

        // MainActivity moves the app on its grid; the selection is stored here.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other tags on the same action are ignored here.
                if (intent.getIntExtra("tag", 0) == 2) {
                    String packageName = intent.getStringExtra("packageName");
                    // The delete doubles as the membership test: it either removes the app or
                    // shows it was absent.
                    if (RecordStore.getInstance().removeSelectedApp(packageName)) {
                        Toast.makeText(AppSelectActivity.this, R.string.tips_app_removed, Toast.LENGTH_SHORT).show();
                    } else {
                        RecordStore.getInstance().addSelectedApp(packageName);
                        Toast.makeText(AppSelectActivity.this, R.string.tips_app_added, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        MainApplication.getBroadcastManager().registerReceiver(receiver, new IntentFilter("com.eaglemobi.gamerecorder.selectapp"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps a destroyed activity from still changing the store and showing
        // toasts.
        MainApplication.getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item is passed on.
        return true;
    }
}
