/*
 * Loads an interstitial ad and a banner ad through the Google Mobile Ads library, and shows the
 * interstitial when asked. The constructor builds one request for each ad, and both requests carry
 * the test device ids from a string array resource. It starts the interstitial load and reloads
 * the ad each time it is closed, so a later show finds a fresh one. The interstitial can be shown
 * at once, by a single delayed attempt, or (with showOnStart) by retrying every 2 seconds until it
 * has loaded; onPause cancels both kinds of pending attempt.
 */
package com.valroro.smokeeye;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {

    /**
     * A Handler built without a looper binds to the looper of the thread that creates it, so this
     * object must be created on a thread that has one, such as the main thread.
     */
    private Handler adShow = new Handler();
    private Runnable runAd = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 2000 ms until the ad is ready, so the show requested at start
            // waits for loading instead of being dropped.
            if(interstitial!=null && interstitial.isLoaded())
                interstitial.show();
            else adShow.postDelayed(this, 2000l);
        }
    };
    private Handler adShow2 = new Handler();
    private Runnable runAd2 = new Runnable() {
        @Override
        public void run() {
            // Unlike runAd, this gives up without retrying if the ad has not loaded yet.
            if(interstitial!=null && interstitial.isLoaded())
                interstitial.show();
        }
    };

    private static final boolean enabled = true;
    public InterstitialAd interstitial = null;

    public AdmobLoader(Context context, int ad_view_id, boolean showOnStart) {

        if (enabled) {
            AdView mAdView;

            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getString(R.string.banner_inter));

            // Create ad request.
            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            final String[] testers = context.getResources().getStringArray(R.array.testersId);
            for (int i = 0; i < testers.length; i++) {
                adRequestBuilder.addTestDevice(testers[i]);
            }
            final AdRequest adRequest = adRequestBuilder.build();

            // Begin loading your interstitial.
            interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    interstitial.loadAd(adRequest);
                }
            });
            interstitial.loadAd(adRequest);

            if (showOnStart)
                adShow.postDelayed(runAd, 5000l);

            // The cast requires context to be an Activity and sits outside the try, so a plain
            // Context throws here. If the id is not in the layout, the null view fails inside the
            // try and the banner is not loaded.
            mAdView = (AdView) ((Activity)context).findViewById(ad_view_id);
            AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
            for (int i = 0; i < testers.length; i++) {
                adRequestBannerBuilder.addTestDevice(testers[i]);
            }
            AdRequest adRequestBanner = adRequestBannerBuilder.build();

            try {
                mAdView.loadAd(adRequestBanner);
            }
            catch(Exception e){
            }
        }
    }

    public void showInterstitial()
    {
        if(interstitial!=null && interstitial.isLoaded())
            interstitial.show();
    }

    public void showInterstitial(int delay)
    {
        adShow2.postDelayed(runAd2, delay);
    }

    public void onPause() {
        if (enabled) {
            adShow.removeCallbacks(runAd);
            adShow2.removeCallbacks(runAd2);
        }
    }
}
