/*
 * Holds the state of one video slot. The source path, resized path, HD flag and cover carry
 * @Expose and map to path, path_resize, is_hd and cover for Gson. The selection, redraw and
 * loading flags, progress and duration carry no @Expose. Duration is read through MediaHelper from
 * the path, either when an existing file path is set or when a caller passes a path or a value
 * directly.
 */
package welsazo.nlt.com.welsazo.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class VideoItem {

    private static final String TAG = "VideoItem";
    @SerializedName("path")
    @Expose
    private String videoPath;
    @SerializedName("path_resize")
    @Expose
    private String videoPathResize;
    @SerializedName("is_hd")
    @Expose
    boolean isHD;

    boolean isAudioSelected = false;
    boolean isSelected = false;
    public boolean isPreviewRedraw;
    boolean isSelectorRedraw = false;
    private boolean isLoading = false;
    @SerializedName("cover")
    @Expose
    String bitmapCover;
    boolean isConvertedVideoReady = false;
    boolean microphoneSignRedraw = false;
    /**
     * No range is enforced; the value is stored exactly as given.
     */
    int progress;
    private int videoLength;

    public VideoItem() {
    }

    public VideoItem(boolean isHD) {
        this.isHD = isHD;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        // Length is recomputed only for a non-empty path naming an existing file. Otherwise the
        // old videoLength stays, so setting null keeps the previous duration.
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            setVideoLength(videoPath);
        }
    }

    /**
     * The path is parsed as a Uri before MediaHelper reads its duration. A null or empty path
     * leaves videoLength unchanged.
     */
    public void setVideoLength(String path) {
        if (!TextUtils.isEmpty(path)) {
            videoLength = MediaHelper.GetDuration(Uri.parse(path));
        }
    }

    public void setVideoPathResize(Uri videoPathResized) {
        // A null argument stores "" rather than null. The field is still null until this method is
        // first called.
        if (videoPathResized != null) {
            this.videoPathResize = videoPathResized.toString();
        } else {
            videoPathResize = "";
        }

    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoPathResized() {
        return videoPathResize;
    }

    public boolean isHD() {
        return isHD;
    }

    public void setIsHD(boolean isHD) {
        this.isHD = isHD;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isAudioSelected() {
        return isAudioSelected;
    }

    public void setIsAudioSelected(boolean isAudioSelected) {
        this.isAudioSelected = isAudioSelected;
    }

    public String getBitmapCover() {
        return bitmapCover;
    }

    public void setBitmapCover(String bitmapCover) {
        this.bitmapCover = bitmapCover;
    }

    public boolean isMicrophoneSignRedraw() {
        return microphoneSignRedraw;
    }

    public void setMicrophoneSignRedraw(boolean microphoneSignRedraw) {
        this.microphoneSignRedraw = microphoneSignRedraw;
    }

    public void setConvertedReady(boolean convertedReady) {
        isConvertedVideoReady = convertedReady;
    }

    public boolean isConvertedVideoReady() {
        return isConvertedVideoReady;
    }

    /**
     * Stores the value directly without reading the media, unlike the String overload.
     */
    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public boolean isSelectorRedraw() {
        return isSelectorRedraw;
    }

    public void setIsSelectorRedraw(boolean isSelectorRedraw) {
        this.isSelectorRedraw = isSelectorRedraw;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        // Every change is logged at error level.
        this.isLoading = isLoading;
        Log.e(TAG, "isLoading " + isLoading);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setIsPreviewRedraw(boolean isPreviewRedraw) {
        this.isPreviewRedraw = isPreviewRedraw;
    }
}
