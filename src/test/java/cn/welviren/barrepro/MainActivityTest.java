/*
 * Tests the activity's shell around the WebView. It covers the header and popup menu, and which
 * URLs stay in the WebView, go out to another app or are blocked. It also covers the error panel
 * and its retry, menu actions, the bundled help page served through shouldInterceptRequest, back
 * handling, popup windows and denial of web permissions. The tests call the WebView and service
 * worker clients directly with hand-built requests, then read the outcome from shadows, dialogs
 * and toasts.
 */
package cn.welviren.barrepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
  /**
   * Each call opens a fresh popup from the header button, runs the click listener for the item
   * with that exact title, and returns the item; it fails when none matches.
   */
  private MenuItem menu(String title) {
    button("菜单").performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++)
      if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i)); return popup.getMenu().getItem(i); }
    throw new AssertionError("no menu item " + title);
  }

  /**
   * The retry button's parent is the error panel; the tests read its first child as the message.
   */
  private LinearLayout errorPanel() { return (LinearLayout) button("联网后重试正式入口").getParent(); }

  @Test public void launchLoadsHomeWithHeaderAndMenu() {
    assertEquals(HOME, loaded());
    assertEquals("派大欣PRO", activity.getTitle().toString());
    assertEquals(View.VISIBLE, button("返回").getVisibility());
    button("菜单").performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(shadowOf(popup).isShowing());
    // Joining all five titles checks their exact order in one comparison.
    assertEquals("返回上一页,重新加载正式入口,取消文件传输,使用说明,授权与数据说明", String.join(",",
        popup.getMenu().getItem(0).getTitle(), popup.getMenu().getItem(1).getTitle(), popup.getMenu().getItem(2).getTitle(), popup.getMenu().getItem(3).getTitle(), popup.getMenu().getItem(4).getTitle()));
    assertEquals(View.GONE, errorPanel().getVisibility());
  }

  @Test public void firstPartyStaysInAppAndOtherHostsGoOut() {
    WebViewClient client = client();
    // A first-party path returns false, so the WebView loads it itself.
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "train/today", "GET", true)));
    // The same host on port 8443 counts as another site. With no app to open it, a dialog shows
    // the URL in an EditText, its layout's second child.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://studio-site.example:8443/", "GET", true)));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("无法打开外部链接", shadowOf(dialog).getTitle().toString());
    assertEquals("https://studio-site.example:8443/", ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getText().toString());
    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bilibili.com/video/1")).addCategory(Intent.CATEGORY_BROWSABLE);
    android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo(); info.activityInfo = new android.content.pm.ActivityInfo(); info.activityInfo.packageName = "browser"; info.activityInfo.name = "Browser";
    // Once a browser resolves the VIEW intent, the same kind of link is handed out instead of
    // shown in a dialog.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.bilibili.com/video/1", "GET", true)));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://www.bilibili.com/video/1", started.getDataString());
    // A foreign URL in a subframe is swallowed, and no activity is started for it.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", "GET", false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Foreign subresources get a 403 answer from both the page client and the service worker
    // client.
    WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://cdn.other.example/a.js", "GET", false));
    assertEquals(403, blocked.getStatusCode());
    assertEquals(403, stubs.StandInServiceWorkers.client().shouldInterceptRequest(request("https://cdn.other.example/sw.js", "GET", false)).getStatusCode());
    // Any main page on another host replaces the WebView with the error panel.
    client.onPageStarted(web, "https://other.example/", null);
    assertEquals(View.VISIBLE, errorPanel().getVisibility());
    assertTrue(((TextView) errorPanel().getChildAt(0)).getText().toString().startsWith("已阻止非正式入口页面。"));
  }

  @Test public void errorPanelRetriesTheLastFirstPartyPage() {
    client().onPageStarted(web, HOME + "plan", null);
    // A main-frame 502 hides the WebView and shows the panel with the status in its message.
    client().onReceivedHttpError(web, request(HOME + "plan", "GET", true), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
    assertEquals(View.VISIBLE, errorPanel().getVisibility());
    assertEquals(View.GONE, web.getVisibility());
    assertEquals("正式入口返回错误（502）。\n请联网后重试。未跳过服务端授权，也未删除本机数据。", ((TextView) errorPanel().getChildAt(0)).getText().toString());
    // A failed subresource after that does not change the retry target, so retry still reloads
    // HOME + "plan".
    client().onReceivedHttpError(web, request(HOME + "logo.png", "GET", false), new WebResourceResponse("image/png", null, 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
    button("联网后重试正式入口").performClick();
    assertEquals(HOME + "plan", loaded());
    assertEquals(View.GONE, errorPanel().getVisibility());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test public void menuItemsReloadCancelAndInform() {
    // The page is moved off HOME first, so the reload item visibly returns to HOME rather than
    // repeating the current URL.
    web.loadUrl(HOME + "plan");
    menu("重新加载正式入口");
    assertEquals(HOME, loaded());
    menu("取消文件传输");
    // With no transfer running, cancelling only shows a toast.
    assertEquals("当前没有可取消的文件传输。", ShadowToast.getTextOfLatestToast());
    menu("授权与数据说明");
    AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("派大欣PRO · 授权与数据", shadowOf(info).getTitle().toString());
    assertEquals("知道了", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Going back from the menu calls goBack once and keeps the activity open.
    shadowOf(web).setCanGoBack(true);
    menu("返回上一页");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test public void helpMenuServesTheBundledGuideThroughTheClient() throws Exception {
    menu("使用说明");
    assertEquals(HOME + "help.html", loaded());
    // The help page is answered from assets by the client, carrying a guide version header.
    WebResourceResponse page = client().shouldInterceptRequest(web, request(loaded(), "GET", true));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("android-1.0.2", page.getResponseHeaders().get("X-Barre-Guide"));
    assertArrayEquals(activity.getAssets().open("pro-guide/help.html").readAllBytes(), page.getData().readAllBytes());
    // HEAD gets a 200 with an empty body, and other methods get 405.
    WebResourceResponse head = client().shouldInterceptRequest(web, request(loaded(), "HEAD", true));
    assertEquals(200, head.getStatusCode());
    assertEquals(0, head.getData().readAllBytes().length);
    assertEquals(405, client().shouldInterceptRequest(web, request(loaded(), "POST", true)).getStatusCode());
    // Other first-party paths return null, which lets the WebView fetch them from the network.
    assertNull(client().shouldInterceptRequest(web, request(HOME + "api/session", "GET", false)));
  }

  /**
   * Back first goes back in the WebView; once it cannot, the header's back button finishes the
   * activity.
   */
  @Test public void backPressGoesBackThenLeaves() {
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    button("返回").performClick();
    assertTrue(activity.isFinishing());
  }

  private WebView popup(boolean gesture) {
    // The new WebView travels back in the WebViewTransport inside the message, and is read only
    // when onCreateWindow returns true.
    WebView.WebViewTransport transport = web.new WebViewTransport();
    Message message = Message.obtain(new android.os.Handler(activity.getMainLooper()), 0, transport);
    return chrome().onCreateWindow(web, false, gesture, message) ? transport.getWebView() : null;
  }

  @Test public void popupsRouteTheirFirstUrl() {
    // A popup without a user gesture is refused.
    assertNull(popup(false));
    WebView inApp = popup(true);
    WebViewClient route = shadowOf(inApp).getWebViewClient();
    // The popup's client swallows each URL. about:blank is skipped, the first real URL is loaded
    // in the main WebView after the looper runs, and the second is dropped.
    assertTrue(route.shouldOverrideUrlLoading(inApp, request("about:blank", "GET", true)));
    assertTrue(route.shouldOverrideUrlLoading(inApp, request(HOME + "coach", "GET", true)));
    assertTrue(route.shouldOverrideUrlLoading(inApp, request(HOME + "second", "GET", true)));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(HOME + "coach", loaded());
    WebView outside = popup(true);
    // A popup opening a foreign page gets a 403, then the external link dialog after the looper
    // runs, while the main WebView stays on HOME + "coach".
    assertEquals(403, shadowOf(outside).getWebViewClient().shouldInterceptRequest(outside, request("https://video.other.example/v", "GET", true)).getStatusCode());
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("无法打开外部链接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals(HOME + "coach", loaded());
  }

  @Test public void webPermissionRequestsAreDenied() {
    boolean[] denied = new boolean[1];
    // Camera access must be denied; grant fails the test.
    chrome().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(HOME); }
      @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { fail("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
    String[] answer = new String[1];
    // The geolocation callback must run with allow false and retain false, so the joined string is
    // HOME + "falsefalse".
    chrome().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> answer[0] = origin + allow + retain);
    assertEquals(HOME + "falsefalse", answer[0]);
  }
}
