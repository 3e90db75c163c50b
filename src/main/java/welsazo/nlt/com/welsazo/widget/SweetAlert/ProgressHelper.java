package welsazo.nlt.com.welsazo.widget.SweetAlert;

import at.grabner.circleprogress.CircleProgressView;

/**
 * Progress state of a SweetAlertDialog, shown by the dialog's progress ring in the progress type;
 * it keeps the state while the ring does not exist yet.
 */
public class ProgressHelper {
    private CircleProgressView progressView;
    private boolean spinning = true;
    private float progress;
    private int barColor = 0xFF1E88E5;

    void setProgressView(CircleProgressView view) {
        progressView = view;
        update();
    }

    public void spin() {
        spinning = true;
        update();
    }

    public void stopSpinning() {
        spinning = false;
        update();
    }

    public boolean isSpinning() {
        return spinning;
    }

    /**
     * A fraction of the whole, clamped to 0..1.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        update();
    }

    public void setBarColor(int color) {
        barColor = color;
        update();
    }

    private void update() {
        if (progressView == null) {
            return;
        }
        progressView.setBarColor(barColor);
        progressView.setSpinBarColor(barColor);
        progressView.setValue(progress * 100);
        if (spinning) {
            progressView.spin();
        } else {
            progressView.stopSpinning();
        }
    }
}
