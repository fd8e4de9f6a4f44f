/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only what MainActivity uses. */
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private RewardedAdEventListener listener;

    RewardedAd() { }

    public void setAdEventListener(RewardedAdEventListener listener) { this.listener = listener; }

    /** Plays what a watched ad gives, in order: shown, impression, rewarded, dismissed. */
    public void show(Activity activity) {
        if (listener == null) return;
        if (activity.isFinishing()) { listener.onAdFailedToShow(new AdError("Activity is finishing")); return; }
        listener.onAdShown();
        listener.onAdImpression(new ImpressionData());
        listener.onRewarded(new Reward());
        listener.onAdDismissed();
    }
}
