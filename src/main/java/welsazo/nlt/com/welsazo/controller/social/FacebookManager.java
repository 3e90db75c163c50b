/*
 * Posts a local video to Facebook through a single shared instance. share converts the path to a
 * Uri. If an access token and profile exist, it publishes at once; otherwise it requests publish
 * permission, and the login callback publishes on success. Publishing opens an input dialog for a
 * title. Confirming it turns the dialog into a progress view and calls ShareApi, whose callback
 * turns the same dialog into a success or error result. The activity must pass its activity
 * results to onResult, or the login callback never runs.
 */
package welsazo.nlt.com.welsazo.controller.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.VideoUtills.UriPathConverter;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import java.util.Arrays;

public class FacebookManager implements ISocialManager, FacebookCallback<LoginResult> {
    private static final String TAG = FacebookManager.class.getSimpleName();
    private Activity activity;
    /**
     * Created in init, so onResult called before init would dereference null.
     */
    private CallbackManager callbackManager;
    private static FacebookManager ourInstance = new FacebookManager();
    /**
     * The permission requested at login and also checked by hasPublishPermission before sharing.
     */
    private static final String[] PERMISSION = {"publish_actions"};
    /**
     * Refreshed by updateStatus at the start of share and after a successful login.
     */
    private boolean isLoggedIn;
    /**
     * Set by performPublish and by postVideo. handlePendingAction reads it and resets it to NONE.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * The title-input dialog. It is reused as the progress and result dialog, and a new one is
     * created for each publish.
     */
    private SweetAlertDialog currentDialog;
    /**
     * The title the user typed. It is sent as the content title and repeated in the success text.
     */
    private String videoName;
    private Uri videoFileUri;

    public static FacebookManager getInstance() {
        return ourInstance;
    }

    private FacebookManager() {
    }

    /**
     * Every share outcome, whether cancel, error or success, updates the dialog created by
     * handlePendingAction.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            showResult(SweetAlertDialog.ERROR_TYPE, "Cancel");
        }

        @Override
        public void onError(FacebookException error) {
            showResult(SweetAlertDialog.ERROR_TYPE, "Error");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.i("HelloFacebook", "Success!");
            showResult(SweetAlertDialog.SUCCESS_TYPE, "Success");
        }

        // Stops the spinner and sets the title. The confirm button dismisses the dialog and
        // broadcasts COMM_CLOSE_DIALOG. Content text is added only on success.
        private void showResult(int type, String message) {
            currentDialog.getProgressHelper().stopSpinning();
            currentDialog.setTitleText(message);
            currentDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    currentDialog.dismissWithAnimation();
                    BroadcastManager.get().sendBroadcast(Action.COMM_CLOSE_DIALOG.name());
                }
            });
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                currentDialog.setContentText("Video " + videoName + " posted into Facebook");
            }
            currentDialog.changeAlertType(type);
        }
    };


    @Override
    public void init(Activity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        // Registers this object as the login callback, so onSuccess below receives login results.
        LoginManager.getInstance().registerCallback(callbackManager,this);
    }

    @Override
    public void share(String path) {
       // Stored for postVideo, which builds the share content from this Uri.
       videoFileUri = UriPathConverter.getFileUri(path);
        updateStatus();
        if(isLoggedIn){
            performPublish(PendingAction.POST_VIDEO);
        }else{
            // The result of this login arrives through onResult, which then calls onSuccess.
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(PERMISSION));
        }
    }

    @Override
    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    private void updateStatus() {
        Log.i(TAG,"update status ");
        boolean isTokenValid = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        // Both a token and a profile are needed; a token with no loaded profile counts as logged
        // out.
        isLoggedIn = isTokenValid && profile != null;
    }

    public void share(Uri uri) {



    }

    public void onResult(int requestCode, int resultCode, Intent data){
        // Hands the activity result to the Facebook SDK, which calls the registered login
        // callback.
        callbackManager.onActivityResult(requestCode,resultCode,data);
    }



    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.i(TAG,"LoginManager FacebookCallback onSuccess");
        Log.i(TAG,"Access Token:: "+loginResult.getAccessToken());
        updateStatus();
        AccessToken accessToken = loginResult.getAccessToken();
        // After a successful login, publishing continues without the user calling share again.
        if(accessToken != null){
            Log.i(TAG,"Logged in, perform pub ");
            performPublish(PendingAction.POST_VIDEO);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException exception) {

    }

    private enum PendingAction {
        NONE,
        POST_VIDEO
    }

    private void handlePendingAction() {
        // The action is read and reset before it is handled, so handling it once cannot trigger it
        // again.
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_VIDEO:
                currentDialog = new SweetAlertDialog(activity, SweetAlertDialog.INPUT_TYPE);
                currentDialog.setTitleText("Enter name of the video")
                        .setConfirmText("Ok")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                sDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                sDialog.setTitleText("Loading");
                                sDialog.setCancelable(false);
                                // Clears the confirm listener before the dialog switches to a
                                // progress view.
                                currentDialog.setConfirmClickListener(null);
                                sDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                                currentDialog = sDialog;
                                // Reads the typed title once the dialog has switched type. It is
                                // kept in videoName for the success message.
                                videoName = sDialog.getEditTextString();

                                postVideo(videoName);
                            }
                        })
                        .show();


                break;
        }
    }


    private void postVideo(String editTextString) {
        ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(shareVideo).setContentTitle(editTextString).build();
        // Without publish_actions, the app logs in again with POST_VIDEO pending. A successful
        // login then calls performPublish, which reopens the title dialog, so the user enters the
        // title again.
        if (hasPublishPermission()) {
            ShareApi.share(content,shareCallback);
        } else {
            pendingAction = PendingAction.POST_VIDEO;

            LoginManager.getInstance().logInWithPublishPermissions(
                    activity,
                    Arrays.asList(PERMISSION));
        }
    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A null token, or a token without publish_actions among its permissions, yields false.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Sets the pending action and handles it at once. For POST_VIDEO this opens the title dialog.
     */
    private void performPublish(PendingAction action) {
        pendingAction = action;
        handlePendingAction();
    }

}
