/*
 * Tests how the page exchanges files with the device through the app's WebView clients. Imports go
 * from onShowFileChooser through an ACTION_OPEN_DOCUMENT picker, whose result arrives as ClipData,
 * to the page's callback as URIs or null. Exports come from the download listener or an
 * intercepted link. The app fetches the bytes from the portal, its assets or a blob, opens
 * ACTION_CREATE_DOCUMENT, and writes into the returned document, then shows a toast or a failure
 * dialog. A StandInDocuments provider stands in for the picker's storage, so the tests can compare
 * saved bytes exactly and also check refusals by type, size, count, path and overlapping
 * operations.
 */
package cn.welviren.barrepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInDocuments;

@RunWith(RobolectricTestRunner.class)
public class DocumentTransferTest extends AppHarness {
  private StandInDocuments documents;

  @Before public void provider() { documents = StandInDocuments.register(activity); }

  /**
   * Only the mode and accept types vary; the capture flag is false and the title, hint and intent
   * are null.
   */
  private static FileChooserParams params(int mode, String... accept) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** Opens the page's file input, picks the given documents in the picker and returns the page's answer. */
  private Uri[] choose(String[] accept, Uri... picked) throws Exception {
    // Seeded with a non-null value, so a null answer proves the page was answered with null rather
    // than never answered.
    Uri[][] answer = {{Uri.EMPTY}};
    ValueCallback<Uri[]> callback = value -> answer[0] = value;
    // The app must return true, which claims the callback so that it, not the WebView, answers the
    // page.
    assertTrue(chrome().onShowFileChooser(web, callback, params(FileChooserParams.MODE_OPEN_MULTIPLE, accept)));
    Intent picker = nextStarted();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // The first pick builds the ClipData and the loop appends the rest, so nine picks give one
    // clip of nine items.
    ClipData clip = ClipData.newRawUri("", picked[0]);
    for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
    Intent result = new Intent(); result.setClipData(clip);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    // No await comes before this read, so the callback must have run during receiveResult.
    return answer[0];
  }

  /** Answers the save dialog with a new document and waits for the save toast. */
  private Uri saveAs(String name, String mime) throws Exception {
    // Checks that the save picker got the expected title and type before answering it.
    Intent save = nextStarted();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals(name, save.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(mime, save.getType());
    return answer(save);
  }

  /**
   * Creates the document as a picker would, from the intent's own type and title, and returns its
   * URI after the app has written it.
   */
  private Uri answer(Intent save) throws Exception {
    Uri target = StandInDocuments.create(activity, save.getType(), save.getStringExtra(Intent.EXTRA_TITLE));
    // Clears old toasts so an earlier save message cannot satisfy the wait below.
    ShadowToast.reset();
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
    // The write happens off the main thread, so the test waits for the save toast rather than
    // checking right after the result.
    await(() -> "文件已保存到你选择的位置。".equals(ShadowToast.getTextOfLatestToast()));
    return target;
  }

  /**
   * Passing the last dialog already seen makes the wait need a newer one; with null any dialog
   * with the failure title matches.
   */
  private AlertDialog failure(AlertDialog before) throws Exception {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && "文件未保存".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Reads from the same folder the portal serves. portal.root must be set here, because unlike the
   * portal this has no default.
   */
  private static byte[] portalFile(String path) throws Exception { return Files.readAllBytes(Paths.get(System.getProperty("portal.root"), path)); }

  /**
   * backup.json is stored with type application/octet-stream yet is still handed on, so the page's
   * ".json" accept type admits it.
   */
  @Test public void importHandsPickedJsonAndPngToThePage() throws Exception {
    Uri json = StandInDocuments.add(activity, "backup.json", "application/octet-stream", "{\"days\":[]}".getBytes());
    Uri png = StandInDocuments.add(activity, "card.png", "image/png", portalFile("files/card.png"));
    // One accept string joined by a comma still becomes two picker types, with ".json" mapped to
    // application/json.
    assertTrue(chrome().onShowFileChooser(web, value -> {}, params(FileChooserParams.MODE_OPEN, ".json,image/png")));
    Intent picker = nextStarted();
    assertArrayEquals(new String[] {"application/json", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // Cancelling must release the pending chooser; otherwise the next chooser would meet an
    // operation still open.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertArrayEquals(new Uri[] {json, png}, choose(new String[] {".json", "image/png"}, json, png));
  }

  /**
   * Each refusal answers the page with null and explains itself in a toast.
   */
  @Test public void importRefusesOtherTypesLargeFilesAndTooMany() throws Exception {
    Uri gif = StandInDocuments.add(activity, "move.gif", "image/gif", new byte[] {'G', 'I', 'F'});
    assertNull(choose(new String[] {".json"}, gif));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未导入"));
    // 26_214_401 bytes is 25 × 1024 × 1024 + 1, one byte over the limit.
    Uri large = StandInDocuments.add(activity, "large.png", "image/png", new byte[26_214_401]);
    assertNull(choose(new String[] {"image/*"}, large));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未导入"));
    Uri small = StandInDocuments.add(activity, "a.json", "application/json", new byte[] {'{', '}'});
    // The same URI nine times still counts as nine, one over the limit of eight, and an empty
    // accept list does not stop the count check.
    assertNull(choose(new String[0], small, small, small, small, small, small, small, small, small));
    assertEquals("一次最多选择8个文件。", ShadowToast.getTextOfLatestToast());
  }

  /**
   * The guide link is intercepted, and the saved bytes must equal the PDF bundled in assets, not a
   * download from the portal.
   */
  @Test public void guidePdfLinkSavesTheBundledBytes() throws Exception {
    assertTrue(client().shouldOverrideUrlLoading(web, request(HOME + "pwa/guide.pdf", "GET", true)));
    Uri target = saveAs("芭杆运动台Pro版-安卓安装与上手指南.pdf", "application/pdf");
    assertArrayEquals(activity.getAssets().open("pro-guide/guide.pdf").readAllBytes(), documents.read(target));
  }

  /**
   * The first save takes its name from the Content-Disposition. The second link ends in
   * latest-card.png, yet the save is named card.png and holds the bytes of files/card.png.
   */
  @Test public void portalDownloadsAreSavedExactly() throws Exception {
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/week-plan.json", "agent", "attachment; filename=\"week-plan.json\"", "application/json", 63);
    assertArrayEquals(portalFile("files/week-plan.json"), documents.read(saveAs("week-plan.json", "application/json")));
    assertTrue(client().shouldOverrideUrlLoading(web, request(HOME + "pwa/latest-card.png", "GET", true)));
    assertArrayEquals(portalFile("files/card.png"), documents.read(saveAs("card.png", "image/png")));
  }

  /**
   * mirror.zip must not lead off the host: a dialog explains the block and no save picker is
   * started.
   */
  @Test public void offHostRedirectAndCanceledSaveKeepNothing() throws Exception {
    assertTrue(client().shouldOverrideUrlLoading(web, request(HOME + "pwa/mirror.zip", "GET", true)));
    assertEquals("已阻止向外域转发下载及授权Cookie。", shadowOf(failure(null)).getMessage().toString());
    assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    // A null Content-Disposition still leads to a save picker; cancelling it leaves nothing
    // pending.
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/week-plan.json", "agent", null, "application/json", 63);
    Intent save = nextStarted();
    shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
    // The shadow WebView cannot go back by default, so back finishes the activity once nothing is
    // left open.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * The portal answers 404 for a missing file, and the message shows that status.
   */
  @Test public void httpErrorOffersRetryOnTheSamePage() throws Exception {
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/missing.json", "agent", null, "application/json", -1);
    AlertDialog first = failure(null);
    assertEquals("下载失败（HTTP 404），请联网重试。", shadowOf(first).getMessage().toString());
    assertEquals("重试", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Retry repeats the same request, so a second, newer dialog with the same message must appear.
    first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("下载失败（HTTP 404），请联网重试。", shadowOf(failure(first)).getMessage().toString());
  }

  @Test public void blobExportIsDecodedAndSaved() throws Exception {
    // A 40,000-byte export is 53,336 Base64 characters with NO_WRAP, too long for one answer, so
    // it arrives in slices.
    byte[] export = new byte[40_000];
    for (int i = 0; i < export.length; i++) export[i] = (byte) (i * 31);
    String data = Base64.encodeToString(export, Base64.NO_WRAP);
    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://studio-site.example/5f0c-77", "agent", null, "application/json", 0);
    // The app first evaluates a script that fetches the blob; answering "null" completes that
    // evaluation.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fetch(u"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    // The page's part: answer each poll with the slice that its script asks for.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"status\":\"pending\"}"));
    // Moves the main looper's clock forward 150 ms so a poll posted with a delay can run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    Pattern slice = Pattern.compile("slice\\((\\d+),(\\d+)\\)");
    for (int polls = 0; polls < 2; polls++) {
      Matcher range = slice.matcher(shadowOf(web).getLastEvaluatedJavascript());
      assertTrue(range.find());
      // Serves the characters the script's slice(a,b) asks for, with b clamped to the data length
      // because the last slice may run past the end.
      String chunk = data.substring(Integer.parseInt(range.group(1)), Math.min(data.length(), Integer.parseInt(range.group(2))));
      // size is the decoded byte count (40,000) and total the Base64 length (53,336).
      JSONObject meta = new JSONObject().put("status", "ready").put("size", export.length).put("type", "application/json").put("total", data.length()).put("chunk", chunk);
      shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(meta.toString()));
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent save = nextStarted();
    // The blob has no file name, so the app names the backup itself with a run of digits.
    assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).matches("训练备份-\\d+\\.json"));
    assertArrayEquals(export, documents.read(answer(save)));
  }

  @Test public void transfersRefuseOtherPathsSizesAndOverlaps() throws Exception {
    // An api/ path is refused as a download source even on the first-party host.
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "api/licence.json", "agent", null, "application/json", 10);
    assertEquals("已拒绝非首方或不支持的下载链接。", ShadowToast.getTextOfLatestToast());
    // The declared length of 26_214_401 bytes is refused before any fetch.
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/week-plan.json", "agent", null, "application/json", 26_214_401);
    assertEquals("文件超过25MB，未保存。", ShadowToast.getTextOfLatestToast());
    Uri[][] answer = {{Uri.EMPTY}};
    // A save-mode chooser is answered with null at once.
    chrome().onShowFileChooser(web, value -> answer[0] = value, params(FileChooserParams.MODE_SAVE));
    assertNull(answer[0]);
    assertEquals("仅支持选择JSON训练备份或图片。", ShadowToast.getTextOfLatestToast());
    answer[0] = new Uri[] {Uri.EMPTY};
    chrome().onShowFileChooser(web, value -> answer[0] = value, params(FileChooserParams.MODE_OPEN, "video/mp4"));
    assertNull(answer[0]);
    // This chooser is left open on purpose, so the download below meets an operation still in
    // progress.
    chrome().onShowFileChooser(web, value -> answer[0] = value, params(FileChooserParams.MODE_OPEN, "image/*"));
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/week-plan.json", "agent", null, "application/json", 63);
    assertEquals("请先完成或取消当前文件操作。", ShadowToast.getTextOfLatestToast());
    // The sentinel is reset so that the next assert shows a fresh answer.
    answer[0] = new Uri[] {Uri.EMPTY};
    // Starting a new page answers the open chooser with null.
    client().onPageStarted(web, HOME + "next", null);
    assertNull(answer[0]);
  }
}
