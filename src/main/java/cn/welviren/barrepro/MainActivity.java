/*
 * A single-activity WebView shell that keeps its main view on one HTTPS host (HOST on the default
 * port) and sends every other link out of the app. The primary WebView's FirstPartyClient checks
 * each navigation and request with firstParty. Off-host main-frame links go to openExternal.
 * On-host requests, including service worker fetches, get whatever GuideAssets.response returns,
 * and off-host requests get an empty 403. Downloads, file choosing, activity results, back presses
 * and page starts are passed to DocumentTransfer. Popups opened by a user gesture are
 * network-blocked WebViews that only capture their first URL, route it, and are then destroyed.
 */
package cn.welviren.barrepro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {
    /**
     * HOME must pass firstParty, because loadFirstParty silently does nothing for any other URL.
     * HOST is compared case-insensitively and only with port -1 or 443.
     */
    private static final String HOME = "https://studio-site.example/";
    private static final String HOST = "studio-site.example";
    /**
     * Menu item ids only need to be distinct from each other.
     */
    private static final int BACK = 1;
    private static final int RELOAD = 2;
    private static final int INFO = 4;
    private static final int CANCEL_TRANSFER = 5;
    private static final int HELP = 6;
    /**
     * Live popup WebViews, capped at four by onCreateWindow. Only disposePopup removes and
     * destroys them.
     */
    private final List<WebView> popups = new ArrayList<>();
    private ProgressBar progress;
    private WebView web;
    private LinearLayout errorPanel;
    private TextView errorText;
    private DocumentTransfer documents;
    /**
     * Set by pageError and cleared at each new load, reload or back step.
     */
    private boolean pageFailed;
    /**
     * The last first-party URL whose load started. The retry button on the error panel reloads it.
     */
    private String retryUrl = HOME;
    /**
     * Each call builds a new empty stream, so no two responses share one. The no-store header
     * keeps the 403 out of any cache.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * With primary true the view gets JavaScript, DOM storage, multiple windows and network. With
     * false (popups) JavaScript is off and all network loads are blocked, so the view can only
     * report the URLs it is asked to open. File and content access, mixed content, caching, saved
     * form data and geolocation are off for both.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configure(WebView view, boolean primary) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(primary);
        settings.setDomStorageEnabled(primary);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(primary);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setBlockNetworkLoads(!primary);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    }

    private void openExternal(String raw) {
        URI target = https(raw);
        if (target == null) { showLinkMessage("链接已拒绝",
                "仅允许 HTTPS 视频或网页链接；未执行此链接。", raw); return; }
        // The host comes from the java.net.URI that passed the checks in https(). Uri.parse is
        // only used to build the intent.
        Uri uri = Uri.parse(raw); String host = target.getHost(), pkg = null;
        if (domain(host, "bilibili.com") || domain(host, "b23.tv")) pkg = "tv.danmaku.bili";
        if (domain(host, "xiaohongshu.com") || domain(host, "xhslink.com")) pkg = "com.xingin.xhs";
        if (pkg != null) { Intent app = viewIntent(uri).setPackage(pkg);
            if (app.resolveActivity(getPackageManager()) != null) { try { startActivity(app); return;
            } catch (RuntimeException ignored) {} } }
        Intent open = viewIntent(uri); try {
            if (open.resolveActivity(getPackageManager()) != null) { startActivity(open); return; }
        } catch (RuntimeException ignored) {}
        showLinkMessage("无法打开外部链接", "未能打开视频。请复制原链接，到系统浏览器粘贴打开。", raw);
    }

    /**
     * CATEGORY_BROWSABLE limits matches to activities that declare they accept links from a
     * browser.
     */
    private Intent viewIntent(Uri uri) { return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE); }

    /**
     * Matches the base itself or any subdomain: "m.bilibili.com" matches, while "evilbilibili.com"
     * does not because of the leading dot. host must be non-null. openExternal only passes the
     * host of a URI that https() accepted, and that check requires a host.
     */
    private static boolean domain(String host, String base) {
        return base.equalsIgnoreCase(host)
                || host.toLowerCase(Locale.ROOT).endsWith("." + base);
    }

    /**
     * remove returns false for a popup already disposed. This lets the route callback, the
     * 10-second timer and onDestroy all call this while each popup is destroyed once.
     */
    private void disposePopup(WebView view) {
        if (!popups.remove(view)) return;
        view.stopLoading(); view.destroy();
    }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    @Override
    protected void onPause() { if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must run before setContentView, which this method calls further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("派大欣PRO");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // 为系统栏、刘海和输入法留出安全边距。
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // On R and later the window draws edge to edge, so the listener above supplies all the
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this); back.setText("返回");
        back.setOnClickListener(button -> goBack()); header.addView(back);
        TextView headerTitle = new TextView(this); headerTitle.setText("派大欣PRO"); header.addView(headerTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button menu = new Button(this); menu.setText("菜单");
        // Without a title bar, this button shows the same items through a PopupMenu, reusing
        // onCreateOptionsMenu and onOptionsItemSelected.
        menu.setOnClickListener(button -> {PopupMenu popup = new PopupMenu(this, button);
            onCreateOptionsMenu(popup.getMenu()); popup.setOnMenuItemClickListener(this::onOptionsItemSelected); popup.show();}); header.addView(menu);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(dp(20), dp(20), dp(20), dp(20)); errorText = new TextView(this);
        errorPanel.addView(errorText);
        Button retry = new Button(this); retry.setText("联网后重试正式入口");
        retry.setOnClickListener(button -> loadFirstParty(retryUrl)); errorPanel.addView(retry);
        errorPanel.setVisibility(View.GONE); root.addView(errorPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // setWebContentsDebuggingEnabled is static and applies to every WebView in the process,
        // popups included.
        web = new WebView(this); WebView.setWebContentsDebuggingEnabled(false); configure(web, true);
        web.setWebViewClient(new FirstPartyClient()); web.setWebChromeClient(new Chrome());
        // DocumentTransfer receives firstParty as its URL predicate.
        documents = new DocumentTransfer(this, web, MainActivity::firstParty);
        // The user agent argument is dropped. Only url, disposition, mime type and size reach
        // documents.download.
        web.setDownloadListener((url, agent, disposition, mime, size) ->
                documents.download(url, disposition, mime, size));
        // Zero height with weight 1 makes the WebView fill whatever space the header, progress bar
        // and error panel leave.
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        root.requestApplyInsets();
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Service worker settings are process-wide. Workers may use the network, but their client
        // applies the same host rule and GuideAssets handling as
        // FirstPartyClient.shouldInterceptRequest.
        ServiceWorkerController workers = ServiceWorkerController.getInstance();
        ServiceWorkerWebSettings settings = workers.getServiceWorkerWebSettings();
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(false);
        workers.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                if (!firstParty(request.getUrl().toString())) return blocked();
                return GuideAssets.response(MainActivity.this, request.getUrl().toString(), request.getMethod());
            }
        });
        loadFirstParty(HOME);
    }

    /**
     * Clears any error state before loading, so a retry starts from a visible WebView.
     */
    private void loadFirstParty(String url) {
        if (!firstParty(url)) return;
        retryUrl = url; pageFailed = false; errorPanel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE); web.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded without checking requestCode.
        if (documents != null) documents.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order argument sets display order, so HELP (order 3) is listed before INFO (order 4)
        // even though INFO's id is smaller.
        menu.add(0, BACK, 0, "返回上一页").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, RELOAD, 1, "重新加载正式入口").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, CANCEL_TRANSFER, 2, "取消文件传输").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, HELP, 3, "使用说明").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, INFO, 4, "授权与数据说明").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case BACK: goBack(); return true;
            case RELOAD: loadFirstParty(HOME); return true;
            case CANCEL_TRANSFER: documents.cancelByUser(); return true;
            case HELP: loadFirstParty(HOME + "help.html"); return true;
            case INFO: new AlertDialog.Builder(this)
                    .setTitle("派大欣PRO · 授权与数据")
                    .setMessage("本应用加载正式PRO入口，授权由原服务器联网核验。\n\n" +
                            "应用的授权与训练存储独立于Chrome、桌面PWA及其他包名的应用，不会自动继承原入口的授权或记录。换入口前请保留原入口并导出训练备份；训练备份不包含授权，授权换绑请联系发码人。\n\n" +
                            "训练数据保存在本机；清理应用数据或卸载可能丢失记录，请定期导出备份。" +
                            "导入仅支持JSON与图片，保存文件时由你选择位置；取消不会清理训练数据。\n\n" +
                            "此APK已安装，无需再添加桌面PWA。网页安装提示仍由正式站点提供。" +
                            "离线或加载错误不会绕过授权。")
                    .setPositiveButton("知道了", null).show(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * documents gets the first chance. If cancelForBack returns true, the back press is consumed
     * and history is untouched. Otherwise the WebView goes back, hiding any error panel, or the
     * activity finishes when there is no history.
     */
    private void goBack() {
        if (documents != null && documents.cancelForBack()) return;
        if (web.canGoBack()) {
            pageFailed = false; errorPanel.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE); web.goBack();
        } else finish();
    }

    @Override
    public void onBackPressed() { goBack(); }

    private static URI https(String raw) {
        if (raw == null || raw.indexOf('\\') >= 0) return null;
        for (int i = 0; i < raw.length(); ++i) {
            char item = raw.charAt(i); if (item <= 0x20 || item == 0x7f) return null;
        }
        try {
            URI uri = new URI(raw); int port = uri.getPort();
            return "https".equalsIgnoreCase(uri.getScheme()) && !uri.isOpaque() &&
                    uri.getHost() != null && uri.getRawUserInfo() == null &&
                    port >= -1 && port <= 65535 ? uri : null;
        } catch (URISyntaxException error) { return null; }
    }

    private static boolean firstParty(String raw) {
        URI uri = https(raw);
        return uri != null && HOST.equalsIgnoreCase(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    private void pageError(String message) {
        // Skipped while the activity is finishing or destroyed, since the views would no longer be
        // shown.
        if (isFinishing() || isDestroyed()) return;
        pageFailed = true; progress.setVisibility(View.GONE); web.setVisibility(View.GONE);
        errorText.setText(message + "\n请联网后重试。未跳过服务端授权，也未删除本机数据。");
        errorPanel.setVisibility(View.VISIBLE);
    }

    /** 外链统一显示原始地址，供用户复制到系统浏览器打开。 */
    private void showLinkMessage(String title, String message, String link) {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); content.setPadding(pad, dp(8), pad, dp(8));
        TextView hint = new TextView(this); hint.setText(message);
        content.addView(hint);
        // Read-only but selectable, so the user can still long-press and copy if the clipboard
        // call fails.
        EditText linkText = new EditText(this); linkText.setText(link == null ? "" : link);
        linkText.setKeyListener(null); linkText.setTextIsSelectable(true); linkText.setMaxLines(6);
        content.addView(linkText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(content)
                .setPositiveButton("复制原链接", null)
                .setNegativeButton("关闭", null).create();
        // Setting the click listener after the dialog is shown replaces the default handler.
        // Pressing copy then updates the hint and leaves the dialog open instead of dismissing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    try {
                        ClipboardManager board = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // A missing clipboard or an empty or null link goes through the same
                        // failure path and its long-press hint.
                        if (board == null || link == null || link.isEmpty())
                            throw new IllegalStateException();
                        board.setPrimaryClip(ClipData.newPlainText("原始链接", link));
                        hint.setText("已复制原链接，请到系统浏览器粘贴打开。");
                    } catch (RuntimeException error) {
                        hint.setText("复制未成功，请长按上方原链接选择复制。");
                    }
                }));
        dialog.show();
    }

    /** 只承认原始正式站点。 */
    private final class FirstPartyClient extends WebViewClient {
        /**
         * A first-party main-frame GET that GuideAssetRoutes or DocumentTransfer marks as a
         * download goes to documents, and the navigation is cancelled. Any other first-party URL
         * returns false and loads normally. Off-host URLs are always cancelled: main-frame ones go
         * to openExternal and subframe ones are dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (firstParty(url)) {
                if (request.isForMainFrame() && "GET".equals(request.getMethod()) &&
                        (GuideAssetRoutes.download(url) ||
                                DocumentTransfer.isPublicDownload(url)))
                    documents.download(url, null, null, -1); else return false;
                return true;
            }
            if (request.isForMainFrame()) openExternal(url);
            return true;
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A second gate for loads that did not pass through shouldOverrideUrlLoading, such as
            // redirects. Off-host pages are stopped and replaced by the error panel.
            if (!firstParty(url)) { view.stopLoading(); pageError("已阻止非正式入口页面。"); return; }
            // documents is told about the new page before retryUrl and the error state are reset.
            if (documents != null) documents.navigationChanged();
            retryUrl = url; pageFailed = false; errorPanel.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE); progress.setVisibility(View.VISIBLE);
        }
        @Override public void onPageFinished(WebView view, String url) {
            CookieManager.getInstance().flush(); if (!pageFailed) progress.setVisibility(View.GONE);
        }
        /**
         * Only main-frame failures replace the page. Errors on subresources are ignored here.
         */
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame()) pageError("正式入口返回错误（" + response.getStatusCode() + "）。"); }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) pageError("正式入口加载失败。"); }
        /**
         * Every certificate error is cancelled. There is no path that proceeds.
         */
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); pageError("证书校验失败，已停止加载。请检查网络和设备时间。"); }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { if (!firstParty(request.getUrl().toString())) return blocked(); return GuideAssets.response(MainActivity.this, request.getUrl().toString(), request.getMethod()); }
    }

    private final class Chrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int amount) { progress.setProgress(amount); }
        /**
         * Geolocation is refused and not remembered. onPermissionRequest denies camera, microphone
         * and other web permission requests.
         */
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { return documents.choose(callback, params); }
        @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message message) {
            // A window opens only when the user made a gesture, the opener is first-party, the
            // message carries a WebViewTransport and fewer than four popups exist. Returning false
            // tells the WebView no window was made.
            if (!gesture || !firstParty(source.getUrl()) || message == null ||
                    !(message.obj instanceof WebView.WebViewTransport) || popups.size() >= 4) return false;
            WebView popup = new WebView(MainActivity.this); configure(popup, false);
            // used makes route act on only the first real URL. Later calls return at once, so one
            // popup triggers at most one action.
            popups.add(popup); AtomicBoolean used = new AtomicBoolean(false);
            popup.setWebViewClient(new WebViewClient() {
                private void route(String url) {
                    // New windows begin on about:blank, which is not a destination and is skipped.
                    if ("about:blank".equals(url)) return;
                    if (!used.compareAndSet(false, true)) return;
                    // Posted to the main view's thread, because the popup callbacks may not run
                    // there. The target is checked again against the activity's state before
                    // acting.
                    web.post(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            if (firstParty(url)) {
                                if (DocumentTransfer.isPublicDownload(url))
                                    documents.download(url, null, null, -1); else loadFirstParty(url);
                            } else openExternal(url);
                        }
                        disposePopup(popup);
                    });
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request.isForMainFrame()) route(request.getUrl().toString()); return true;
                }
                // Every popup request gets the empty 403, so nothing loads. A main-frame request
                // is still routed in case shouldOverrideUrlLoading was not called for it.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { if (request.isForMainFrame()) route(request.getUrl().toString()); return blocked(); }
                // The older String overload routes too, so whichever overload the WebView calls,
                // the URL reaches route.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { route(url); return true; }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            });
            ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget();
            // Disposes popups that never reported a URL within 10 seconds. If route already
            // disposed the popup, disposePopup returns at once.
            web.postDelayed(() -> disposePopup(popup), 10_000); return true;
        }
    }

    @Override
    protected void onDestroy() {
        if (documents != null) documents.destroy();
        // Iterates over a copy because disposePopup removes each entry from popups.
        for (WebView popup : new ArrayList<>(popups)) disposePopup(popup);
        if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy();
    }
}
