/*
 * Keeps one row per last path segment in memory, returns it as a one-row cursor, or an empty
 * cursor with no columns, and notifies the URI on insert and delete.
 */
package usercenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the user center app's status provider, for the tests only: it keeps one row for
 * each path ("user", "shop") in memory and notifies the path's URI on every write.
 */
public class StatusProvider extends ContentProvider {

    private final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ContentValues row = rows.get(uri.getLastPathSegment());
        if (row == null) {
            return new MatrixCursor(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : row.keySet()) {
            builder.add(column, row.get(column));
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(uri.getLastPathSegment(), values);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = rows.remove(uri.getLastPathSegment()) == null ? 0 : 1;
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
