/*
 * Runs a codec test on an empty video and uses the result to lower the counts of simultaneous
 * videos and connected devices held in Core. Afterwards onPostExecute removes any test views from
 * the activity's root layout and broadcasts COMM_TEST_FINISHED.
 */
package welsazo.nlt.com.welsazo.test;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.widget.TestVideoView;

/**
 * This class executes codec test
 * and determines the client readiness
 * for use
 */
public class VideoCapabilitiesTest extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "VideoCapabilitiesTest";

    private int players;
    private int codecs;
    private TestVideoView[] views;
    private String path;
    private Context context;

    public VideoCapabilitiesTest(Context context) {
        this.context = context;
        // Both counts start at the device count known at construction; codecs is later replaced by
        // the test result, while players keeps this value.
        codecs = Core.devicesCount;
        players = Core.devicesCount;
        views = new TestVideoView[4];


        // The empty video is created on the thread that constructs the task, before the task runs.
        path = Utils.createEmptyVideo();

    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        /**
         * Run the codec test on the empty video and limit the video count accordingly
         * */
        codecs = Core.performCodecTest(path);
        // The limits change only when both counts exceed 1. The new maximum is the smaller of the
        // two, capped at the current Core.maxVideosCount, and the device count becomes one less;
        // for example, codecs 4, players 3 and a maximum of 5 give 3 videos and 2 devices.
        if (codecs > 1 && players > 1) {
            int maxVideosCount;
            if (codecs > players) {
                maxVideosCount = players;
            } else {
                maxVideosCount = codecs;
            }
            if (maxVideosCount >= Core.maxVideosCount) {
                maxVideosCount = Core.maxVideosCount;
            }
            Core.maxVideosCount = maxVideosCount;
            Core.devicesCount = Core.maxVideosCount - 1;
        }

        Log.w(TAG, "max devices connected after test: " + Core.devicesCount + " and max videos " + Core.maxVideosCount);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        for (int i = 0; i < 4; i++) {
            // The context must be an Activity, since it is cast to one to find R.id.root.
            RelativeLayout rl = (RelativeLayout) ((Activity) context).findViewById(R.id.root);
            if (views[i] != null) {
                rl.removeView(views[i]);
            }
        }
        BroadcastManager.get().sendBroadcast(Action.COMM_TEST_FINISHED.name());
    }

}
