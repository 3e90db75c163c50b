/*
 * Records, during playback, which grid item was selected and for how long, as a list of VideoPart
 * with wall-clock start times and durations in milliseconds. prepareInitPart creates the list, and
 * initPart stamps a start time and reads the selected index. A change of item while playing saves
 * the current part and starts a new one. When an item completes, the controller either moves to
 * another playing item or saves the last part and clears the static isPlaying flag.
 * getConvertedParts lays the parts out back to back from 0 for the output video.
 */
package welsazo.nlt.com.welsazo.controller;

import android.util.Log;

import welsazo.nlt.com.welsazo.adapter.EditVideoGridAdapter;
import welsazo.nlt.com.welsazo.model.VideoPart;

import java.util.ArrayList;

public class VideoPartsController {

    private String TAG;

    /**
     * Static, so it is shared by every instance; tryChangeItem sets it to false.
     */
    public static boolean isPlaying = false;
    /**
     * A part must last strictly more than this many milliseconds to be saved.
     */
    private final long MINIMUM_DURATION = 200L;

    /**
     * startTS and endTS come from System.currentTimeMillis.
     */
    private long startTS, endTS, duration;
    private int sourceID;

    private EditVideoGridAdapter editVideoGridAdapter;
    private ArrayList<VideoPart> videoParts;

    public VideoPartsController(EditVideoGridAdapter editVideoGridAdapter, String TAG) {
        this.editVideoGridAdapter = editVideoGridAdapter;
        this.TAG = TAG;
    }

    /**
     * savePart adds to this list, so this must run before any part is saved.
     */
    public void prepareInitPart() {
        videoParts = new ArrayList<>();
    }

    public void initPart() {
        startPart();
        readSelectedItemID();
        setDuration(0);
    }

    /**
     * When not playing, only the selection moves. While playing, a different item first saves the
     * current part; if that part is too short, the selection stays and the current part keeps its
     * start time.
     */
    public void changeItem(int newItemID) {
        if (!isPlaying) {
            setSelectedItemID(newItemID);
        } else {
            if (newItemID != sourceID) {
                if (savePart()) {
                    setSelectedItemID(newItemID);
                    initPart();
                }
            } else {
                Log.i(TAG, "NO changes");
            }
        }
    }


    /**
     * The result is the last value assigned while scanning. A false entry sets true, and a true
     * entry at the current source sets the result of tryChangeItem. For example, with [false,
     * true], sourceID 1 and no other playing item, index 0 sets true, then index 1 sets false.
     */
    public boolean isCurrentItemOnComplition() {
        Log.i(TAG, " isCurrentItemOnComplition");
        boolean[] isNotPlayingItems = editVideoGridAdapter.isSelectedItemOnComplition();

        boolean changeItem = false;

        for (int i = 0; i < isNotPlayingItems.length; i++) {
            Log.i(TAG, " isNotPlayingItems " + i + isNotPlayingItems[i]);
            if (isNotPlayingItems[i]) {
                if (i == sourceID) {
                    Log.i(TAG, isNotPlayingItems[i] + " isNotPlayingItems");
                    changeItem = tryChangeItem();
                    Log.i(TAG, i + " item was changed " + changeItem);
                }
            } else {
                Log.i(TAG, i + " not playing ");
                changeItem = true;
            }
        }
        return changeItem;
    }

    private boolean completePart() {
        endPart();
        return isDurationLongEnough();
    }


    private void readSelectedItemID() {
        sourceID = editVideoGridAdapter.getSelectedItemIndex();
        Log.i(TAG, "current item " + sourceID);
    }

    private void setSelectedItemID(int newItemID) {
        editVideoGridAdapter.setItemSelected(newItemID);
        Log.i(TAG, "set current item " + newItemID);
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }


    /**
     * This also stores duration, which savePart reads next. For example, a start of 10000 and an
     * end of 10150 give 150, which is not enough.
     */
    private boolean isDurationLongEnough() {
        duration = endTS - startTS;
        Log.i(TAG, "duration " + duration);
        if (duration > MINIMUM_DURATION) {
            return true;
        } else {
            Log.i(TAG, "duration to small for change current Item");
            return false;
        }
    }

    private void startPart() {
        startTS = System.currentTimeMillis();
        Log.i(TAG, "startPart");
    }

    private void endPart() {
        endTS = System.currentTimeMillis();
        Log.i(TAG, "endPart");
    }

    public boolean savePart() {
        if (completePart()) {
            // startTS here is wall-clock time; convertParts later rewrites it.
            VideoPart videoPart = new VideoPart(sourceID, startTS, duration);
            if (videoPart != null) {
                // The add call sits inside the log message, so the log line cannot be removed on
                // its own.
                Log.i(TAG, "savePart  = " + videoParts.add(videoPart));
                Log.i(TAG, "parts size = " + videoParts.size());
                return true;
            } else {
                Log.i(TAG, "savePart  = NULL");
            }
        }
        return false;
    }

    private int getPlayingVideoViewID() {
        return editVideoGridAdapter.getOtherPlayingVideoViewID();
    }

    /**
     * -1 from the adapter leads to the final save: the last part is saved if long enough, and
     * playback is marked stopped.
     */
    private boolean tryChangeItem() {
        int itemID = getPlayingVideoViewID();
        if (itemID != -1) {
            changeItem(itemID);
            return true;
        } else {
            savePart();
            isPlaying = false;
            Log.e(TAG, "VideoPartsController.isPlaying set to " + isPlaying);
            Log.i(TAG, "id=" + itemID + " All video onCompletion ");
            Log.i(TAG, "partCount = " + videoParts.size());
            return false;
        }
    }

    /**
     * getParts hands out this same list object, so clearing it also empties it for any caller
     * holding it.
     */
    public void setPartsReset() {
        if (videoParts != null) {
            videoParts.clear();
            videoParts = null;
        }
    }

    public boolean isPartsInit() {
        return videoParts != null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<VideoPart> getParts() {
        return videoParts;
    }


    /**
     * Lays the parts out back to back, starting at 0, on the output timeline.
     **/
    private ArrayList<VideoPart> convertParts(ArrayList<VideoPart> videoParts) {
        // The new list holds the same VideoPart objects, so setStartTS also changes the stored
        // parts. For example, durations 1500, 2500 and 1000 give startTS 0, 1500 and 4000.
        ArrayList<VideoPart> convertedVideoParts = new ArrayList<>(videoParts);
        for (int i = 0; i < convertedVideoParts.size(); i++) {
            if (i == 0) {
                convertedVideoParts.get(0).setStartTS(0);
            } else {
                long prevStartTS = convertedVideoParts.get(i - 1).getStartTS();
                long prevDuration = convertedVideoParts.get(i - 1).getDuration();
                convertedVideoParts.get(i).setStartTS(prevStartTS + prevDuration);
            }
        }
        Log.i(TAG, "convertParts COMPLETE ");
        return convertedVideoParts;
    }

    /**
     * Each call rewrites the startTS of the stored parts.
     */
    public ArrayList<VideoPart> getConvertedParts() {
        return convertParts(getParts());
    }
}
