/*
 * Builds launcher shortcuts that reopen MainActivity on a given preset. Both plugin methods clean
 * the preset and label first and share info() to build the shortcut: recent pushes it as a dynamic
 * shortcut, and pin asks the launcher to pin it.
 */
package net.fenmeno.giflay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Launcher shortcuts that open a specific preset. The shortcut's intent
 * targets {@link MainActivity} with the preset name in an extra.
 */
@CapacitorPlugin(name = "GiflayShortcut")
public class GiflayShortcutPlugin extends Plugin {

  static final String ACTION = "net.fenmeno.giflay.OPEN_PRESET";

  // Keep only characters a launcher renders plainly, trimmed to max length.
  private static String clean(String s, int max) {
    if (s == null) return "";
    // Letters, digits and the listed punctuation survive, and the trim happens before the cut, so
    // "Fire🔥 Loop!" becomes "Fire Loop!".
    String t = s.replaceAll("[^A-Za-z0-9_:\\- .()!&+',]", "").trim();
    return t.length() > max ? t.substring(0, max) : t;
  }

  private ShortcutInfoCompat info(Context ctx, String preset, String label) {
    Intent intent = new Intent(ACTION)
        .setClass(ctx, MainActivity.class)
        .putExtra("net.fenmeno.giflay.PRESET", preset)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Each character outside [A-Za-z0-9_] becomes "_", so "Bounce (slow)" gets id
    // "preset-Bounce__slow_", and presets differing only in such characters share one id.
    return new ShortcutInfoCompat.Builder(ctx, "preset-" + preset.replaceAll("[^A-Za-z0-9_]", "_"))
        .setShortLabel(label.length() > 24 ? label.substring(0, 24) : label)
        .setLongLabel("GIF: " + label)
        .setIcon(IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
        .setIntent(intent)
        .build();
  }

  /** Push the last-used preset as a dynamic shortcut. Best-effort only:
   *  failures are logged and the call still resolves. */
  @PluginMethod
  public void recent(PluginCall call) {
    String name = call.getString("preset");
    String preset = clean(name, 60);
    String label = clean(call.getString("label"), 40);
    if (label.isEmpty()) label = preset;
    // An empty preset resolves quietly here, while pin rejects it. This check also means name is
    // non-null further down.
    if (preset.isEmpty()) { call.resolve(); return; }
    Context ctx = getContext();
    try {
      // The intent extra carries the preset as received; the cleaned copy only gates the call and
      // feeds the default label.
      ShortcutManagerCompat.pushDynamicShortcut(ctx, info(ctx, name, label));
    } catch (Exception e) {
      Log.w("Giflay", "recent shortcut", e);
    }
    call.resolve();
  }

  @PluginMethod
  public void pin(PluginCall call) {
    String name = call.getString("preset");
    String preset = clean(name, 60);
    String label = clean(call.getString("label"), 40);
    if (label.isEmpty()) label = preset;
    if (preset.isEmpty()) { call.reject("no animation"); return; }

    Context ctx = getContext();
    JSObject ret = new JSObject();
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) {
      ret.put("ok", false);
      ret.put("why", "This home screen can't pin shortcuts.");
      call.resolve(ret);
      return;
    }
    // ok reports only whether the pin request was handed to the launcher.
    boolean ok = ShortcutManagerCompat.requestPinShortcut(ctx, info(ctx, name, label), null);
    ret.put("ok", ok);
    call.resolve(ret);
  }
}
