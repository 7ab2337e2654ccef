package net.fenmeno.giflay;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered with the bridge under the page's name for it; it offers no methods yet. */
@CapacitorPlugin(name = "GiflayLibrary")
public class GiflayLibraryPlugin extends Plugin {}
