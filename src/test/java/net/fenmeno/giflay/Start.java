/*
 * A smoke run that launches the app through the launcher intent and prints, for each expected
 * plugin name, its class and method names or that it did not load. It asserts nothing, so a
 * missing plugin shows up only in the printed output.
 */
package net.fenmeno.giflay;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: MainActivity from the launcher intent with the real
 * Capacitor bridge, then prints the plugins that loaded. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String[] PLUGINS =
        {"GiflayModels", "GiflayShortcut", "GiflayBack", "GiflayLibrary", "Crash", "Speed"};

    @Test
    public void start() {
        Bridge bridge = Page.launch(Page.launcher()).get().getBridge();
        for (String name : PLUGINS) {
            PluginHandle h = bridge.getPlugin(name);
            // Moves on to the next name, so one missing plugin does not stop the others from
            // printing.
            if (h == null) { System.out.println(name + ": not loaded"); continue; }
            StringBuilder methods = new StringBuilder();
            for (PluginMethodHandle m : h.getMethods()) methods.append(' ').append(m.getName());
            System.out.println(name + ": " + h.getPluginClass().getName() + " -" + methods);
        }
    }
}
