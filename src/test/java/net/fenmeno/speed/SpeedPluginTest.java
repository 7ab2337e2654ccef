/*
 * Checks the Speed plugin through the path the page uses: each test launches MainActivity, posts
 * calls with Page.call, and reads the data object from the reply. fullyDrawn must record one value
 * and keep it. info reports the device, the build and the start timings. share opens a chooser
 * that wraps a send intent.
 */
package net.fenmeno.speed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;

import net.fenmeno.giflay.MainActivity;
import net.fenmeno.giflay.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedPluginTest {

    /**
     * Fails with the full reply text when success is false. Returns null when the reply has no
     * data object, so callers that chain getLong would throw.
     */
    private static JSObject call(MainActivity a, String method, JSObject options) throws Exception {
        JSObject r = Page.call(a, "Speed", method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data") == null ? null : r.getJSObject("data");
    }

    @Test
    public void fullyDrawnKeepsItsFirstValue() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        long first = call(a, "fullyDrawn", new JSObject()).getLong("msSinceProcessStart");
        assertTrue(first >= 0);
        // Moves the main looper clock forward 5 seconds, so a value recomputed on the second call
        // would differ from the first.
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(first, call(a, "fullyDrawn", new JSObject()).getLong("msSinceProcessStart"));
        // info reports the same kept value under start.
        assertEquals(first, call(a, "info", new JSObject()).getJSObject("start").getLong("processToFullyDrawnMs"));
    }

    @Test
    public void infoAnswersDeviceMemoryAndStart() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        JSObject r = call(a, "info", new JSObject());
        assertEquals(Build.MODEL, r.getString("model"));
        assertEquals(35, r.getInt("sdk"));
        assertEquals("1.0", r.getString("appVersion"));
        // Matches the versionName that Page.launch registers.
        assertEquals("140.0.0.0", r.getString("webview"));
        assertTrue(r.has("ramTotalMB") && r.has("batterySaver"));
        JSObject start = r.getJSObject("start");
        assertTrue(start.getString("kind").matches("cold|warm"));
        assertTrue(start.getLong("processToPluginMs") >= 0);
        // -1 because fullyDrawn has not been called since this launch.
        assertEquals(-1, start.getLong("processToFullyDrawnMs"));
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        call(a, "share", new JSObject().put("text", "cold start 850 ms"));
        // Returns the chooser intent the share call started.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cold start 850 ms", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Speed report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
