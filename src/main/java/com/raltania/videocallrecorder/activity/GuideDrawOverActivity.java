/*
 * Shows a static guide; its only action, the OK button, finishes the activity so the caller can
 * continue.
 */
package com.raltania.videocallrecorder.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.raltania.videocallrecordergurusohag.R;

/**
 * Explains the draw-over-apps right; closing it lets MainActivity open the system settings.
 */
public class GuideDrawOverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_draw_over);

        findViewById(R.id.gdo_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns control to the activity that started this one.
                finish();
            }
        });
    }
}
