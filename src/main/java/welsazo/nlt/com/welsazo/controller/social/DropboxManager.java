/*
 * Uploads a local file to Dropbox through a single shared instance. init builds the API client and
 * restores any access token saved with Hawk. share stores the path and checks the login state. If
 * an OAuth flow has just completed, it finishes the flow, saves the token and uploads; if a token
 * already exists it uploads directly; otherwise it starts OAuth. onActivityResume repeats that
 * check once after init, so returning from the auth screen continues the flow. The upload task
 * shows a progress dialog, sends the file in the background, then turns the same dialog into a
 * success or error result.
 */
package welsazo.nlt.com.welsazo.controller.social;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxManager implements ISocialManager {

    private static DropboxManager ourInstance = new DropboxManager();
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private Activity activity;
    private String path;
    /**
     * Set by init and cleared either by the first onActivityResume or by a successful upload. This
     * lets the login check run only once on resume.
     */
    private boolean isInitCompleted;
    /**
     * Created by the upload task's onPreExecute and later updated by showResult, so an upload must
     * have started before showResult runs.
     */
    private SweetAlertDialog currentDialog;
    private String token;


    public static DropboxManager getInstance() {
        return ourInstance;
    }

    private DropboxManager() {
    }


    @Override
    public void init(Activity activity) {
        this.activity = activity;
        this.mDBApi = getDropBoxApi(activity);
        isInitCompleted = true;
    }


    private DropboxAPI<AndroidAuthSession> getDropBoxApi(Activity activity) {
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);

        // A null default means no token has been saved. If the token is null or empty, none is set
        // on the session, and checkIsLoggedIn falls through to auth().
        String accessToken = Hawk.get(SettingsActivity.DROPBOX_ACCESS_TOKEN, null);
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<>(session);
        if (!TextUtils.isEmpty(accessToken)) {
            api.getSession().setOAuth2AccessToken(accessToken);
        }
        return api;
    }

    @Override
    public void share(String path) {
        this.path = path;
        checkIsLoggedIn();
    }

    /**
     * Call this from the activity's onResume. The first resume after init re-runs the login check
     * and clears the flag.
     */
    public void onActivityResume() {
        if (isInitCompleted) {
            isInitCompleted = false;
            checkIsLoggedIn();
        }

    }

    private void showResult(int type, String message) {
        // Takes the text after the last slash, so "/sdcard/v/clip.mp4" gives "clip.mp4". A path
        // with no slash gives lastIndexOf -1 + 1 = 0, which keeps the whole path.
        String videoName = path.substring(path.lastIndexOf('/') + 1);
        currentDialog.getProgressHelper().stopSpinning();
        currentDialog.setTitleText(message);
        currentDialog.setConfirmText("Ok");
        currentDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                currentDialog.dismissWithAnimation();
                BroadcastManager.get().sendBroadcast(Action.COMM_CLOSE_DIALOG.name());
            }
        });
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            currentDialog.setContentText("Video " + videoName + " loaded into DropBox");
        }
        // The alert type is changed last, after the title, button and text have been set.
        currentDialog.changeAlertType(type);
    }

    private void checkIsLoggedIn() {

        // Reports true when the session has just returned from startOAuth2Authentication.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Completes the auth flow and sets the access token on the session
                mDBApi.getSession().finishAuthentication();

                String accessToken = mDBApi.getSession().getOAuth2AccessToken();
                // Saving the token with Hawk lets the next init restore it, so later shares skip
                // the OAuth screen.
                saveToken(accessToken);
                new DropboxUploadTask(path).execute();

            } catch (IllegalStateException e) {
                e.printStackTrace();
                // On this failure nothing is uploaded and no dialog is shown.
                Log.i("DbAuthLog", "Error authenticating", e);
            }

        } else {
            if (!TextUtils.isEmpty(mDBApi.getSession().getOAuth2AccessToken())) {
                new DropboxUploadTask(path).execute();
            } else {
                auth();
            }

        }
    }


    private void saveToken(String accessToken) {
        Hawk.put(SettingsActivity.DROPBOX_ACCESS_TOKEN, accessToken);

    }

    @Override
    public void logOut() {
        if (mDBApi != null) {
            // Unlinking only affects the session. The token saved with Hawk is not removed here,
            // so the next init restores it.
            mDBApi.getSession().unlink();
        }
    }

    void auth() {
        mDBApi.getSession().startOAuth2Authentication(activity);
    }


    class DropboxUploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Opened in the constructor on the calling thread. It stays null if the file is missing,
         * and doInBackground then skips the upload.
         */
        FileInputStream inputStream = null;
        private final String path;
        private boolean uploaded = false;

        public DropboxUploadTask(String path) {

            this.path = path;

            try {
                inputStream = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and stores the dialog in the outer field, so showResult can
            // update this dialog later.
            currentDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
            currentDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            currentDialog.setTitleText("Loading");
            currentDialog.setCancelable(false);
            currentDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DropboxAPI.Entry response = null;
            try {
                // The local path is also used as the remote path in Dropbox; the length is read
                // from the file at upload time. A file that could not be opened is not sent.
                if (inputStream != null) {
                    response = mDBApi.putFile(path, inputStream,
                            new File(path).length(), null, null);
                }
            } catch (DropboxException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closes the stream whether the upload succeeded, failed or was skipped.
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (response != null) {
                Log.i("DbExampleLog", "The uploaded file's rev is: " + response.rev);
                // Clearing the flag stops a later resume from running the login check, and so an
                // upload, again.
                isInitCompleted = false;
                uploaded = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread. An unopened file, a DropboxException and a null response all
            // end up on the error branch.
            if (uploaded) {
                showResult(SweetAlertDialog.SUCCESS_TYPE, "Success");
            } else {
                showResult(SweetAlertDialog.ERROR_TYPE, "Error");
            }


        }
    }


}
