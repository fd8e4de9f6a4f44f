/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only what MainActivity uses. */
package com.yandex.mobile.ads.common;

public class ImpressionData { }
