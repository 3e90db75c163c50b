package welsazo.nlt.com.welsazo.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.WelsaZoApp;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Storage folders and file names of the app's videos, and small file helpers.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final String APP_FOLDER = "WelsaZo";
    private static final String FINISHED_VIDEO_NAME = "WelsaZo_final.mp4";
    private static final String LOW_REZ_FILE_NAME = "WelsaZo_preview.mp4";
    private static final String EMPTY_VIDEO_NAME = "empty_video.mp4";

    /**
     * Folder path ending in '/', made when missing: 1 finished videos, 3 recorded and received
     * originals, 4 converted clips and temporaries.
     */
    public static String getStorageDirectory(int code) {
        String name;
        switch (code) {
            case 1:
                name = "Finished";
                break;
            case 3:
                name = "Recorded";
                break;
            case 4:
                name = "Converted";
                break;
            default:
                name = "Other";
        }
        File dir = new File(new File(Environment.getExternalStorageDirectory(), APP_FOLDER), name);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A failed mkdirs is only logged, and the path is still returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        // The trailing '/' lets callers append a file name directly.
        return dir.getPath() + "/";
    }

    public static String getFinishedVideoName() {
        return FINISHED_VIDEO_NAME;
    }

    public static String getLowRezFileName() {
        return LOW_REZ_FILE_NAME;
    }

    /**
     * The converted copy of a clip: "/x/a.mp4" with index 1 gives folder 4's
     * "a_1_prepared_sound.mp4".
     */
    public static Uri prepareConvertedPath(String path, int index, ConvertionTypes convertionType) {
        String name = new File(path).getName();
        // dot > 0 keeps a name that only starts with a dot, such as ".mp4", whole; a name with no
        // dot is also kept whole.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // The name depends only on the base name and index, not on convertionType.
        return Uri.parse(getStorageDirectory(4) + name + "_" + index + "_prepared_sound.mp4");
    }

    /**
     * Asks the media scanner to add the file; once it reports the content Uri, GET_FILE_CONTENT_URI
     * is broadcast with it.
     */
    public static void registerFile(String path) {
        MediaScannerConnection.scanFile(WelsaZoApp.getAppContext(), new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        // Uri is null when the scan fails; then nothing is broadcast.
                        if (uri != null) {
                            BroadcastManager.get().sendBroadcastWithString(Action.GET_FILE_CONTENT_URI.name(), uri.toString());
                        }
                    }
                });
    }

    /**
     * Reads the stream to its end and closes it; a read error is logged and ends the bytes there.
     */
    public static byte[] toByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // On a read error, the bytes read before it are still returned.
            copy(in, out);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "error reading the stream", e);
        }
        return out.toByteArray();
    }

    /**
     * True when every item that has a video path points at an existing file.
     */
    public static boolean checkProjectFiles(List<VideoItem> items) {
        for (VideoItem item : items) {
            // Items without a path are skipped, so an empty list gives true.
            if (!TextUtils.isEmpty(item.getVideoPath()) && !new File(item.getVideoPath()).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every item that has a video also has an existing converted file.
     */
    public static boolean checkResizedProjectFiles(List<VideoItem> items) {
        for (VideoItem item : items) {
            // Only items with an original need a converted file, and it must be both named and
            // present.
            if (!TextUtils.isEmpty(item.getVideoPath())
                    && (TextUtils.isEmpty(item.getVideoPathResized()) || !new File(item.getVideoPathResized()).exists())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the bundled tiny video into folder 4 and returns its path, or null when it cannot be
     * written.
     */
    public static String createEmptyVideo() {
        Context context = WelsaZoApp.getAppContext();
        // A fixed name, so each call overwrites the same file.
        File out = new File(getStorageDirectory(4) + EMPTY_VIDEO_NAME);
        try (InputStream in = context.getResources().openRawResource(R.raw.empty_video);
             OutputStream os = new FileOutputStream(out)) {
            copy(in, os);
            return out.getPath();
        } catch (IOException e) {
            Log.e(TAG, "cannot write the empty video", e);
            return null;
        }
    }

    /**
     * Stops and releases each codec that exists; one already stopped is only released.
     */
    public static void releaseCodecs(MediaCodec... codecs) {
        for (MediaCodec codec : codecs) {
            if (codec != null) {
                try {
                    // stop throws IllegalStateException outside the executing state; catching it
                    // lets release still run.
                    codec.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "codec already stopped");
                }
                codec.release();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // 64 KB is read per pass.
        byte[] buffer = new byte[64 * 1024];
        int read;
        // read returns -1 only at the end of the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
