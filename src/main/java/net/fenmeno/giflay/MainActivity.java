/*
 * Hosts the Capacitor web app, registers six native plugins and turns incoming intents into DOM
 * CustomEvents the page listens for. An OPEN_PRESET intent is forwarded directly; an ACTION_SEND
 * of an image, video or zip is first copied into the cache directory on a worker thread and then
 * its path is forwarded. Both forwarding paths post to the main-thread Handler and retry until the
 * page sets window.giflayReady and the script returns 'ok', giving up after 41 attempts (about 20
 * seconds). The back button is routed through window.giflayBack, and the task moves to the
 * background only when the page answers 'exit' or cannot be reached.
 */
package net.fenmeno.giflay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.fenmeno.crash.CrashPlugin;
import net.fenmeno.speed.SpeedPlugin;

public class MainActivity extends BridgeActivity {
    /**
     * Main-looper handler, so the retries in openPreset and deliver touch the WebView on the UI
     * thread even when the first call comes from the copy thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Asks the web layer to handle back first; only leaves the app when it answers 'exit'.
    private final OnBackPressedCallback backCb = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            com.getcapacitor.Bridge bridge = getBridge();
            WebView webView = bridge == null ? null : bridge.getWebView();
            if (webView == null) {
                leaveApp();
                return;
            }
            String js = "(function(){try{return window.giflayBack?window.giflayBack():'exit';}catch(e){return 'exit';}})()";
            // evaluateJavascript returns the result JSON-encoded (for example "\"exit\""), so
            // contains is used rather than equals; a null result also leaves the app.
            webView.evaluateJavascript(js, value -> {
                if (value == null || value.contains("exit")) leaveApp();
            });
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GiflayLibraryPlugin.class);
        registerPlugin(GiflayModelsPlugin.class);
        registerPlugin(GiflayBackPlugin.class);
        registerPlugin(GiflayShortcutPlugin.class);
        registerPlugin(CrashPlugin.class);
        registerPlugin(SpeedPlugin.class);
        // super.onCreate hands the launch intent to onNewIntent, which handles it.
        super.onCreate(savedInstanceState);
        // Passing this as the lifecycle owner ties the callback to the activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, backCb);
    }

    // Let Android's root task return to the launcher/foreground activity below.
    void leaveApp() { moveTaskToBack(true); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent != null && "net.fenmeno.giflay.OPEN_PRESET".equals(intent.getAction())) {
            String name = intent.getStringExtra("net.fenmeno.giflay.PRESET");
            // Accepts 1–60 letters, digits, underscore, colon, hyphen, space, dot or apostrophe;
            // apostrophes are then stripped so the name fits inside a single-quoted JS literal,
            // for example "Bob's set" becomes "Bobs set".
            if (name != null && name.matches("[A-Za-z0-9_:\\-\\ .']{1,60}")) {
                openPreset(name.replace("'", ""), 0);
                // Returning here keeps a preset intent from also being treated as a share.
                return;
            }
        }
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) ||
            intent.getType() == null ||
            (!intent.getType().startsWith("image/") && !intent.getType().startsWith("video/") &&
             !intent.getType().equals("application/zip") && !intent.getType().equals("application/x-zip-compressed"))) return;
        String mode = "cutout";
        // The target component's class-name suffix picks the mode: MakeGif gives gif, MakeSticker
        // gives sticker, anything else stays cutout.
        if (intent.getComponent() != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.endsWith("MakeGif")) mode = "gif";
            else if (cls.endsWith("MakeSticker")) mode = "sticker";
        }
        String preset = intent.getStringExtra("net.fenmeno.giflay.PRESET");
        if (preset == null) preset = intent.getStringExtra("preset");
        if (preset == null || !preset.matches("[A-Za-z0-9_:\\-\\ .']{1,60}")) preset = "";
        else preset = preset.replace("'", "");
        // A valid preset upgrades cutout to gif but leaves sticker alone: cutout plus "retro"
        // becomes gif.
        if (!mode.equals("sticker") && !preset.isEmpty()) mode = "gif";
        String mime = intent.getType();
        final boolean isZip = mime != null && (mime.equals("application/zip") || mime.equals("application/x-zip-compressed"));
        // Both zip MIME types reach the page as application/zip.
        final String finalMime = isZip ? "application/zip" : mime;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) return;
        final String finalMode = mode;
        final String finalPreset = preset;
        // Copy the shared stream into the cache off the main thread, then hand its path to the web layer.
        new Thread(() -> {
            try {
                // A timestamped name keeps successive shares from overwriting each other; the
                // suffix is .zip, .video or .img.
                File dest = new File(getCacheDir(), "shared-" + System.currentTimeMillis() +
                        (isZip ? ".zip" : (finalMime.startsWith("video/") ? ".video" : ".img")));
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
                // Poll until the web layer is ready; the page ignores a path it has already received.
                deliver(dest.getAbsolutePath(), finalMime, finalMode, finalPreset, 0);
            } catch (Exception e) {
                Log.w("Giflay", "shared picture failed", e);
            }
        }).start();
    }

    private void openPreset(String preset, int attempt) {
        // Attempts 0 through 40 run, so at most 41 tries: 300 ms before the first, 500 ms before
        // each retry.
        if (attempt > 40) return;
        ui.postDelayed(() -> {
            com.getcapacitor.Bridge bridge = getBridge();
            WebView webView = bridge == null ? null : bridge.getWebView();
            if (webView == null) { openPreset(preset, attempt + 1); return; }
            String js = "(function(){if(!window.giflayReady)return 'wait';" +
                "window.dispatchEvent(new CustomEvent('giflay:open-preset',{detail:{preset:'" + preset + "',pick:true}}));" +
                "return 'ok';})()";
            // A 'wait' answer (page not ready) or a null result schedules the next attempt.
            webView.evaluateJavascript(js, r -> { if (r == null || !r.contains("ok")) openPreset(preset, attempt + 1); });
        }, attempt == 0 ? 300 : 500);
    }

    private void deliver(String path, String mime, String mode, String preset, int attempt) {
        if (attempt > 40) return;
        ui.postDelayed(() -> {
            com.getcapacitor.Bridge bridge = getBridge();
            WebView webView = bridge == null ? null : bridge.getWebView();
            if (webView == null) { deliver(path, mime, mode, preset, attempt + 1); return; }
            // Backslashes become slashes and apostrophes are dropped so the path cannot end the
            // single-quoted JS strings it is placed in.
            String safe = path.replace("\\", "/").replace("'", "");
            String js = "(function(){if(!window.giflayReady)return 'wait';if(window.__giflayShared!=='" + safe +
                "'){window.__giflayShared='" + safe + "';window.dispatchEvent(new CustomEvent('giflay:shared-image',{detail:{path:'" +
                safe + "',mime:'" + mime.replace("'", "").replace("\\", "") + "',mode:'" + mode + "',preset:'" + preset + "'}}));}return 'ok';})()";
            webView.evaluateJavascript(js, r -> { if (r == null || !r.contains("ok")) deliver(path, mime, mode, preset, attempt + 1); });
        }, attempt == 0 ? 300 : 500);
    }
}
