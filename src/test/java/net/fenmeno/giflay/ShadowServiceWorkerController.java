/*
 * Makes ServiceWorkerController.getInstance return one shared object. Its settings getter returns
 * null and its client setter does nothing, so Bridge setup still finds a controller.
 */
package net.fenmeno.giflay;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in: Robolectric has no WebView provider, and Capacitor's Bridge asks for the service-worker controller. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Created once; every getInstance call returns this same object.
     */
    private static final ServiceWorkerController STUB = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return STUB;
    }
}
