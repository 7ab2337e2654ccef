/*
 * Robolectric tests of MainActivity's link to the page: Page records the scripts the activity
 * evaluates and Page.answer sets what each returns, so tests check which events reach the page,
 * how shared files and shortcut presets are passed, and how Back is decided. waitFor advances the
 * main looper until an event shows up.
 */
package net.fenmeno.giflay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PKG = "net.fenmeno.giflay";

    private static List<String> dispatched(String event) {
        List<String> out = new ArrayList<>();
        // A script counts when it contains the event name in single quotes.
        for (String s : Page.scripts) if (s.contains("'" + event + "'")) out.add(s);
        return out;
    }

    // Advances the main looper's clock until the event has been dispatched (or 10 s of app time).
    private static List<String> waitFor(String event) {
        for (int i = 0; i < 100 && dispatched(event).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives background threads time between clock steps.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A further second after the first hit lets retries or duplicates show up before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dispatched(event);
    }

    @Test
    public void startsWithAllSixPluginsLoaded() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        for (String name : Start.PLUGINS) assertNotNull(name, a.getBridge().getPlugin(name));
        // GiflayLibrary declares no methods, so this exercises the permissions check the bridge's
        // Plugin base class supplies.
        JSObject r = Page.call(a, "GiflayLibrary", "checkPermissions", new JSObject());
        assertTrue(r.toString(), r.getBoolean("success"));
    }

    @Test
    public void presetShortcutOpensThePresetOnceThePageIsReady() {
        Intent open = new Intent("net.fenmeno.giflay.OPEN_PRESET").setClassName(PKG, PKG + ".MainActivity")
            .putExtra("net.fenmeno.giflay.PRESET", "Cat's dance");
        ActivityController<MainActivity> c = Page.launch(open);
        AtomicInteger tries = new AtomicInteger();
        // The page is not ready for the first try, then takes the preset.
        Page.answer = s -> tries.incrementAndGet() == 1 ? "\"wait\"" : "\"ok\"";
        List<String> sent = waitFor("giflay:open-preset");
        assertEquals(2, sent.size());
        // Two sends in all; the apostrophe is dropped from the preset, and the shortcut path asks
        // for pick:true.
        assertTrue(sent.get(1).contains("preset:'Cats dance',pick:true"));

        Page.scripts.clear();
        c.newIntent(new Intent(open).putExtra("net.fenmeno.giflay.PRESET", "Wave"));
        // A new intent to the running activity dispatches once.
        assertEquals(1, waitFor("giflay:open-preset").size());
        assertTrue(dispatched("giflay:open-preset").get(0).contains("preset:'Wave'"));

        Page.scripts.clear();
        c.newIntent(new Intent(open).putExtra("net.fenmeno.giflay.PRESET", "<script>"));
        // A preset like <script> is never dispatched.
        assertTrue(waitFor("giflay:open-preset").isEmpty());
    }

    @Test
    public void sharedFilesReachThePageWithTheirMode() throws Exception {
        String[][] cases = {
            // target class, type, preset, expected mode, expected mime
            {".MainActivity", "image/png", null, "cutout", "image/png"},
            {".MainActivity", "video/mp4", "Party", "gif", "video/mp4"},
            {".MakeGif", "application/x-zip-compressed", null, "gif", "application/zip"},
            {".MakeSticker", "image/webp", "Party", "sticker", "image/webp"},
        };
        // The alias activity sets the mode (MakeGif gives gif, MakeSticker sticker); through
        // MainActivity the type decides, image to cutout and video to gif, and the zip type is
        // reported as application/zip.
        for (String[] k : cases) {
            byte[] bytes = ("picture for " + k[0] + k[1]).getBytes(StandardCharsets.UTF_8);
            Uri uri = Uri.parse("content://media/shared/" + k[1].replace('/', '-'));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            Intent send = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName(PKG, PKG + k[0]))
                .setType(k[1]).putExtra(Intent.EXTRA_STREAM, uri).putExtra("preset", k[2]);
            Page.launch(send);
            Page.answer = s -> "\"ok\"";
            List<String> sent = waitFor("giflay:shared-image");
            assertEquals(k[0] + k[1], 1, sent.size());
            Matcher m = Pattern.compile("path:'([^']*)',mime:'([^']*)',mode:'([^']*)',preset:'([^']*)'").matcher(sent.get(0));
            assertTrue(sent.get(0), m.find());
            // The page gets a path to a copy of the shared bytes, checked byte for byte.
            assertArrayEquals(bytes, Files.readAllBytes(Paths.get(m.group(1))));
            assertEquals(k[4], m.group(2));
            assertEquals(k[3], m.group(3));
            // No preset extra arrives as an empty preset.
            assertEquals(k[2] == null ? "" : k[2], m.group(4));
        }
    }

    @Test
    public void backAsksThePageAndLeavesOnlyOnExit() {
        MainActivity a = Page.launch(Page.launcher()).get();
        // The page answers stay to the Back script; other scripts get null.
        Page.answer = s -> s.contains("giflayBack") ? "\"stay\"" : null;
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(a).isTaskMovedToBack());

        Page.answer = s -> s.contains("giflayBack") ? "\"exit\"" : null;
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the exit answer moves the task to the back.
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void giflayBackLeavesTheApp() throws Exception {
        MainActivity a = Page.launch(Page.launcher()).get();
        JSObject r = Page.call(a, "GiflayBack", "exit", new JSObject());
        assertTrue(r.toString(), r.getBoolean("success"));
        // The plugin call leaves the app the same way, moving the task to the back.
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
