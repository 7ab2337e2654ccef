package net.fenmeno.crash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The JS-facing bridge.
 *
 * Kept deliberately small: forward JS crumbs / native findings to CrashCapture
 * and read them back for the in-app "Crash reports" screen. The screen prettifies;
 * Share hands the copyable text off via the system sheet.
 */
@CapacitorPlugin(name = "Crash")
public class CrashPlugin extends Plugin {

    /**
     * Runs once when the bridge loads the plugin. The crash hooks are set up before the renderer
     * listener is registered, so a failure during setup is already covered.
     */
    @Override
    public void load() {
        // Install the native crash hooks as early as possible.
        CrashCapture.install(getContext());
        CrashCapture.ensureHandler();

        // Render-process death never reaches the Java crash hook, so record it
        // through the bridge's WebViewListener and reopen the app from here.
        final WebViewListener renderGone = new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w("PnCrash", "renderer gone, saving a report and reopening the app");
                // didCrash() and rendererPriorityAtExit() exist only from API 26 (O). Below that,
                // or with no detail, the report records crashed=false and priority -1.
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail != null
                        && detail.didCrash();
                int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null
                        ? detail.rendererPriorityAtExit() : -1;
                CrashCapture.recordRenderGone(crashed, priority);
                // Stop the rest of the lifecycle/webview from touching the dead
                // renderer: drop the WebView, then relaunch fresh and finish this
                // activity.
                try {
                    // The WebView is detached from its parent before destroy(), because destroy()
                    // expects a view that is out of the hierarchy. Any throw here is swallowed so
                    // the relaunch below still runs.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                } catch (Throwable ignored) {}
                // This also covers getActivity() returning null or the package manager failing.
                // The handler still returns true.
                try {
                    Activity act = getActivity();
                    Intent launch = act.getPackageManager()
                        .getLaunchIntentForPackage(act.getPackageName());
                    if (launch != null) {
                        // NEW_TASK|CLEAR_TASK starts the launcher activity in a fresh task and
                        // discards the current stack, including the activity finished below.
                        launch.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        act.startActivity(launch);
                    }
                    act.finish();
                } catch (Throwable ignored) {}
                // Returning true tells the WebView the loss was handled. Returning false lets the
                // system kill the whole app process.
                return true;
            }
        };
        // Register on the main thread; removeWebViewListener first so the
        // listener is never double-registered.
        new Handler(Looper.getMainLooper()).post(() -> {
            bridge.removeWebViewListener(renderGone);
            bridge.addWebViewListener(renderGone);
            Log.i("PnCrash", "renderer watch on");
        });
    }

    @PluginMethod
    public void crumb(PluginCall call) {
        // A missing level becomes "info" and a missing msg becomes an empty string, so a crumb is
        // always recorded.
        String level = call.getString("level", "info");
        String msg = call.getString("msg", "");
        CrashCapture.crumb(level, msg);
        call.resolve();
    }

    /**
     * An absent "seen" key yields an empty set, so every report on disk counts as pending.
     */
    private Set<String> seen() {
        // Copy: SharedPreferences getStringSet returns a live set we must not mutate.
        return new HashSet<>(
            CrashCapture.prefs().getStringSet("seen", new HashSet<>()));
    }

    // Reports written since the user last dismissed the pre-restart screen.
    @PluginMethod
    public void pending(PluginCall call) {
        Set<String> seen = seen();
        JSArray out = new JSArray();
        for (CrashCapture.Report r : CrashCapture.list(false)) {
            if (!seen.contains(r.id)) out.put(row(r, null));
        }
        JSObject ret = new JSObject();
        ret.put("reports", out);
        ret.put("app", CrashCapture.appLabel());
        call.resolve(ret);
    }

    // "Send later": mark every report written so far as shown. Only the seen set
    // changes - the files stay on disk.
    @PluginMethod
    public void markSeen(PluginCall call) {
        SharedPreferences p = CrashCapture.prefs();
        Set<String> seen = seen();
        // The set only grows here. Ids of reports deleted later stay in it.
        for (CrashCapture.Report r : CrashCapture.list(false)) seen.add(r.id);
        // A fresh set instance is written back. Re-putting the same instance that getStringSet
        // returned may not be persisted.
        p.edit().putStringSet("seen", seen).apply();
        call.resolve();
    }

    // ---- Read path for the native crash-reports screen ----

    @PluginMethod
    public void list(PluginCall call) {
        JSArray out = new JSArray();
        for (CrashCapture.Report r : CrashCapture.list(false)) {
            // Own reports carry this package so read/remove route them to the local store and not
            // to a provider.
            out.put(row(r, getContext().getPackageName()));
        }
        JSObject ret = new JSObject();
        ret.put("reports", out);
        call.resolve(ret);
    }

    // {package?, id} -> full report text, our own or a sibling's (read via their
    // provider). Package scoping keeps "id" collisions between apps from ever
    // showing the wrong report.
    @PluginMethod
    public void read(PluginCall call) {
        // A missing "package" means this app.
        String pkg = call.getString("package", getContext().getPackageName());
        String id = call.getString("id");
        if (pkg.equals(getContext().getPackageName())) {
            CrashCapture.Report r = CrashCapture.read(id, true);
            if (r == null) { call.reject("That report is gone"); return; }
            JSObject ret = row(r, pkg);
            ret.put("text", r.text);
            call.resolve(ret);
            return;
        }
        // A sibling's whole report list, with text, is fetched and filtered by id. A null id never
        // matches, so the call rejects.
        for (JSObject e : queryOther(pkg, true)) {
            if (id != null && id.equals(e.getString("id"))) { call.resolve(e); return; }
        }
        call.reject("That report is gone");
    }

    // {package?, id} -> delete one, our own or a sibling's via its provider.
    @PluginMethod
    public void remove(PluginCall call) {
        String pkg = call.getString("package", getContext().getPackageName());
        String id = call.getString("id");
        if (pkg.equals(getContext().getPackageName())) {
            CrashCapture.delete(id);
            call.resolve();
            return;
        }
        // The provider authority is "<pkg>.crashreports". A missing provider or permission is
        // swallowed and the call still resolves, so JS cannot tell whether anything was deleted.
        try {
            getContext().getContentResolver().delete(
                Uri.parse("content://" + pkg + ".crashreports/reports/" + id), null, null);
        } catch (Throwable ignored) {}
        call.resolve();
    }

    // {packages?: [..]} -> {reports:[{package,app,id,kind,title,time}]}, ours plus
    // every net.fenmeno.* sibling's, queried via its provider. Failures end
    // the collection but still resolve with what was gathered.
    @PluginMethod
    public void collect(PluginCall call) {
        JSArray all = new JSArray();
        String me = getContext().getPackageName();
        try {
            // This app is always added, so its own reports appear even when no packages are
            // passed. A package listed twice is queried twice and its reports repeat.
            List<String> pkgs = call.getArray("packages", new JSArray()).toList();
            if (!pkgs.contains(me)) pkgs.add(me);
            for (String pkg : pkgs) {
                // Null entries and anything outside net.fenmeno. are skipped silently.
                if (pkg == null || !pkg.startsWith("net.fenmeno.")) continue;
                if (pkg.equals(me)) {
                    for (CrashCapture.Report r : CrashCapture.list(false)) {
                        all.put(row(r, me));
                    }
                } else {
                    for (JSObject e : queryOther(pkg, false)) all.put(e);
                }
            }
        } catch (Throwable ignored) {}
        JSObject ret = new JSObject();
        ret.put("reports", all);
        call.resolve(ret);
    }

    // Query one sibling app's report provider. Never throws: a missing or
    // not-yet-updated sibling just contributes nothing.
    private ArrayList<JSObject> queryOther(String pkg, boolean withText) {
        ArrayList<JSObject> out = new ArrayList<>();
        // Falls back to the package name when the app isn't installed or has no label.
        String label = pkg;
        try { label = String.valueOf(getContext().getPackageManager().getApplicationLabel(
            getContext().getPackageManager().getApplicationInfo(pkg, 0))); } catch (Throwable ignored) {}
        try (Cursor c = getContext().getContentResolver().query(
                Uri.parse("content://" + pkg + ".crashreports/reports"), null, null, null, null)) {
            // The query returns null when no provider answers the authority. The result is an
            // empty list.
            if (c == null) return out;
            while (c.moveToNext()) {
                JSObject r = new JSObject();
                // Each row must carry id, kind, title, time and, for withText, text. A missing
                // column throws, and the rows read before it are kept.
                r.put("id", c.getString(c.getColumnIndexOrThrow("id")));
                r.put("kind", c.getString(c.getColumnIndexOrThrow("kind")));
                r.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                r.put("time", c.getLong(c.getColumnIndexOrThrow("time")));
                r.put("package", pkg);
                r.put("app", label);
                if (withText) r.put("text", c.getString(c.getColumnIndexOrThrow("text")));
                out.add(r);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * With pkg null (pending screen), package and app are omitted. "app" is always this app's
     * label, so only pass own reports here.
     */
    private JSObject row(CrashCapture.Report r, String pkg) {
        JSObject o = new JSObject();
        o.put("id", r.id);
        o.put("kind", r.kind);
        o.put("title", r.title);
        o.put("time", r.time);
        if (pkg != null) {
            o.put("package", pkg);
            o.put("app", CrashCapture.appLabel());
        }
        return o;
    }

    /** Open the system share sheet so the tester can send report text. */
    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        String subject = call.getString("subject", "Crash report");
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject);
        Intent chooser = Intent.createChooser(send, "Share crash report");
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        call.resolve();
    }

    /**
     * Deliberately kill the app - the proof that crash reporting works. Requires
     * an explicit confirm:"factory-test" so a stray call from real UI can't crash
     * a normal user. The crash is a URL-laden message thrown on the MAIN thread,
     * after a short delay so the JS call resolves first.
     */
    @PluginMethod
    public void testCrash(PluginCall call) {
        // Any other value, including a missing confirm, rejects without crashing.
        if (!"factory-test".equals(call.getString("confirm"))) {
            call.reject("no");
            return;
        }
        // Resolved first so the JS promise settles. 300 ms later the throw happens on the main
        // looper, uncaught, so it reaches the default exception handler.
        call.resolve();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            throw new RuntimeException("Factory test crash (on purpose) "
                + "https://example.com/x?secret=abc owner@example.com "
                + "/storage/emulated/0/Pictures/me.png");
        }, 300);
    }
}
