/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only what MainActivity uses. */
package com.yandex.mobile.ads.common;

public class AdRequest {
    final String adUnitId;

    private AdRequest(String adUnitId) { this.adUnitId = adUnitId; }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) { this.adUnitId = adUnitId; }

        public AdRequest build() { return new AdRequest(adUnitId); }
    }
}
