/*
 * Builds one MP4 by cutting each recorded part out of one of four source clips and appending the
 * pieces in part order, with an optional audio track from one chosen clip cut to the total part
 * length. The constructor parses every non-empty URL with mp4parser and keeps each clip's video
 * track in the slot that matches its URL index. createVideo first checks whether keyframes are
 * spaced apart. It then maps each part's millisecond window to sample indices, through findSamples
 * or through findBrokenIFrameSamples, which moves cuts onto sync samples. Finally it crops,
 * appends and writes the file, returning it, or null on failure.
 */
package welsazo.nlt.com.welsazo.controller;

import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.model.VideoPart;

import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoCreator {
    private static final String LOG_TAG = VideoCreator.class.getSimpleName();

    /**
     * These are the MP4 handler types that mark audio and video tracks.
     */
    public static final String AUDIO_HANDLER = "soun";
    public static final String VIDEO_HANDLER = "vide";

    private List<String> videoUrls = null;
    private List<VideoPart> videoParts = null;
    /**
     * Indexed like videoUrls, with four slots; a slot stays null for an empty or unreadable URL.
     */
    private Movie[] movies = null;
    private Track[] videoTracks = null;
    /**
     * Filled by createVideo with one cropped piece per part, in part order.
     */
    private List<CroppedTrack> croppedVideoTracks = null;
    private CroppedTrack croppedAudioTrack = null;

    /**
     * Sum of all part durations in milliseconds, used as the length of the audio cut.
     */
    private long audioTrackDuration;
    /**
     * Stays null when audioTrackIndex matches no readable clip or that clip has no audio track.
     */
    private Track audioTrack;
    private final String outputPath;

    /**
     * Static; createVideo sets it anew for each video.
     */
    public static boolean brokenKeyFrame = false;

    /**
     * All parsing happens here, so createVideo needs no further file reads before writing.
     */
    public VideoCreator(ArrayList<String> videoUrls, ArrayList<VideoPart> videoParts, String outputPath, int audioTrackIndex) {
        this.videoUrls = videoUrls;
        this.videoParts = videoParts;
        movies = new Movie[4];
        videoTracks = new Track[4];
        croppedVideoTracks = new LinkedList<>();

        for (int i = 0; i < videoUrls.size(); i++) {
            if (TextUtils.isEmpty(videoUrls.get(i))) continue;
            try {
                Movie movie = MovieCreator.build(this.videoUrls.get(i));
                movies[i] = movie;
                for (Track track : movie.getTracks()) {
                    if (track.getHandler().equalsIgnoreCase(VIDEO_HANDLER)) {
                        // If a clip holds several video tracks, the last one found fills the slot.
                        videoTracks[i] = track;
                    }
                    if (i == audioTrackIndex && track.getHandler().equalsIgnoreCase(AUDIO_HANDLER)) {
                        audioTrack = track;
                    }
                }

            } catch (IOException | RuntimeException e) {
                // The slot stays without a track; createVideo then gives no video.
                e.printStackTrace();
            }
        }
        this.outputPath = outputPath;
        audioTrackDuration = getAudioDuration(videoParts);
    }

    /**
     * An empty list gives 0; for example, parts of 1500 and 2500 ms give 4000.
     */
    private long getAudioDuration(ArrayList<VideoPart> videoParts) {
        long duration = 0;

        for (VideoPart videoPart : videoParts) {
            duration += videoPart.getDuration();
        }

        return duration;
    }

    /**
     * Returns the written file, or null when a non-empty URL's clip has no video track or writing
     * fails.
     */
    public File createVideo() {
        brokenKeyFrame = false;
        for (int i = 0; i < videoUrls.size(); i++) {
            String url = videoUrls.get(i);
            if (TextUtils.isEmpty(url)) continue;
            // A clip that could not be read leaves no video to make.
            if (videoTracks[i] == null) return null;
            //check if broken keyframes in video
            long[] syncSamples = videoTracks[i].getSyncSamples();
            // Sync sample numbers are the keyframes; for example, [1, 31] gives a gap of 30, so
            // cuts must be moved onto keyframes, while [1, 2] does not.
            if (syncSamples.length > 1 && (syncSamples[1] - syncSamples[0] > 1)) {
                brokenKeyFrame = true;
                // One such clip is enough to switch every part to keyframe snapping.
                break;
            }
        }
        for (int i = 0; i < videoParts.size(); i++) {

            VideoPart video = videoParts.get(i);
            if (!brokenKeyFrame) {
                findSamples(video, null);
            } else {
                findBrokenIFrameSamples(video);
            }
            // The part's sourceID picks the clip slot, so it must index a slot with a video track.
            croppedVideoTracks.add(new CroppedTrack(videoTracks[video.getSourceID()], video.getStartSample(), video.getEndSample()));
        }
        // This runs after the crops are built, so it only edits the list passed to the
        // constructor, in place, and not this output.
        if (brokenKeyFrame) {
            clearVideoParts();
        }

        // Audio spans output time 0 to the total part duration, matching the appended video
        // length.
        // A clip chosen for its sound that has none gives a video without sound.
        if (audioTrack != null) {
            // Source 0 and start 0 are placeholders here; findSamples uses the audio track passed
            // to it, not the source slot.
            VideoPart audioParts = new VideoPart(0, 0, audioTrackDuration);
            findSamples(audioParts, audioTrack);
            croppedAudioTrack = new CroppedTrack(audioTrack, audioParts.getStartSample(), audioParts.getEndSample());
        }
        Movie outVideo = new Movie();

        try {
            outVideo.addTrack(new AppendTrack(croppedVideoTracks.toArray(new CroppedTrack[croppedVideoTracks.size()])));
            if(audioTrack != null){
                outVideo.addTrack(new AppendTrack(croppedAudioTrack));
            }

            Container outFile = new DefaultMp4Builder().build(outVideo);

            File file = new File(outputPath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // Try-with-resources closes the channel and stream even when writing throws.
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 FileChannel fc = outputStream.getChannel()) {
                outFile.writeContainer(fc);
            }

            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //drops duplicate parts and parts that are left without samples
    private void clearVideoParts() {
        ArrayList<VideoPart> tempList = new ArrayList<>(videoParts);
        videoParts.clear();
        for (VideoPart videoPart : tempList) {
            if (videoParts.contains(videoPart) || videoPart.getStartSample() == videoPart.getEndSample())
                continue;
            videoParts.add(videoPart);
        }
    }

    /**
     * Walks the track's decoding time entries and adds up each sample's duration in seconds. start
     * becomes the last sample beginning at or before startSeconds, and end the last at or before
     * endSeconds. For example, with timescale 1000 and delta 500, a part from 1000 ms lasting 1000
     * ms gives 1.0 to 2.0 s; sample times are 0, 0.5, 1.0, 1.5, 2.0, so start is 2 and end is 4. A
     * track with no entries leaves both at -1.
     */
    private void findSamples(VideoPart videoPart, Track audioTrack) {
        long currentSample = 0;
        double currentTime = 0;
        // startTS and duration are taken as milliseconds.
        double startSeconds = (double) videoPart.getStartTS() / 1000;
        double endSeconds = (double) (videoPart.getStartTS() + videoPart.getDuration()) / 1000;
        long start = -1;
        long end = -1;

        Log.i(LOG_TAG, "startSeconds: " + startSeconds + " endSeconds: " + endSeconds + " duration of part: " + videoPart.getDuration());

        Track track;

        if (audioTrack == null) {
            track = videoTracks[videoPart.getSourceID()];
        } else {
            track = audioTrack;
        }

        for (int j = 0; j < track.getDecodingTimeEntries().size(); j++) {
            TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(j);
            for (int k = 0; k < entry.getCount(); k++) {

                if (currentTime <= startSeconds) {
                    start = currentSample;
                }
                if (currentTime <= endSeconds) {
                    end = currentSample;
                } else {
                    // This only leaves the inner loop; later entries are still scanned but each
                    // breaks at once because currentTime has passed endSeconds.
                    break;
                }

                // delta is in timescale units, so dividing by the timescale gives seconds.
                currentTime += (double) entry.getDelta() / track.getTrackMetaData().getTimescale();
                currentSample++;
            }
        }
        Log.i(LOG_TAG, "start: " + start + " end " + end + " diff:" + (end - start));
        videoPart.setStartSample(start);
        videoPart.setEndSample(end);
    }

    //there was broken I-Frames in video
    private void findBrokenIFrameSamples(VideoPart videoPart) {
        findSamples(videoPart, null);

        Track track = videoTracks[videoPart.getSourceID()];

        long[] syncSamples = track.getSyncSamples();

        for (int i = 0; i < syncSamples.length - 1; i++) {
            if (videoPart.getStartSample() > syncSamples[i] && videoPart.getStartSample() <= syncSamples[i + 1]) {
                if ((videoPart.getStartSample() - syncSamples[i]) < (syncSamples[i + 1] - videoPart.getStartSample())) {
                    videoPart.setStartSample(syncSamples[i] - 1);
                } else {
                    videoPart.setStartSample(syncSamples[i + 1] - 1);
                }
            }

            if (videoPart.getEndSample() > syncSamples[i] && videoPart.getEndSample() < syncSamples[i + 1]) {
                if (videoPart.getEndSample() - syncSamples[i] < (syncSamples[i + 1] - 1) - videoPart.getEndSample()) {
                    videoPart.setEndSample(syncSamples[i] - 1);
                } else {
                    videoPart.setEndSample(syncSamples[i + 1] - 1);
                }
            }

            // An end past the last keyframe number is clamped to that number.
            if (videoPart.getEndSample() > syncSamples[syncSamples.length - 1]) {
                videoPart.setEndSample(syncSamples[syncSamples.length - 1]);
            }

            // A part that collapses this way has start equal to end, and clearVideoParts later
            // drops it.
            if (videoPart.getEndSample() < videoPart.getStartSample()) {
                videoPart.setStartSample(videoPart.getEndSample());
            }
        }
    }
}
