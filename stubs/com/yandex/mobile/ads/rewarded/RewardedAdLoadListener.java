/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only what MainActivity uses. */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdLoadListener {
    void onAdLoaded(RewardedAd ad);
    void onAdFailedToLoad(AdRequestError error);
}
