/*
 * Drives a grid of four fixed video slots for editing; each slot's view is built once and cached,
 * and a slot whose item has a video path counts as active. As converted videos arrive,
 * setConvertedVideoReady loads them into their players, and checkIsAllReady compares the ready
 * flags with the active count and broadcasts once they match. Selection, audio source and blocked
 * state are tracked per slot through the cached holders, so most methods need getView to have run
 * for the slots they touch. startNext and stopPlayback manage one extractor and decoder pair per
 * slot.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import at.grabner.circleprogress.CircleProgressView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.EditActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.widget.Player;
import welsazo.nlt.com.welsazo.widget.RasterSB;

import java.util.List;

public class EditVideoGridAdapter extends BaseAdapter {
    private static final String TAG = "EditVideoGridAdapter";

    private Context mContext;
    private List<VideoItem> items;
    private int rowHeight;
    /**
     * Index of the selected slot, or -1; kept alongside the items' own selected flags, which
     * getSelectedItemIndex reads.
     */
    private int selectedItem = -1;
    /**
     * Slot whose audio is unmuted, or -1 while none has been chosen.
     */
    private int selectedAudioItem = -1;
    private int maxDuration = 0;
    /**
     * Incremented when a slot first gets an entry in activeViews, in getView or
     * setConvertedVideoReady; getActiveItems sizes its result from it.
     */
    private int activeCount = 0;
    private int readyCount = 0;
    /**
     * Next slot startNext will prepare, kept in 0..3.
     */
    private int startIndex = 0;

    /**
     * A non-null entry marks an active slot; every per-slot array here is indexed by grid position
     * 0..3.
     */
    private VideoView[] activeViews = new VideoView[4];
    private ViewHolder[] viewHolders = new ViewHolder[4];

    /**
     * Set by setReady and cleared by onStop.
     */
    private boolean[] readyFlags = new boolean[]{false, false, false, false};

    private CircleProgressView[] spinners = new CircleProgressView[4];

    private MediaExtractor[] extractors = new MediaExtractor[4];
    private MediaCodec[] codecs = new MediaCodec[4];

    /**
     * Selector frame drawable for each slot, applied by setSelectorFrame.
     */
    private int[] itemResBGFrames = new int[]{
            R.drawable.item_0,
            R.drawable.item_1,
            R.drawable.item_2,
            R.drawable.item_3
    };

    public EditVideoGridAdapter(Context context, int rowHeight, List<VideoItem> items) {
        mContext = context;
        this.rowHeight = rowHeight;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoItem getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public List<VideoItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View view, ViewGroup vGroup) {
        VideoItem item = items.get(position);
        // Each slot keeps the one view built for it, so every update reaches the view on screen.
        if (viewHolders[position] != null) return viewHolders[position].root;
        if (view == null) {
            Log.i(TAG, "inflating new view on position + " + position);
            // Inflating against the parent without attaching gives the view layout params, so its
            // row height can be set before it is added.
            view = LayoutInflater.from(mContext).inflate(R.layout.edit_video_grid_item, vGroup, false);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = rowHeight;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            ViewHolder holder = new ViewHolder();
            holder.videoView = (Player) view.findViewById(R.id.edit_video_view);
            holder.videoView.setPosition(position);

            holder.microphoneSignImageView = (ImageView) view.findViewById(R.id.microphone_btn);
            holder.microphoneSignImageView.setVisibility(View.INVISIBLE);

            holder.selector = (ImageView) view.findViewById(R.id.video_selected_edit);
            holder.selector.setVisibility(View.INVISIBLE);
            setSelectorFrame(position, holder);

            holder.root = (RelativeLayout) view.findViewById(R.id.edit_grid_item_root);
            // The root's id is the slot index, so the shared click listener can tell which slot
            // was tapped.
            holder.root.setId(position);
            // The context must implement View.OnClickListener; the root stays unclickable until
            // setConvertedVideoReady enables it.
            holder.root.setOnClickListener((View.OnClickListener) mContext);
            holder.root.setClickable(false);

            holder.processingSpinner = (CircleProgressView) view.findViewById(R.id.loading_spinner);
            holder.processingSpinner.setValue(0);
            holder.processingSpinner.setBarColor(mContext.getResources().getColor(RasterSB.colors[position]));
            holder.processingSpinner.setSpinBarColor(mContext.getResources().getColor(RasterSB.colors[position]));

            holder.processingTv = (TextView) view.findViewById(R.id.loading_tv);

            view.setTag(holder);
            viewHolders[position] = holder;

            // A slot with a path counts as active now, before its video is ready; a slot without
            // one hides its loading spinner and text.
            if (!TextUtils.isEmpty(item.getVideoPath())) {
                if (activeViews[position] == null) {
                    activeViews[position] = holder.videoView;
                    activeCount++;
                    Log.w(TAG, "activeCount: " + activeCount);
                }
            } else {
                holder.root.setClickable(false);
                holder.processingTv.setVisibility(View.GONE);
                Log.w(TAG,"setting TV visibility to GONE position " + position);
                holder.processingSpinner.setVisibility(View.GONE);
                Log.w(TAG,"setting bar visibility to GONE position " + position);
            }
            setEmptyBackground(position, holder);
        }

        return view;
    }

    //Check if every active VideoView is ready
    public boolean checkIsAllReady() {
        // Recounts from the flags on each call. Example: slots 0, 1 and 3 active and all three
        // flagged gives 3 == 3, so the ready broadcast goes out; with two flagged it returns false
        // and sends nothing. With no active slot and no flag, 0 == 0 also broadcasts.
        readyCount = 0;
        for (int i = 0; i < 4; i++)
            if (readyFlags[i]) readyCount++;
        if (readyCount == activeCount) {
            Log.e(TAG, "active: "+activeCount+" ready: "+readyCount);
            BroadcastManager.get().sendBroadcast(Action.COMM_EDIT_VIDEOS_READY.name());
        }
        return readyCount == activeCount;
    }

    /**
     * Only sets the flag; the caller runs checkIsAllReady to act on it.
     */
    public void setReady(int position){
        Log.w(TAG,"setting pos" + position + " to ready");
        readyFlags[position] = true;
    }

    public void setEmptyBackground(int position, ViewHolder holder) {
        // A position outside 0..3 keeps -1, which as an ARGB colour is opaque white.
        int color = -1;
        switch (position) {
            case 0:
            case 3:
                color = mContext.getResources().getColor(R.color.dark_bg);
                break;
            case 1:
                color = mContext.getResources().getColor(R.color.middle_bg);
                break;
            case 2:
                color = mContext.getResources().getColor(R.color.light_bg);
                break;
        }
        holder.videoView.setBackgroundColor(color);
    }

    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    /**
     * -1, which getSelectedItemIndex returns when nothing is selected, is ignored; otherwise the
     * slot turns black and stops taking clicks.
     */
    public void setItemBlocked(int pos) {
        if (pos != -1) {
            viewHolders[pos].videoView.setBackgroundColor(Color.BLACK);
            viewHolders[pos].root.setClickable(false);
        }
    }

    /**
     * Makes every active slot clickable again, undoing setItemBlocked for those slots.
     */
    public void setAllUnblocked() {
        int[] activeItems = getActiveItems();
        if (activeItems != null) {
            for (int i = 0; i < activeItems.length; ++i) {
                viewHolders[activeItems[i]].root.setClickable(true);
            }
        }
    }

    /**
     * Removes the cover drawables from the active players so the video frames themselves show.
     */
    public void setBackgroundsNull() {
        int[] activeItems = getActiveItems();
        if (activeItems != null) {
            for (int i = 0; i < activeItems.length; ++i) {
                viewHolders[activeItems[i]].videoView.setBackground(null);
            }
        }
    }

    public void setSelectorFrame(int position, ViewHolder holder) {
        holder.selector.setBackgroundResource(itemResBGFrames[position]);
    }

    /**
     * Clears the selection only when the item flagged selected matches selectedItem, and then
     * selectedItem too, so the same item can be selected again.
     */
    public void setCurrentItemDeselect() {
        int itemIndex = getSelectedItemIndex();
        if (itemIndex != selectedItem || itemIndex == -1) {
            Log.i(TAG, "itemIndex != selectedItem ");
            return;
        } else {
            items.get(itemIndex).setIsSelected(false);
            viewHolders[itemIndex].selector.setVisibility(View.INVISIBLE);
            selectedItem = -1;
            Log.i(TAG, "FINISH. CurrentItemDeselect ");
        }
    }

    /**
     * Selecting the current slot again does nothing. Otherwise the previous slot's flag and frame
     * are cleared before the new one is set, so at most one slot shows as selected.
     */
    public void setItemSelected(int position) {

        if (position != selectedItem) {
            //deselect selected item
            if (selectedItem > -1) {
                items.get(selectedItem).setIsSelected(false);
                viewHolders[selectedItem].selector.setVisibility(View.INVISIBLE);
            }
            //select new item
            selectedItem = position;
            items.get(position).setIsSelected(true);
            viewHolders[selectedItem].selector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only one slot is the audio source: choosing a new one mutes the previous player and hides
     * its microphone mark, while choosing the same slot again just unmutes it.
     */
    public void setAudioSelected(int position) {
        if (position == selectedAudioItem) {
            viewHolders[position].videoView.unmute();
        } else {
            if (selectedAudioItem > -1) {
                items.get(selectedAudioItem).setIsAudioSelected(false);
                viewHolders[selectedAudioItem].microphoneSignImageView.setVisibility(View.INVISIBLE);
                viewHolders[selectedAudioItem].videoView.mute();
            }
            selectedAudioItem = position;
            items.get(position).setIsAudioSelected(true);
            viewHolders[position].microphoneSignImageView.setVisibility(View.VISIBLE);
            viewHolders[position].videoView.unmute();
        }
    }

    /**
     * Marks true each active slot whose player is not playing and blackens it through
     * setItemBlocked. Example: slots 0 and 2 active, with 0 stopped and 2 playing, gives [true,
     * false, false, false] and blocks slot 0.
     */
    public boolean[] isSelectedItemOnComplition() {
        boolean[] isItemPlayings = new boolean[4];

        for (int i = 0; i < activeViews.length; i++) {
            if ((activeViews[i] != null) && !activeViews[i].isPlaying()) {
                isItemPlayings[i] = true;
                Log.i(TAG, "----- set not playing " + i + "item Black Background");
                setItemBlocked(i);
            } else {
                isItemPlayings[i] = false;
            }
        }
        return isItemPlayings;
    }

    /**
     * Returns the first active slot that is playing and is not the selected one, or -1. While
     * scanning, each active slot that is not playing blocks the selected slot rather than itself,
     * and the loop stops at the first match.
     */
    public int getOtherPlayingVideoViewID() {
        int id = -1;

        for (int i = 0; i < activeViews.length; i++) {
            if ((activeViews[i] != null) && (activeViews[i].isPlaying())) {
                if (getSelectedItemIndex() != i) {
                    id = i;
                    break;
                }
            } else {
                if (activeViews[i] != null) {
                    setItemBlocked(getSelectedItemIndex());
                }
                Log.i(TAG, "setItemBlocked id " + id + " false");
            }
        }
        Log.i(TAG, "getOtherPlayingVideoViewID " + id);
        return id;
    }

    /**
     * Lists active slot indices in ascending order in an array sized by activeCount, which must
     * match the non-null entries of activeViews.
     */
    public int[] getActiveItems() {
        int[] activeItems = new int[activeCount];
        for (int i = 0, pos = 0; i < activeViews.length; i++) {
            if (activeViews[i] != null) {
                activeItems[pos] = i;
                pos++;
            }
        }
        return activeItems;
    }

    /**
     * Counts straight from activeViews; the local shadows the activeCount field.
     */
    public int getActiveCount() {
        int activeCount = 0;
        for (int i = 0; i < activeViews.length; i++)
            if (activeViews[i] != null) activeCount++;
        return activeCount;
    }

    public void setProgress(int pos, int deg) {
        // Slots whose view is not built yet are ignored; spinProgress below has no such check.
        if (viewHolders[pos] != null) viewHolders[pos].processingSpinner.setValue(deg);
    }

    public void spinProgress(int pos) {
        viewHolders[pos].processingSpinner.spin();
    }

    public int getSelectedAudioIndex() {
        return selectedAudioItem;
    }

    public void onStop() {
        // With the flags cleared, checkIsAllReady waits for every slot to call setReady again.
        for (int i = 0; i < 4; ++i) readyFlags[i] = false;
    }

    public void initBackgrounds() {
        Drawable d;
        // Walks all four holders and indexes items by the same position, so it needs four items
        // and all four views built. A cover that fails to decode leaves that background as it was.
        for (int i = 0; i < viewHolders.length; ++i) {
            ViewHolder vH = viewHolders[i];
            if (items.get(i).getBitmapCover() != null) {
                d = Drawable.createFromPath(items.get(i).getBitmapCover());
                if (d != null) vH.videoView.setBackground(d);
            }
        }
    }

    public void onStopAllVideoViews() {
        // Rewinds every slot's player, so all four holders must exist.
        for (ViewHolder viewHolder : viewHolders)
            viewHolder.videoView.seekTo(0);
    }

    /**
     * When no item carries the selected flag, the first active slot becomes selected; with no
     * active slot nothing changes.
     */
    public void checkAnyItemsIsSelected() {
        int selectedItemIndex = getSelectedItemIndex();
        if (selectedItemIndex == -1) {
            int[] activeItems = getActiveItems();

            if (activeItems.length > 0) {
                selectedItem = activeItems[0];
                items.get(selectedItem).setIsSelected(true);
                viewHolders[selectedItem].selector.setVisibility(View.VISIBLE);

                Log.i(TAG, "----- checkAnyItemsIsSelected selectItem " + activeItems[0]);
            }
        }
    }

    /**
     * Reads the items' flags, not selectedItem; setCurrentItemDeselect acts only when the two
     * agree.
     */
    public int getSelectedItemIndex() {
        for (int i = 0; i < items.size(); i++) {
            VideoItem currentItem = getItem(i);
            if (currentItem.isSelected()) return i;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        // Counts as empty only when no item has a non-null video path.
        boolean empty = true;
        for (VideoItem item : items) {
            if (item.getVideoPath() != null) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    public void startPlayback() {
        for (VideoView player : activeViews)
            if (player != null) player.start();
    }

    /**
     * Prepares one slot per call, cycling startIndex 0,1,2,3,0; an inactive slot is passed over.
     */
    public void startNext() {
        if (activeViews[startIndex] != null) {

            MediaExtractor ext = new MediaExtractor();
            MediaCodec decoder = null;
            try {
                ext.setDataSource(getItem(startIndex).getVideoPathResized());
                extractors[startIndex] = ext;
                MediaFormat format = null;
                // Stops at the first AVC video track; if none matches, the loop ends with format
                // holding the last track's format.
                for (int i = 0; i < ext.getTrackCount(); i++) {
                    format = ext.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) break;
                }

                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // No output surface is passed, so decoded output stays in the codec's buffers.
                decoder.configure(format, null, null, 0);
                decoder.start();
                codecs[startIndex] = decoder;
                Log.w(TAG, "extractor / decoder configured for position " + startIndex);
            } catch (Exception e) {
                Log.e(TAG, "error configuring extractor / decoder for position " + startIndex);
                // On failure the slot is left with no extractor or decoder, and both objects are
                // released.
                extractors[startIndex] = null;
                ext.release();
                if (decoder != null) decoder.release();
            } finally {
                // Increments, then wraps: from 3 the index becomes 4 % 4 = 0. This runs on success
                // and on failure.
                startIndex = ++startIndex % 4;
            }
        } else {
            // An inactive slot only advances the index, so a full cycle takes four calls.
            startIndex = ++startIndex % 4;
        }
    }

    /**
     * Pauses the players and releases the extractors and decoders that startNext prepared.
     */
    public void stopPlayback() {
        for (VideoView player : activeViews)
            if (player != null) player.pause();
        for (int i = 0; i < 4; i++) {
            if (codecs[i] != null) codecs[i].release();
            if (extractors[i] != null) extractors[i].release();
            // Nulling the entries means a later call releases nothing twice, and startNext can
            // fill them again.
            codecs[i] = null;
            extractors[i] = null;
        }
    }

    public int getMaxDuration() {
        // maxDuration is a field that is never reset, so the result is the longest length seen
        // over all calls. Example: lengths 5000 and 8000 give 8000, and a later call with only a
        // 3000 item still returns 8000. Items with an empty path are skipped.
        for (VideoItem item : items) {
            if (TextUtils.isEmpty(item.getVideoPath())) continue;
            if (item.getVideoLength() > maxDuration) {
                maxDuration = item.getVideoLength();
            }
        }
        return maxDuration;
    }

    /**
     * Hides the loading text and spinner of a built slot; a slot with no holder is ignored.
     */
    private void removeSpinner(final int position) {
        if (viewHolders[position] != null) {
            viewHolders[position].processingTv.setVisibility(View.GONE);
            Log.w(TAG,"setting TV visibility to GONE position " + position);
            viewHolders[position].processingSpinner.setVisibility(View.GONE);
            Log.w(TAG,"setting bar visibility to GONE position " + position);
        }
    }

    /**
     * Called for a slot once its resized video exists: loads it, shows the cover, enables clicks,
     * registers the slot, then checks whether all active slots are ready.
     */
    public void setConvertedVideoReady(int position){

        final VideoItem item = getItem(position);
        final ViewHolder holder = viewHolders[position];
        //clear the loading spinner layout
        removeSpinner(position);
        holder.videoView.setVideoPath(item.getVideoPathResized());

        //set the thumbnail image as the background of the VideoView
        Drawable resizedThumbnailBitmap = Drawable.createFromPath(item.getBitmapCover());
        holder.videoView.setBackground(resizedThumbnailBitmap);
        Log.i(TAG, "PathResized position "+position+"  "+ item.getVideoPathResized());
        // Positions playback 100 ms in; onStopAllVideoViews rewinds to 0.
        holder.videoView.seekTo(100);
        holder.root.setClickable(true);

        // Registers the slot as active, counting it if getView did not.
        if (activeViews[position] == null) {
            activeViews[position] = holder.videoView;
            activeCount++;
        }

        // The context must be an EditActivity, which receives each player's completion.
        holder.videoView.setOnCompletionListener((EditActivity) mContext);

        // If nothing is selected yet, the first slot to become ready is selected.
        if (selectedItem < 0) setItemSelected(position);
        Log.w(TAG, "readyCount: " + readyCount);
        // This does not set the slot's ready flag; that comes from setReady.
        checkIsAllReady();
    }

    /**
     * Views of one grid slot, looked up once in getView and reached later through viewHolders.
     */
    private static class ViewHolder {
        Player videoView;
        ImageView microphoneSignImageView;
        RelativeLayout root;
        ImageView selector;
        CircleProgressView processingSpinner;
        TextView processingTv;
    }
}
