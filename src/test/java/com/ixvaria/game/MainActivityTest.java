/*
 * Launches the real MainActivity under Robolectric, with PageWebView recording each script the
 * activity runs in the page. It checks the launch setup, the rewarded-ad cycle, opening links,
 * back navigation, hiding the bars and the LAN bridge. Time moves only when the main looper is
 * idled, and that is where the stub ad loader answers after its one-second load. A test therefore
 * decides whether an ad is ready by how long it idles before tapping.
 */
package com.ixvaria.game;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.PageWebView.class)
public class MainActivityTest {
    /**
     * The exact system UI flags the activity is expected to set for hidden, sticky-immersive bars.
     */
    static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    MainActivity a;
    Play.PageWebView page;

    @Before
    public void launch() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Play.page(a);
    }

    String lastScript() { return page.scripts.get(page.scripts.size() - 1); }

    /**
     * Advances the main looper's clock and runs each delayed task that falls due, such as a
     * pending ad load.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void tapAd(long afterMs) throws Exception {
        idle(afterMs);
        Play.call(a, "AndroidAds", "showRewarded");
    }

    @Test
    public void launchShowsTheGameFullScreenWithBridgesAndAnAdLoading() throws Exception {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        a.getAssets().open("index.html").close();
        assertTrue(Play.view(a).getSettings().getJavaScriptEnabled());
        assertNotNull(page.getJavascriptInterface("AndroidLan"));
        assertNotNull(page.getJavascriptInterface("AndroidAds"));
        int flags = a.getWindow().getAttributes().flags;
        // Masked so that only these two flags are compared; other window flags may also be set.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertEquals(BARS_HIDDEN, a.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
        assertNotNull(a.getDrawable(R.mipmap.ic_launcher));
        // Two seconds covers the stub's one-second load, so the ad is ready and tapping it
        // rewards.
        tapAd(2000);
        assertEquals("window.onAdReward()", lastScript());
    }

    @Test
    public void rewardedAdFailsUntilLoadedThenRewardsAndLoadsTheNext() throws Exception {
        tapAd(0);
        assertEquals("window.onAdFail('Реклама ещё не загружена')", lastScript());
        tapAd(2000);
        assertEquals("window.onAdReward()", lastScript());
        // Showing the ad uses it up; the next one needs another load, so an immediate tap fails
        // again.
        tapAd(0);
        assertEquals("window.onAdFail('Реклама ещё не загружена')", lastScript());
        tapAd(2000);
        assertEquals("window.onAdReward()", lastScript());
    }

    @Test
    public void adShowAndLoadFailuresReachThePage() throws Exception {
        idle(2000);
        // With the network gone and the activity finishing, the stub's show fails, and the next
        // load fails for lack of network once the looper is idled again.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.finish();
        tapAd(0);
        assertEquals("window.onAdFail('Activity is finishing')", lastScript());
        idle(2000);
        assertEquals("window.onAdFail('No network connection')", lastScript());
    }

    @Test
    public void openLinkStartsAViewIntentUnlessTheUrlIsEmpty() throws Exception {
        Play.call(a, "AndroidAds", "openLink", "https://example.org/rules");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/rules", i.getDataString());
        Play.call(a, "AndroidAds", "openLink", "");
        // An empty URL starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        page.pushEntryToHistory("file:///android_asset/index.html");
        page.pushEntryToHistory("file:///android_asset/index.html#match");
        // With two history entries, back steps the WebView back; once the WebView can no longer go
        // back, back finishes the activity.
        a.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void regainedFocusHidesTheBarsAgain() {
        View decor = a.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the flags alone; only regaining focus applies them again.
        a.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        a.onWindowFocusChanged(true);
        assertEquals(BARS_HIDDEN, decor.getSystemUiVisibility());
    }

    @Test
    public void lanBridgeSetsTheNickAndAnswersThePage() throws Exception {
        Play.call(a, "AndroidLan", "post", "{\"cmd\":\"vote\",\"map\":\"waste\",\"nick\":\"Аня\"}");
        assertEquals("Аня", LanServer.nick);
        // No link is open, so the vote is answered in the page through window.onLanMessage with
        // the no-connection error.
        assertEquals("window.onLanMessage({\"type\":\"lanError\",\"reason\":\"нет связи с сервером\"})", lastScript());
    }
}
