/*
 * Hosts the main screen, which shows a four-column grid of apps chosen for recording plus desktop
 * and select entries, a video counter, a native ad and an interstitial ad. A single local
 * broadcast receiver handles app taps and video additions and removals. It updates the selected
 * and unselected maps or the counter, or it starts recording through handleRecordMode. When no
 * record mode is stored, a popup asks for one and sends it to ChangeModeService. It then opens the
 * home screen or launches the stored app. Startup first walks the user to the overlay permission
 * (request codes 202 and 201). It then asks for storage and audio (code 102). If these are
 * granted, it sets MainApplication.permissionsGranted and sends a broadcast.
 */
package com.raltania.videocallrecorder.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecorder.SplashExit.activities.SecondSplashActivity;
import com.raltania.videocallrecorder.service.ChangeModeService;
import com.raltania.videocallrecordergurusohag.R;

import app.ui.AppListAdapter;
import app.util.AppUtils;
import app.util.RecordStore;
import model.AppInfo;
import model.AppItemType;
import model.SelectedAppEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private RecyclerView appListView;
    private AppListAdapter appAdapter;
    /**
     * Apps shown in the grid, keyed by package name. loadAppLists and the receiver's toggle move
     * each package out of one map before putting it into the other, so a package appears in at
     * most one of this map and unselectedApps.
     */
    private Map<String, AppInfo> selectedApps;
    private Map<String, AppInfo> unselectedApps;
    private TextView videoCountText;
    private ImageView optionButton;
    private ImageView videosButton;
    /**
     * Set from RecordStore once in onCreate, then changed by one for each add or delete broadcast
     * instead of being recounted from the store.
     */
    private int videoCount = 0;
    private BroadcastReceiver actionReceiver;
    private InterstitialAd interstitialAd;
    /**
     * The mode tapped while the mode popup is open, kept so that whichever popup button is pressed
     * can apply it afterwards.
     */
    private AppItemType pendingMode;
    /**
     * The real screen size read at the end of onCreate. The mode popup uses it to cover the whole
     * display.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Creates the interstitial ad. Closing a shown ad opens AppSelectActivity, so the select entry
     * reaches that screen whether or not an ad appeared first.
     */
    private void initInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failure is only logged. Because the ad never becomes loaded,
                // showInterstitialOrSelectApp then opens AppSelectActivity directly.
                Log.i("dsityadmobintr","onAdFailedToLoad: "+errorCode);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                startActivity(new Intent(MainActivity.this, AppSelectActivity.class));
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
    }

    /**
     * Requests one native ad. On arrival it inflates the small ad layout, fills it and puts it
     * into the container in place of the container's previous views. A failed load does nothing,
     * so the container keeps its previous content.
     */
    private void loadNativeAd(final LinearLayout container) {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unit_admob_small, null);
                populateNativeAdView(unifiedNativeAd, adView);
                container.removeAllViews();
                container.addView(adView);
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Binds each asset view of the inflated layout to the ad and fills it. The icon is removed
     * with GONE when missing. A missing price, store, rating or advertiser is only made INVISIBLE,
     * so its space in the layout stays reserved.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();

            }
        });

        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);

        ImageView mainImageView = (ImageView) adView.findViewById(R.id.ad_image);

        // Video ads use the media view, all others show their first image, if they have one.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            if (!images.isEmpty()) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view has been assigned and filled, so the ad is attached to the
        // complete view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * A stored record_mode of 0, which is also the default when nothing is stored, is treated as
     * unset. In that case the mode is parked in pendingMode and the popup asks for a choice first.
     * Any other value applies the mode immediately.
     */
    private void handleRecordMode(AppItemType mode) {
        int recordMode = MainApplication.getPreferences().getInt("record_mode", 0);

        if (recordMode == 0) {
            pendingMode = mode;
            showModePopup();
        } else {
            applyRecordMode(mode);
        }
    }

    /**
     * DESKTOP opens the home screen, which also clears the target package. Every other mode
     * launches the package the receiver stored in recorderState.packageName. In both cases a local
     * broadcast follows.
     */
    private void applyRecordMode(AppItemType mode) {

        if (mode == AppItemType.DESKTOP) {
            goToHomeScreen();
        } else {
            launchSelectedApp();
        }
        Intent intent = new Intent("com.eaglemobi.gamerecorder.showrecordbutton");
        MainApplication.getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The shown callers pass 1, 2 or 3, one for each popup mode button, in the mode extra.
     */
    private void sendModeToService(int mode) {
        Intent intent = new Intent(this, ChangeModeService.class);
        intent.putExtra("mode", mode);
        startService(intent);
    }

    /**
     * A dialog that cannot be cancelled. Its only button finishes the activity. It is used when a
     * storage or audio permission is denied.
     */
    private void showExitDialog(int resId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher)
                .setMessage(resId)
                .setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.tips_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }

    private void updateVideoCountText() {
        videoCountText.setText(videoCount+" Videos");
    }

    /**
     * getRealMetrics includes the system bars in the size. The width, height and density are also
     * copied into MainApplication static fields.
     */
    private void readScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        displayMetrics = dm;
        MainApplication.screenWidth = dm.widthPixels;
        MainApplication.screenHeight = dm.heightPixels;
        MainApplication.screenDensity = dm.densityDpi;
    }

    /**
     * Registers one receiver with the app's local broadcast manager. It stays registered until
     * onDestroy.
     */
    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == "com.eaglemobi.gamerecorder.selectapp") {
                    // The type extra is compared with the toString of the NORMAL, DESKTOP and
                    // SELECT item types.
                    String type = intent.getStringExtra("type");
                    String packageName = intent.getStringExtra("packageName");
                    if (type.equals(AppItemType.NORMAL.toString())) {
                        // Tag 1 starts recording the tapped app and tag 2 toggles its selection.
                        // Any other value, including the default 0 when the extra is absent, does
                        // nothing.
                        int tag = intent.getIntExtra("tag", 0);
                        if (tag == 1) {
                            // The package is stored before handleRecordMode because
                            // applyRecordMode launches whatever recorderState.packageName holds,
                            // which may happen later after the popup.
                            MainApplication.recorderState.packageName = packageName;
                            handleRecordMode(AppItemType.NORMAL);
                        } else if (tag == 2) {
                            // Toggle the app between the selected and unselected lists
                            AppInfo appInfo = selectedApps.get(packageName);
                            if (appInfo != null) {
                                // The adapter and both maps change together. For example, a tag 2
                                // tap on a selected app removes it from the grid and moves it to
                                // unselectedApps, and a second tap adds it back to the grid and to
                                // selectedApps.
                                appAdapter.removeApp(appInfo);
                                selectedApps.remove(packageName);
                                unselectedApps.put(packageName, appInfo);
                            } else {
                                appInfo = unselectedApps.get(packageName);
                                appAdapter.addApp(appInfo);
                                selectedApps.put(packageName, appInfo);
                                unselectedApps.remove(packageName);
                            }
                        }
                    } else if (type.equals(AppItemType.DESKTOP.toString())) {
                        // Cleared so that desktop recording has no target app.
                        MainApplication.recorderState.packageName = null;
                        handleRecordMode(AppItemType.DESKTOP);
                    } else if (type.equals(AppItemType.SELECT.toString())) {
                        showInterstitialOrSelectApp();
                    }
                } else if (action == "com.eaglemobi.gamerecorder.addvideo") {
                    // Each add or delete broadcast shifts the counter by exactly one and refreshes
                    // the label.
                    videoCount ++;
                    updateVideoCountText();
                } else if (action == "com.eaglemobi.gamerecorder.deletevideo") {
                    videoCount --;
                    updateVideoCountText();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eaglemobi.gamerecorder.selectapp");
        filter.addAction("com.eaglemobi.gamerecorder.addvideo");
        filter.addAction("com.eaglemobi.gamerecorder.deletevideo");
        filter.addAction("com.eaglemobi.gamerecorder.renamevideo");
        MainApplication.getBroadcastManager().registerReceiver(actionReceiver, filter);
    }

    private void goToHomeScreen() {
        MainApplication.recorderState.packageName = null;
        // The standard MAIN action with the HOME category brings up the device launcher.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        startActivity(intent);
    }

    private void launchSelectedApp() {
        // Uses the package most recently stored by the receiver.
        AppUtils.launchApp(MainApplication.recorderState.packageName, this);
    }

    /**
     * Every installed app starts in the unselected map. Each stored selection whose package is
     * still installed then moves to the selected list in stored order. For example, installed A, B
     * and C with stored C and X gives selected [C] and unselected {A, B}, and X is skipped. The
     * adapter receives the selected apps followed by the desktop and select entries.
     */
    private void loadAppLists() {
        List<AppInfo> installedApps = AppUtils.getInstalledApps();
        List<SelectedAppEntry> selectedList = RecordStore.getInstance().getSelectedApps();

        List<AppInfo> selectedAppList = new ArrayList<AppInfo>();

        int appCount = installedApps.size();
        Map<String, AppInfo> unselectedAppMap = new HashMap<String, AppInfo>();
        for (int i = 0; i < appCount; i++) {
            AppInfo appInfo = installedApps.get(i);
            unselectedAppMap.put(appInfo.packageName, appInfo);
        }

        appCount = selectedList.size();
        selectedApps = new HashMap<String, AppInfo>();
        for (int j = 0; j < appCount; j++) {

            AppInfo appInfo = unselectedAppMap.get(selectedList.get(j).packageName);
            if (appInfo != null) {
                selectedAppList.add(appInfo);
                selectedApps.put(appInfo.packageName,appInfo);
                unselectedAppMap.remove(appInfo.packageName);
            }
        }

        unselectedApps = unselectedAppMap;

        appAdapter.setApps(selectedAppList);
        appAdapter.addDesktopEntry();
        appAdapter.addSelectEntry();
    }

    /**
     * Asks only for the storage and audio permissions not yet granted, under request code 102. If
     * both are already granted, it goes straight to requestOverlayPromotion.
     */
    private void requestPermissions() {
        List<String> permsList = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permsList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permsList.size() > 0) {
            String[] perms = new String[permsList.size()];
            permsList.toArray(perms);

            ActivityCompat.requestPermissions(this, perms, 102);
        } else {
            requestOverlayPromotion();
        }
    }

    /**
     * Marks permissions as granted in MainApplication and announces this with a local broadcast.
     */
    private void requestOverlayPromotion() {
        MainApplication.permissionsGranted = true;
        Intent intent = new Intent("com.eaglemobi.gamerecorder.getoverlaypromition");
        MainApplication.getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Shows a focusable popup sized to the full screen. Each of the three mode buttons sends its
     * mode number to the service, closes the popup and applies pendingMode. The close button only
     * dismisses the popup, so nothing is launched.
     */
    private void showModePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_select_mode, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                true
        );

        popupWindow.setTouchable(true);
        // The anchor view only supplies the window to attach to. NO_GRAVITY with offsets 0, 0
        // places the popup at the top-left of the screen.
        View selectMode = findViewById(R.id.am_img_txt_videos);
        popupWindow.showAtLocation(selectMode, Gravity.NO_GRAVITY, 0, 0);
        popupView.findViewById(R.id.psm_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.psm_btn_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendModeToService(1);
                popupWindow.dismiss();
                applyRecordMode(pendingMode);
            }
        });

        popupView.findViewById(R.id.psm_btn_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendModeToService(2);
                popupWindow.dismiss();
                applyRecordMode(pendingMode);
            }
        });

        popupView.findViewById(R.id.psm_btn_bgm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendModeToService(3);
                popupWindow.dismiss();
                applyRecordMode(pendingMode);
            }
        });
    }

    private void requestInterstitialAd() {
        // Called from onCreate so that the ad can be ready before the select entry is tapped.
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * With a loaded ad, the selection screen opens from onAdClosed. Without one, it opens here
     * immediately.
     */
    private void showInterstitialOrSelectApp() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            startActivity(new Intent(this, AppSelectActivity.class));
        }

    }

    /**
     * The two codes form a loop. Returning from the guide always opens the system overlay
     * settings. Returning from the settings continues to requestPermissions if drawing over other
     * apps is now allowed, and otherwise shows the guide again. resultCode is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 201: back from the overlay settings, 202: back from the overlay guide
        if (requestCode == 201) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                requestPermissions();
            } else {
                startActivityForResult(new Intent(this, GuideDrawOverActivity.class), 202);
            }
        } else if (requestCode == 202) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 201);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens SecondSplashActivity and closes this screen instead of leaving directly.
        Intent intent = new Intent(MainActivity.this,SecondSplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initInterstitialAd(this);
        requestInterstitialAd();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.native_ad_container);
        loadNativeAd(adContainer);

        MainApplication.getInstance();
        optionButton = (ImageView)findViewById(R.id.am_img_option);

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, OptionActivity.class);
                startActivity(i);
            }
        });

        videosButton = (ImageView)findViewById(R.id.am_img_videos);
        videoCountText = (TextView)findViewById(R.id.am_img_txt_videos);

        // Read once from RecordStore. The videos button checks the store itself on each tap rather
        // than using this counter.
        videoCount = RecordStore.getInstance().getVideos().size();

        videosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordStore.getInstance().getVideos().size() == 0) {
                    Toast.makeText(MainActivity.this, "No Video Found", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(MainActivity.this, VideoListActivity.class);
                    startActivity(i);
                }
            }
        });
        updateVideoCountText();

        appListView = (RecyclerView) findViewById(R.id.am_app_list);
        appListView.setLayoutManager(new GridLayoutManager(this, 4));
        appAdapter = new AppListAdapter(1);
        // The maps must be filled before the adapter is attached and before the receiver is
        // registered, because the receiver's toggle reads them.
        loadAppLists();
        appListView.setAdapter(appAdapter);

        // Below API 23 the overlay permission needs no runtime grant, so permissions are requested
        // at once. Otherwise the guide screen comes first and onActivityResult continues the flow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            requestPermissions();
        } else {
            startActivityForResult(new Intent(this, GuideDrawOverActivity.class), 202);
        }

        registerActionReceiver();
        // Runs last. displayMetrics is used only by the mode popup, which opens from a later
        // broadcast.
        readScreenMetrics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the destroyed activity no longer receives
        // broadcasts.
        MainApplication.getBroadcastManager().unregisterReceiver(actionReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first denied result shows the exit dialog and stops the loop. If no result is
        // denied, the flow moves on to requestOverlayPromotion.
        if (requestCode == 102) {
            boolean permsOk = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permsOk = false;
                    showExitDialog(R.string.tips_no_permision);
                    break;
                }
            }
            if (permsOk) {
                requestOverlayPromotion();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
