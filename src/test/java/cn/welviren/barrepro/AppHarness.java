/*
 * Base class for the Robolectric tests. Before each test it starts the local HTTPS portal, builds
 * MainActivity through its lifecycle, and keeps the first WebView found under the window's decor
 * view. Subclasses reach that WebView's clients through Robolectric shadows, find buttons by
 * label, and feed the clients hand-built requests from request(). For work that finishes on other
 * threads, await alternates idling the main looper with short sleeps until a condition holds.
 */
package cn.welviren.barrepro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as its host does and reaches the views and clients that the app joins. */
abstract class AppHarness {
  static final String HOME = "https://studio-site.example/";
  MainActivity activity;
  WebView web;

  @Before public void launch() throws Exception {
    // The portal starts once per class loader, so this @Before reuses the running server in every
    // later test.
    stubs.StandInPortal.start();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Takes the first WebView in depth-first order and throws if the layout holds none.
    web = views(WebView.class).get(0);
  }

  <T extends View> List<T> views(Class<T> type) { List<T> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), type, found); return found; }
  /**
   * Walks depth-first and tests a parent before its children, so the list follows tree order.
   */
  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }
  /**
   * Returns the first button whose text exactly equals the label and fails the test when none
   * does.
   */
  Button button(String text) { for (Button b : views(Button.class)) if (text.contentEquals(b.getText())) return b; throw new AssertionError("no button " + text); }
  WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
  /**
   * This is the last URL passed to loadUrl, not a page the engine reached, since the shadow
   * fetches nothing.
   */
  String loaded() { return shadowOf(web).getLastLoadedUrl(); }

  /** Runs the main looper until the condition holds, while the io thread works. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition before each idle, so one that already holds returns at once. Otherwise
    // it gives up after 500 rounds with 10 ms sleeps, about 5 seconds plus idle time.
    for (int i = 0; i < 500; i++) { if (condition.getAsBoolean()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    fail("condition not reached");
  }

  /** The next activity the app started for a result, once it starts one. */
  Intent nextStarted() throws InterruptedException {
    // A one-slot array lets the lambda keep the intent it found, because a lambda captures only
    // effectively final locals.
    ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
    // Reading the next started activity also takes it off the shadow's queue, so the assignment
    // keeps it for the return.
    await(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
    return next[0].intent;
  }

  /** A WebView request as the engine hands it to the clients. */
  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    // The request never reports a redirect, always reports a user gesture and carries no headers;
    // only URL, method and main-frame flag vary.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
