/*
 * Backs a grid of at most four video slots, each tied by position to a VideoItem and to one cell
 * view built once and then cached in viewHolders. Later updates such as progress, covers,
 * selection and deletion go straight to the cached holders rather than through a redraw. Loading a
 * video stores its path and runs GetImageTask, which grabs an early frame in the background, saves
 * it as the item's cover and shows it once it is back on the UI thread. Per-slot active and ready
 * flags are counted after every change and reported through OnVideoGridListener, while
 * OnItemSelectedListener hears about the single selected slot. Both listeners must be set before
 * the first getView call or the first selection.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import welsazo.nlt.com.welsazo.WelsaZoApp;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoUtills.UriPathConverter;
import welsazo.nlt.com.welsazo.model.VideoItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoGridAdapter extends BaseAdapter {


    private static final String TAG = "VideoGridAdapter";
    private Context mContext;
    private OnItemSelectedListener onItemSelectedListener;
    private List<VideoItem> items;
    /**
     * Index of the one selected slot, or -1 when none; setItemSelected and deleteVideoAt keep it
     * in step with each item's selected flag.
     */
    private int selectedItem = -1;
    /**
     * These arrays are sized for four slots, so the item list must hold at most four items;
     * getView indexes them by position with no bounds check.
     */
    private Bitmap[] bitmaps = new Bitmap[4];
    private ViewHolder[] viewHolders = new ViewHolder[4];
    private OnVideoGridListener onGridNotEmptyListener;
    /**
     * Both counters are recomputed from the flag arrays on every read and are never updated in
     * place.
     */
    private int activeCount = 0;
    private int readyCount = 0;
    private boolean VERBOSE = true;
    /**
     * Current slot limit; setMaxEnabled only ever lowers it.
     */
    private int maxVideosCount = 4;
    /**
     * A slot is active once it holds a video path and ready once its cover work has ended; the
     * grid counts as ready only when both counts match and are above zero.
     */
    private boolean[] activeFlags = new boolean[4];
    private boolean[] readyFlags = new boolean[4];
    private int rowHeight;

    public VideoGridAdapter(Context context, int rowHeight) {
        this.mContext = context;
        this.rowHeight = rowHeight;
        items = ProjectController.get().localProject.getItems();
    }

    /**
     * Unlike the two-argument constructor, this one wipes saved covers first, so getView starts a
     * frame task for every slot that holds a video.
     */
    public VideoGridAdapter(Context context, int rowHeight, List<VideoItem> items) {
        this.mContext = context;
        this.rowHeight = rowHeight;
        this.items = items;
        makeBitmapCoversToUpdate(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<VideoItem> getItems() {
        return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VideoItem item = items.get(position);

        // Recycled views are returned untouched, so all slot state is set up only on first
        // inflation and later updates go through viewHolders; a slot keeps the one view built
        // for it, so those updates reach the view on screen.
        if (viewHolders[position] != null) return viewHolders[position].root;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.project_grid_item, parent, false);
            // Each cell gets a fixed height of rowHeight, so every cell shares the same row height
            // whatever its content.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = rowHeight;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            convertView.requestLayout();
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.root = convertView;
            viewHolder.videoViewImage = (ImageView) convertView.findViewById(R.id.item_video_view);
            viewHolder.hdSign = (ImageView) convertView.findViewById(R.id.hd_btn);
            viewHolder.plusButton = (ImageView) convertView.findViewById(R.id.popup_plus_btn);
            viewHolder.selector = (ImageView) convertView.findViewById(R.id.video_selected);
            viewHolder.progressBar = (CircleProgressView) convertView.findViewById(R.id.circle_progress_project_item);
            setEmptyBackground(position, viewHolder);
            viewHolder.taskName = (TextView) convertView.findViewById(R.id.loading_tv);
            viewHolder.plusButton.setImageResource(R.drawable.plus_btn);
            viewHolder.plusButton.setTag(position);

            if (position >= Core.maxVideosCount) {
                viewHolder.plusButton.setVisibility(View.GONE);
            }
            // Stored before the calls below, because itemActive, setMenuEnabled and
            // showBitmapCover all reach the view through viewHolders[position].
            viewHolders[position] = viewHolder;
            if (!TextUtils.isEmpty(getItem(position).getVideoPath())) {
                itemActive(position);
                if (VERBOSE) Log.e(TAG, "getView, active count = " + getActiveCount());
                // When a cover path already exists no task runs: the saved cover is shown
                // below, and the slot is still marked ready right away.
                String savedCover = getItem(position).getBitmapCover();
                if (TextUtils.isEmpty(savedCover)) {
                    new GetImageTask(position).execute();
                }
                itemReady(position);
                // The plus button is hidden here and shown again only by showBitmapCover, which
                // runs either just below for a saved cover or from the task once a frame is ready.
                setMenuEnabled(position, false);
                if (!TextUtils.isEmpty(savedCover)) {
                    bitmaps[position] = ProjectController.get().getBitmapFromPath(savedCover);
                    showBitmapCover(position);
                }
                if (item.isHD()) {
                    viewHolder.hdSign.setImageResource(R.drawable.hd_sign);
                }
            }

        }

        return convertView;
    }

    public void setEmptyBackground(int position, ViewHolder viewHolder) {
        // Positions other than 0 to 3 keep -1, which as an ARGB color int is opaque white.
        int color = -1;
        switch (position) {
            case 2:
                color = mContext.getResources().getColor(R.color.light_bg);
                break;
            case 1:
                color = mContext.getResources().getColor(R.color.middle_bg);
                break;
            case 0:
            case 3:
                color = mContext.getResources().getColor(R.color.dark_bg);
                break;
        }
        // The image is cleared so that the background color shows as the empty-slot placeholder.
        viewHolder.videoViewImage.setImageBitmap(null);
        viewHolder.videoViewImage.setBackgroundColor(color);
    }

    /**
     * Clears whatever the slot held, stores the new path and starts a cover task only when that
     * path names a file that exists. If the item is still flagged selected afterwards, the
     * selection listener is told again.
     */
    public void updateVideoAt(int position, String videoUri) {
        deleteVideoAt(position);
        Log.w(TAG, "position: " + position + " uri: " + videoUri);
        String path;
        // content: URIs are turned into file paths; any other string is used as given.
        if (videoUri.startsWith("content:")) {
            path = UriPathConverter.getPath(WelsaZoApp.getAppContext(), Uri.parse(videoUri));
            Log.w(TAG, "position: " + position + " modified uri: " + path);
        } else path = videoUri;
        try {
            items.get(position).setVideoPath(path);
        } catch (Exception e) {
            Log.e(TAG, "error setting video path and length", e);
            Toast.makeText(mContext, "Error while uploading video", Toast.LENGTH_SHORT).show();
            // deleteVideoAt acts only if a non-empty path is still set, so the slot ends up empty
            // either way.
            deleteVideoAt(position);
            return;
        }
        if (VERBOSE) Log.e(TAG, "updateVideoAt, active count = " + getActiveCount());
        // A null path from the converter, or a file that is missing, skips the cover task, and the
        // slot keeps its placeholder.
        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            new GetImageTask(position).execute();
            setMenuEnabled(position, false);
        }
        if (items.get(position).isSelected()) {
            // The item is only still flagged here if the earlier deleteVideoAt returned early,
            // which happens when the slot had no path.
            onItemSelectedListener.onItemSelected(position);
        }
    }

    public void setMenuEnabled(int position, boolean isEnable) {
        if (viewHolders != null && viewHolders[position] != null) {
            viewHolders[position].plusButton.setEnabled(isEnable);
            viewHolders[position].plusButton.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        }
    }

    public void deleteVideoAt(int position) {
        // An empty slot has nothing to clear, so the grid listener is not notified either.
        if (TextUtils.isEmpty(getItem(position).getVideoPath())) return;

        if (VERBOSE)
            Log.e(TAG, "deleting. active count = " + getActiveCount() + ", ready count = " + getReadyCount());
        if (getActiveCount() > 0 && getReadyCount() > 0) {
            // Flags are cleared only when they agree: a slot that is active but still waiting on
            // its cover (active true, ready false) keeps both flags.
            if (readyFlags[position] == activeFlags[position]) {
                itemInactive(position);
                if (VERBOSE) Log.e(TAG, "deleteVideoAt, active count = " + getActiveCount());
                itemNotReady(position);
                if (VERBOSE) Log.e(TAG, "deleteVideoAt, ready count = " + getReadyCount());
            }
        }
        // The listener hears about the change even when no flag moved.
        causeGridChanged();
        VideoItem video = items.get(position);
        video.setVideoPath(null);
        video.setIsSelected(false);
        if (selectedItem == position) selectedItem = -1;
        video.setBitmapCover("");
        video.setVideoLength(0);
        bitmaps[position] = null;
        getItem(position).setIsPreviewRedraw(false);
        // The slot's view must already be built by getView, or this dereferences a null holder.
        viewHolders[position].videoViewImage.setImageBitmap(null);
        viewHolders[position].selector.setVisibility(View.INVISIBLE);
        // Writes go to the project's own item list as well, which can differ from items when the
        // three-argument constructor supplied them.
        ProjectController.get().localProject.getItems().get(position).setVideoPathResize(null);
        ProjectController.get().localProject.getItems().get(position).setVideoPath("");
    }

    /**
     * Works as a toggle. With slot 1 selected, tapping 1 clears it, sends onNothingSelected and
     * leaves nothing selected. Tapping 2 instead clears 1, sends onNothingSelected, then selects 2
     * and sends onItemSelected(2). Empty slots are ignored.
     */
    public void setItemSelected(int position) {
        if (TextUtils.isEmpty(items.get(position).getVideoPath())) return;
        if (selectedItem > -1) {
            items.get(selectedItem).setIsSelected(false);
            viewHolders[selectedItem].selector.setVisibility(View.INVISIBLE);
            onItemSelectedListener.onNothingSelected();
        }
        if (position == selectedItem) {
            selectedItem = -1;
        } else {
            selectedItem = position;
            viewHolders[position].selector.setVisibility(View.VISIBLE);
            items.get(position).setIsSelected(true);
            if (!TextUtils.isEmpty(items.get(position).getVideoPath())) {
                onItemSelectedListener.onItemSelected(position);
            }
        }
    }

    /**
     * Does nothing for a slot that has no view yet. On the first call the bar and label are made
     * visible with the label's current text, and the plus button is hidden.
     */
    public void setProgress(int percentage, int position) {
        if (viewHolders[position] == null) return;
        if (viewHolders[position].progressBar.getVisibility() != View.VISIBLE) {
            setProgressStatus(position, View.VISIBLE, viewHolders[position].taskName.getText().toString());
        }
        viewHolders[position].progressBar.setValue(percentage);
    }

    /**
     * Returns false as soon as any non-empty path points to a file that no longer exists; empty
     * slots never fail the check.
     */
    public boolean checkProject() {
        boolean check = true;
        for (VideoItem item : getItems()) {
            if (!TextUtils.isEmpty(item.getVideoPath()) && !(new File(item.getVideoPath())).exists()) {
                check = false;
                break;
            }
        }
        return check;
    }

    public void setMaxEnabled(int maxVideosCount) {
        // Walks slots from last to first, blacking out one per step until the field reaches the
        // requested limit; e.g. field 4 and limit 2 blacks out slots 3 and 2. A limit the field
        // already meets blacks out nothing.
        for (int i = viewHolders.length - 1; i > -1; i--) {
            if (this.maxVideosCount <= maxVideosCount) return;
            if (viewHolders[i] == null) continue;
            ViewHolder viewHolder = viewHolders[i];
            viewHolder.plusButton.setVisibility(View.GONE);
            viewHolder.videoViewImage.setBackground(null);
            viewHolder.videoViewImage.setBackgroundColor(mContext.getResources().getColor(R.color.black));
            // The field only decreases and is never reset.
            if (--this.maxVideosCount == maxVideosCount) return;
        }
    }

    /**
     * Reads the items' own selected flags rather than selectedItem and returns the first match, or
     * -1 when none is flagged.
     */
    public int getSelectedItemIndex() {
        VideoItem itemAdd;
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            itemAdd = getItem(i);
            if (itemAdd.isSelected()) {
                result = i;
                break;
            }
        }
        return result;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setOnGridNotEmptyListener(OnVideoGridListener onGridNotEmptyListener) {
        this.onGridNotEmptyListener = onGridNotEmptyListener;
    }

    /**
     * Replaces BaseAdapter's count-based check: a grid full of empty slots still reports empty.
     */
    @Override
    public boolean isEmpty() {
        boolean result = true;
        for (VideoItem item : items) {
            if (!TextUtils.isEmpty(item.getVideoPath())) {
                result = false;
                break;
            }
        }
        return result;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onNothingSelected();
    }

    public void causeGridChanged() {
        if (VERBOSE)
            Log.e(TAG, "causeGridChanged, active = " + getActiveCount() + " ready = " + getReadyCount());
        // For example, active 2 and ready 2 gives true; active 2 and ready 1 gives false; active 0
        // and ready 0 also gives false.
        boolean isReady = (getActiveCount() == getReadyCount()) && getActiveCount() != 0 && getReadyCount() != 0;
        // Throws if no grid listener was set, and every flag change routes through here.
        onGridNotEmptyListener.onGridChanged(isReady);
    }

    public interface OnVideoGridListener {
        void onGridChanged(boolean isReady);
    }

    private int getReadyCount() {
        readyCount = 0;
        for (int i = 0; i < activeFlags.length; i++) {
            if (readyFlags[i]) {
                ++readyCount;
            }
        }
        return readyCount;
    }

    private int getActiveCount() {
        activeCount = 0;
        for (int i = 0; i < activeFlags.length; i++) {
            if (activeFlags[i]) {
                ++activeCount;
            }
        }
        return activeCount;
    }

    /**
     * Each flag setter notifies the grid listener at once, so a caller that changes two flags
     * causes two notifications.
     */
    public void itemReady(int position) {
        readyFlags[position] = true;
        if (VERBOSE) Log.e(TAG, "itemReady " + position);
        causeGridChanged();
    }

    public void itemNotReady(int position) {
        readyFlags[position] = false;
        if (VERBOSE) Log.e(TAG, "itemReady " + position);
        causeGridChanged();
    }

    public void itemActive(int position) {
        activeFlags[position] = true;
        if (VERBOSE) Log.e(TAG, "itemActive " + position);
        causeGridChanged();
    }

    private void itemInactive(int position) {
        activeFlags[position] = false;
        if (VERBOSE) Log.e(TAG, "itemActive " + position);
        causeGridChanged();
    }

    private void makeBitmapCoversToUpdate(List<VideoItem> items) {
        //clear previews so the covers get regenerated
        for (VideoItem item : items) {
            item.setIsPreviewRedraw(false);
            item.setBitmapCover(null);
        }
    }

    /**
     * Ordering matters here: setProgressStatus hides the plus button, so setMenuEnabled(true) must
     * come after it to leave the button showing. Needs a built holder for the slot.
     */
    public void showBitmapCover(int position) {
        setProgressStatus(position, View.GONE, null);
        viewHolders[position].progressBar.stopSpinning();
        viewHolders[position].videoViewImage.setImageBitmap(bitmaps[position]);
        setMenuEnabled(position, true);
    }

    public void spinProgress(int position) {
        viewHolders[position].progressBar.spin();
    }


    /**
     * Hides the plus button even when the slot has no holder, although setMenuEnabled then also
     * skips it.
     */
    public void setProgressStatus(int position, int visibility, String text) {
        Log.i(TAG, "setting pos " + position + " vis to " + visibility + " " + text);
        if (viewHolders != null && viewHolders[position] != null) {
            viewHolders[position].progressBar.setVisibility(visibility);
            viewHolders[position].taskName.setVisibility(visibility);
            viewHolders[position].taskName.setText(TextUtils.isEmpty(text) ? "" : text);
        }
        setMenuEnabled(position, false);
    }

    /**
     * Runs on the UI thread before and after its work, so progress spinning and cover display
     * happen there, while frame extraction and saving run in the background.
     */
    public class GetImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final int position;

        public GetImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinProgress(position);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String mediaPath = getItem(position).getVideoPath();
            Log.i(VideoItem.class.getName(), "start");
            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            Uri uri = Uri.parse(mediaPath);
            // The path must contain a '/': for example, "/a/b.mp4" gives "/b.mp4", keeping the
            // leading slash.
            String fileName = mediaPath.substring(mediaPath.lastIndexOf("/"));
            Bitmap frame = null;
            try {
                mRetriever.setDataSource(mContext, uri);
                // The time is in microseconds, so this asks for the sync frame nearest the very
                // start of the video.
                frame = mRetriever.getFrameAtTime(1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                // An unreadable or corrupt video has no frame to show.
                Log.e(TAG, "cannot read a frame of " + mediaPath, e);
            }
            try {
                mRetriever.release();
                String path = ProjectController.get().saveToInternalStorage(frame, fileName);
                getItem(position).setBitmapCover(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(VideoItem.class.getName(), "stop");
            // Stored here so that showBitmapCover, called from onPostExecute on the UI thread, can
            // read it.
            bitmaps[position] = frame;
            return frame;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null frame leaves the placeholder in place, but the slot is still marked ready
            // below so the ready count can match the active count.
            if (!viewHolders[position].isPreparingVideo && bitmap != null) {
                showBitmapCover(position);
            }
            itemReady(position);

        }
    }

    private static class ViewHolder {

        boolean isPreparingVideo = false;
        View root;
        ImageView videoViewImage;
        ImageView selector;
        CircleProgressView progressBar;
        ImageView hdSign;
        TextView taskName;
        ImageView plusButton;
    }

}
