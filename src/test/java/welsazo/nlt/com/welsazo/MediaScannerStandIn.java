package welsazo.nlt.com.welsazo;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media scanner, a host service: it keeps each file it is asked to scan, and the test
 * answers with the content Uri the scan gave, as the scanner does when it has added the file.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    public static final List<String> scanned = new ArrayList<>();
    private static final List<MediaScannerConnection.OnScanCompletedListener> listeners = new ArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            scanned.add(path);
            listeners.add(callback);
        }
    }

    /** The scan of the last file finishes with the given content Uri. */
    public static void answerLast(Uri uri) {
        listeners.get(listeners.size() - 1).onScanCompleted(scanned.get(scanned.size() - 1), uri);
    }

    public static void reset() {
        scanned.clear();
        listeners.clear();
    }
}
