/*
 * Runs the real MainActivity as an interactive process. A daemon thread reads standard input into
 * a queue, and the play() loop takes one line at a time and turns it into a key event or a bridge
 * call. After each line it advances the main looper by the real time elapsed, then prints each new
 * page script and each started activity. main runs play() through JUnitCore so that Robolectric's
 * runner sets up the Android environment, and the exit status reports whether the run succeeded.
 */
package com.ixvaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: builds the real MainActivity under Robolectric and plays the page's part. Each line of
 * standard input is a JSON message for AndroidLan.post, "AndroidAds.showRewarded",
 * "AndroidAds.openLink URL", "back" or "quit". Every script handed to the WebView and every
 * activity started is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.PageWebView.class)
public class Play {

    /** Keeps every script handed to the WebView; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the shadow's own handling, so the list keeps every call in call
            // order.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static WebView view(MainActivity a) {
        // The WebView is expected to be the first child of the activity's content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static PageWebView page(MainActivity a) { return Shadow.extract(view(a)); }

    /** Calls a bridge method as the page's JavaScript would. */
    static void call(MainActivity a, String bridge, String method, String... args) throws Exception {
        Object o = page(a).getJavascriptInterface(bridge);
        // Only public methods that take no arguments or a single String are found, and the one
        // argument, if given, is passed as that String.
        Method m = o.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Lets invoke reach the method even when the bridge object's class is not public.
        m.setAccessible(true);
        m.invoke(o, (Object[]) args);
    }

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Play.class);
        // Failure traces go to standard error, and the exit status is 0 only when the run
        // succeeded.
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Writes UTF-8 straight to the process's standard output with autoflush, so Cyrillic text
        // comes through intact and each line leaves at once.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String l; (l = in.readLine()) != null; ) lines.add(l.trim());
            } catch (Exception ignored) { }
            // End of input or a read error becomes quit, which ends the loop.
            lines.add("quit");
        });
        // A daemon thread, so a readLine still blocked on input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageWebView page = page(a);
        out.println("loadUrl " + page.getLastLoadedUrl());
        int printed = 0;
        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            // When no input arrives within 50 ms, the loop still makes one pass, so the looper
            // keeps advancing and output keeps flowing while the user is idle.
            if (line == null) line = "";
            if ("quit".equals(line)) break;
            if ("back".equals(line)) {
                // A full press, key down then key up, as a device's back key gives.
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if ("AndroidAds.showRewarded".equals(line)) call(a, "AndroidAds", "showRewarded");
            else if (line.startsWith("AndroidAds.openLink")) call(a, "AndroidAds", "openLink", line.substring(19).trim());
            else if (line.startsWith("{")) call(a, "AndroidLan", "post", line);
            else if (line.length() > 0) out.println("? " + line);
            // The main looper runs what fell due meanwhile: ad loads, LanServer's events.
            long now = System.nanoTime();
            // Idling by the real elapsed time keeps the ad stub's one-second load about one real
            // second long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            while (printed < page.scripts.size()) out.println(page.scripts.get(printed++));
            // Drains each activity started since the last pass.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) out.println("startActivity " + i.getAction() + " " + i.getDataString());
            // A finishing activity, for example after back with no page history left, ends the
            // session.
            if (a.isFinishing()) { out.println("activity finished"); break; }
        }
    }
}
