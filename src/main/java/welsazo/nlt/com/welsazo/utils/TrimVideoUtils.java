/*
 * Rewrites MP4 files with the mp4parser library. startTrim crops every track of a source file to a
 * time window: it walks each track's decoding-time entries to find the first and last sample
 * numbers, wraps the track in a CroppedTrack, and writes the rebuilt movie to a new file.
 * buildMp4Video wraps a raw H.264 stream in an MP4 container. getDuration and
 * correctTimeToSyncSample derive timing from the same decoding-time tables.
 */
package welsazo.nlt.com.welsazo.utils;

import android.util.Log;

import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TrimVideoUtils {
    public static void startTrim(String src, String dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src);

        // remove all tracks we will create new tracks from the old
        List<Track> tracks = movie.getTracks();
        // The original tracks are kept in a list and the movie's track list is emptied, so only
        // cropped tracks end up in the output.
        movie.setTracks(new LinkedList<Track>());

        double startTime = (double) startMs / 1000;
        double endTime = (double) endMs / 1000;
        long currentSample = 0;
        double currentTime = 0;
        for (Track track : tracks) {
            // The counters restart for each track, because every track has its own timescale and
            // sample table.
            currentSample = 0;
            currentTime = 0;
            long startSample = -1;
            long endSample = -1;

            for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
                TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
                for (int j = 0; j < entry.getCount(); j++) {
                    // entry.getDelta() is the amount of time the current sample covers.

                    if (currentTime <= startTime) {
                        // current sample is still before the new starttime
                        startSample = currentSample;
                    }
                    // Example with timescale 1000, delta 500 and a window of 1000 to 2000 ms:
                    // samples start at 0, 0.5, 1.0, 1.5, 2.0 and 2.5 s. startSample ends as 2
                    // (starting at 1.0 s) and endSample as 4 (starting at 2.0 s), and the sample
                    // at 2.5 s triggers the break.
                    if (currentTime <= endTime) {
                        // current sample is after the new start time and still before the new endtime
                        endSample = currentSample;
                    } else {
                        // current sample is after the end of the cropped video
                        break;
                    }
                    // The delta is in timescale units, so dividing by the timescale turns it into
                    // seconds.
                    currentTime += (double) entry.getDelta() / track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
            }
            // The break only leaves the inner loop, but later entries start past endTime too, so
            // they break at once without changing either sample. If a window starts beyond the
            // track's samples, startSample and endSample keep the last matching sample.
            movie.addTrack(new CroppedTrack(track, startSample, endSample));
        }

        Container container = new DefaultMp4Builder().build(movie);
        File file = new File(dst);
        // FileOutputStream truncates an existing file, so the output replaces any earlier content.
        if (!file.exists()) {
            file.createNewFile();
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             FileChannel fc = fos.getChannel()) {
            container.writeContainer(fc);
        }
    }

    protected static long getDuration(Track track) {
        long duration = 0;
        for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
            // The sum is in the track's timescale units, not seconds: 3 samples with delta 500
            // give 1500, which is 1.5 s at timescale 1000.
            duration += entry.getCount() * entry.getDelta();
        }
        return duration;
    }

    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
            TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
            for (int j = 0; j < entry.getCount(); j++) {
                // Arrays.binarySearch needs the sync sample numbers in ascending order. The index
                // it returns matches the position in timeOfSyncSamples, so that array is in time
                // order.
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                    // samples always start with 1 but we start with zero therefore +1
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
                }
                currentTime += (double) entry.getDelta() / track.getTrackMetaData().getTimescale();
                currentSample++;

            }
        }
        double previous = 0;
        // Returns the first sync time after cutHere, or the one before it when next is false. With
        // sync times 0, 2.0 and 4.0 and a cut at 3.0, next gives 4.0 and previous gives 2.0. A cut
        // at 5.0 falls past every sync time and returns 4.0.
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    public static void buildMp4Video(File video, File audio, String output, String newMp4Path) {
        Movie countVideo = null;
        try {
            // This movie is only used to log each track's sample count. A failure to read it ends
            // the method without writing any output.
            countVideo = MovieCreator.build(newMp4Path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (Track track : countVideo.getTracks()) {
            Log.i("UTILS", "foung track, length: " + track.getSamples().size());
        }
        H264TrackImpl videoTrack = null;
        InputStream vis = null;
        InputStream ais = null;
        try {
            vis = new FileInputStream(video);
            ais = new FileInputStream(audio);
            // The file is read as a raw H.264 elementary stream through its channel, and the
            // container is built from that track alone.
            videoTrack = new H264TrackImpl(new FileDataSourceImpl(((FileInputStream) vis).getChannel()));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Movie m = new Movie();
        m.addTrack(videoTrack);


        // Errors while building or writing are printed and not rethrown, so callers get no sign of
        // failure.
        try {


            Container isoFile = new DefaultMp4Builder().build(m);
            File file = new File(output);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file);
                 FileChannel fc = fos.getChannel()) {
                isoFile.writeContainer(fc);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}
