/*
 * A TimerTask that logs how many frames were counted since its last run: increment adds one per
 * frame, and each run takes the count, resets it to zero and logs it after the message.
 */
package welsazo.nlt.com.welsazo.service;

import android.util.Log;

import java.util.TimerTask;

public class FpsCounter extends TimerTask {

    private static final String TAG = "_FpsCounter";
    /**
     * Read, reset and incremented only under this counter's own lock.
     */
    private Long sync = new Long(0L);
    private String msg;

    public FpsCounter(String msg) {
        this.msg = msg;
    }

    @Override
    public void run() {
        long frames = 0L;
        try {
            // Uses the same monitor as increment, so no frame is lost between the read and the
            // reset.
            synchronized (this) {
                frames = this.sync;
                this.sync = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, this.msg + frames);
    }

    public Long getSync() {
        return this.sync;
    }

    public synchronized void increment() {
        this.sync++;
    }
}
