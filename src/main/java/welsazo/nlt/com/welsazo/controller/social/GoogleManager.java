/*
 * Shares a finished video to YouTube through the YouTube app's send screen, with a Google account
 * name attached. init must run first, to set the activity and load any saved account. share then
 * either goes straight to upload or opens the account picker; in that case the upload resumes when
 * onResult receives the picker's result, and onResult also reports the upload's outcome in a
 * dialog. The chosen account is saved in Hawk, so later inits skip the picker.
 */
package welsazo.nlt.com.welsazo.controller.social;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.controller.VideoUtills.UriPathConverter;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.orhanobut.hawk.Hawk;

/**
 * Singleton that shares a video to YouTube under a Google account: the account is chosen once and
 * kept in Hawk under PREF_ACCOUNT_NAME, then the video goes to the YouTube app.
 */
public class GoogleManager implements ISocialManager {
    /**
     * Request codes given to startActivityForResult and matched in onResult; results with any
     * other code are ignored there.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 0;
    public static final int REQUEST_UPLOAD = 1;
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private static GoogleManager ourInstance = new GoogleManager();
    private Activity activity;
    /**
     * Kept from share so upload can still find the video after the account picker returns.
     */
    private String path;
    private String accountName;

    public static GoogleManager getInstance() {
        return ourInstance;
    }

    private GoogleManager() {
    }

    @Override
    public void init(Activity activity) {
        this.activity = activity;
        accountName = Hawk.get(SettingsActivity.PREF_ACCOUNT_NAME, null);
    }

    /**
     * Asks for a Google account first when none is saved; the upload goes on from onResult.
     */
    @Override
    public void share(String path) {
        this.path = path;
        if (TextUtils.isEmpty(accountName)) {
            // Limits the chooser to accounts of type com.google, with none preselected.
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            activity.startActivityForResult(chooser, REQUEST_ACCOUNT_PICKER);
        } else {
            upload();
        }
    }

    private void upload() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, UriPathConverter.getFileUri(path));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{accountName});
        // Because the send is tied to the YouTube package, a missing app throws
        // ActivityNotFoundException instead of showing a chooser.
        intent.setPackage(YOUTUBE_PACKAGE);
        try {
            activity.startActivityForResult(intent, REQUEST_UPLOAD);
        } catch (ActivityNotFoundException e) {
            showResult(SweetAlertDialog.ERROR_TYPE, "YouTube not found");
        }
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled pick, or one without an account name, leaves accountName unset and
                // uploads nothing; the next share opens the picker again.
                if (resultCode == Activity.RESULT_OK && data != null
                        && !TextUtils.isEmpty(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))) {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Hawk.put(SettingsActivity.PREF_ACCOUNT_NAME, accountName);
                    upload();
                }
                break;
            case REQUEST_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    showResult(SweetAlertDialog.SUCCESS_TYPE, "Video sent to YouTube");
                } else {
                    showResult(SweetAlertDialog.ERROR_TYPE, "Video not sent to YouTube");
                }
                break;
        }
    }

    private void showResult(int type, String message) {
        new SweetAlertDialog(activity, type).setTitleText(message).show();
    }

    @Override
    public void logOut() {
        // Only the field is cleared; the Hawk entry stays, so a later init reads the saved name
        // back.
        accountName = null;
    }
}
