/*
 * Lets the page quit: exit switches to the UI thread, has MainActivity leave the app, and only
 * then resolves the call.
 */
package net.fenmeno.giflay;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the page leave the app the way Back does. */
@CapacitorPlugin(name = "GiflayBack")
public class GiflayBackPlugin extends Plugin {

  @PluginMethod
  public void exit(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      ((MainActivity) getActivity()).leaveApp();
      call.resolve();
    });
  }
}
