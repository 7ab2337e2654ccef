package net.fenmeno.giflay;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and installs Giflay's AI models into the app's private storage.
 *
 * Each model is checked against a pinned size and sha256 before it is accepted,
 * and installed atomically: written to a .part file, then renamed into place.
 * A download that fails part-way leaves no model at the real name.
 */
@CapacitorPlugin(name = "GiflayModels")
public class GiflayModelsPlugin extends Plugin {

    /** { file, url, sha256, size } for each downloadable model. */
    static final class Model {
        /**
         * size is in bytes. sha256 is hex, compared case-insensitively in install().
         */
        final String file, url, sha256; final long size;
        Model(String f, String u, String s, long z) { file=f; url=u; sha256=s; size=z; }
    }
    static final Model LINEART = new Model("giflay-lineart-a2s-int8-v1.onnx",
        "https://models.example/downloads/giflay-lineart-a2s-int8-v1.onnx",
        "0ac825bb12647abf3631dfc07ed07d9ecb7004d47ce078df5ef12948a76bc8bd", 54662663L);
    static final Model SAMENC = new Model("giflay-sam2t-enc-int8-v1.onnx",
        "https://models.example/downloads/giflay-sam2t-enc-int8-v1.onnx",
        "bb93629d897c07493b3df46b1e40b2a27c9211f0ae623c748c6e801910bd730c", 53002795L);
    static final Model SAMDEC = new Model("giflay-sam2t-dec-int8-v1.onnx",
        "https://models.example/downloads/giflay-sam2t-dec-int8-v1.onnx",
        "0e04cae320be8133b89da430e195f250bcf5e582f7d6c451caa2ba019ba111a6", 8942627L);
    static final Model MODNET = new Model("pplay-modnet-v1.onnx",
        "https://models.example/downloads/pplay-modnet-v1.onnx",
        "07c308cf0fc7e6e8b2065a12ed7fc07e1de8febb7dc7839d7b7f15dd66584df9", 25888640L);

    /** Where the model URLs point; the system property giflay.models.origin replaces it. */
    static final String ORIGIN = "https://models.example";

    /** Look the named model up; unknown names are rejected. */
    private Model model(PluginCall call) throws IOException {
        // A missing name is null, matches nothing and ends as "unknown model".
        String name = call.getString("name");
        if ("lineart".equals(name)) return LINEART;
        if ("sam-enc".equals(name)) return SAMENC;
        if ("sam-dec".equals(name)) return SAMDEC;
        if ("modnet".equals(name)) return MODNET;
        throw new IOException("unknown model");
    }

    /**
     * mkdirs() runs on every call. Its result is ignored, and an existing directory is fine.
     */
    private File dir() {
        File d = new File(getContext().getFilesDir(), "models");
        d.mkdirs();
        return d;
    }

    private File target(Model m) { return new File(dir(), m.file); }

    /**
     * bg() sets this on the calling thread. volatile makes the reset done by its worker thread
     * visible.
     */
    private volatile boolean busy = false;

    /** { installed, path, size } for one model. */
    @PluginMethod
    public void status(PluginCall call) {
        try {
            Model m = model(call);
            File f = target(m);
            JSObject r = new JSObject();
            // "installed" checks presence and pinned size only. The hash is not rechecked;
            // install() renames only files that passed it.
            r.put("installed", f.isFile() && f.length() == m.size);
            r.put("path", f.getAbsolutePath());
            r.put("size", m.size);
            call.resolve(r);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    interface Job { void run() throws Exception; }
    /**
     * Any failure rejects with the message, or "null" when the exception has none. busy is cleared
     * whether the job succeeded or failed. While a job runs, another is rejected.
     */
    private void bg(PluginCall call, Job job) {
        if (busy) { call.reject("already downloading"); return; }
        busy = true;
        new Thread(() -> {
            try { job.run(); }
            catch (Throwable e) { Log.w("GiflayModels", "failed", e);
                call.reject(String.valueOf(e.getMessage())); }
            finally { busy = false; }
        }).start();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte prints two digits even for negative bytes: -1 gives "ff", so a SHA-256
        // gives 64 chars.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Stream one file in, verify its pinned size + sha256, then install
     *  atomically. Progress events are coalesced to ~512 kB so the bridge
     *  never floods. */
    private void install(Model m, InputStream in, long sizeHint, String label) throws Exception {
        File part = new File(dir(), m.file + ".part");
        long done = 0;
        MessageDigest dg = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            long lastReport = 0;
            int n;
            // The size cap is checked before hashing or writing the chunk. An oversized stream
            // stops within one 64 KiB read. The .part is left and truncated by the next attempt.
            while ((n = in.read(buf)) > 0) {
                done += n;
                if (done > m.size) throw new IOException("file is bigger than the model");
                dg.update(buf, 0, n);
                out.write(buf, 0, n);
                // With 64 KiB reads, an event fires every 9th chunk (576 KiB). 8942627 bytes gives
                // 15 events and no final 100% event; completion is signalled by resolve.
                if (done - lastReport > 512 * 1024) {
                    JSObject p = new JSObject();
                    p.put("name", label);
                    p.put("done", done);
                    p.put("total", m.size);
                    notifyListeners("modelProgress", p);
                    lastReport = done;
                }
            }
        }
        // Both must match. A short file passes the loop but fails here.
        if (done != m.size || !hex(dg.digest()).equalsIgnoreCase(m.sha256)) {
            part.delete();
            throw new IOException("that isn't the right model file (checksum doesn't match)");
        }
        File dest = target(m);
        // Between this delete and the rename there is no model at the real name, so status()
        // reports not installed.
        dest.delete();
        if (!part.renameTo(dest)) {
            part.delete();
            throw new IOException("could not save the model");
        }
    }

    /**
     * Download one model. Streams in, verifies the pinned size and checksum,
     * then moves the file into place atomically.
     */
    @PluginMethod
    public void download(PluginCall call) {
        Model m;
        try { m = model(call); } catch (Exception e) { call.reject(e.getMessage()); return; }
        bg(call, () -> {
            HttpURLConnection c = (HttpURLConnection) new URL(
                m.url.replace(ORIGIN, System.getProperty("giflay.models.origin", ORIGIN))).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            // Redirects are not followed, so a 3xx answer fails as "HTTP 30x". The timeouts are 20
            // s to connect and 60 s per stalled read.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Giflay-model/1");
            try {
                if (c.getResponseCode() != 200)
                    throw new IOException("download failed (HTTP " + c.getResponseCode() + ")");
                try (InputStream in = c.getInputStream()) {
                    install(m, in, m.size, call.getString("name"));
                }
            } finally { c.disconnect(); }
            JSObject r = new JSObject();
            r.put("installed", true);
            call.resolve(r);
        });
    }

    /** Ask the system file picker for a model file, then install it the same
     *  verified way - the fallback for a direct download that fails. */
    @PluginMethod
    public void importFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "onModelPicked");
    }

    @ActivityCallback
    private void onModelPicked(PluginCall call, ActivityResult result) {
        // A null call means the saved call was lost, so there is no one to answer.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        Uri uri = result.getData().getData();
        Model m;
        // The model comes from the call's "name", so importFile needs the same name that download
        // would use.
        try { m = model(call); } catch (Exception e) { call.reject(e.getMessage()); return; }
        bg(call, () -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                install(m, in, m.size, call.getString("name"));
            }
            JSObject r = new JSObject();
            r.put("installed", true);
            call.resolve(r);
        });
    }

    /** Pick several model files at once and install each by size. Each picked
     *  file is matched to the model whose pinned size it is, verified +
     *  installed the usual way, and the set is reported back so the UI can say
     *  exactly what landed. */
    @PluginMethod
    public void importAny(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "onModelsPicked");
    }

    @ActivityCallback
    private void onModelsPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multi-select arrives as ClipData. A single pick may arrive only through getData().
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        bg(call, () -> {
            JSArray installed = new JSArray();
            JSArray skipped = new JSArray();
            Model[] all = new Model[] { LINEART, SAMENC, SAMDEC, MODNET };
            for (Uri uri : uris) {
                // Match the picked file to a model by its exact byte size.
                long pickedSize = -1;
                // The provider's reported size decides the model. An unknown size stays -1 or
                // reads as 0 and matches nothing. A throw from this query ends the whole job and
                // rejects.
                try (Cursor c = getContext().getContentResolver()
                        .query(uri, new String[]{ android.provider.OpenableColumns.SIZE },
                               null, null, null)) {
                    if (c != null && c.moveToFirst()) pickedSize = c.getLong(0);
                }
                Model m = null;
                // The pinned sizes are distinct, so at most one model matches.
                for (Model x : all) if (x.size == pickedSize) m = x;
                // Unmatched files are listed by the URI's last path segment. Failed installs are
                // listed as "file: message".
                if (m == null) { skipped.put(String.valueOf(uri.getLastPathSegment())); continue; }
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    install(m, in, m.size, "import");
                    installed.put(m.file);
                } catch (Exception e) {
                    skipped.put(m.file + ": " + e.getMessage());
                }
            }
            JSObject r = new JSObject();
            r.put("installed", installed);
            r.put("skipped", skipped);
            call.resolve(r);
        });
    }

    /** Remove one installed model, e.g. before a re-download. */
    @PluginMethod
    public void remove(PluginCall call) {
        try {
            Model m = model(call);
            // The delete result is ignored. The call resolves even when nothing was installed, and
            // a leftover .part stays.
            target(m).delete();
            call.resolve();
        } catch (Exception e) { call.reject(e.getMessage()); }
    }
}
