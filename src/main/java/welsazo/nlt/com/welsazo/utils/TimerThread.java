/*
 * Counts recording time in whole seconds and shows it as mm:ss in a TextView. The class extends
 * Thread, but run is driven by a Handler: each call adds one second, updates the text and posts
 * itself again 1000 ms later. Each tick can also show the recording indicators and send a
 * forced-stop broadcast. stopTimer resets the display and the count, removes the pending tick and
 * interrupts. The context must be an Activity, and setInstanceCode must be called before the first
 * tick when the code is 1125, because that is where the indicator view is looked up.
 */
package welsazo.nlt.com.welsazo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.model.enums.Action;

import com.andexert.library.RippleView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerThread extends Thread {
    private static final String LOG_TAG = TimerThread.class.getSimpleName();
    /**
     * Elapsed seconds, advanced by one per tick; date is reused for formatting instead of creating
     * a new Date each second.
     */
    int time = 0;
    Date date = new Date(time);
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
    private TextView textView;
    int instanceCode;
    private Handler timerHandler;
    private Context context;
    private RippleView recordingSign;

    public TimerThread(Context context, Handler timerHandler, TextView textView) {
        this.textView = textView;
        this.context = context;
        this.timerHandler = timerHandler;
        // Elapsed time, not a time of day: no time zone offset.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void run() {
        if (!isInterrupted()) {
            // Example: the 75th tick sets the date to 75000 ms, which formats as "01:15" in UTC.
            date.setTime(++time * 1000);
            textView.setText(simpleDateFormat.format(date));
            timerHandler.postDelayed(this, 1000);
            // This runs on every tick, so the indicators stay visible and the ripple restarts each
            // second.
            toggleAssistantUIVisibility(true);
            // unsubscribed users get the recording stopped after one minute
            if (Core.iabHelper != null && (!Core.iabHelper.isSubscribed() && time >= 60
                && this.instanceCode == 1126)) {
                BroadcastManager.get().sendBroadcast(Action.COMM_FORCE_STOP.name());
            }

            Log.i(LOG_TAG, "time:" + time + "s");
        }
    }

    public void stopTimer() {
        textView.setText("00:00");
        time = 0;
        toggleAssistantUIVisibility(false);
        // The tick posted on the handler is removed too, since an interrupt of a thread that was
        // never started need not take effect.
        timerHandler.removeCallbacks(this);
        interrupt();
    }

    private void toggleAssistantUIVisibility(boolean on) {
        // Indicators are only touched for instance code 1125; any other code leaves them alone.
        if(instanceCode == 1125) {
            if (on) {
                ((Activity) context).findViewById(R.id.rec_btn_text).setVisibility(View.VISIBLE);
                recordingSign.setVisibility(View.VISIBLE);
                recordingSign.animateRipple(0, 0);
            } else {
                ((Activity) context).findViewById(R.id.rec_btn_text).setVisibility(View.GONE);
                recordingSign.setVisibility(View.GONE);
            }
        }
    }

    public void setInstanceCode(int instanceCode) {
        this.instanceCode = instanceCode;
        // The ripple view is looked up here, not in the constructor, so it exists only after this
        // call.
        recordingSign = (RippleView) ((Activity) context).findViewById(R.id.rec_btn);
    }
}
