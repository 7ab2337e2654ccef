/*
 * Capacitor plugin named "Speed" that reports startup timing and device state to the web layer and
 * can share a text report. load records when the plugin came up and whether this is the first load
 * in the process; fullyDrawn measures time from process start once and tells Android the activity
 * is fully drawn; info reads those values together with build, package, memory, power, thermal and
 * battery data into one result. fullyDrawnMs stays -1 until fullyDrawn has run, and info reports
 * it as is. share hands text to the system chooser.
 */
package net.fenmeno.speed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "Speed")
public class SpeedPlugin extends Plugin {

    /** Class-level so it survives WebView reloads within the same process. */
    private static boolean firstLoadInProcess = true;
    /**
     * Uptime at the latest load; 0 means load has not run, which info reports as -1.
     */
    private static long pluginLoadUptime = 0L;

    /**
     * -1 marks "not measured yet"; info passes it through unchanged.
     */
    private long fullyDrawnMs = -1L;
    private String startKind = "unknown";

    @Override public void load() {
        pluginLoadUptime = SystemClock.uptimeMillis();
        // The first load in the process is "cold"; any later load in the same process (such as
        // after a WebView reload) is "warm".
        startKind = firstLoadInProcess ? "cold" : "warm";
        firstLoadInProcess = false;
    }

    @PluginMethod
    public void fullyDrawn(PluginCall call) {
        // Only the first call measures; later calls return the stored value. Both clocks are
        // elapsed-realtime, for example 5300 - 3100 = 2200 ms.
        if (fullyDrawnMs < 0) {
            fullyDrawnMs = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
            final Activity a = getActivity();
            if (a != null) {
                // reportFullyDrawn is posted to the UI thread, and any failure is swallowed so the
                // call still resolves.
                a.runOnUiThread(() -> {
                    try { a.reportFullyDrawn(); } catch (Throwable ignored) {}
                });
            }
        }
        JSObject ret = new JSObject();
        ret.put("msSinceProcessStart", fullyDrawnMs);
        call.resolve(ret);
    }

    @PluginMethod
    public void info(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();

        ret.put("manufacturer", Build.MANUFACTURER);
        ret.put("model", Build.MODEL);
        ret.put("android", Build.VERSION.RELEASE);
        ret.put("sdk", Build.VERSION.SDK_INT);

        // Each data source has its own try, so a failure only drops its keys from the result
        // instead of failing the whole call.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ret.put("appVersion", pi.versionName);
            // API 28+ uses the long version code; older releases use the int field.
            ret.put("appVersionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Throwable ignored) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                if (wv != null) ret.put("webview", wv.versionName);
            } catch (Throwable ignored) {}
        }

        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes to whole MB: 3,221,225,472 / 1,048,576 = 3072.
            ret.put("ramTotalMB", mi.totalMem / (1024 * 1024));
            ret.put("ramFreeMB", mi.availMem / (1024 * 1024));
            ret.put("lowMemory", mi.lowMemory);
            ret.put("appMemoryClassMB", am.getMemoryClass());

            Debug.MemoryInfo dmi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dmi);
            // getTotalPss is in kilobytes, so dividing by 1024 gives MB.
            ret.put("appPssMB", dmi.getTotalPss() / 1024);
        } catch (Throwable ignored) {}

        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            ret.put("batterySaver", pm.isPowerSaveMode());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The array index matches the thermal status values 0 to 6; the clamp keeps any
                // out-of-range value inside the array, for example 9 maps to "shutdown".
                String[] t = {"none","light","moderate","severe","critical","emergency","shutdown"};
                int s = Math.max(0, Math.min(t.length - 1, pm.getCurrentThermalStatus()));
                ret.put("thermal", t[s]);
            }
        } catch (Throwable ignored) {}

        try {
            // With a null receiver this only returns the last sticky battery broadcast and
            // registers nothing.
            Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging.
                ret.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                                 || status == BatteryManager.BATTERY_STATUS_FULL);
            }
        } catch (Throwable ignored) {}

        JSObject start = new JSObject();
        start.put("kind", startKind);

        long processStart = android.os.Process.getStartUptimeMillis();
        // Both values are uptime-based: plugin load at 1500 and process start at 900 gives 600 ms.
        long pluginMs = (pluginLoadUptime > 0) ? (pluginLoadUptime - processStart) : -1L;
        start.put("processToPluginMs", pluginMs);
        start.put("processToFullyDrawnMs", fullyDrawnMs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                List<ApplicationStartInfo> list =
                    am.getHistoricalProcessStartReasons(1);
                if (list != null && !list.isEmpty()) {
                    ApplicationStartInfo asi = list.get(0);
                    int type = asi.getStartType();
                    String t = (type == ApplicationStartInfo.START_TYPE_COLD) ? "cold"
                             : (type == ApplicationStartInfo.START_TYPE_WARM) ? "warm"
                             : (type == ApplicationStartInfo.START_TYPE_HOT) ? "hot" : "unknown";
                    start.put("systemKind", t);
                    Map<Integer, Long> ts = asi.getStartupTimestamps();
                    Long spawn = ts.get(ApplicationStartInfo.START_TIMESTAMP_LAUNCH);
                    Long firstFrame = ts.get(ApplicationStartInfo.START_TIMESTAMP_FIRST_FRAME);
                    Long fullyDrawn = ts.get(ApplicationStartInfo.START_TIMESTAMP_FULLY_DRAWN);
                    if (spawn != null && firstFrame != null) {
                        // Startup timestamps are nanoseconds, so 450,000,000 ns becomes 450 ms.
                        start.put("systemFirstFrameMs", (firstFrame - spawn) / 1_000_000L);
                    }
                    if (spawn != null && fullyDrawn != null) {
                        start.put("systemFullyDrawnMs", (fullyDrawn - spawn) / 1_000_000L);
                    }
                }
            } catch (Throwable ignored) {}
        }
        ret.put("start", start);

        call.resolve(ret);
    }

    @PluginMethod
    public void share(PluginCall call) {
        // Missing text becomes an empty body; the subject defaults to "Speed report".
        String text = call.getString("text", "");
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", "Speed report"));
        Intent chooser = Intent.createChooser(send, "Share speed report");
        // NEW_TASK lets startActivity launch the chooser even if the context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        // Resolves right after launching the chooser, without waiting for the user's choice.
        call.resolve();
    }
}
