/*
 * Shows the app's dialogs from one lazily created shared instance: a save, upload or discard
 * choice after recording, a login dialog for uploading, a progress spinner and a camera-failure
 * alert. showDialog picks the dialog by command code. The save dialog's four buttons are kept in
 * fields, so the login dialog opened from the upload button can make them clickable again when it
 * is cancelled. One dialog at a time is tracked in showingDialog and dismissed by closeDialog; the
 * save dialog and the alert close the tracked one before taking its place. There are also view
 * helpers for screenshots and overlay visibility.
 */
package welsazo.nlt.com.welsazo.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.activity.ProjectActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.network.NetworkManager;
import welsazo.nlt.com.welsazo.network.PostInitsessionRequest;
import welsazo.nlt.com.welsazo.network.PostLoginRequest;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import java.io.File;
import java.util.UUID;

public class DialogService {
    // DIALOG COMMANDS
    public static final int DIALOG_SAVE_RECORD = 1025;
    public static final int DIALOG_PROCESSING = 1026;
    public static final int DIALOG_LOGIN = 1027;
    public static final int DIALOG_CAMERA_FAILED = 1028;
    public static final int DIALOG_RESOLUTION = 1029;

    private static final String LOG_TAG = DialogService.class.getSimpleName();
    private static DialogService instance;
    /**
     * Holds the two login result actions; it is filled once in the constructor and reused by every
     * login dialog's receiver.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private String recordedFile;
    private Button local, discard, upload, backToMenu;
    private static final float BITMAP_SCALE = 0.4f;
    private static final float BLUR_RADIUS = 7.5f;
    private Dialog showingDialog = null;

    /**
     * Created on the first call and reused after that, so every caller shares the button fields
     * and the tracked dialog.
     */
    public static DialogService get() {
        if (instance == null) {
            instance = new DialogService();
        }
        return instance;
    }

    /**
     * Here everything is initialize assure only one instance class.
     */
    private DialogService() {
        // actions handled by the login dialog receiver
        this.intentFilter.addAction(Action.LOGIN_SUCCESSFUL.name());
        this.intentFilter.addAction(Action.LOGIN_ERROR.name());
    }

    /**
     * Only DIALOG_PROCESSING returns its dialog, and the caller must dismiss it because it is not
     * tracked. The save, login and alert cases return null, as do DIALOG_RESOLUTION and any
     * unknown code, which show nothing.
     */
    public Dialog showDialog(Context context, int what, @Nullable String msg) {
        switch (what) {

            case DIALOG_SAVE_RECORD:
                showSaveDialog(context, msg);
                break;
            case DIALOG_PROCESSING:
                return showProcessingDialog(context, msg);
            case DIALOG_LOGIN:
                showLoginDialog(context);
                break;
            case DIALOG_CAMERA_FAILED:
                showAlertDialog(context, msg);
                break;
        }

        return null;
    }

    /**
     * The confirm button disables itself and queues a PostLoginRequest. The portal's answer comes
     * back as a LOGIN_SUCCESSFUL or LOGIN_ERROR broadcast to the receiver registered below, which
     * stays registered until the dialog is cancelled.
     */
    private void showLoginDialog(Context context) {
        final SweetAlertDialog loginDialog = new SweetAlertDialog(context, SweetAlertDialog.LOGIN_TYPE);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Action.LOGIN_SUCCESSFUL.name())) {
                    // On success a new project is set up: a random UUID as the id, this device's
                    // name plus " project" as the name, and an empty description. An init-session
                    // request is then queued and the dialog is cancelled, which also unregisters
                    // this receiver.
                    UUID uuid = UUID.randomUUID();
                    Log.i(NetworkManager.getTag(), "UUID: " + uuid.toString());
                    NetworkManager.get().getProjectInfo().setId(uuid.toString());
                    NetworkManager.get().getProjectInfo().setName(WiFiP2pDirector.get().getThisDevice().deviceName + " project");
                    NetworkManager.get().getProjectInfo().setDesc("");
                    Request<Boolean> req = new PostInitsessionRequest();
                    NetworkManager.get().addToRequestQueue(req);
                    loginDialog.cancel();
                } else if (intent.getAction().equals(Action.LOGIN_ERROR.name())) {
                    // On failure the title turns red and confirm is enabled again so the user can
                    // retry.
                    loginDialog.setTitleText(context.getResources().getString(R.string.dialog_login_login_error));
                    loginDialog.setTitleColor(context.getResources().getColor(R.color.red));
                    loginDialog.setConfirmClickEnabled(true);
                }
            }
        };


        loginDialog.setTitleText(context.getResources().getString(R.string.dialog_login_title));
        loginDialog.setConfirmText(context.getResources().getString(R.string.dialog_login_button_login));
        loginDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.setConfirmClickEnabled(false);
                // The name comes from the edit field and the password from the description field;
                // both are trimmed.
                String login = sweetAlertDialog.getEditTextString().trim();
                String pw = sweetAlertDialog.getDescriptionTextString().trim();
                PostLoginRequest req = new PostLoginRequest(login, pw);
                NetworkManager.get().addToRequestQueue(req);
            }
        });

        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The buttons were set by showSaveDialog; a login dialog opened before any save
                // dialog has none to enable again.
                if (local != null) {
                    local.setClickable(true);
                    backToMenu.setClickable(true);
                    discard.setClickable(true);
                    upload.setClickable(true);
                }

                // This pairs with the registration below; cancelling is the only path here that
                // removes the receiver.
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
            }
        });

        if (receiver != null) {
            // Registered with BroadcastManager.PERMISSION, so only senders holding that permission
            // reach the receiver.
            context.registerReceiver(receiver, intentFilter, BroadcastManager.PERMISSION, null);
        }

        loginDialog.show();
    }

    private Dialog showProcessingDialog(Context context, String message) {
        final SweetAlertDialog processingDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        // A null or empty message falls back to a fixed text.
        processingDialog.setTitleText(TextUtils.isEmpty(message) ? "Processing..." : message);
        processingDialog.show();

        return processingDialog;
    }

    /**
     * An empty msg keeps the path from the previous call, so discard and local then act on that
     * older recording.
     */
    private void showSaveDialog(Context context, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            this.recordedFile = msg;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_select);
        // Not cancelable, so Back or a tap outside does not close it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // set up button
        local = (Button) dialog.findViewById(R.id.save_dialog_local_project);
        upload = (Button) dialog.findViewById(R.id.save_dialog_upload);
        discard = (Button) dialog.findViewById(R.id.save_dialog_discard);
        backToMenu = (Button) dialog.findViewById(R.id.save_dialog_back_to_menu);

        // add click listener
        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButtons();

                // Hands the recording path to ProjectActivity with the EXTRA_DO_REQUEST request
                // code; the dialog stays open here.
                Intent intent = new Intent(context, ProjectActivity.class);
                intent.putExtra(ProjectActivity.EXTRA_REQUEST_CODE_KEY, ProjectActivity.EXTRA_DO_REQUEST);
                intent.putExtra(ProjectActivity.EXTRA_VIDEO_PATH, recordedFile);

                context.startActivity(intent);
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Upload needs an active subscription from the billing helper; otherwise only a
                // toast is shown and the buttons stay usable.
                if (Core.iabHelper != null && Core.iabHelper.isSubscribed()) {
                    disableButtons();
                    showLoginDialog(context);
                } else {
                    Toast.makeText(context, "Upload to MA service is unavailable in free version!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButtons();

                // notify all connected devices
                MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_DELETE_RECORDED, ""));
                // new File(null) throws NullPointerException when no path was ever stored, and
                // that case is reported as a missing file; a path that does not exist is skipped
                // without a message.
                try {
                    File mFile = new File(recordedFile);
                    if (mFile.exists()) {
                        if (mFile.delete()) {
                            Toast.makeText(context, "Recorded file removed", Toast.LENGTH_SHORT).show();
                            Log.i("CameraActivity", "Recorded file removed");
                        }
                    }
                } catch (NullPointerException ex) {
                    Toast.makeText(context, "Selected file doesn't exists", Toast.LENGTH_SHORT).show();
                    Log.i("CameraActivity", "Selected file doesn't exists");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ask to close the dialog
                BroadcastManager.get().sendBroadcast(Action.COMM_CLOSE_DIALOG.name());

            }
        });

        backToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButtons();

                // Closes the dialog first, then feeds a Back key-down event to the context, which
                // must be a CameraActivity or the cast throws ClassCastException.
                closeDialog(); // close dialog
                ((CameraActivity)context).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });

        // close any dialog still showing
        closeDialog();

        // Tracked so that closeDialog, the alert and the next save dialog can dismiss it.
        showingDialog = dialog;
        showingDialog.show();
    }

    /**
     * Called first in every button action, so a second tap during slow work does nothing; the
     * login dialog's cancel undoes it.
     */
    private void disableButtons() {
        // fully make sure user only click 1 time
        local.setClickable(false);
        backToMenu.setClickable(false);
        discard.setClickable(false);
        upload.setClickable(false);
    }

    /**
     * Clears the reference even when the dialog was already gone, so a later call never dismisses
     * a stale dialog.
     */
    public void closeDialog() {
        if (showingDialog != null && showingDialog.isShowing()) {
            showingDialog.dismiss();
        }
        showingDialog = null;
    }


    private void showAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses this alert through the tracked reference set just below.
                        closeDialog();
                    }
                });
        AlertDialog alert = builder.create();
        // Closes any tracked dialog first, so none is left on screen untracked.
        closeDialog();
        showingDialog = alert;
        showingDialog.show();
    }

    /**
     * Returns a copy of the view's drawing cache, or null when the cache could not be built. The
     * copy is taken before caching is switched off and the cache destroyed, because the returned
     * bitmap must outlive the cache.
     */
    public Bitmap takeScreenShot(View view) {
        Bitmap screenshot = null;

        // create bitmap screen capture
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        view.buildDrawingCache();

        if (view.getDrawingCache() == null) { // Could not build cache
            return screenshot;
        } else {
            screenshot = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            view.destroyDrawingCache();

            return screenshot;
        }
    }

    /**
     * Makes the overlay visible with the alert_camera_transparent background colour; no bitmap is
     * drawn or blurred here.
     */
    public void showDialogWithBlur(Context context, ViewGroup dialogContentView) {
        dialogContentView.setVisibility(View.VISIBLE);
        dialogContentView.setBackgroundColor(context.getResources().getColor(R.color.alert_camera_transparent));
    }

    public void hideBlurDialog(LinearLayout gray_screen) {
        gray_screen.setVisibility(View.GONE);
    }

    /**
     * Handles the same two broadcasts as the receiver built in showLoginDialog, but on error it
     * only recolours the title and leaves the confirm button as it was.
     */
    private class LoginDialogReceiver extends BroadcastReceiver {

        private SweetAlertDialog loginDialog;

        public LoginDialogReceiver(final SweetAlertDialog loginDialog) {
            this.loginDialog = loginDialog;


        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Action.LOGIN_SUCCESSFUL.name())) {
                UUID uuid = UUID.randomUUID();
                Log.i(NetworkManager.getTag(), "UUID: " + uuid.toString());
                NetworkManager.get().getProjectInfo().setId(uuid.toString());
                NetworkManager.get().getProjectInfo().setName(WiFiP2pDirector.get().getThisDevice().deviceName + " project");
                NetworkManager.get().getProjectInfo().setDesc("");
                Request<Boolean> req = new PostInitsessionRequest();
                NetworkManager.get().addToRequestQueue(req);
                loginDialog.cancel();
            } else if (intent.getAction().equals(Action.LOGIN_ERROR.name())) {
                loginDialog.setTitleText(context.getResources().getString(R.string.dialog_login_login_error));
                loginDialog.setTitleColor(context.getResources().getColor(R.color.red));
            }
        }
    }
}
