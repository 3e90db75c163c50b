/*
 * Reads a video file's length in milliseconds and its video track's frame size with mp4parser,
 * opening the file again on each call. GetDuration reads the movie header box directly, while
 * GetWidth and GetHeight each build a whole Movie through videoTrackMetaData and use the first
 * track whose handler equals VideoCreator.VIDEO_HANDLER. Each read error is logged and answered
 * with 0 rather than thrown.
 */
package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;

import welsazo.nlt.com.welsazo.controller.VideoCreator;

/**
 * Reads a video file's length and frame size with mp4parser; a file it cannot read gives 0.
 */
public class MediaHelper {
    private static final String TAG = MediaHelper.class.getSimpleName();

    /**
     * Duration in ms: the movie header's duration over its timescale.
     */
    public static int GetDuration(Uri uri) {
        // try-with-resources closes the IsoFile on every path, including the early return of 0.
        try (IsoFile isoFile = new IsoFile(uri.getPath())) {
            MovieHeaderBox header = (MovieHeaderBox) Path.getPath(isoFile, "moov/mvhd");
            // A missing mvhd box gives 0 instead of failing later, and a zero timescale gives 0
            // instead of a division by zero.
            if (header == null || header.getTimescale() == 0) {
                return 0;
            }
            // Multiplying by 1000 before dividing keeps the fraction of a second: a duration of
            // 90090 at timescale 30000 gives 90090000 / 30000 = 3003 ms. The cast to int then
            // truncates.
            return (int) (header.getDuration() * 1000 / header.getTimescale());
        } catch (Exception e) {
            Log.w(TAG, "no duration for " + uri + ": " + e);
            return 0;
        }
    }

    public static int GetWidth(Uri uri) {
        TrackMetaData metaData = videoTrackMetaData(uri);
        // The cast drops any fraction of the stored width; no matching track gives 0.
        return metaData == null ? 0 : (int) metaData.getWidth();
    }

    public static int GetHeight(Uri uri) {
        TrackMetaData metaData = videoTrackMetaData(uri);
        return metaData == null ? 0 : (int) metaData.getHeight();
    }

    /**
     * Returns null both when no track matches and when the file cannot be parsed.
     */
    private static TrackMetaData videoTrackMetaData(Uri uri) {
        try {
            Movie movie = MovieCreator.build(uri.getPath());
            for (Track track : movie.getTracks()) {
                if (VideoCreator.VIDEO_HANDLER.equals(track.getHandler())) {
                    return track.getTrackMetaData();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no video track in " + uri + ": " + e);
        }
        return null;
    }
}
