/*
 * Connects a WebView page to Android's document picker for imports and to the create-document flow
 * for downloads, allowing only one picker or transfer at a time. choose() filters the page's
 * accept types and launches a picker, and onActivityResult(OPEN) checks every returned URI before
 * answering the page callback. download() creates a Job whose bytes come from bundled guide
 * assets, from first-party HTTP with manual redirects, or from a page blob read through injected
 * JavaScript in base64 chunks. offerSave() then asks for a target, write() fills it on the io
 * thread, and finishWrite() either completes or deletes the partial document. navigationChanged()
 * bumps epoch, and stillCurrent() compares against it so results from an earlier page are dropped.
 */
package cn.welviren.barrepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;

final class DocumentTransfer {
  /**
   * OPEN and SAVE are activity request codes. MAX is 25 MiB (25 × 1024 × 1024 bytes). CHUNK is the
   * number of base64 characters read per blob poll.
   */
  private static final int OPEN = 3101, SAVE = 3102, MAX = 26_214_400, CHUNK = 48 * 1024;
  private static final String BLOB_PREFIX = "blob:https://studio-site.example/";
  private static final List<String> IMPORT_TYPES = Arrays.asList(
      "application/json", "image/png", "image/jpeg", "image/gif", "image/webp", "image/heic", "image/heif");
  private final Activity activity; private final WebView web; private final Predicate<String> firstParty;
  /**
   * A single thread, so fetches and writes run one after another and never on the UI thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * accepted holds the MIME set of the open picker and is null otherwise. job is the only active
   * transfer. WritePhase runs NONE → WRITING → SAVED, or moves through CLEANING to CANCELED,
   * FAILED or CLEANUP_FAILED.
   */
  private Set<String> accepted; private AlertDialog progress; private Job job; private enum WritePhase { NONE, WRITING, CLEANING, SAVED, CANCELED, FAILED, CLEANUP_FAILED }
  /**
   * pickerEpoch and pickerPage record the epoch and URL at launch, so a result that arrives after
   * navigation is discarded.
   */
  private ValueCallback<Uri[]> fileCallback; private int epoch; private int pickerEpoch; private String pickerPage;
  private boolean pickerVisible, saveVisible, destroyed;
  DocumentTransfer(Activity activity, WebView web, Predicate<String> firstParty) { this.activity = activity; this.web = web; this.firstParty = firstParty; }
  /**
   * Always returns true, so the WebView treats the request as handled. The callback is always
   * answered, either at once with null or later through finishPicker.
   */
  boolean choose(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    String message;
    if (live() && firstParty.test(web.getUrl()) && fileCallback == null && !pickerVisible && !saveVisible && job == null) {
      // Only open modes are served; a save-mode request is refused with null.
      int mode = params.getMode(); if (mode != WebChromeClient.FileChooserParams.MODE_OPEN && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) { callback.onReceiveValue(null); message = "仅支持选择JSON训练备份或图片。"; }
      else {
        accepted = acceptTypes(params.getAcceptTypes());
        // An empty accepted set means no requested type survived the filter, so the picker is not
        // opened.
        if (!accepted.isEmpty()) { fileCallback = callback; pickerEpoch = epoch; pickerPage = web.getUrl();
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accepted.size() == 1 ? accepted.iterator().next() : "*/*").putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0])).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // If the launch throws, the flag is reset and the callback gets null, so the page is not
          // left waiting.
          try { pickerVisible = true; activity.startActivityForResult(intent, OPEN); } catch (RuntimeException e) { pickerVisible = false; finishPicker(null); toast("无法打开文件选择器，请重试。"); }
          return true;
        }
        callback.onReceiveValue(null); message = "仅支持JSON与指定图片格式。"; }
    } else { callback.onReceiveValue(null); message = "请先完成或取消当前文件操作。"; }
    toast(message); return true; }
  /**
   * Captures whether a picker was pending before finishPicker clears it. With no picker and no
   * job, cancel(true) reports that there is nothing to cancel.
   */
  void cancelByUser() { boolean ownedPicker = fileCallback != null; finishPicker(null); if (ownedPicker && job == null) toast("已取消文件选择，训练数据未清理。"); else cancel(true); }
  /**
   * Parsed as pending picker OR (job exists AND not yet canceled); a job that is already canceled
   * lets Back pass through.
   */
  boolean cancelForBack() { if (fileCallback != null || job != null && !job.canceled.get()) { cancelByUser(); return true; } return false; }
  /**
   * Checks run in order: live first-party page, no other operation, declared size, then URL form.
   * A size of -1 (used by retry) means unknown and passes the size check.
   */
  void download(String url, String disposition, String hint, long size) { String message;
    if (!live() || !firstParty.test(web.getUrl())) message = "只能从正式PRO页面保存文件。";
    else if (job != null || pickerVisible || saveVisible || fileCallback != null) message = "请先完成或取消当前文件操作。";
    else if (size > MAX) message = "文件超过25MB，未保存。";
    else if (!allowedHttp(url) && !allowedBlob(url)) message = "已拒绝非首方或不支持的下载链接。";
    else { Job current = new Job(url, disposition, hint, web.getUrl(), epoch); job = current; showProgress("正在准备文件，请稍候…");
      // Watchdog set 500 ms past the Job's 60 s deadline. It does nothing once the save dialog is
      // up or writing has begun.
      web.postDelayed(() -> { if (job == current && !current.waitingSave && !current.writing && SystemClock.elapsedRealtime() >= current.deadline) fail(current, "文件准备超时，请重试。"); }, 60_500);
      if (allowedBlob(url)) startBlob(current); else io.execute(() -> fetchHttp(current)); return; }
    toast(message); }
  /**
   * Bumping epoch makes stillCurrent() false for every existing job and makes any picker result
   * that arrives later stale.
   */
  void navigationChanged() { epoch++; finishPicker(null); cancel(false); }
  void onActivityResult(int request, int code, Intent data) {
    // Discards the result if the user canceled, if navigation happened since launch, or if the
    // WebView URL differs from the page that opened the picker.
    if (request == OPEN) {pickerVisible=false; if (fileCallback == null) return; if (code != Activity.RESULT_OK || data == null || pickerEpoch != epoch || !firstParty.test(web.getUrl()) || !pickerPage.equals(web.getUrl())) {finishPicker(null); return;}
      List<Uri> urls = new ArrayList<>();
      // Multiple selections arrive as ClipData; more than 8 items rejects the whole selection.
      if (data.getClipData() != null) { int total = data.getClipData().getItemCount();
        if (total > 8) { finishPicker(null); toast("一次最多选择8个文件。"); return; }
        for (int i = 0; i < total; i++) urls.add(data.getClipData().getItemAt(i).getUri()); }
      else if (data.getData() != null) urls.add(data.getData());
      // One invalid URI rejects them all; the thrown SecurityException only routes control to the
      // catch. An empty list answers null.
      try { for (Uri uri : urls) if (!validImport(uri)) throw new SecurityException(); finishPicker(urls.isEmpty() ? null : urls.toArray(new Uri[0])); }
      catch (RuntimeException e) { finishPicker(null); toast("未导入：仅支持可确认大小且不超过25MB的JSON或指定图片；请尝试选择本地文件。"); } return; }
    // If the user asked to cancel while the save dialog was open, cancel(true) kept the job and
    // set reportCancellation. Here cancel(false) clears it and the toast is shown only in that
    // case.
    if (request == SAVE) {saveVisible=false; Job current = job; if (current == null) return; current.waitingSave = false; if (code != Activity.RESULT_OK || data == null || data.getData() == null) {cancel(false); if (current.reportCancellation) toast("已取消文件选择，训练数据未清理。"); return;}
      // A bad target fails without retry. If the job is no longer current, the document the
      // provider already created is removed through removeUncommitted, which proceeds because
      // phase is still NONE.
      Uri uri = data.getData(); if (!safeDocument(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) { current.waitingSave=false; current.writing=false; current.phase=WritePhase.FAILED; if (job==current) job=null; cleanupBlob(current); hideProgress(); showFailure(current,"保存目标无效，未写入。如已创建空文件，请到所选位置检查并手动删除。",false); return; } if (!stillCurrent(current)) { current.canceled.set(true); current.writing=true; removeUncommitted(current,uri); return; }
      current.writing = true; current.phase = WritePhase.WRITING; showProgress("正在保存文件…");
      // The write gets its own 60 s limit, measured from when the target was chosen.
      web.postDelayed(() -> { if (job == current && current.phase == WritePhase.WRITING) fail(current, "保存超时，请重试或选择其他位置。"); }, 60_000);
      io.execute(() -> write(current, uri)); } }
  /**
   * destroyed is set only after cleanup, so the cancel paths still run. shutdown lets tasks
   * already queued finish.
   */
  void destroy() { finishPicker(null); cancel(false); destroyed=true; io.shutdown(); }
  /**
   * Fields are cleared before the callback runs, so a choose() triggered from inside it sees no
   * pending picker.
   */
  private void finishPicker(Uri[] result) { ValueCallback<Uri[]> callback=fileCallback; fileCallback=null; accepted=null; if (callback!=null) callback.onReceiveValue(result); }
  /**
   * The bytes were gathered asynchronously, so the job is rechecked before a dialog is shown for a
   * page that may have changed.
   */
  private void offerSave(Job current) { if (!stillCurrent(current)) {if(job==current)cancel(false);return;} current.waitingSave = true; hideProgress();
    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(current.mime).putExtra(Intent.EXTRA_TITLE, current.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try { saveVisible=true; activity.startActivityForResult(save, SAVE);} catch (RuntimeException e) {saveVisible=false; current.waitingSave=false; fail(current, "无法打开保存位置，请重试。");} }
  /**
   * Accepts only https on the fixed host, with no user info, the default port, a path under /pwa/
   * and one of the listed extensions, compared case-insensitively. Any parse error gives false.
   */
  static boolean isPublicDownload(String url) { try { URI u = new URI(url); return "https".equals(u.getScheme()) && "studio-site.example".equals(u.getHost()) && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) && u.getPath().startsWith("/pwa/") && u.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(pdf|zip|png|jpg|jpeg|webp|gif)$"); } catch (Exception ignored) { return false; } }
  // First-party URLs only, never the API or system paths.
  private boolean allowedHttp(String url) { if (!firstParty.test(url)) return false; try { String raw=new URI(url).getPath(), path=new URI(null,null,raw,null).normalize().getPath().replaceAll("/+","/"); return !path.equals("/api") && !path.startsWith("/api/") && !path.equals("/__system") && !path.startsWith("/__system/"); } catch (Exception e) { return false; } }
  /**
   * The part after the prefix must be 1 to 100 letters, digits or hyphens.
   */
  private boolean allowedBlob(String url) { return url != null && url.startsWith(BLOB_PREFIX) && url.substring(BLOB_PREFIX.length()).matches("[A-Za-z0-9-]{1,100}"); }
  /**
   * Runs on the io thread. Every failure becomes a message that is passed to fail() on the UI
   * thread.
   */
  private void fetchHttp(Job current) {
    try {
      // When GuideAssetRoutes.download accepts the URL, type, name and bytes come from GuideAssets
      // and GuideAssetRoutes rather than the network.
      if (GuideAssetRoutes.download(current.url)) { check(current); current.mime = GuideAssetRoutes.mime(current.url); current.name = GuideAssetRoutes.filename(current.url);
        // Cancel and the deadline are checked per 32 KiB buffer, and the 25 MiB cap is checked
        // before each append.
        try (InputStream input = GuideAssets.open(activity, current.url); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) != -1) { check(current); if (out.size() + read > MAX) throw new Exception("文件超过25MB。"); out.write(buffer, 0, read); }
          current.bytes = out.toByteArray(); }
        activity.runOnUiThread(() -> offerSave(current)); return; }
      String next = current.url;
      // Runs at most 6 requests: the original plus five redirects. Each hop is revalidated before
      // connecting, and a sixth redirect reaches the "too many" error.
      for (int redirect = 0; redirect <= 5; redirect++) { check(current); if (!allowedHttp(next)) throw new Exception("下载重定向不是允许的首方HTTPS地址。");
        // Stored so cancel() can disconnect it from the UI thread.
        HttpURLConnection connection = (HttpURLConnection) new URI(next).toURL().openConnection(); current.connection = connection;
        // Redirects are followed by hand so the WebView cookies are attached only to allowed URLs.
        // Identity encoding asks for an uncompressed body.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setRequestProperty("Accept-Encoding","identity");
        String cookie = CookieManager.getInstance().getCookie(next); if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
          int code = connection.getResponseCode();
          if (code >= 300 && code < 400) { String location = connection.getHeaderField("Location"); if (location == null) throw new Exception("下载重定向缺少目标。"); next = new URI(next).resolve(location).toString(); if (!allowedHttp(next)) throw new Exception("已阻止向外域转发下载及授权Cookie。"); continue; }
          // An unknown length (-1) passes here; the streaming cap enforces the limit later.
          if (code < 200 || code >= 300) throw new Exception("下载失败（HTTP " + code + "），请联网重试。"); if (connection.getContentLengthLong() > MAX) throw new Exception("文件超过25MB。");
          // The file name is guessed from the URL, Content-Disposition and type. Responses whose
          // type cannot be mapped to the export whitelist are refused.
          String mime = normalizeMime(connection.getContentType()), name = URLUtil.guessFileName(next, connection.getHeaderField("Content-Disposition"), mime), safeMime = exportMime(mime,name); if (safeMime == null) throw new Exception("不支持保存此类型，未导出网页或授权响应。"); current.mime = safeMime; current.name = safeName(name, safeMime);
          try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) != -1) { check(current); if (out.size() + read > MAX) throw new Exception("文件超过25MB。"); out.write(buffer, 0, read); }
            current.bytes = out.toByteArray(); }
          activity.runOnUiThread(() -> offerSave(current));
        } finally { connection.disconnect(); current.connection = null; }
        return; }
      throw new Exception("下载重定向次数过多。");
    } catch (Exception e) { activity.runOnUiThread(() -> fail(current, e.getMessage())); } }
  /**
   * The injected script stores a status object under the job's random global key. It fetches the
   * blob without credentials and keeps only the base64 text after the data-URL comma. Polling
   * starts from offset 0 with a fresh buffer.
   */
  private void startBlob(Job current) { if (!stillCurrent(current)) {fail(current, "原页面已变化，请重新导出。");return;} web.evaluateJavascript("(function(){'use strict';if(location.origin!=='https://studio-site.example')return;const k=" + JSONObject.quote(current.key) + ",u=" + JSONObject.quote(current.url) + ";const controller=new AbortController();let reader;const job={status:'pending',cancel:()=>{controller.abort();if(reader&&reader.readyState===1)reader.abort();}};window[k]=job;fetch(u,{signal:controller.signal,credentials:'omit'}).then(r=>{if(!r.ok)throw Error();return r.blob();}).then(b=>{if(b.size>" + MAX + ")throw Error('size');job.size=b.size;job.type=b.type;reader=new FileReader();reader.onerror=()=>{job.status='error';};reader.onabort=()=>{job.status='error';};reader.onload=()=>{const d=String(reader.result);job.data=d.slice(d.indexOf(',')+1);job.status='ready';};reader.readAsDataURL(b);}).catch(()=>{job.status='error';});})();",
      value -> pollBlob(current, new ByteArrayOutputStream(), 0)); }
  /**
   * Each round reads at most CHUNK base64 characters. CHUNK is 49152, a multiple of 4, so every
   * chunk decodes on its own.
   */
  private void pollBlob(Job current, ByteArrayOutputStream out, int offset) { if (!stillCurrent(current)) { if (job==current) cancel(false); return; } if (SystemClock.elapsedRealtime() > current.deadline) { fail(current, "文件准备超时，请重新导出。"); return; }
    web.evaluateJavascript("(function(){if(location.origin!=='https://studio-site.example')return null;const j=window[" + JSONObject.quote(current.key) + "];if(!j)return null;return JSON.stringify({status:j.status,size:j.size,type:j.type,total:j.data?j.data.length:0,chunk:j.data?j.data.slice(" + offset + "," + (offset + CHUNK) + "):''});})()", value -> {
      if (!stillCurrent(current)) { if (job==current) cancel(false); return; } try {
        // evaluateJavascript returns the stringified object as a JSON string literal, so it is
        // parsed once to a String and then again as an object. A null result fails here.
        Object parsed = new JSONTokener(value).nextValue(); if (!(parsed instanceof String)) throw new Exception();
        JSONObject meta = new JSONObject((String) parsed); String status = meta.optString("status");
        // A pending status is polled again after 150 ms; any status other than ready is an error.
        if ("pending".equals(status)) { web.postDelayed(() -> pollBlob(current, out, offset), 150); return; } if (!"ready".equals(status)) throw new Exception();
        // 34,952,536 is the base64 length of MAX: ceil(26,214,400 / 3) × 4.
        int size = meta.getInt("size"), total = meta.getInt("total"); if (size < 0 || size > MAX || total < 0 || total > 34_952_536) throw new Exception();
        // The fallback name makes an empty or octet-stream blob type count as JSON.
        String safeMime = exportMime(normalizeMime(meta.optString("type")), "backup.json"); if (safeMime == null) throw new Exception();
        // An empty chunk before the end would never advance the offset, so it is rejected.
        String chunk = meta.getString("chunk"); if (chunk.length() > CHUNK || offset < total && chunk.isEmpty()) throw new Exception();
        byte[] bytes = Base64.decode(chunk, Base64.NO_WRAP); if (out.size() + bytes.length > MAX) throw new Exception(); out.write(bytes);
        // Example: a 100,000-byte blob gives total 133,336, read at offsets 0, 49152 and 98304. At
        // the end both the character count and the decoded size must match exactly.
        int next = offset + chunk.length(); if (next < total) { web.post(() -> pollBlob(current, out, next)); return; } if (next != total || out.size() != size) throw new Exception();
        // The page global is removed before the save dialog opens.
        current.mime = safeMime; current.name = safeName("训练备份-" + System.currentTimeMillis() + extension(safeMime), safeMime); current.bytes = out.toByteArray(); cleanupBlob(current); offerSave(current);
      } catch (Exception e) { fail(current, "无法读取导出文件，链接可能已失效。请回到原页面重新导出。"); } });
  }
  private void fail(Job current, String message) {
    // Ignored for a stale or already-canceled job, or once the partial document is being deleted.
    if (job != current || current.canceled.get() || current.phase == WritePhase.CLEANING) return;
    // Retry eligibility is recorded before cancel(), because cancel sets canceled and makes
    // stillCurrent() false.
    boolean retry = stillCurrent(current); current.failureReason = message == null ? "文件操作失败，请重试。" : message; current.retryAfterFailure = retry;
    boolean writing = current.writing; cancel(false);
    // During a write no dialog is shown here; removeUncommitted later reports failureReason
    // together with the deletion result.
    if (!writing) showFailure(current, current.failureReason, retry);
  }
  private void showFailure(Job current, String message, boolean retry) {
    if (!live()) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("文件未保存").setMessage(message).setNegativeButton("关闭", null);
    if (retry) builder.setPositiveButton("重试", (d, w) -> {
      // Retry starts a fresh download with unknown size, but only on the same page and in the same
      // epoch.
      if (epoch == current.epoch && current.page.equals(web.getUrl())) download(current.url, current.disposition, current.hint, -1);
      else toast("原页面已变化，请在当前页面重新导出。");
    });
    builder.show();
  }
  /**
   * Polled on the io thread; the deadline is 60 s after the Job was created.
   */
  private void check(Job job) throws Exception { if (job.canceled.get() || SystemClock.elapsedRealtime() > job.deadline) throw new Exception("文件准备已取消或超时。"); }
  /**
   * Control and path-reserved characters become "_". Names longer than 100 characters are cut to
   * 90 plus the extension. The extension is appended when it does not match the type, e.g.
   * "report" with application/pdf becomes "report.pdf".
   */
  private static String safeName(String name, String mime) { name = name == null ? "" : name.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]","_"); if (name.length() > 100) name = name.substring(0, 90) + extension(mime); if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "训练备份" + extension(mime); return mime.equals(extensionMime(name)) ? name : name + extension(mime); }
  private void write(Job current, Uri uri) {
    // "wt" opens the target truncated. Cancel is checked before opening, between 32 KiB writes and
    // before flush, so a canceled job always ends as incomplete.
    try { if (current.canceled.get()) throw new Exception(); try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) { if (out == null) throw new Exception(); if (current.canceled.get()) throw new Exception(); for (int offset=0; offset<current.bytes.length; offset+=32*1024) { if (current.canceled.get()) throw new Exception(); out.write(current.bytes, offset, Math.min(32*1024, current.bytes.length-offset)); } if (current.canceled.get()) throw new Exception(); out.flush(); } }
    catch (Exception e) { activity.runOnUiThread(() -> finishWrite(current, uri, false)); return; }
    catch (Throwable t) { activity.runOnUiThread(() -> finishWrite(current, uri, false)); throw t; }
    activity.runOnUiThread(() -> finishWrite(current, uri, true));
  }
  /**
   * Acts only in WRITING, so a timeout followed by a late result is handled once.
   */
  private void finishWrite(Job current, Uri uri, boolean complete) { if (current.phase != WritePhase.WRITING) return;
    // Success also requires the job to still be current; after navigation a finished file is
    // deleted instead.
    if (complete && stillCurrent(current)) { current.phase=WritePhase.SAVED; current.writing=false; cleanupBlob(current); job=null; hideProgress(); current.bytes=null; toast("文件已保存到你选择的位置。"); return; }
    // A failure reason is set only if none was set and the user did not cancel, so user
    // cancellation stays silent unless the deletion fails.
    if (!current.canceled.get() && current.failureReason == null) { current.retryAfterFailure = stillCurrent(current); current.failureReason = "文件未完整保存，请重试。"; } current.canceled.set(true); removeUncommitted(current, uri);
  }
  /**
   * Only the first call aborts the connection and the page blob. While a write runs or the save
   * dialog is open, the job is kept so onActivityResult or finishWrite can complete cleanup.
   */
  private void cancel(boolean user) {
    Job current = job; if (current == null) { if (user) toast("当前没有可取消的文件传输。"); return; } current.reportCancellation |= user;
    boolean first = !current.canceled.getAndSet(true);
    if (first) { HttpURLConnection connection = current.connection; if (connection != null) ioCancel(connection); cleanupBlob(current); }
    hideProgress(); if (current.writing || current.waitingSave && saveVisible) { if (user && first) toast("正在取消文件操作；已创建的文件需等待提供者清理，训练数据未清理。"); return; }
    current.phase = current.failureReason == null ? WritePhase.CANCELED : WritePhase.FAILED; job=null; if (user) toast("已取消文件操作，训练数据未清理。");
  }
  /**
   * disconnect() may block, so it runs on its own thread rather than the UI thread.
   */
  private void ioCancel(HttpURLConnection connection) { new Thread(connection::disconnect, "barre-download-cancel").start(); }
  /**
   * Cancels the in-page fetch or reader and deletes its global. This is skipped when the WebView
   * is no longer on a first-party page.
   */
  private void cleanupBlob(Job job) { if (live() && firstParty.test(web.getUrl())) web.evaluateJavascript("(function(){const k=" + JSONObject.quote(job.key) + ",j=window[k];if(j){if(j.cancel)j.cancel();delete window[k];}})()", null); }
  // Deletes a document that was created but not completely written.
  private void removeUncommitted(Job current, Uri uri) { if (current.phase==WritePhase.CLEANING || current.phase==WritePhase.SAVED || current.phase==WritePhase.CANCELED || current.phase==WritePhase.FAILED || current.phase==WritePhase.CLEANUP_FAILED) return; current.phase=WritePhase.CLEANING; hideProgress(); new Thread(() -> { boolean deleted=false; try { deleted=DocumentsContract.deleteDocument(activity.getContentResolver(), uri); } catch (Exception ignored) {} final boolean removed=deleted; activity.runOnUiThread(() -> { if (current.phase!=WritePhase.CLEANING) return; current.phase=removed ? (current.failureReason==null ? WritePhase.CANCELED : WritePhase.FAILED) : WritePhase.CLEANUP_FAILED; current.writing=false; current.bytes=null; cleanupBlob(current); if (job==current) { job=null; hideProgress(); } final String ending = removed ? "已删除此次生成的文件。" : "未能删除此次生成的文件；它可能为空、部分或完整。请到所选位置检查并手动删除。"; String message; boolean retry = false; if (current.failureReason != null) { message=current.failureReason+"\n"+ending; retry=current.retryAfterFailure; } else { if (removed) { if (current.reportCancellation) toast("已取消保存，已删除此次生成的文件；训练数据未清理。"); return; } message="保存已停止。\n"+ending+"\n训练数据未清理。"; } showFailure(current,message,retry); }); }, "barre-save-finalize").start(); }
  /**
   * Replaces any previous dialog. Both the button and dismissing the dialog call cancel(true).
   */
  private void showProgress(String message) { hideProgress(); progress = new AlertDialog.Builder(activity).setTitle("保存文件").setMessage(message).setNegativeButton("取消", (d,w) -> cancel(true)).create(); progress.setOnCancelListener(d -> cancel(true)); progress.show(); }
  private void hideProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
  /**
   * True only while this job is current and uncanceled, the epoch is unchanged, and the WebView is
   * still on the same first-party URL where the job began.
   */
  private boolean stillCurrent(Job current) { return live() && job == current && !current.canceled.get() && epoch == current.epoch && firstParty.test(web.getUrl()) && current.page.equals(web.getUrl()); }
  /**
   * Type comes from the resolver, name and size from OpenableColumns. A missing or null size stays
   * -1 and is rejected.
   */
  private boolean validImport(Uri uri) { if (!safeGrantedContent(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)) return false; String mime=normalizeMime(activity.getContentResolver().getType(uri)); String name=""; long size=-1;
    try (Cursor c=activity.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)) { if (c != null && c.moveToFirst()) { int ni=c.getColumnIndex(OpenableColumns.DISPLAY_NAME), si=c.getColumnIndex(OpenableColumns.SIZE); if (ni!=-1) name=c.getString(ni); if (si!=-1 && !c.isNull(si)) size=c.getLong(si); } }
    // A generic or missing type is treated as JSON when the display name ends in .json.
    if ((mime.isEmpty() || "application/octet-stream".equals(mime) || "text/plain".equals(mime)) && "application/json".equals(extensionMime(name))) mime="application/json"; return !(accepted==null || !accepted.contains(mime) || size<0 || size>MAX); }
  private boolean safeDocument(Uri uri, int mode) { return safeGrantedContent(uri, mode) && DocumentsContract.isDocumentUri(activity, uri); }
  private boolean safeGrantedContent(Uri uri, int mode) {
    // Requires a content URI with an authority, served by a provider from another app, and an
    // explicit permission for this process.
    if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getAuthority().isEmpty()) return false;
    ProviderInfo provider = activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
    if (provider == null || provider.applicationInfo == null || provider.applicationInfo.uid == Process.myUid()) return false;
    return activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), mode) == PackageManager.PERMISSION_GRANTED;
  }
  private Set<String> acceptTypes(String[] raw) { Set<String> set=new LinkedHashSet<>(); if (raw==null || raw.length==0) { set.addAll(IMPORT_TYPES); return set; }
    for (String entry : raw) for (String token : (entry == null ? "" : entry).split(",")) { token = token.trim().toLowerCase(Locale.ROOT); if (token.isEmpty() || "*/*".equals(token)) { set.addAll(IMPORT_TYPES); continue; }
      if ("image/*".equals(token)) { for (String type : IMPORT_TYPES) if (type.startsWith("image/")) set.add(type); continue; } if (IMPORT_TYPES.contains(token)) { set.add(token); continue; } String extension = extensionMime("file"+token); if (token.startsWith(".") && IMPORT_TYPES.contains(extension)) set.add(extension); }
    return set; }
  private void toast(String message) { if (live()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
  /**
   * Every UI call checks this so nothing runs after destroy() or while the activity is finishing.
   */
  private boolean live() { return !destroyed && !activity.isFinishing() && !activity.isDestroyed(); }
  /**
   * E.g. "Application/JSON; charset=utf-8" becomes "application/json".
   */
  private static String normalizeMime(String value) { return value == null ? "" : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT); }
  /**
   * Whitelisted types and pdf/zip pass as they are. Empty or octet-stream falls back to the name's
   * extension, and anything else gives null.
   */
  private static String exportMime(String mime, String name) { mime=normalizeMime(mime); if (IMPORT_TYPES.contains(mime) || "application/pdf".equals(mime) || "application/zip".equals(mime)) return mime; if (mime.isEmpty() || "application/octet-stream".equals(mime)) { String guessed=extensionMime(name); if (!guessed.isEmpty()) return guessed; } return null; }
  private static String extensionMime(String name) { name = name == null ? "" : name.toLowerCase(Locale.ROOT); if (name.endsWith(".json")) return "application/json"; if (name.endsWith(".png")) return "image/png"; if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg"; if (name.endsWith(".webp")) return "image/webp"; if (name.endsWith(".gif")) return "image/gif"; if (name.endsWith(".heic")) return "image/heic"; if (name.endsWith(".heif")) return "image/heif"; if (name.endsWith(".pdf")) return "application/pdf"; if (name.endsWith(".zip")) return "application/zip"; return ""; }
  /**
   * Unknown types get ".bin".
   */
  private static String extension(String mime) { switch (mime) { case "application/json": return ".json"; case "image/png": return ".png"; case "image/jpeg": return ".jpg"; case "image/webp": return ".webp"; case "image/gif": return ".gif"; case "image/heic": return ".heic"; case "image/heif": return ".heif"; case "application/pdf": return ".pdf"; case "application/zip": return ".zip"; default: return ".bin"; } }
  /**
   * canceled is atomic and connection is volatile because the io thread and the UI thread both
   * touch them. The deadline starts when the Job is created.
   */
  private static final class Job { final String url, disposition, hint, page, key; final int epoch; final long deadline = SystemClock.elapsedRealtime() + 60_000L; final AtomicBoolean canceled=new AtomicBoolean(); volatile HttpURLConnection connection; WritePhase phase=WritePhase.NONE; byte[] bytes; String name, mime, failureReason; boolean writing, waitingSave, reportCancellation, retryAfterFailure;
    /**
     * The random key keeps this job's page global separate from any other.
     */
    Job(String url, String disposition, String hint, String page, int epoch) { this.url=url; this.disposition=disposition; this.hint=hint; this.page=page; this.epoch=epoch; key="__barreExport_" + UUID.randomUUID().toString().replace("-", ""); } }
}
