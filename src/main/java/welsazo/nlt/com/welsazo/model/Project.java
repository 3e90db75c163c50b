/*
 * Groups a titled set of video slots and fills them from chosen media paths. Gson maps the @Expose
 * fields to id, title and items. isSaved has no @Expose, so a Gson configured to require that
 * annotation skips it. Each VideoItem computes its own length when given an existing file path,
 * and initVideoLength repeats that for every slot.
 */
package welsazo.nlt.com.welsazo.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.WelsaZoApp;
import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;
import welsazo.nlt.com.welsazo.controller.VideoUtills.UriPathConverter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project {
    private static final String TAG = "Project";
    /**
     * Shared by all Project instances. Only the two-argument constructor advances it, so ids run
     * 1, 2, 3 in creation order, while the one-argument constructor leaves id at 0.
     */
    private static int count = 0;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("items")
    @Expose
    private List<VideoItem> items;
    public boolean isSaved = false;

    public Project(String title) {
        this.title = title;
        // The 3 is only the starting capacity. The loop adds four empty items, giving slots 0 to
        // 3.
        items = new ArrayList<VideoItem>(3);
        for (int i = 0; i < 4; i++) {
            items.add(new VideoItem());
        }
    }

    /**
     * Keeps the given list object itself as the items.
     */
    public Project(String title, List<VideoItem> items) {
        count++;
        this.id = count;
        this.title = title;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<VideoItem> getItems() {
        return items;
    }

    public void setItems(List<VideoItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "Project{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", items=" + items +
                '}';
    }

    /**
     * Returns the cover of the first item that has a video path, which may itself be null. Returns
     * null when no item has a path.
     */
    public String getCover() {
        String bitmapCover = null;
        for (VideoItem videoItem : items) {
            if (videoItem.getVideoPath() != null) {
                bitmapCover = videoItem.getBitmapCover();
                break;
            }
        }
        return bitmapCover;
    }

    public void setVideo(String videoPath, int itemPosition) {
        Log.w(TAG, "position: " + itemPosition + " uri: " + videoPath);
        // A content URI is resolved to a file path. itemPosition must be within the item list.
        if (videoPath.startsWith("content:")) {
            videoPath = UriPathConverter.getPath(WelsaZoApp.getAppContext(), Uri.parse(videoPath));
            Log.w(TAG, "position: " + itemPosition + " modified uri: " + videoPath);
        }
        // setVideoPath also recomputes that item's length when the resolved path names an existing
        // file.
        items.get(itemPosition).setVideoPath(videoPath);
    }

    public void clearItemSelectedFlags() {
        for (VideoItem item : items) {
            item.setIsSelected(false);
        }
    }

    /**
     * Items with an empty path, or whose file is missing, keep their previous length.
     */
    public void initVideoLength() {
        for (VideoItem videoItem : items) {
            String uri = videoItem.getVideoPath();
            if (!TextUtils.isEmpty(uri) && new File(uri).exists()) {
                videoItem.setVideoLength(MediaHelper.GetDuration(Uri.parse(uri)));
            }
        }
    }
}
