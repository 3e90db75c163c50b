package welsazo.nlt.com.welsazo.controller.social;

import android.app.Activity;

/**
 * A service a finished video can be shared to; SocialController inits the manager with the
 * current activity before each share.
 */
public interface ISocialManager {

    /**
     * Called before share, so intents and dialogs use the current activity.
     */
    void init(Activity activity);

    void share(String path);

    void logOut();
}
