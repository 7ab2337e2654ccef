/*
 * Robolectric tests of the GiflayShortcut plugin: recent and pin must create shortcuts whose id
 * and label are made from the preset and whose intent reopens MainActivity with the raw preset,
 * and pin must say when the launcher can't pin.
 */
package net.fenmeno.giflay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiflayShortcutPluginTest {

    @Test
    public void recentPushesAShortcutThatOpensThePreset() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        JSObject r = Page.call(a, "GiflayShortcut", "recent",
            new JSObject().put("preset", " cat dance #1").put("label", "Cat 🐱 #1"));
        assertTrue(r.getBoolean("success"));
        // A preset of only an emoji succeeds but adds no shortcut, so the count below stays one.
        assertTrue(Page.call(a, "GiflayShortcut", "recent", new JSObject().put("preset", "🐱")).getBoolean("success"));

        List<ShortcutInfo> all = a.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, all.size());
        ShortcutInfo s = all.get(0);
        // Spaces and # each become an underscore in the id: " cat dance #1" gives
        // preset-_cat_dance__1.
        assertEquals("preset-_cat_dance__1", s.getId());
        // The label drops the emoji and the #, keeping both spaces: Cat  1.
        assertEquals("Cat  1", s.getShortLabel().toString());
        Intent open = s.getIntent();
        assertEquals("net.fenmeno.giflay.OPEN_PRESET", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(" cat dance #1", open.getStringExtra("net.fenmeno.giflay.PRESET"));
    }

    @Test
    public void pinAsksTheLauncherWhereItCan() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        JSObject r = Page.call(a, "GiflayShortcut", "pin", new JSObject().put("preset", "Wavé"));
        assertTrue(r.getJSObject("data").getBoolean("ok"));
        // é also becomes an underscore in the id, while the intent extra keeps Wavé.
        assertEquals("preset-Wav_", sm.getPinnedShortcuts().get(0).getId());
        assertEquals("Wavé", sm.getPinnedShortcuts().get(0).getIntent().getStringExtra("net.fenmeno.giflay.PRESET"));

        r = Page.call(a, "GiflayShortcut", "pin", new JSObject().put("preset", "#"));
        // A preset with no usable characters is refused with an error.
        assertEquals("no animation", r.getJSObject("error").getString("message"));

        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        r = Page.call(a, "GiflayShortcut", "pin", new JSObject().put("preset", "Wave")).getJSObject("data");
        assertFalse(r.getBoolean("ok"));
        // Without pin support the call still succeeds, with ok false and a reason.
        assertEquals("This home screen can't pin shortcuts.", r.getString("why"));
    }
}
