package welsazo.nlt.com.welsazo.controller.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import welsazo.nlt.com.welsazo.controller.VideoUtills.UriPathConverter;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

/**
 * Singleton that hands a video to the Instagram app; Instagram needs no log-in here.
 */
public class InstagramManager implements ISocialManager {
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    /**
     * Created eagerly; init must run first because share uses the activity.
     */
    private static InstagramManager ourInstance = new InstagramManager();
    private Activity activity;

    public static InstagramManager getInstance() {
        return ourInstance;
    }

    private InstagramManager() {
    }

    @Override
    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends the video to Instagram; with no Instagram app to take it, an error dialog says so.
     */
    @Override
    public void share(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, UriPathConverter.getFileUri(path));
        // The package pin lets only Instagram take the intent. Without Instagram, startActivity
        // throws ActivityNotFoundException and the dialog below is shown.
        intent.setPackage(INSTAGRAM_PACKAGE);
        try {
            // No result is asked for, so nothing tells whether the post was made.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Instagram not found")
                    .setContentText("Install Instagram to share the video there.")
                    .show();
        }
    }

    @Override
    public void logOut() {
    }
}
