/*
 * Lets tests act as the app's web page without a real page. Every script the app evaluates into
 * the WebView is kept in order in one shared list. A script that expects a result gets its value
 * from a swappable function, delivered later on the main looper. Plugin calls enter through the
 * bridge's "androidBridge" JavaScript interface, and replies are found by scanning the recorded
 * scripts for fromNative calls that carry the callback id. Each test should call launch first,
 * because it resets the shared list and answer.
 */
package net.fenmeno.giflay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in for the web page, which Robolectric cannot run: this WebView shadow records every
 * script the app evaluates and answers it as the page would ({@link #answer}), and the page's
 * plugin calls are posted through Capacitor's own message handler.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /**
     * Prefix of the scripts that carry a reply; answers strips it and the final character to leave
     * the JSON object.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Copy-on-write because replies may be added from other threads while the test thread iterates
     * over the list in answers.
     */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** The page's value for a script that waits for one. */
    public static volatile Function<String, String> answer = s -> null;
    /**
     * Shared across launches, so ids such as page1 and page2 do not repeat within one run.
     */
    private static int ids;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
        // The value is computed now but delivered by a post, so the callback fires only when the
        // test idles the main looper, not inside this call.
        if (callback != null) {
            String value = answer.apply(script);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    /** Starts MainActivity with the intent, as the system does, on a host with a WebView. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // Clears state left by an earlier test, since both fields are static.
        scripts.clear();
        answer = s -> null;
        // Registers a current WebView package for code that asks for one; its versionName is what
        // the Speed info call is expected to report.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        // setup drives the activity through create, start and resume, so the bridge exists on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.fenmeno.giflay");
    }

    /** Posts a plugin call the way the page's Capacitor runtime does; returns its callback id. */
    public static String post(MainActivity a, String plugin, String method, JSObject options) {
        // For example, the third post in a run gets the id "page3".
        String id = "page" + (++ids);
        JSObject m = new JSObject();
        m.put("callbackId", id);
        m.put("pluginId", plugin);
        m.put("methodName", method);
        m.put("options", options);
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(m.toString());
        return id;
    }

    /** The call's answer: {success, data} or {success:false, error:{message}}. */
    public static JSObject call(MainActivity a, String plugin, String method, JSObject options) {
        return await(post(a, plugin, method, options));
    }

    /** Everything the app has sent back to one callback id so far, oldest first. */
    public static List<JSObject> answers(String id) {
        List<JSObject> out = new ArrayList<>();
        for (String s : scripts) {
            // The closing quote is part of the match, so id "page1" does not pick up replies to
            // "page10".
            if (s.startsWith(FROM_NATIVE) && s.contains("\"callbackId\":\"" + id + "\"")) {
                try {
                    // Drops the prefix and the trailing ")" of the call.
                    out.add(new JSObject(s.substring(FROM_NATIVE.length(), s.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError(s, e);
                }
            }
        }
        return out;
    }

    /** Runs the main looper until the first answer to the id arrives (the plugin thread is real). */
    public static JSObject await(String id) {
        // Wall-clock limit of 20 seconds, because the plugin's work runs on a real thread and does
        // not follow the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs posted main-thread tasks, such as evaluateJavascript callbacks, before checking
            // for a reply.
            shadowOf(Looper.getMainLooper()).idle();
            List<JSObject> got = answers(id);
            if (!got.isEmpty()) return got.get(0);
            // A short sleep gives the plugin thread time between polls.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no answer to " + id);
    }
}
