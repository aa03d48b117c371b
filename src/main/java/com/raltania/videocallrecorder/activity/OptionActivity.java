/*
 * Shows the options screen: a list of options, a native ad and, when ads are enabled, a
 * full-screen interstitial behind a loading overlay. In onCreate the overlay is hidden by
 * whichever comes first: a 5000 ms timer, the interstitial loading (which also shows it), or a
 * load error (after a further 2000 ms). A receiver on the application's broadcast manager opens
 * the store rating page or a web page for two custom actions. It is registered in onCreate and
 * unregistered in onDestroy. Back and the home arrow both start MainActivity and finish this
 * screen.
 */
package com.raltania.videocallrecorder.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;
import com.raltania.videocallrecorder.common.ListDividerDecoration;

import app.ui.OptionListAdapter;
import app.config.AppConfig;

/**
 * Screen that hosts the option list; the rate and page actions come back to it as broadcasts.
 */
public class OptionActivity extends AppCompatActivity {

    /**
     * List of options whose rows come from OptionListAdapter.
     */
    private RecyclerView listView;
    /**
     * Created and registered in onCreate, and unregistered in onDestroy with the same instance.
     */
    private BroadcastReceiver receiver;

    /**
     * Assigned only in loadInterstitialAd, which onCreate calls only when ads are enabled.
     */
    private InterstitialAd interstitialAd;
    /**
     * Full-screen loading overlay; it is looked up only inside the ads-enabled branch of onCreate.
     */
    private RelativeLayout adProgressLayout;

    /**
     * Requests one unified native ad using the unit id from string resources. When it arrives, a
     * new view is inflated, filled by populateNativeAdView and put into ll_Ad. onCreate calls this
     * whether or not ads are enabled.
     */
    private void loadNativeAd(final LinearLayout ll_Ad) {

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unit_admob_med, null);
                populateNativeAdView(nativeAd, adView);
                // Clears the container first so only the newly loaded ad is shown, not one stacked
                // under earlier content.
                ll_Ad.removeAllViews();
                ll_Ad.addView(adView);
            }

        });

        // Video options are left at their defaults; they are only attached to the native ad
        // options.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            // A failed load is ignored, and the container keeps whatever it held before.
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Registers each asset view on adView, fills it from nativeAd, and hides the views whose asset
     * is missing. setNativeAd comes last, after every asset view has been registered.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd,
                                      UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();

        // The only callback overridden adds nothing beyond the default behaviour.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {

                super.onVideoEnd();
            }
        });

        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
        ImageView mainImageView = (ImageView) adView.findViewById(R.id.ad_image);

        // Show the media view if the ad has a video asset and the main image view if it doesn't.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            // This branch shows the first image, when the ad has one.
            if (!nativeAd.getImages().isEmpty()) {
                NativeAd.Image image = nativeAd.getImages().get(0);
                ((ImageView) adView.getImageView()).setImageDrawable(image.getDrawable());
            }
        }

        // The views must be registered here because the getters below read them back from adView.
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

        // These assets may be missing, so check before displaying them.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Price, store, rating and advertiser are made INVISIBLE rather than GONE, so they keep
        // their space in the layout, unlike the icon.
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

        // Hands the ad to its view once all asset views are registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Creates the interstitial, attaches a listener that ends the overlay, and starts loading.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_inter));

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Returns early, leaving the overlay visible, when the field was cleared or
                // isAdLoaded() is false. The 5000 ms timer in onCreate still hides it.
                if (interstitialAd == null || !interstitialAd.isAdLoaded())
                    return;

                // The overlay is hidden before show() so it is not left behind the interstitial.
                adProgressLayout.setVisibility(View.GONE);

                interstitialAd.show();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // On error the overlay stays up for 2000 ms more before it is hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            // The display, dismiss, click and impression callbacks take no action.
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Back always opens MainActivity and then closes this screen, instead of simply returning to
     * whatever was below it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(OptionActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        // The loading overlay and the interstitial exist only when ads are enabled. Otherwise
        // adProgressLayout stays null, which is fine because only the interstitial callbacks and
        // the timer below touch it, and both are set up in this branch.
        if (AppConfig.shouldShowAds(this)) {
            adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
            // Made visible at once so the overlay covers the screen while the interstitial loads.
            adProgressLayout.setVisibility(View.VISIBLE);

            // Fallback so the overlay goes away even if the ad never calls back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adProgressLayout.setVisibility(View.GONE);
                }
            }, 5000);

            loadInterstitialAd();
        }

        LinearLayout ll_Ad = (LinearLayout) findViewById(R.id.llAd);
        // The native ad goes into llAd regardless of the ads setting checked above.
        loadNativeAd(ll_Ad);


        // getSupportActionBar() is used without a null check, so the theme must supply an action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        listView = (RecyclerView) findViewById(R.id.ao_option_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new OptionListAdapter(this));
        // Draws a one-unit divider between rows in the divider colour.
        listView.addItemDecoration(new ListDividerDecoration(this, 0, 1, R.color.colorDivider));

        // Handles the two custom actions registered in the filter below; any other action does
        // nothing.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.eaglemobi.gamerecorder.showrate")) {
                    // 跳转到商店评分
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    // Opens the target without keeping it in this activity's history, as a
                    // separate document and task.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        startActivity(intent1);
                    } catch (ActivityNotFoundException anfe) {
                        // When no app handles market: links, the same details page is opened over
                        // HTTP instead, without the extra flags.
                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent2);
                    }
                } else if (action.equals("com.eaglemobi.gamerecorder.showfacebook")) {
                    // The page intent carries the same flags as the store intent but has no
                    // fallback.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent1);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eaglemobi.gamerecorder.showrate");
        filter.addAction("com.eaglemobi.gamerecorder.showfacebook");

        // Registered with the application's shared broadcast manager; it must be unregistered in
        // onDestroy with the same receiver.
        MainApplication.getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainApplication.getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Every item is reported as handled; the home arrow takes the same path as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
