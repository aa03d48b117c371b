/*
 * Exit screen. onCreate asks AppListLoader for the exit list with this activity as callback, and
 * onAppsLoaded inflates one row per app into the linear layout, requests each icon through a
 * Volley queue and opens the app's link on a tap. The exit button only finishes the activity. The
 * queue exists only once a list has arrived, and onDestroy stops it.
 */
package com.raltania.videocallrecorder.SplashExit.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.raltania.videocallrecordergurusohag.R;

import app.info.RemoteApp;
import app.loader.AppListLoader;

import java.util.ArrayList;

/**
 * Exit screen: shows the remote app list (name and icon, a tap opens the link) and an exit button.
 */
public class SecondSplashActivity extends AppCompatActivity implements AppListLoader.AppListCallback {

    private LinearLayout listView;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_splash);
        listView = (LinearLayout) findViewById(R.id.ss_list);

        findViewById(R.id.ss_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The result comes back through onAppsLoaded, which adds the rows.
        new AppListLoader().loadApps(this, "exit", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The icons' queue lives as long as the screen, so its threads end with it.
        if (queue != null) {
            queue.stop();
        }
    }

    @Override
    public void onAppsLoaded(ArrayList<RemoteApp> applications, boolean exit) {
        // A failed load (null) shows no apps.
        if (applications == null) {
            return;
        }
        // Made only when there are apps to show, which is why onDestroy checks it for null.
        queue = Volley.newRequestQueue(this);
        for (final RemoteApp app : applications) {
            View row = getLayoutInflater().inflate(R.layout.item_exit_app, listView, false);
            ((TextView) row.findViewById(R.id.iea_txt_name)).setText(app.getName());
            final ImageView iconView = (ImageView) row.findViewById(R.id.iea_img_icon);
            // Width and height 0 keep the bitmap's own size; no error listener is given, so an
            // icon that fails to load stays empty.
            queue.add(new ImageRequest(app.getIconLink(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    iconView.setImageBitmap(response);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener keeps its own app through the final loop variable.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getLink())));
                }
            });
            listView.addView(row);
        }
    }
}
