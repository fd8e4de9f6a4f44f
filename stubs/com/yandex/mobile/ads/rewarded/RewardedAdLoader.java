/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only what MainActivity uses. */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAdLoader {
    /** How long a load takes, as a network request would. */
    static final long LOAD_MS = 1000;
    private final Context context;

    public RewardedAdLoader(Context context) { this.context = context; }

    /** Answers on the main looper after LOAD_MS: an ad, or a failure when there is no network. */
    @SuppressWarnings("deprecation")
    public void loadAd(AdRequest request, final RewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
                if (net != null && net.isConnected()) listener.onAdLoaded(new RewardedAd());
                else listener.onAdFailedToLoad(new AdRequestError("No network connection"));
            }
        }, LOAD_MS);
    }
}
