/*
 * Shows a full-screen popup with a circular progress bar and a percent label over the anchor's
 * window, shown, updated and dismissed by the caller in that order.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecorder.common.ProgressCircle;
import com.raltania.videocallrecordergurusohag.R;

public class ProgressPopup {
    private PopupWindow popup;
    private ProgressCircle progressView;
    private TextView labelView;
    private ImageView iconView;

    private View anchor;

    public ProgressPopup(Context context, View anchor){

        View content = LayoutInflater.from(context).inflate(R.layout.pop_mix_progress, null);

        progressView = (ProgressCircle) content.findViewById(R.id.pmg_progressbar);
        iconView = (ImageView) content.findViewById(R.id.pmg_img_progress);
        iconView.setVisibility(View.INVISIBLE);
        labelView = (TextView) content.findViewById(R.id.pmg_txt_label);

        // Sized to the stored screen dimensions and drawn at 0,0 of the anchor's window, it covers
        // the screen; it is touchable but not focusable, so it takes touches without taking input
        // focus.
        popup = new PopupWindow(content, MainApplication.screenWidth, MainApplication.screenHeight, true);

        popup.setTouchable(true);
        popup.setFocusable(false);

        this.anchor = anchor;
    }

    public void show(){
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    public void setProgress(int p){
        progressView.setProgress(p);
        // Example: 42 gives "42%"; the value is not clamped.
        labelView.setText(p+"%");
    }

    public void dismiss(){
        popup.dismiss();
    }
}
