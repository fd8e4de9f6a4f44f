package androidx.tracing;

import android.app.NotificationChannel;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

/**
 * Each overload touches a platform API missing on older Android releases, so callers must check
 * Build.VERSION.SDK_INT first.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * NotificationChannel needs API 26.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * BlendModeColorFilter needs API 29.
     */
    public static /* synthetic */ BlendModeColorFilter m(int i, BlendMode blendMode) {
        return new BlendModeColorFilter(i, blendMode);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    /**
     * DelegateLastClassLoader needs API 27 and looks in its own path before the parent.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }
}
