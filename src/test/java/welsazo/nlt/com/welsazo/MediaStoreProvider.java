package welsazo.nlt.com.welsazo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The media store, a host service: each content Uri added here answers its file path in the DATA
 * column, as the phone's media store does for a picked video. Registered with Robolectric under
 * the media authority by the tests that pick videos.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, String> paths = new HashMap<>();

    /** Adds a video and returns the content Uri a picker hands back for it. */
    public static Uri add(String path) {
        Uri uri = Uri.parse("content://media/external/video/media/" + (paths.size() + 1));
        paths.put(uri.toString(), path);
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        if (paths.containsKey(uri.toString())) {
            cursor.addRow(new Object[]{paths.get(uri.toString())});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
