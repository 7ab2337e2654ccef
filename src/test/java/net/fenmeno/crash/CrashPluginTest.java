/*
 * Robolectric tests of the crash feature as the page sees it: each test launches the activity,
 * drives the Crash plugin through Page.call, and checks reports on disk, the app's own provider
 * and two fake sibling providers. Several tests first kill the renderer, which relaunches the
 * activity and leaves one renderer report to work with.
 */
package net.fenmeno.crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fenmeno.giflay.MainActivity;
import net.fenmeno.giflay.Page;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CrashPluginTest {
    private static final String ME = "net.fenmeno.giflay";
    private static final String SIBLING = "net.fenmeno.other";
    private MainActivity a;
    /**
     * Every uri the fake sibling providers were asked to delete, in order.
     */
    private final List<Uri> siblingDeleted = new ArrayList<>();

    /** A sibling app's crash-reports provider, with one report. */
    private ContentProvider sibling(String pkg) {
        return new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {"id", "kind", "title", "time", "text"});
                // The single row names its package, so a test can tell whose report it got.
                c.addRow(new Object[] {"r1", "crash", "Boom in " + pkg, 5L, "trace of " + pkg});
                return c;
            }
            @Override public int delete(Uri uri, String s, String[] a) { siblingDeleted.add(uri); return 1; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
    }

    @Before
    public void start() {
        ShadowContentResolver.registerProviderInternal(SIBLING + ".crashreports", sibling(SIBLING));
        // This provider sits under a package that is not a sibling; collect must leave its row out
        // even when asked for it.
        ShadowContentResolver.registerProviderInternal("com.other.app.crashreports", sibling("com.other.app"));
        a = Page.launch(Page.launcher()).get();
    }

    private JSObject call(String method, JSObject options) throws Exception {
        JSObject r = Page.call(a, "Crash", method, options);
        // Flattens the plugin reply: data (or an empty object) on success, otherwise an object
        // holding only the error message under error.
        return r.getBoolean("success") ? r.optJSONObject("data") == null ? new JSObject() : r.getJSObject("data")
            : new JSObject().put("error", r.getJSObject("error").getString("message"));
    }

    // The renderer dies; the app relaunches itself with a new page.
    private Intent renderProcessGone() {
        WebView wv = a.getBridge().getWebView();
        // didCrash false with priority 1 is the killed case; the client must report the event as
        // handled.
        assertTrue(shadowOf(wv).getWebViewClient().onRenderProcessGone(wv, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 1; }
        }));
        assertTrue(a.isFinishing());
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        // From here a is the relaunched activity, so later calls reach the new page.
        a = Page.launch(relaunch).get();
        return relaunch;
    }

    @Test
    public void loadHooksCrashesAndRelaunchesWhenTheRendererDies() throws Exception {
        // The hook is the nested class, whose name CrashCapture$Hook starts with the outer class
        // name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashCapture.class.getName()));
        Intent relaunch = renderProcessGone();
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        // Masking keeps only the two task flags and requires both to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
            relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        JSONArray reports = call("list", new JSObject()).getJSONArray("reports");
        assertEquals("renderer", reports.getJSONObject(0).getString("kind"));
        // The killed wording, since the fake detail says didCrash is false.
        assertEquals("WebView renderer was killed", reports.getJSONObject(0).getString("title"));
    }

    @Test
    public void testCrashBecomesAScrubbedReportWithTheCrumbs() throws Exception {
        // Without the confirm value the plugin refuses with the error no.
        assertEquals("no", call("testCrash", new JSObject()).getString("error"));
        call("crumb", new JSObject().put("level", "warn").put("msg", "decoding frame 3"));
        assertNull(call("testCrash", new JSObject().put("confirm", "factory-test")).optString("error", null));
        try {
            // The crash is posted to the main looper; idling 300 ms of app time runs it and it
            // escapes as a RuntimeException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            fail("no crash");
        } catch (RuntimeException crash) {
            // What the runtime does with an exception that leaves the main thread's looper.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        JSONArray list = call("list", new JSObject()).getJSONArray("reports");
        assertEquals(1, list.length());
        JSObject row = JSObject.fromJSONObject(list.getJSONObject(0));
        assertEquals("crash", row.getString("kind"));
        // The message's URL, e-mail address and path appear only as placeholders in the title.
        assertEquals("java.lang.RuntimeException: Factory test crash (on purpose) <url> <email> <path>", row.getString("title"));
        assertEquals(ME, row.getString("package"));
        assertEquals("Giflay", row.getString("app"));
        String text = call("read", new JSObject().put("id", row.getString("id"))).getString("text");
        // The text keeps the crumb sent earlier and the stack frames of the plugin that threw.
        assertTrue(text, text.contains("[warn] decoding frame 3") && text.contains("CrashPlugin"));
        // Fragments of the message that scrubbing must have removed from the full text.
        for (String leak : new String[] {"example.com", "secret", "owner@", "/storage", "me.png"})
            assertFalse(leak, text.contains(leak));
    }

    @Test
    public void pendingUntilMarkedSeen() throws Exception {
        renderProcessGone();
        JSObject p = call("pending", new JSObject());
        assertEquals("Giflay", p.getString("app"));
        assertEquals(1, p.getJSONArray("reports").length());
        call("markSeen", new JSObject());
        // markSeen empties pending but leaves the report itself in list.
        assertEquals(0, call("pending", new JSObject()).getJSONArray("reports").length());
        assertEquals(1, call("list", new JSObject()).getJSONArray("reports").length());
    }

    @Test
    public void readAndRemoveOwnOrASiblingsReports() throws Exception {
        renderProcessGone();
        String id = call("list", new JSObject()).getJSONArray("reports").getJSONObject(0).getString("id");
        // Siblings read this app's reports through its provider.
        try (Cursor c = a.getContentResolver().query(Uri.parse("content://" + ME + ".crashreports/reports"), null, null, null, null)) {
            // The provider's first row is the same report the plugin listed, with the renderer
            // body in its text.
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getString(c.getColumnIndexOrThrow("id")));
            assertTrue(c.getString(c.getColumnIndexOrThrow("text")).contains("Renderer priority at exit: 1"));
        }
        assertTrue(call("read", new JSObject().put("id", id)).getString("text").contains("Renderer crashed: false"));
        call("remove", new JSObject().put("id", id));
        assertEquals("That report is gone", call("read", new JSObject().put("id", id)).getString("error"));
        // A path-like id fails the id check and reads as a missing report, so nothing outside the
        // reports directory is reachable.
        assertEquals("That report is gone", call("read", new JSObject().put("id", "../shared_prefs/net.fenmeno.crash")).getString("error"));

        JSObject theirs = call("read", new JSObject().put("package", SIBLING).put("id", "r1"));
        assertEquals("trace of " + SIBLING, theirs.getString("text"));
        // The fake answers every query with row r1, so this shows the plugin won't pass that row
        // off as r2.
        assertEquals("That report is gone", call("read", new JSObject().put("package", SIBLING).put("id", "r2")).getString("error"));
        call("remove", new JSObject().put("package", SIBLING).put("id", "r1"));
        // Removing a sibling's report goes to its provider as reports/<id>.
        assertEquals(Uri.parse("content://" + SIBLING + ".crashreports/reports/r1"), siblingDeleted.get(0));
    }

    @Test
    public void collectGathersOwnAndSiblingReportsOnly() throws Exception {
        renderProcessGone();
        JSArray pkgs = new JSArray();
        pkgs.put(SIBLING);
        pkgs.put("com.other.app");
        JSONArray all = call("collect", new JSObject().put("packages", pkgs)).getJSONArray("reports");
        // Two rows, the sibling's and the app's own renderer report, with the sibling's first.
        assertEquals(2, all.length());
        assertEquals("Boom in " + SIBLING, all.getJSONObject(0).getString("title"));
        assertEquals(ME, all.getJSONObject(1).getString("package"));
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        call("share", new JSObject().put("text", "report text"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the text and a fixed subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("report text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
