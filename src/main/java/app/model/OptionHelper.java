package app.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

/**
 * The recording options: 0 resolution (short side in pixels), 1 fps, 2 bitrate (bits per second)
 * and 6 countdown (seconds). The chosen index of each is kept in the preferences.
 */
public class OptionHelper {

    private static final int[] OPTION_IDS = {0, 1, 2, 6};
    private static final int[][] LABELS = {
            {R.string.option_480p, R.string.option_720p, R.string.option_1080p},
            {R.string.option_15fps, R.string.option_24fps, R.string.option_30fps, R.string.option_60fps},
            {R.string.option_2mbps, R.string.option_4mbps, R.string.option_8mbps, R.string.option_12mbps},
            {R.string.option_off, R.string.option_3s, R.string.option_5s, R.string.option_10s}};
    private static final int[][] VALUES = {
            {480, 720, 1080},
            {15, 24, 30, 60},
            {2000000, 4000000, 8000000, 12000000},
            {0, 3, 5, 10}};
    // 720p, 30 fps, 4 Mbps, 3 s
    private static final int[] DEFAULTS = {1, 2, 1, 1};

    private static int indexOf(int optionId) {
        for (int i = 0; i < OPTION_IDS.length; i++) {
            if (OPTION_IDS[i] == optionId) return i;
        }
        return -1;
    }

    private static int getChoice(int index) {
        return MainApplication.getPreferences().getInt("option_" + OPTION_IDS[index], DEFAULTS[index]);
    }

    /**
     * A single-choice dialog with the current choice checked; a choice goes to the listener and
     * closes the dialog. Null for an option without choices.
     */
    public static AlertDialog.Builder showOptionDialog(Context context, int optionId, final DialogInterface.OnClickListener listener) {
        int index = indexOf(optionId);
        if (index == -1) {
            return null;
        }
        String[] items = new String[LABELS[index].length];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(LABELS[index][i]);
        }
        return new AlertDialog.Builder(context).setSingleChoiceItems(items, getChoice(index), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
                dialog.dismiss();
            }
        });
    }

    public static void setOption(int optionId, int which) {
        MainApplication.getPreferences().edit().putInt("option_" + optionId, which).apply();
    }

    /**
     * {string resource of the current choice, its value}, or null for an option without choices.
     */
    public static int[] getOptionValues(int optionId) {
        int index = indexOf(optionId);
        if (index == -1) {
            return null;
        }
        int choice = getChoice(index);
        return new int[]{LABELS[index][choice], VALUES[index][choice]};
    }
}
