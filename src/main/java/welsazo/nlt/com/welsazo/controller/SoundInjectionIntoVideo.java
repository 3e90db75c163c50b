/*
 * Builds a new MP4 that takes the video tracks from one file and the audio tracks from another,
 * using mp4parser. The merged movie is written to a separate file beside the target, then the
 * target file is deleted and the merged file is renamed to the target's path, so callers keep
 * using the same path. Track roles are chosen by the ISO BMFF handler types "vide" and "soun".
 */
package welsazo.nlt.com.welsazo.controller;

import android.net.Uri;
import android.util.Log;

import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SoundInjectionIntoVideo {
    private final static String VIDEO_HANDLER = "vide";
    private final static String AUDIO_HANDLER = "soun";

    /**
     * Note the roles: resizedFileName supplies the video tracks and uriOriginalVideo supplies the
     * audio tracks; an IOException anywhere is logged and the method returns without a result.
     */
    public void mergeMoviesAndAudioTrack(Uri uriOriginalVideo, Uri resizedFileName, int itemNumber, ConvertionTypes stepFlag) {
        Log.i("MovieAndAudio", "MovieAndAudio merge START " );
        try {
            final Movie result = new Movie();

            Movie movieVideo = MovieCreator.build(String.valueOf(uriOriginalVideo));
            Movie movieAudio = MovieCreator.build(String.valueOf(resizedFileName));

            for (Track track : movieAudio.getTracks()) {
                if (track.getHandler().equalsIgnoreCase(VIDEO_HANDLER)) {
                    result.addTrack(track);
                    Log.i("MovieAndAudio", "MovieAndAudio FIND VIDEO_HANDLER " );
                }
            }

            for (Track track : movieVideo.getTracks()) {
                if (track.getHandler().equalsIgnoreCase(AUDIO_HANDLER)) {
                    result.addTrack(track);
                    Log.i("MovieAndAudio", "MovieAndAudio FIND AUDIO_HANDLER " );
                }
            }

            String fp = renameFileOutput(itemNumber, resizedFileName);

            Log.i("MovieAndAudio", "MovieAndAudio fp " + fp);

            File fi = new File(fp);
            if (!fi.exists()) {
                fi.createNewFile();
            }
            // The whole merged container is built in memory before being written through a
            // FileChannel.
            Container out = new DefaultMp4Builder().build(result);

            try (FileOutputStream fos = new FileOutputStream(fi);
                 FileChannel fc = fos.getChannel()) {
                out.writeContainer(fc);
            }

            Log.i("MovieAndAudio", "MovieAndAudio Done item " );

            try {
                // Deleting first lets renameTo move the merged file onto the resized file's path;
                // a failure here is only printed, leaving the merged file under its temporary
                // name.
                File fileToDelete = new File(resizedFileName.toString());
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
                fi.renameTo(fileToDelete);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("MovieAndAudio", "MovieAndAudio sendBroadcast COMM_SOUND_INJECTED" );
        } catch (IOException e) {
            Log.e("ERROR MOVIE", "Something is wrong");
        }
    }

    /**
     * The path is the text before the last '/' of the resized file's path, followed directly by
     * the item number and "_sound.mp4".
     */
    private String renameFileOutput(int itemNumber, Uri resizedFileName) {
        String currentFileName = resizedFileName.toString();
        String folder = currentFileName.substring(0, currentFileName.lastIndexOf('/'));
        return folder + itemNumber + "_sound.mp4";
    }
}
