/*
 * Static overloads, all named m, each wrap one Android framework constructor or field assignment.
 * They create a notification channel, blend-mode color filter, touch-delegate info or
 * delegate-last class loader, or set content MIME types, each in a single call; they share no
 * state and need no call order.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static BlendModeColorFilter m(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }

    /**
     * Takes no arguments and has an empty body, so calling it has no effect.
     */
    public static void m() {
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static void m(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array reference itself, so later changes to that array show through
        // the editor info.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }
}
