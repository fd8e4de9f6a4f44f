/*
 * Calls each overload it uses from Trace$$ExternalSyntheticApiModelOutline0 under Robolectric and
 * checks the platform object returned against the arguments given.
 */
package com.ixvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.graphics.BlendMode;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    @Test
    public void helpersBuildTheirPlatformObjects() {
        NotificationChannel ch = Trace$$ExternalSyntheticApiModelOutline0.m("lobby", "Лобби", 3);
        assertEquals("lobby", ch.getId());
        assertEquals(0xFF112233, Trace$$ExternalSyntheticApiModelOutline0.m(0xFF112233, BlendMode.SRC).getColor());
        // This call is only checked not to throw.
        Trace$$ExternalSyntheticApiModelOutline0.m();
        AccessibilityNodeInfo.TouchDelegateInfo t = Trace$$ExternalSyntheticApiModelOutline0.m(
                Collections.singletonMap(new Region(new Rect(0, 0, 10, 10)), new View(RuntimeEnvironment.getApplication())));
        // One region is passed in, so one region is expected back.
        assertEquals(1, t.getRegionCount());
        EditorInfo e = new EditorInfo();
        Trace$$ExternalSyntheticApiModelOutline0.m(e, new String[] {"image/png"});
        assertEquals("image/png", e.contentMimeTypes[0]);
        // This result is only checked to be non-null.
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m("", getClass().getClassLoader()));
    }
}
