/*
 * Robolectric tests of the GiflayModels plugin against a local HTTP server: each test points the
 * giflay.models.origin property at the server, swaps what serve answers, and checks status,
 * remove, download and the two import paths through the system picker. The fake model files are
 * zero bytes of the expected size, so they pass size checks and always fail the checksum, which
 * lets the tests see that nothing unverified is installed.
 */
package net.fenmeno.giflay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class GiflayModelsPluginTest {
    /**
     * The size status reports for sam-dec; fakes of this length are caught by the checksum, one
     * byte more by the size check.
     */
    private static final long SAM_DEC = 8942627L;
    private HttpServer server;
    /**
     * Swapped by the tests between calls while server threads read it, hence volatile.
     */
    private volatile HttpHandler serve;
    private MainActivity a;

    /** A stream of n zero bytes: a file of a model's size that is not the model. */
    private static InputStream zeros(long n) {
        return new ByteArrayInputStream(new byte[(int) n]);
    }

    /** The server answers with n zero bytes; the app may hang up early. */
    private static HttpHandler servesZeros(long n) {
        return ex -> {
            ex.sendResponseHeaders(200, n);
            // The app may close the connection early, e.g. once a file is too big; the write error
            // is ignored so the handler ends quietly.
            try (OutputStream out = ex.getResponseBody()) { zeros(n).transferTo(out); }
            catch (java.io.IOException closedByTheApp) {}
        };
    }

    @Before
    public void serveModelsOnThisMachine() throws Exception {
        // Port 0 on loopback picks a free port, read back when building the origin.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request goes to whatever serve holds at that moment, so one server covers all test
        // steps.
        server.createContext("/", ex -> serve.handle(ex));
        server.start();
        System.setProperty("giflay.models.origin",
            "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());
        a = Page.launch(Page.launcher()).get();
    }

    @After
    public void stop() {
        server.stop(0);
        // Cleared so later tests don't inherit this origin.
        System.clearProperty("giflay.models.origin");
    }

    private JSObject call(String method, String name) {
        return Page.call(a, "GiflayModels", method, new JSObject().put("name", name));
    }

    private static String error(JSObject r) throws Exception {
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSObject("error").getString("message");
    }

    private File installed() {
        return new File(a.getFilesDir(), "models/giflay-sam2t-dec-int8-v1.onnx");
    }

    @Test
    public void statusAndRemoveFollowTheInstalledFile() throws Exception {
        // Names outside the known models, including a null name, fail with unknown model.
        assertEquals("unknown model", error(call("status", "sam")));
        assertEquals("unknown model", error(call("remove", null)));
        JSObject s = call("status", "sam-dec").getJSObject("data");
        assertFalse(s.getBoolean("installed"));
        assertEquals(SAM_DEC, s.getLong("size"));
        assertEquals(installed().getAbsolutePath(), s.getString("path"));

        // A file of the right length counts as installed; status doesn't read its contents.
        try (RandomAccessFile f = new RandomAccessFile(installed(), "rw")) { f.setLength(SAM_DEC); }
        assertTrue(call("status", "sam-dec").getJSObject("data").getBoolean("installed"));
        assertTrue(call("remove", "sam-dec").getBoolean("success"));
        assertFalse(installed().exists());
        assertFalse(call("status", "sam-dec").getJSObject("data").getBoolean("installed"));
    }

    @Test
    public void downloadChecksTheFileBeforeInstalling() throws Exception {
        assertEquals("unknown model", error(call("download", "nope")));

        // -1 means no body, so the download sees a bare 404.
        serve = ex -> { ex.sendResponseHeaders(404, -1); ex.close(); };
        assertEquals("download failed (HTTP 404)", error(call("download", "sam-dec")));

        List<String> asked = new java.util.ArrayList<>();
        serve = ex -> { asked.add(ex.getRequestURI().getPath()); servesZeros(SAM_DEC).handle(ex); };
        String events = Page.post(a, "GiflayModels", "addListener", new JSObject().put("eventName", "modelProgress"));
        assertEquals("that isn't the right model file (checksum doesn't match)", error(call("download", "sam-dec")));
        // Exactly one request, for the model's file under /downloads.
        assertEquals(List.of("/downloads/giflay-sam2t-dec-int8-v1.onnx"), asked);
        List<JSObject> progress = Page.answers(events);
        // Fifteen modelProgress events arrive, and the last one's done count stays below the
        // total.
        assertEquals(15, progress.size());
        JSObject last = progress.get(14).getJSObject("data");
        assertEquals("sam-dec", last.getString("name"));
        assertEquals(SAM_DEC, last.getLong("total"));
        assertTrue(last.getLong("done") < SAM_DEC);
        assertFalse(installed().exists());
        // Neither the model nor its .part file survives a failed check.
        assertFalse(new File(installed() + ".part").exists());

        serve = servesZeros(SAM_DEC + 1);
        // One byte over the model size is refused as too big.
        assertEquals("file is bigger than the model", error(call("download", "sam-dec")));

        CountDownLatch hold = new CountDownLatch(1);
        serve = ex -> {
            try { hold.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        };
        // The server holds this lineart download open until the latch is released.
        String first = Page.post(a, "GiflayModels", "download", new JSObject().put("name", "lineart"));
        // While any download is running, a second one, even of another model, is refused.
        assertEquals("already downloading", error(call("download", "sam-dec")));
        hold.countDown();
        // After release the first call ends with the server's 500.
        assertEquals("download failed (HTTP 500)", error(Page.await(first)));
        assertFalse(installed().exists());
    }

    // Waits for the plugin thread to open the system picker.
    private Intent pick() throws Exception {
        // Up to 400 rounds of a 5 ms real sleep and a main-looper idle, about 2 s, for the plugin
        // thread to start the picker.
        for (int i = 0; i < 400 && shadowOf(a).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(5);
            shadowOf(a.getMainLooper()).idle();
        }
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private void picked(Intent picker, Intent data) {
        // A null data intent is delivered as a cancelled pick.
        shadowOf(a).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void importFileInstallsOnlyAVerifiedPick() throws Exception {
        String id = Page.post(a, "GiflayModels", "importFile", new JSObject().put("name", "sam-dec"));
        picked(pick(), null);
        // Cancelling resolves with cancelled true rather than an error.
        assertTrue(Page.await(id).getJSObject("data").getBoolean("cancelled"));

        Uri uri = Uri.parse("content://picker/files/sam-dec");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> zeros(SAM_DEC));
        id = Page.post(a, "GiflayModels", "importFile", new JSObject().put("name", "sam-dec"));
        Intent picker = pick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        picked(picker, new Intent().setData(uri));
        // The picked file has the right size but zero bytes, so the checksum rejects it and
        // nothing is installed.
        assertEquals("that isn't the right model file (checksum doesn't match)", error(Page.await(id)));
        assertFalse(installed().exists());
    }

    @Test
    public void importAnyMatchesPicksBySize() throws Exception {
        // The picker's provider reports each file's size; the last path segment is that size here.
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.SIZE});
                // Each query returns a single size row taken from the uri, e.g. .../files/1234
                // reports 1234 bytes.
                c.addRow(new Object[] {Long.parseLong(uri.getLastPathSegment())});
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri other = Uri.parse("content://picker/files/1234");
        Uri samSized = Uri.parse("content://picker/files/" + SAM_DEC);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(samSized, () -> zeros(SAM_DEC));

        String id = Page.post(a, "GiflayModels", "importAny", new JSObject());
        Intent picker = pick();
        // importAny asks the picker for several files at once.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", other);
        clip.addItem(new ClipData.Item(samSized));
        Intent data = new Intent();
        data.setClipData(clip);
        // Two picks in the clip: one sized 1234 and one of the model's size.
        picked(picker, data);
        JSObject r = Page.await(id).getJSObject("data");
        assertEquals(0, r.getJSONArray("installed").length());
        // The file whose size fits no model is skipped as plain 1234 with no reason given.
        assertEquals("1234", r.getJSONArray("skipped").getString(0));
        // The model-sized pick is tried as the model's file and skipped with the checksum error.
        assertEquals("giflay-sam2t-dec-int8-v1.onnx: that isn't the right model file (checksum doesn't match)",
            r.getJSONArray("skipped").getString(1));
    }
}
