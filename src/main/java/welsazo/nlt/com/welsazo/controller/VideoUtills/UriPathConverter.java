package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns a picked content Uri into the file path the media store keeps for it, and a path into a
 * file Uri.
 */
public class UriPathConverter {

    /**
     * A content Uri gives the DATA column of its media store row (null when there is none); any
     * other Uri gives its path.
     */
    public static String getPath(Context context, Uri uri) {
        // File and other schemes skip the media store and return the Uri's own path.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Null when the query has no row. A provider without a DATA column throws here.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            // The cursor is closed on every path, including a throw.
            cursor.close();
        }
    }

    public static Uri getFileUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
