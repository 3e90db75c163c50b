/*
 * Sends share and logout requests to one of four social manager singletons, chosen by the
 * SOCIAL_TYPE_ integer. Each share first calls init on the manager with the current Activity, then
 * passes it the video path. The controller holds no state of its own beyond its eagerly created
 * instance.
 */
package welsazo.nlt.com.welsazo.controller;

import android.app.Activity;

import welsazo.nlt.com.welsazo.controller.social.DropboxManager;
import welsazo.nlt.com.welsazo.controller.social.FacebookManager;
import welsazo.nlt.com.welsazo.controller.social.GoogleManager;
import welsazo.nlt.com.welsazo.controller.social.InstagramManager;

public class SocialController {

    public static final int SOCIAL_TYPE_INSTAGRAM = 0;
    public static final int SOCIAL_TYPE_DROPBOX = 1;
    public static final int SOCIAL_TYPE_FB = 2;
    public static final int SOCIAL_TYPE_YOUTUBE = 3;
    public static final int SOCIAL_TYPE_LOCAL = 4;

    public static final String TAG = SocialController.class.getSimpleName();

    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static SocialController ourInstance = new SocialController();

    public static SocialController getInstance() {
        return ourInstance;
    }

    private SocialController() {
    }


    public void shareVideo(Activity activity, String path, int type) {
        // SOCIAL_TYPE_LOCAL and any unknown type fall through the switch and do nothing.
        switch (type){
            // Every share case calls init with the Activity immediately before share, so each
            // manager gets the caller's current Activity on each share.
            case SOCIAL_TYPE_INSTAGRAM: {
                InstagramManager.getInstance().init(activity);
                InstagramManager.getInstance().share(path);
            } break;
            case SOCIAL_TYPE_DROPBOX: {
                DropboxManager.getInstance().init(activity);
                DropboxManager.getInstance().share(path);
            } break;
            case SOCIAL_TYPE_FB: {
                FacebookManager.getInstance().init(activity);
                FacebookManager.getInstance().share(path);
            } break;
            case SOCIAL_TYPE_YOUTUBE: {
                GoogleManager.getInstance().init(activity);
                GoogleManager.getInstance().share(path);
            } break;
        }
    }

    public void logOut(int socialType) {
        // Only YouTube, Facebook and Dropbox have a logout here; Instagram, local and unknown
        // types are ignored.
        switch (socialType) {
            case SOCIAL_TYPE_YOUTUBE: {
                GoogleManager.getInstance().logOut();
            } break;
            case SOCIAL_TYPE_FB: {
                FacebookManager.getInstance().logOut();
            } break;
            case SOCIAL_TYPE_DROPBOX: {
                DropboxManager.getInstance().logOut();
            } break;
        }
    }
}
