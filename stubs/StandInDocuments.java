/*
 * Stand-in for another app's document provider, the one whose URIs ACTION_OPEN_DOCUMENT and
 * ACTION_CREATE_DOCUMENT hand back on a device. It keeps each document as a file in a folder, with
 * its display name and type, and answers getType, query (OpenableColumns), openFile (so "wt"
 * truncates) and the create and delete calls of DocumentsContract. register() does the host's
 * part under Robolectric: it installs the provider under another uid and declares it a documents
 * provider; create() and add() are the picker's part, returning a URI that the app may use.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public final class StandInDocuments extends ContentProvider {
  public static final String AUTHORITY = "stubs.documents", PACKAGE = "stubs.documents";
  private static final int OTHER_UID = 10_777;
  private final Map<String, String[]> documents = new HashMap<>();
  private File folder;

  /** Installs the provider as another app's documents provider and returns it. */
  public static StandInDocuments register(Context context) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY; info.packageName = PACKAGE; info.name = StandInDocuments.class.getName();
    info.exported = true; info.grantUriPermissions = true;
    info.applicationInfo = new ApplicationInfo(); info.applicationInfo.packageName = PACKAGE; info.applicationInfo.uid = OTHER_UID;
    StandInDocuments provider = Robolectric.buildContentProvider(StandInDocuments.class).create(info).get();
    shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(PACKAGE, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    return provider;
  }

  /** The picker's part for a pick: stores bytes as a new document and grants read access. */
  public static Uri add(Context context, String name, String mime, byte[] bytes) throws IOException {
    Uri uri = create(context, mime, name);
    try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) { out.write(bytes); }
    return uri;
  }

  /** The picker's part for a save: creates an empty document through DocumentsContract. */
  public static Uri create(Context context, String mime, String name) throws FileNotFoundException {
    Uri uri = DocumentsContract.createDocument(context.getContentResolver(), DocumentsContract.buildDocumentUri(AUTHORITY, "root"), mime, name);
    context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    return uri;
  }

  /** The stored bytes of a document, or null once it was deleted. */
  public byte[] read(Uri uri) throws IOException {
    String id = DocumentsContract.getDocumentId(uri);
    return documents.containsKey(id) ? Files.readAllBytes(new File(folder, id).toPath()) : null;
  }

  @Override public boolean onCreate() {
    try { folder = Files.createTempDirectory("stand-in-documents").toFile(); } catch (IOException e) { throw new IllegalStateException(e); }
    return true;
  }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
      String id = "doc-" + (documents.size() + 1);
      documents.put(id, new String[] {extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME), extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)});
      try { new File(folder, id).createNewFile(); } catch (IOException e) { throw new IllegalStateException(e); }
      Bundle out = new Bundle(); out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(AUTHORITY, id)); return out;
    }
    if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
      String id = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
      if (documents.remove(id) == null || !new File(folder, id).delete()) throw new IllegalArgumentException("no document " + id);
      return null;
    }
    throw new UnsupportedOperationException(method);
  }

  @Override public String getType(Uri uri) { String[] document = documents.get(DocumentsContract.getDocumentId(uri)); return document == null ? null : document[1]; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    String id = DocumentsContract.getDocumentId(uri); String[] document = documents.get(id);
    MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection);
    if (document == null) return cursor;
    Object[] row = new Object[cursor.getColumnCount()];
    for (int i = 0; i < row.length; i++) {
      String column = cursor.getColumnName(i);
      row[i] = OpenableColumns.DISPLAY_NAME.equals(column) ? document[0] : OpenableColumns.SIZE.equals(column) ? new File(folder, id).length() : null;
    }
    cursor.addRow(row); return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String id = DocumentsContract.getDocumentId(uri);
    if (!documents.containsKey(id)) throw new FileNotFoundException(id);
    return ParcelFileDescriptor.open(new File(folder, id), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
