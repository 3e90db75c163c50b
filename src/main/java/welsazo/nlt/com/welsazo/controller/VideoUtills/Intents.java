/*
 * Builds the intent that lets the user pick an MP4 video, wrapped in a system chooser titled with
 * the button_negative string.
 */
package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import welsazo.nlt.com.welsazo.R;

public class Intents {
    /**
     * ACTION_OPEN_DOCUMENT is referenced in code that also compiles for devices below API 19, but
     * it is only reached on API 19 and above.
     */
    @SuppressLint("InlinedApi")
    public  static Intent GetLaunchVideoChooserIntent(Context context) {
        Intent intent;
        // Separate branches for devices before and from Android 4.4 (API 19)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/mp4");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent = Intent.createChooser(intent,
                    context.getString(R.string.button_negative));
        } else {
            // setAction below replaces ACTION_OPEN_DOCUMENT, so both branches launch
            // ACTION_GET_CONTENT with the openable category and the video/mp4 type.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/mp4");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent = Intent.createChooser(intent,
                    context.getString(R.string.button_negative));
        }
        return intent;
    }
}
