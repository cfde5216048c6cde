/*
 * Stand-in for the WebView engine's service worker controller, which Robolectric's WebView does
 * not provide (ServiceWorkerController.getInstance() needs the Chromium provider). Registered as a
 * Robolectric shadow in robolectric.properties, it hands out one controller per process that keeps
 * the settings and the client the app gives it; no worker ever runs.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public final class StandInServiceWorkers {
  private static final Controller CONTROLLER = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() { return CONTROLLER; }

  /** The client the app set, so a test can send it a worker's request. */
  public static ServiceWorkerClient client() { return CONTROLLER.client; }

  private static final class Controller extends ServiceWorkerController {
    private final Settings settings = new Settings();
    private ServiceWorkerClient client;
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
  }

  private static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode; private boolean content, file, block;
    @Override public void setCacheMode(int value) { cacheMode = value; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean value) { content = value; }
    @Override public boolean getAllowContentAccess() { return content; }
    @Override public void setAllowFileAccess(boolean value) { file = value; }
    @Override public boolean getAllowFileAccess() { return file; }
    @Override public void setBlockNetworkLoads(boolean value) { block = value; }
    @Override public boolean getBlockNetworkLoads() { return block; }
  }
}
