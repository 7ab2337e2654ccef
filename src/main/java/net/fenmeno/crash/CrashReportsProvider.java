/*
 * Exposes this app's crash reports as rows for other apps: query and delete map a reports or
 * reports/<id> uri through id() onto CrashCapture's list, read and delete, while insert and update
 * are refused. onCreate installs the context first, so the store works whenever the provider is
 * up.
 */
package net.fenmeno.crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * content://&lt;package&gt;.crashreports/reports (all of this app's reports) and .../reports/&lt;id&gt;
 * (one): the rows that sibling net.fenmeno.* apps read (columns id, kind, title, time, text) and
 * delete, as CrashPlugin does with theirs.
 */
public class CrashReportsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"id", "kind", "title", "time", "text"};

    @Override public boolean onCreate() {
        CrashCapture.install(getContext());
        return true;
    }

    // The id of a reports/<id> uri, "" for reports, null for anything else.
    private static String id(Uri uri) {
        List<String> s = uri.getPathSegments();
        // E.g. reports gives "", reports/abc gives "abc", while an empty path, another first
        // segment or reports/a/b give null.
        if (s.isEmpty() || !"reports".equals(s.get(0)) || s.size() > 2) return null;
        return s.size() == 2 ? s.get(1) : "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String id = id(uri);
        // Unknown uris get no cursor at all; projection, selection and sortOrder are ignored, so
        // rows always carry all five columns in list's newest-first order.
        if (id == null) return null;
        List<CrashCapture.Report> reports;
        if (id.isEmpty()) {
            reports = CrashCapture.list(true);
        } else {
            CrashCapture.Report r = CrashCapture.read(id, true);
            // An unknown or malformed id yields an empty cursor rather than null.
            reports = r == null ? Collections.emptyList() : Collections.singletonList(r);
        }
        MatrixCursor c = new MatrixCursor(COLUMNS);
        for (CrashCapture.Report r : reports) c.addRow(new Object[] {r.id, r.kind, r.title, r.time, r.text});
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = id(uri);
        // Returns 1 only when a file was actually removed, 0 for an unknown uri or id.
        return id != null && CrashCapture.delete(id) ? 1 : 0;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("reports are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("reports are read-only");
    }
}
