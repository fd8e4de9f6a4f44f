/*
 * Hosts the game as a local HTML page in a full-screen WebView and links it to two native services
 * through JavaScript bridges. Commands the page posts to AndroidLan are parsed as JSON and routed
 * to LanServer. LanServer's events come back through the Sink, are moved to the UI thread and are
 * delivered by calling window.onLanMessage, with the JSON pasted in as an object literal.
 * AndroidAds lets the page request a rewarded ad or open a link, and ad outcomes return through
 * window.onAdReward and window.onAdFail. One rewarded ad is kept loaded, and another is requested
 * after a dismissal or a failure to show.
 */
package com.ixvaria.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.json.JSONObject;

/**
 * Оболочка игры: грузит игру из assets, показывает Яндекс.Рекламу (вознаграждения)
 * и предоставляет JS мостик для LAN-сервера на телефоне.
 * Игра живёт в assets/index.html.
 */
public class MainActivity extends Activity {

    /** AdUnitId из кабинета Яндекс.Реклама (тип «Вознаграждение»). */
    private static final String AD_UNIT = "YOUR_AD_UNIT_ID";

    private WebView view;
    private RewardedAdLoader loader;
    /**
     * Non-null only while a loaded ad is ready. It is cleared on dismissal or load failure, and
     * showRewarded() uses null to choose between showing and reloading.
     */
    private RewardedAd rewarded;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // полный экран, экран не гаснет
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view = new WebView(this);
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);     // без кэша
        // Lets the page start audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);

        /* LAN-хост: сервер на телефоне связывает WebView с локалкой. */
        LanServer.init(new LanServer.Sink() {
            // LanServer calls this from network threads, so the script is posted to the UI thread.
            // json must be valid JSON text, because it is inserted into the script unchanged.
            public void send(final String json) {
                runOnUiThread(new Runnable() {
                    public void run() { js("window.onLanMessage(" + json + ")"); }
                });
            }
        });
        // The page calls this on a WebView background thread, so LanServer work started here runs
        // off the UI thread. A nick field in any command updates the name first, so start and join
        // already use it. Malformed JSON and unknown commands are ignored.
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void post(String json) {
                try {
                    JSONObject m = new JSONObject(json);
                    String cmd = m.optString("cmd", "");
                    if (m.has("nick")) LanServer.setNick(m.optString("nick", ""));
                    if ("lanInfo".equals(cmd)) {
                        LanServer.start();                    // IP → сразу, сервер — в фоне
                    } else if ("lanJoin".equals(cmd)) {
                        // The port falls back to the configured LAN port when absent.
                        LanServer.join(m.optString("host", ""), m.optInt("port", LanServer.port));
                    } else if ("lanSettings".equals(cmd)) {
                        LanServer.setSettings(m.optString("map", "waste"), m.optInt("bots", 8));
                    } else if ("lanStart".equals(cmd)) {      // хост запустил матч
                        LanServer.startMatch();
                    } else if ("result".equals(cmd)) {
                        LanServer.result(m.optInt("place", 0), m.optInt("territory", 0), m.optInt("elapsed", 0));
                    } else if ("relay".equals(cmd)) {
                        LanServer.relay(m.optString("data", null));
                    } else if ("vote".equals(cmd) || "select".equals(cmd) || "room".equals(cmd)) {
                        LanServer.vote(m.optString("map", ""));
                    } else if ("ping".equals(cmd)) {
                        LanServer.ping(m.optLong("ts", 0));
                    }
                } catch (Exception ignored) { }
            }
        }, "AndroidLan");
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showRewarded() {
                // Bridge calls arrive off the UI thread, so showing the ad and calling back into
                // the page are posted to it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // With nothing loaded, the page is told and a new load begins, so a later
                        // request may succeed.
                        if (rewarded != null) rewarded.show(MainActivity.this);
                        else { js("window.onAdFail('Реклама ещё не загружена')"); loadRewarded(); }
                    }
                });
            }
            @JavascriptInterface
            public void openLink(final String url) {
                // Null or empty URLs are dropped. Any other URL goes to the system as a VIEW
                // intent, and an exception from startActivity, such as no app able to open it, is
                // swallowed.
                if (url == null || url.length() == 0) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                        catch (Exception ignored) { }
                    }
                });
            }
        }, "AndroidAds");

        view.setBackgroundColor(0xFF080A10);          // тёмный фон до отрисовки игры
        view.setWebViewClient(new WebViewClient());   // всё остаётся внутри WebView
        view.loadUrl("file:///android_asset/index.html");
        setContentView(view);
        hideBars();
        // The first ad request is made at startup, so an ad can be ready when the page first asks.
        loadRewarded();
    }

    /* ===================== JS ↔ Android ===================== */

    private void js(String script) {
        // Any exception is swallowed. The result callback is null, so whatever the script returns
        // is discarded.
        try { view.evaluateJavascript(script, null); } catch (Exception ignored) { }
    }

    /* ===================== Реклама за вознаграждение ===================== */

    private void loadRewarded() {
        try {
            // A new loader is created for every load and replaces the previous one.
            loader = new RewardedAdLoader(this);
            loader.loadAd(new AdRequest.Builder(AD_UNIT).build(), new RewardedAdLoadListener() {
                public void onAdLoaded(RewardedAd ad) {
                    rewarded = ad;
                    rewarded.setAdEventListener(new RewardedAdEventListener() {
                        public void onAdShown() { }
                        public void onAdFailedToShow(AdError e) {
                            String why = e == null ? "не удалось показать" : e.getDescription();
                            // Apostrophes become spaces because the text is placed inside a
                            // single-quoted JavaScript string.
                            js("window.onAdFail('" + why.replace("'", " ") + "')");
                            loadRewarded();
                        }
                        // Dismissal clears the used ad and requests the next one; onRewarded may
                        // already have fired for it.
                        public void onAdDismissed() { rewarded = null; loadRewarded(); }
                        public void onAdClicked() { }
                        public void onAdImpression(ImpressionData d) { }
                        public void onRewarded(Reward r) { js("window.onAdReward()"); }
                    });
                }
                // A load failure does not retry by itself; the next showRewarded() call starts a
                // new load.
                public void onAdFailedToLoad(AdRequestError e) {
                    String why = e == null ? "нет рекламы" : e.getDescription();
                    js("window.onAdFail('" + why.replace("'", " ") + "')");
                    rewarded = null;
                }
            });
        } catch (Exception e) {
            // Covers the SDK failing to construct or start a load; only the exception's class name
            // reaches the page.
            js("window.onAdFail('SDK рекламы недоступен: " + e.getClass().getSimpleName() + "')");
        }
    }

    /* ===================== Прочее ===================== */

    private void hideBars() {
        // Immersive sticky mode hides the status and navigation bars, and a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied whenever focus returns, for instance after an ad or a dialog.
        if (hasFocus) hideBars();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history; only when there is none does the activity
        // handle it itself.
        if (view != null && view.canGoBack()) view.goBack();
        else super.onBackPressed();
    }
}
