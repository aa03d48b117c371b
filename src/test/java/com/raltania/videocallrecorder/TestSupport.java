package com.raltania.videocallrecorder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import model.RecorderState;

/**
 * Shared by the tests: clears the app's static caches, which outlive one test's application, and
 * reads what a screen shows.
 */
public class TestSupport {

    public static void resetStatics() throws Exception {
        clear(app.util.AppUtils.class, "allowedPackages");
        clear(app.util.AppUtils.class, "appsByPackage");
        clear(app.util.MediaInfoCache.class, "instance");
        Field store = app.util.RecordStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        if (store.get(null) != null) {
            ((app.util.RecordStore) store.get(null)).close();
        }
        store.set(null, null);
        MainApplication.recorderState = new RecorderState();
        MainApplication.permissionsGranted = false;
        // The broadcast manager outlives the test's application: a fresh one, with the new
        // application's receiver registered again.
        clear(LocalBroadcastManager.class, "mInstance");
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * A private field's value, for state that no view shows.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The texts of every shown TextView below root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
