/*
 * Runs the landscape recording screen for a session in which a device on the WiFiP2pDirector path
 * (instance code 1126) starts and stops recording for its peers, and a device on the
 * WiFiP2pAssistant path (1125) follows the director's commands. onCreate picks the path from
 * Core.cameraSessionInstanceCode, registers CameraActivityReceiver, takes a screen wake lock,
 * builds the RecordController, and then builds the layout and camera, the camera only once CAMERA
 * permission is granted. A director's start tap schedules a timed start through
 * startRecordingTimer and sends the start command. An assistant gets COMM_REC_START with a target
 * time and schedules its own start through startRecordingAssistant. On both paths TimerViewThread
 * counts down by broadcasting UPDATE_TIMER_VIEW, which the receiver shows on the UI thread. Core
 * statics (instance code, recording, sessionFormed) and the static recordController are shared
 * with the rest of the app, and onDestroy tears down in the reverse order of onCreate.
 */
package welsazo.nlt.com.welsazo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.DevicesAdapter;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.controller.SyncController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pAssistant;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.controller.camera.AbstractCamera;
import welsazo.nlt.com.welsazo.controller.camera.ControlAreaManager;
import welsazo.nlt.com.welsazo.controller.camera.OldCamera;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.network.AsyncUploadManager;
import welsazo.nlt.com.welsazo.network.NetworkManager;
import welsazo.nlt.com.welsazo.service.DialogService;
import welsazo.nlt.com.welsazo.ui.GLSurfaceViewRender;
import welsazo.nlt.com.welsazo.utils.TimerThread;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;
import welsazo.nlt.com.welsazo.widget.camera.AspectRatioGlSurfaceView;
import welsazo.nlt.com.welsazo.widget.camera.VerticalSeekBar;
import welsazo.nlt.com.welsazo.widget.camera.VerticalTextView;

import com.andexert.library.RippleView;
import com.michaldrabik.tapbarmenulib.TapBarMenu;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every control, as the renderer callback that places the bars once
 * the surface size is known, and as the seek bar listener that drives manual camera adjustments.
 */
public class CameraActivity extends Activity implements View.OnClickListener,
        GLSurfaceViewRender.OnAspectRatioChangedCallback, VerticalSeekBar.OnProgressChangedFromUser {

    public final static String TAG = "CameraActivity";
    private final static String CLASS_LABEL = "CameraActivity";

    private TextView timerStartTextView;
    private Thread timerStartThread;
    public VerticalSeekBar controlSeekbar;
    public RelativeLayout controlSeekbarLL;
    private ImageView buttonPlusZoom;
    private ImageView buttonChangeZoom;
    private ImageView buttonMinusZoom;
    private ImageView buttonFocus;
    private ImageView buttonFlash;
    private ImageView buttonExposureBias;
    private ImageView buttonSlr;
    private ImageView buttonExposureDuration;
    private ImageView buttonManualFocus;
    private ImageView buttonTemperature;
    private ImageView buttonCancel;
    private ImageView buttonStartVideo;
    private ImageView buttonTurn;
    private ImageView devicesIcon;

    private TextView timerDurationTextView;
    private TextView devicesCount;
    private TextView chiefName;
    private LinearLayout zoomControlLayout;

    private ListView listOfDevices;

    private RelativeLayout recControlBar;
    private RelativeLayout rootLayout;

    private LinearLayout gray_screen;
    private ControlAreaManager controlAreaManager;
    private TapBarMenu tapBarMenu;
    private RippleView recordingSign;
    private AspectRatioGlSurfaceView glSurfaceView;
    private AbstractCamera cameraController;
    private CameraActivityReceiver receiver;

    /**
     * Static, so it belongs to the class rather than to one instance; onDestroy nulls it, and the
     * scheduled TimerTasks test it for null before they start recording.
     */
    private static RecordController recordController;
    private DevicesAdapter devicesAdapter;

    /**
     * Screen-bright wake lock taken in onCreate or onResume and released in onPause and onDestroy;
     * a null value means it is not held, and onResume takes a new one.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Last processing dialog opened by a COMM_UPDATE_DIALOG broadcast; the upload handlers and the
     * later dialog updates dismiss it if it is set.
     */
    private Dialog dialogProcessing = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as timerDurationThread, run on the UI thread.
     */
    private Handler timerHandler = new Handler();

    /**
     * Copied from Core.cameraSessionInstanceCode in onCreate and onResume; 1125 selects the
     * WiFiP2pAssistant branches and 1126 the WiFiP2pDirector branches throughout.
     */
    private int instanceCode;

    /**
     * True from a start (a tap or COMM_REC_START) until the stop; it decides whether a
     * start-button tap starts or stops, and it blocks back handling and camera switching while
     * set.
     */
    private boolean buttonStartVideoState = false;
    /**
     * Assistant start target in System.nanoTime() units, read from the COMM_REC_START extra and
     * converted to a wall-clock time in startRecordingAssistant.
     */
    private long launchTime;
    /**
     * nanoTime of the start tap on the director; on an assistant, the receipt time shifted by the
     * sync device's time difference.
     */
    private long recordPressed;
    private boolean isLock = false;
    private int countStart;

    /**
     * Runnable that drives the elapsed-time display; TimerViewThread posts it to timerHandler when
     * the countdown ends, and both stop paths remove it and call stopTimer.
     */
    private TimerThread timerDurationThread;
    /**
     * Holds an owner name that arrives while chiefName is not yet bound; initLayout shows it.
     */
    private String chiefNameString;

    private boolean isSettingsShown = false;

    /**
     * Fires the scheduled recording start at an absolute wall-clock time; cancelled in onPause and
     * by a COMM_REC_STOP that comes before recording has begun.
     */
    private Timer startTimer;

    /**
     * Nothing is posted here in this class; the lifecycle methods only clear it.
     */
    private Handler counterHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("CameraActivity", "onCreate");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_camera);

        // -1 marks a missing extra, and in that case the code kept in Core from an earlier launch
        // stays in force.
        int tempCode = getIntent().getIntExtra("_INSTANCE_CODE_KEY", -1);
        if (tempCode != -1) {
            Core.cameraSessionInstanceCode = tempCode;
        }
        instanceCode = Core.cameraSessionInstanceCode;

        IntentFilter filter = createIntentFilter();
        receiver = new CameraActivityReceiver();
        // Only senders that hold BroadcastManager.PERMISSION can deliver to this receiver; it is
        // unregistered in onDestroy.
        registerReceiver(receiver, filter, BroadcastManager.PERMISSION, null);

        // Prepares the peer-to-peer component for the chosen path; any code other than 1125 or
        // 1126 prepares neither.
        switch (instanceCode) {
            case 1125:
                WiFiP2pAssistant.get().prepareService(this);
                break;
            case 1126:
                WiFiP2pDirector.get().prepareService(this);
                Core.sessionFormed = false;
                break;
        }

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
        mWakeLock.acquire();

        // Must come before initLayout, because initLayout may call initCamera, and initCamera
        // passes the camera to this controller through setCamera.
        recordController = new RecordController(this, instanceCode);

        initLayout();

        // Director-only steps on first creation: tell every peer to close its dialogs, and offer a
        // purchase when a billing helper exists and reports no subscription.
        if (instanceCode == 1126) {
            MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_CLOSE_DIALOGS, ""));
            if (Core.iabHelper != null && !Core.iabHelper.isSubscribed()) {
                showPurchaseDialog();
            }
        }

    }

    @NonNull
    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.INIT_SESSION_ERROR.name());
        filter.addAction(Action.INIT_SESSION_SUCCESFULL.name());
        filter.addAction(Action.UPLOAD_SUCCESFULL.name());
        filter.addAction(Action.UPLOAD_ERROR.name());
        filter.addAction(Action.COMM_SET_OWNER.name());
        filter.addAction(Action.COMM_REC_START.name());
        filter.addAction(Action.COMM_REC_STOP.name());
        filter.addAction(Action.COMM_SAVE_LOCAL.name());
        filter.addAction(Action.COMM_PROJ_INFO.name());
        filter.addAction(Action.COMM_DELETE_RECORDED.name());
        filter.addAction(Action.COMM_ENABLE_REC.name());
        filter.addAction(Action.COMM_DISABLE_REC.name());
        filter.addAction(Action.COMM_SYNC_FINISHED.name());
        filter.addAction(Action.COMM_DIRECTOR_DISCONNECTING.name());
        filter.addAction(Action.COMM_WIFI_DISCONNECTED.name());
        filter.addAction(Action.COMM_NOTIFY_DEVICE_LIST.name());
        filter.addAction(Action.COMM_UPDATE_DIALOG.name());
        filter.addAction(Action.COMM_CLOSE_DIALOG.name());
        filter.addAction(Action.COMM_FORCE_STOP.name());
        filter.addAction(Action.COMM_WIFI_REBOOTED.name());
        filter.addAction(Action.UPDATE_TIMER_VIEW.name());
        return filter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w("CameraActivity", "onStart");
        // The start button stays disabled until a COMM_ENABLE_REC, COMM_CLOSE_DIALOG or upload
        // result broadcast enables it again.
        if (buttonStartVideo != null) {
            buttonStartVideo.setEnabled(false);
        }
        // On a first start cameraController is still null (the camera is built later, or only
        // after permission); on later starts this resumes the camera paused in onStop.
        if (cameraController != null) {
            cameraController.onCamResume();
        }
        if (tapBarMenu != null) {
            if (tapBarMenu.isOpened()) {
                tapBarMenu.close();
            }
        }

    }

    @Override
    protected void onResume() {
        Log.w("CameraActivity", "onResume");
        super.onResume();

        // Read again from Core, because a new launch intent may have changed the shared code while
        // this instance was stopped.
        instanceCode = Core.cameraSessionInstanceCode;
        Core.recording = false;
        if (mWakeLock == null) {
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
            mWakeLock.acquire();
        }

        // Sets the session size from the subscription state. For example, with no subscription
        // maxVideosCount is 2 and devicesCount becomes 2 - 1 = 1; otherwise 4 and 3. A null
        // iabHelper falls to the else branch.
        if (instanceCode == 1126) {
            MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_CLOSE_DIALOGS, ""));
            if (Core.iabHelper != null && !Core.iabHelper.isSubscribed()) {
                Core.maxVideosCount = 2;
                Core.devicesCount = Core.maxVideosCount - 1;
            } else {
                Core.maxVideosCount = 4;
                Core.devicesCount = Core.maxVideosCount - 1;
            }
        }
    }

    @Override
    protected void onPause() {
        Log.w("CameraActivity", "onPause");
        super.onPause();
        // Lets the director pause its peer-to-peer work while the screen is hidden; the assistant
        // path has no pause step here.
        if (instanceCode == 1126) {
            WiFiP2pDirector.get().onPause();
        }

        RecordController.setCurrentTask(1);
        if (counterHandler != null) {
            counterHandler.removeCallbacksAndMessages(null);
        }
        // Cancelling the Timer drops a start that is still pending, so a countdown interrupted by
        // onPause never starts recording in the background.
        if (startTimer != null) {
            startTimer.cancel();
            startTimer.purge();
            startTimer = null;
        }
        Core.recording = true;
        // A session in progress is ended as if the director had tapped stop: the stop message goes
        // to the peers, local recording stops, and the cancel button comes back.
        if (buttonStartVideoState) {
            buttonStartVideoState = false;
            buttonStartVideo.setEnabled(true);
            stopRecordingDirector();
            toggleBackButton(View.VISIBLE);
        }
        interruptCountDownTimer();
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Hides the manual-control seek bar so the screen does not reopen with it showing.
        controlSeekbar.setSBVisibility(View.GONE);
    }

    private void interruptCountDownTimer() {
        // Acts only while the countdown text is visible, that is, between a start and the moment
        // the "0" tick hides it; otherwise the thread has already finished or was never started.
        if (timerStartTextView.getVisibility() == View.VISIBLE) {
            timerStartTextView.setVisibility(View.GONE);
            if (timerStartThread != null) {
                Log.e(TAG, "timerStartThread isAliv: " + timerStartThread.isAlive());
                if (timerStartThread.isAlive()) {
                    timerStartThread.interrupt();
                    timerStartThread = null;
                }
            }
        }
    }

    @Override
    protected void onStop() {
        Log.w("CameraActivity", "onStop");
        super.onStop();
        // Pairs with onCamResume in onStart; the camera is paused whenever the activity is not
        // visible.
        if (cameraController != null) {
            cameraController.onCamPause();
        }
        if (counterHandler != null) {
            counterHandler.removeCallbacksAndMessages(null);
        }
        // Hides any countdown that was in progress, since its broadcasts stop being shown once the
        // counter is gone.
        timerStartTextView.setVisibility(View.GONE);
        if (recordController != null) {
            recordController.onStop();
        }
        Log.w("CameraActivity", "onStop semaphore.release()");
    }

    @Override
    protected void onDestroy() {
        Log.w(CLASS_LABEL, "onDestroy");
        // Closes any dialog still shown from DialogService before the window goes away.
        DialogService.get().closeDialog();
        super.onDestroy();
        if (counterHandler != null) {
            counterHandler.removeCallbacksAndMessages(null);
        }
        // Matches the registerReceiver call in onCreate; no broadcast is handled after this point.
        unregisterReceiver(receiver);
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Releases the recorder and clears the static reference, so a TimerTask that fires late
        // finds it null and does nothing.
        recordController.onDestroy();
        recordController = null;
        if (cameraController != null) {
            cameraController.onCamDestroy();
            cameraController = null;
        }
    }

    private void onDestroyWiFi() {
        // Stops whichever peer-to-peer component onCreate prepared; any other code leaves both
        // running.
        switch (instanceCode) {
            case 1125:
                WiFiP2pAssistant.get().stop();
                break;
            case 1126:
                WiFiP2pDirector.get().stop();
                break;
        }
    }

    private void initLayout() {
        zoomControlLayout = (LinearLayout) findViewById(R.id.zoomControlsLayout);
        rootLayout = (RelativeLayout) findViewById(R.id.camera_activity_root_layout);
        recControlBar = (RelativeLayout) findViewById(R.id.rec_control_layout);
        gray_screen = (LinearLayout) findViewById(R.id.gray_screen);
        buttonPlusZoom = (ImageView) findViewById(R.id.buttonPlusZoom);
        buttonMinusZoom = (ImageView) findViewById(R.id.buttonMinusZoom);
        buttonChangeZoom = (ImageView) findViewById(R.id.changeZoomSpeed);
        buttonCancel = (ImageView) findViewById(R.id.buttonCancel);
        buttonFlash = (ImageView) findViewById(R.id.control_flash);
        buttonTurn = (ImageView) findViewById(R.id.control_switch_cam);
        buttonFocus = (ImageView) findViewById(R.id.control_autofocus);
        buttonExposureBias = (ImageView) findViewById(R.id.control_exposure_bias);
        buttonSlr = (ImageView) findViewById(R.id.control_slr);
        buttonTemperature = (ImageView) findViewById(R.id.control_temperature);
        buttonExposureDuration = (ImageView) findViewById(R.id.control_exposure_duration);
        buttonManualFocus = (ImageView) findViewById(R.id.control_manual_focus);
        buttonStartVideo = (ImageView) findViewById(R.id.buttonStartVideo);
        controlSeekbarLL = (RelativeLayout) findViewById(R.id.control_seekbar_container);
        controlSeekbar = (VerticalSeekBar) findViewById(R.id.control_seekbar);
        // The seek bar gets its title view, its bar view and its container; both seekbarView and
        // controlSeekbar are looked up from R.id.control_seekbar.
        VerticalTextView nameTextView = (VerticalTextView) findViewById(R.id.title_seekbar);
        VerticalSeekBar seekbarView = (VerticalSeekBar) findViewById(R.id.control_seekbar);
        controlSeekbar.setTitleView(nameTextView);
        controlSeekbar.setSeekBarView(seekbarView);
        controlSeekbar.setRootView(controlSeekbarLL);
        tapBarMenu = (TapBarMenu) findViewById(R.id.manual_controls);
        timerDurationTextView = (TextView) findViewById(R.id.timer_duration_tv);


        // An assistant cannot start a recording itself, so the start button is hidden and starts
        // come only from COMM_REC_START.
        if (instanceCode == 1125) {
            buttonStartVideo.setVisibility(View.GONE);
        }

        devicesCount = (TextView) findViewById(R.id.devices_count);
        devicesIcon = (ImageView) findViewById(R.id.devices_icon);
        listOfDevices = (ListView) findViewById(R.id.devices_state_list);
        chiefName = (TextView) findViewById(R.id.chief_name);
        timerStartTextView = (TextView) findViewById(R.id.camera_start_timer_tv);


        // The director shows the peer counter and the device list, backed by WiFiP2pDirector's
        // device collection; the other path shows the owner name instead, or an empty string if
        // none has arrived yet.
        if (instanceCode == 1126) {
            devicesCount.setVisibility(View.VISIBLE);
            devicesIcon.setVisibility(View.VISIBLE);
            devicesAdapter = new DevicesAdapter(this, WiFiP2pDirector.get().getDevices());
            listOfDevices.setAdapter(devicesAdapter);
            findViewById(R.id.devices_counter).setOnClickListener(this);
            setDevicesCount(0);
        } else {
            chiefName.setText(!TextUtils.isEmpty(chiefNameString) ? chiefNameString : "");
            chiefName.setVisibility(View.VISIBLE);
        }

        setSettingVisibility(View.GONE);

        glSurfaceView = (AspectRatioGlSurfaceView) findViewById(R.id.surfaceView);
        // Without CAMERA permission the request goes out, and onRequestPermissionsResult builds
        // the camera later; with permission it is built here at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            initCamera();
        }
        buttonFocus.setOnClickListener(this);
        tapBarMenu.setOnClickListener(this);
        buttonManualFocus.setOnClickListener(this);
        buttonTemperature.setOnClickListener(this);
        buttonSlr.setOnClickListener(this);
        buttonExposureBias.setOnClickListener(this);
        buttonExposureDuration.setOnClickListener(this);
        buttonSlr.setOnClickListener(this);
        buttonChangeZoom.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonFlash.setOnClickListener(this);
        buttonTurn.setOnClickListener(this);
        buttonStartVideo.setOnClickListener(this);

        // Built here, but not run until TimerViewThread posts it to timerHandler at the end of the
        // countdown.
        timerDurationThread = new TimerThread(this, timerHandler, timerDurationTextView);
        timerDurationThread.setInstanceCode(instanceCode);
    }

    private void configureUIWithCameraController() {
        // Called from onAspectRatioChanged once the surface has a size; the layout work below
        // needs the camera's screen dimensions.
        if (cameraController != null) {
            setZoomButtonState(cameraController.getCurrentZoomSpeed());
            setZoomLocation(cameraController.getCurrentZoomLocation());

            // create color for disabling icons
            buttonManualFocus.getDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xFF888888));
            // The filter multiplies every RGB channel by zero and adds 0x88, so each icon draws as
            // flat grey whatever its own colours.
            buttonExposureBias.getDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xFF888888));

            // controlAreaManager is created only here, so the manual-controls toggle in onClick
            // relies on this method having run.
            controlAreaManager = new ControlAreaManager(rootLayout, glSurfaceView);
            controlAreaManager.setScreenSizes(cameraController.screenHeight, cameraController.screenWidth);
            controlAreaManager.setStatusBarHeight(getResources());

            controlAreaManager.addView(ControlAreaManager.BOTTOM_AREA, recControlBar);
            controlAreaManager.addView(ControlAreaManager.ZOOM_CONTROLS_AREA, null);
            controlAreaManager.addView(ControlAreaManager.RIGHT_AREA, null);


            // The camera learns which screen regions belong to the controls, after all three areas
            // are registered.
            cameraController.setControlAreaLimits(controlAreaManager.getControlAreaLimits());

            toggleTextViewPosition();

        }
    }

    private void initCamera() {
        // Zoom buttons send their touches straight to the camera object, which carries out
        // press-and-hold zoom.
        cameraController = new OldCamera(this, glSurfaceView, recordController);
        recordController.setCamera(cameraController);
        buttonPlusZoom.setOnTouchListener(cameraController);
        buttonMinusZoom.setOnTouchListener(cameraController);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result at or above 0 (PERMISSION_GRANTED) builds the camera. A refusal stops the
        // peer-to-peer component and closes the screen, since nothing here can record without the
        // camera.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] > -1) {
                initCamera();
            } else {
                onDestroyWiFi();
                finish();
            }
        }

    }

    /**
     * Converts a target System.nanoTime() value into a wall-clock Date and schedules the
     * director's start at that moment.
     */
    public void startRecordingTimer(long recordingLagTimeNanos) {

        // Wall-clock milliseconds at which nanoTime was zero: for example 1,000,000 ms now minus
        // 400,000 ms of nanoTime gives 600,000.
        long convertSystemTimeInMillis = new Date(System.currentTimeMillis() - System.nanoTime() / 1000000).getTime();

        long convertMonotonicTimeInMillis = recordingLagTimeNanos / 1000000;
        // Adding the target in milliseconds gives the wall-clock start: a target of
        // 403,000,000,000 ns becomes 403,000 ms, and 600,000 + 403,000 = 1,003,000, which is 3 s
        // after the current 1,000,000.
        long startDate = convertSystemTimeInMillis + convertMonotonicTimeInMillis;

        startTimer = new Timer();
        // The task runs on the Timer's background thread; it starts the encoder with the actual
        // nanoTime and then tells this screen, through COMM_ENABLE_REC, to turn the button back on
        // and restart the preview.
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (recordController != null) {
                    Log.d(TAG, "STARTED: " + System.nanoTime());
                    recordController.startRecording(System.nanoTime());
                    cameraController.startRecording();
                    BroadcastManager.get().sendBroadcast(Action.COMM_ENABLE_REC.name());
                }
            }
        }, new Date(startDate));

        // Queued on this thread's looper instead of run inline, so codec and muxer setup happens
        // after the click handler returns, while the countdown runs; trim marks are cleared first
        // for the new take.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SyncController.get().cleanTrimMarks();
                recordController.prepareCodec();
                recordController.initMediaMuxer();
            }
        });
    }


    /**
     * Same conversion and scheduling as startRecordingTimer, but for the target received from the
     * director. It neither clears trim marks nor broadcasts COMM_ENABLE_REC.
     */
    private void startRecordingAssistant() {

        long convertSystemTimeInMillis = new Date(System.currentTimeMillis() - System.nanoTime() / 1000000).getTime();

        long convertMonotonicTimeInMillis = launchTime / 1000000;
        long startDate = convertSystemTimeInMillis + convertMonotonicTimeInMillis;

        startTimer = new Timer();

        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (recordController != null) {
                    // The logged value is shifted by the sync time difference, so it can be
                    // compared with the director's clock; recording itself still uses the local
                    // nanoTime.
                    Log.d(TAG, "STARTED: " + (System.nanoTime() - SyncController.get().getTimeDiff()));
                    recordController.startRecording(System.nanoTime());
                    cameraController.startRecording();
                }
            }
        }, new Date(startDate));

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                recordController.prepareCodec();
                recordController.initMediaMuxer();
            }
        });
    }

    private void setZoomButtonState(int currentZoomSpeed) {
        // Maps the camera's zoom speed to its icon; ZOOM_SPEED_3 shows the x4 image, and a value
        // matching no case leaves the icon as it was.
        switch (currentZoomSpeed) {
            case SettingsActivity.ZOOM_SPEED_05:
                buttonChangeZoom.setImageResource(R.drawable.x05);
                break;
            case SettingsActivity.ZOOM_SPEED_1:
                buttonChangeZoom.setImageResource(R.drawable.x1);
                break;
            case SettingsActivity.ZOOM_SPEED_2:
                buttonChangeZoom.setImageResource(R.drawable.x2);
                break;
            case SettingsActivity.ZOOM_SPEED_3:
                buttonChangeZoom.setImageResource(R.drawable.x4);
                break;
        }
    }


    private void setZoomLocation(int currentZoomLocation) {
        // Pins the zoom column to one side and puts the seek bar on the opposite side, so the two
        // never overlap; any other location leaves the layout unchanged.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) zoomControlLayout.getLayoutParams();
        switch (currentZoomLocation) {
            case SettingsActivity.ZOOM_LOCATION_LEFT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                zoomControlLayout.setLayoutParams(lp);
                controlSeekbar.setLayoutGravity(Gravity.END);
                break;
            case SettingsActivity.ZOOM_LOCATION_RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                zoomControlLayout.setLayoutParams(lp);
                controlSeekbar.setLayoutGravity(Gravity.START);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. While recording it does nothing, and otherwise it goes
        // through onPreBack so the assistant gets its confirmation; other keys get the default
        // handling.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!buttonStartVideoState) {
                onPreBack();
                Log.w(CLASS_LABEL, "KEYCODE_BACK");
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    public void onProgressChangedFromUser(int progress) {
        // The seek bar's state tells the camera which setting, temperature or exposure, the
        // progress value adjusts.
        cameraController.adjust(progress, controlSeekbar.getState());
    }

    @Override
    public void onAspectRatioChanged() {
        // The view changes are wrapped in runOnUiThread, so they happen on the UI thread whichever
        // thread raised the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int height = glSurfaceView.getHeight();
                Log.d(TAG, "surface created h: " + height);

                RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) recControlBar.getLayoutParams();
                // The record bar is kept on the bottom edge of the surface and the tap-bar menu on
                // its top edge, so both follow the surface's aspect-fitted bounds.
                rParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.surfaceView);

                recControlBar.setLayoutParams(rParams);
                recControlBar.setOnTouchListener(cameraController);
                Log.d(TAG, "reccontrol bar coords x,y" + recControlBar.getX() + "  " + recControlBar.getY());

                RelativeLayout.LayoutParams rParams2 = (RelativeLayout.LayoutParams) tapBarMenu.getLayoutParams();
                rParams2.addRule(RelativeLayout.ALIGN_TOP, R.id.surfaceView);
                tapBarMenu.setLayoutParams(rParams2);

                // Runs only after the layout rules are set, so the control areas it registers use
                // the final bar positions.
                configureUIWithCameraController();

            }

        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            /**
             * click manual controls
             */
            case R.id.manual_controls: {
                // Reserves or releases the manual-controls area before the menu opens or closes,
                // then moves the duration text below or back above the menu.
                controlAreaManager.toggleArea(ControlAreaManager.MANUAL_CONTROLS_AREA, tapBarMenu);
                tapBarMenu.toggle();
                toggleTextViewPosition();
                break;
            }
            /**
             * recording controls on recording surface
             */
            case R.id.changeZoomSpeed: {
                cameraController.changeZoomSpeed();
                // The camera cycles its own speed; the icon is then read back from the camera, so
                // it always shows the camera's value.
                setZoomButtonState(cameraController.getCurrentZoomSpeed());
                break;
            }
            case R.id.buttonCancel: {
                onPreBack();
                break;
            }
            case R.id.buttonStartVideo: {
                Log.w(CLASS_LABEL, "Button is " + buttonStartVideo.isEnabled());
                // STOP PRESSED
                if (buttonStartVideoState) {
                    buttonStartVideoState = false;
                    Core.recording = false;
                    buttonStartVideo.setEnabled(false);
                    toggleBackButton(View.VISIBLE);
                    stopRecordingDirector();
                    Log.d(TAG, "STOPRECORDING called");
                    // The preview stays stopped until COMM_CLOSE_DIALOG or COMM_ENABLE_REC calls
                    // startPreview.
                    cameraController.stopPreview();
                    DialogService.get().showDialogWithBlur(this, gray_screen);
                    // The dialog takes the UUID name that stopRecordingDirector has just given the
                    // recording.
                    DialogService.get().showDialog(this, DialogService.DIALOG_SAVE_RECORD, recordController.getVideoName());
                }

                // START PRESSED
                else if (!buttonStartVideoState) {
                    Log.d(TAG, "StartPressed");
                    buttonStartVideoState = true;
                    Core.recording = true;
                    buttonStartVideo.setEnabled(false);
                    toggleBackButton(View.GONE);

                    recordPressed = System.nanoTime();
                    // recording starts three seconds after the press
                    long startTime = recordPressed + SyncController.START_DELAY;
                    startRecordingTimer(startTime);
                    SyncController.get().sendStartCommand(recordPressed);
                    // The countdown view is cleared and shown before the thread starts, so the
                    // first "3" tick lands on a visible, empty label.
                    timerStartTextView.setText("");
                    timerStartTextView.setVisibility(View.VISIBLE);
                    timerStartThread = new TimerViewThread(startTime);
                    timerStartThread.setName("Start Timer Thread");
                    timerStartThread.start();
                    Core.sessionFormed = true;
                    // The session counts as formed from here on, and discovery of new peers pauses
                    // while recording.
                    WiFiP2pDirector.get().pauseDiscovering();
                }
                break;
            }
            /**
             * Devices state
             */
            case R.id.devices_counter: {
                // The label always holds a number written by setDevicesCount, so parsing it is
                // safe; with zero devices the list cannot be opened.
                if (Integer.parseInt(devicesCount.getText().toString()) > 0) {
                    if (listOfDevices.getVisibility() != View.VISIBLE) {
                        listOfDevices.setVisibility(View.VISIBLE);
                    } else {
                        listOfDevices.setVisibility(View.GONE);
                    }
                }
                break;
            }
            /**
             * Camera settings
             */
            case R.id.control_flash: {
                // The camera reports the new flash state, and the icon is chosen from it; the
                // autofocus case below works the same way.
                buttonFlash.setImageResource(cameraController.toggleFlash() ? R.drawable.camera_controls_brightness_enable : R.drawable.camera_controls_brightness_disable);
                break;
            }
            case R.id.control_autofocus: {
                buttonFocus.setImageResource(cameraController.toggleAutoFocus() ? R.drawable.camera_controls_autofocus : R.drawable.camera_controls_autofocus_off);
                break;
            }
            case R.id.control_switch_cam: {
                // Camera switching is ignored while a session is active; after a switch the seek
                // bar is rebuilt for its current setting, hidden, and centred.
                if (!buttonStartVideoState) {
                    cameraController.switchCamera();
                    controlSeekbarRedraw(controlSeekbar.getState());
                    controlSeekbar.setSBVisibility(View.GONE);
                    controlSeekbar.setProgressInMiddle();
                }
                break;
            }
            case R.id.control_temperature: {
                // Temperature and exposure share the one seek bar, and each tap reconfigures it
                // for the setting chosen.
                controlSeekbarRedraw(VerticalSeekBar.TEMPERATURE);
                break;
            }

            case R.id.control_exposure_duration: {
                controlSeekbarRedraw(VerticalSeekBar.EXPOSURE);
                break;
            }

            case R.id.control_slr: {
                cameraController.reflectCamera();
                break;
            }
        }

    }

    private void toggleTextViewPosition() {
        // When the manual-controls menu is open the duration timer sits below it; when the menu is
        // closed the rule is removed so the timer goes back to its default place.
        RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams) timerDurationTextView.getLayoutParams();

        if (tapBarMenu.isOpened()) {
            rel_btn.addRule(RelativeLayout.BELOW, R.id.manual_controls);
            timerDurationTextView.setLayoutParams(rel_btn);
        } else {
            rel_btn.removeRule(RelativeLayout.BELOW);
            timerDurationTextView.setLayoutParams(rel_btn);
        }
    }

    private void onPreBack() {
        Log.d(TAG, "back clicked");
        // Disabled at once so repeated taps cannot stack exits; the assistant's cancel button
        // restores it.
        buttonCancel.setClickable(false);
        // An assistant must confirm before leaving; the director leaves straight away.
        if (instanceCode == 1125) {
            showAssistantConfirmDialog();
        } else {
            onBack();
        }
    }

    private void onBack() {
        if (tapBarMenu != null) {
            if (tapBarMenu.isOpened()) {
                tapBarMenu.close();
            }
        }
        // Any error from stopping the recorder is only printed, and the finally block still stops
        // the peer-to-peer component and closes the screen.
        try {
            if (recordController.isRecording()) {
                recordController.stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            onDestroyWiFi();
            finish();
        }
    }

    private void controlSeekbarRedraw(int state) {
        // The camera's on-screen rings and its own seek bar are hidden first, so only the
        // activity's seek bar is shown for the new state.
        cameraController.hideDragRings();
        cameraController.hideSeekBar();
        controlSeekbar.setSBVisibility(View.GONE);
        controlSeekbar.setOnProgressChangedFromUser(this);
        controlSeekbar.setState(state, cameraController);
        controlSeekbar.setSBVisibility(View.VISIBLE);

    }

    private void stopRecordingDirector() {
        // One uppercase random UUID names the take on every device: peers receive it in the stop
        // message and use it in their COMM_REC_STOP handling.
        String uuid = UUID.randomUUID().toString().toUpperCase();
        recordController.setVideoName(uuid);

        try {
            MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_STOP, uuid));
        } catch (Exception e) {
            // sending the stop command is best effort
        }

        // Local recording stops after the peers have been told, then the elapsed-time display is
        // stopped and its pending run is removed.
        recordController.stopRecording();
        timerHandler.removeCallbacks(timerDurationThread);
        timerDurationThread.stopTimer();
    }

    public void setDevicesCount(int value) {
        // The cast needs the DevicesAdapter that initLayout sets on the director path.
        devicesCount.setText(String.valueOf(value));
        ((DevicesAdapter) listOfDevices.getAdapter()).notifyDataSetChanged();
    }

    private void setSettingVisibility(int visibility) {
        buttonFocus.setVisibility(visibility);
        buttonTurn.setVisibility(visibility);
    }


    private void toggleBackButton(int flag) {
        buttonCancel.setVisibility(flag);
    }

    /**
     * Timer handling
     */
    class TimerViewThread extends Thread {

        private long startTime;
        /**
         * Next number to announce; the first "3" is sent before the loop, so counting starts at 2.
         */
        private short countStart;

        public TimerViewThread(long startTime) {
            this.startTime = startTime;
            countStart = 2;
        }

        @Override
        public void run() {
            // Raised priority helps the ticks come close to the whole seconds that remain.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            BroadcastManager.get().sendBroadcastWithString(Action.UPDATE_TIMER_VIEW.name(), "3");
            while (!isInterrupted()) {
                // Seconds left before the target; each number is announced once the remaining time
                // falls to that number or below.
                double temp = (double) (startTime - System.nanoTime()) / 1e9;

                // Polls every 30 ms while more than countStart seconds remain. For example, with
                // 2.4 s left and countStart 2 it waits; at 2.0 s it sends "2" and moves to 1.
                if (temp > countStart) {
                    synchronized (this) {
                        try {
                            wait(30L);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "startTimerThread was interrupted");
                            break;
                        }
                    }
                } else {

                    BroadcastManager.get().sendBroadcastWithString(Action.UPDATE_TIMER_VIEW.name(), String.valueOf(countStart--));
                }
                // After "0" has gone out countStart is -1, so the elapsed-time runnable is posted
                // to the UI thread and the loop ends.
                if (countStart <= -1) {
                    timerHandler.post(timerDurationThread);
                    break;
                }
            }

            if (isInterrupted()) {
                Log.e(TAG, "startTimerThread was interrupted");
            } else {
                Log.e(TAG, "startTimerThread finished successfully");
            }
        }
    }

    /**
     * Broadcast receiver
     */
    private class CameraActivityReceiver extends BroadcastReceiver {

        /**
         * Counts session-init uploads for the log only.
         */
        private int uploadCalled = 0;

        @Override
        public void onReceive(Context context, Intent intent) {

            // A successful session init sends project info to the peers and starts uploading the
            // recorded file with code 1.
            if (intent.getAction().equals(Action.INIT_SESSION_SUCCESFULL.name())) {
                MessageController.get().sendProjectInfo();
                Log.d(TAG, "upload called: " + ++uploadCalled);
                new AsyncUploadManager(CameraActivity.this, RecordController.getRecordedVideoLink(), 1).execute();
            } else if (intent.getAction().equals(Action.INIT_SESSION_ERROR.name())) {
            } else if (intent.getAction().equals(Action.UPLOAD_SUCCESFULL.name())) {
                Log.d(TAG, "Upload success");
                Toast.makeText(context, "Upload success", Toast.LENGTH_LONG).show();
                // A finished upload marks the project uploaded, turns the start button back on,
                // and closes any processing dialog.
                NetworkManager.get().getProjectInfo().isUploaded = true;
                buttonStartVideo.setEnabled(true);
                if (dialogProcessing != null) {
                    dialogProcessing.dismiss();
                }
            } else if (intent.getAction().equals(Action.UPLOAD_ERROR.name())) {
                Log.d(TAG, "Upload error");
                Toast.makeText(context, "Upload error", Toast.LENGTH_LONG).show();

                if (dialogProcessing != null) {
                    dialogProcessing.dismiss();
                }
                buttonStartVideo.setEnabled(true);
            } else if (intent.getAction().equals(Action.COMM_REC_START.name())) {
                buttonCancel.setVisibility(View.GONE);
                launchTime = intent.getLongExtra("_EXTRA_DATA", System.nanoTime() + SyncController.START_DELAY);
                recordPressed = System.nanoTime();
                startRecordingAssistant();
                timerStartTextView.setText("");
                timerStartTextView.setVisibility(View.VISIBLE);
                timerStartThread = new Thread(new TimerViewThread(launchTime));
                timerStartThread.setName("Start Timer Thread");
                timerStartThread.start();
                // Moves the tap time onto the director's clock by subtracting the sync device's
                // time difference.
                recordPressed = recordPressed - SyncController.get().getSyncDevice().getTimeDiff();
                buttonStartVideoState = true;
                Core.recording = true;
            } else if (intent.getAction().equals(Action.COMM_REC_STOP.name())) {
                // The director's UUID names the local file, so every device saves the take under
                // the same name.
                String uuid = intent.getStringExtra("_EXTRA_DATA");
                if (recordController.isRecording()) {
                    recordController.setVideoName(uuid);
                    recordController.stopRecording();
                    buttonStartVideoState = false;
                    Core.recording = false;
                } else {
                    // If the stop arrives during the countdown, the pending start is cancelled and
                    // the countdown stops, so nothing is recorded.
                    if (startTimer != null) {
                        startTimer.cancel();
                        startTimer.purge();
                        interruptCountDownTimer();
                    }
                }
                // Done on both branches, so the elapsed-time display stops whether or not
                // recording had started.
                timerHandler.removeCallbacks(timerDurationThread);
                timerDurationThread.stopTimer();
                buttonCancel.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals(Action.COMM_DELETE_RECORDED.name())) {
                recordController.deleteRecorded();
                DialogService.get().closeDialog();
            } else if (intent.getAction().equals(Action.COMM_SAVE_LOCAL.name())) {
                Toast.makeText(CameraActivity.this, "Recorded file saved: " + RecordController.getRecordedVideoLink(),
                        Toast.LENGTH_LONG).show();
                Log.d(TAG, "Recorded file saved: " + RecordController.getRecordedVideoLink());
                DialogService.get().closeDialog();
            } else if (intent.getAction().equals(Action.COMM_PROJ_INFO.name())) {
                String tempStr = intent.getStringExtra("_EXTRA_STRING");
                int tempCode = intent.getIntExtra("_EXTRA_INT", -1);
                // Needs a non-empty JSON string and a code of at least 2; a string that does not
                // parse only prints the error, and any other input shows a toast.
                if (!TextUtils.isEmpty(tempStr) && tempCode >= 2) {
                    try {
                        JSONObject json = new JSONObject(tempStr);
                        NetworkManager.get().setProjectInfo(json);
                        new AsyncUploadManager(CameraActivity.this, RecordController.getRecordedVideoLink(), tempCode)
                                .execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(CameraActivity.this, "Project info error", Toast.LENGTH_SHORT).show();
                }
            } else if (intent.getAction().equals(Action.COMM_ENABLE_REC.name())) {
                buttonStartVideo.setEnabled(true);
                cameraController.startPreview();
            } else if (intent.getAction().equals(Action.COMM_DISABLE_REC.name())) {
                buttonStartVideo.setEnabled(false);
            } else if (intent.getAction().equals(Action.COMM_SET_OWNER.name())) {
                String tempName = intent.getStringExtra("_EXTRA_DATA");
                // chiefName is null only before initLayout has run; in that case the name is
                // stored, and initLayout shows it.
                if (chiefName != null) {
                    chiefName.setText(tempName);
                } else {
                    chiefNameString = tempName;
                }
            } else if (intent.getAction().equals(Action.COMM_SYNC_FINISHED.name())) {
                Toast.makeText(CameraActivity.this, "Sync finished", Toast.LENGTH_LONG).show();
            } else if (intent.getAction().equals(Action.COMM_DIRECTOR_DISCONNECTING.name())) {
                Log.d(TAG, "COMM_DIRECTOR_DISCONNECTING");
                // If a session is active the recording is stopped first, then the peer-to-peer
                // component stops and the screen closes.
                if (buttonStartVideoState) {
                    recordController.stopRecording();
                }
                onDestroyWiFi();
                finish();
            } else if (intent.getAction().equals(Action.COMM_NOTIFY_DEVICE_LIST.name())) {
                setDevicesCount(WiFiP2pDirector.get().getDeviceCount());
            } else if (intent.getAction().equals(Action.COMM_UPDATE_DIALOG.name())) {
                String string = intent.getStringExtra("_EXTRA_STRING");
                int code = intent.getIntExtra("_EXTRA_INT", -1);
                // Code 1 shows a success alert and code 2 a failure alert, each closing itself
                // after 5000 ms; any other code, including a missing one (-1), shows a processing
                // dialog with the text.
                if (code == 1) {
                    if (dialogProcessing != null) {
                        dialogProcessing.dismiss();
                    }
                    final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CameraActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.setTitleText("Video sent to director!");
                    sweetAlertDialog.setConfirmText(getResources().getString(R.string.ok));
                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    sweetAlertDialog.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, 5000L);
                } else if (code == 2) {
                    if (dialogProcessing != null) {
                        dialogProcessing.dismiss();
                    }
                    final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CameraActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText("Video upload failed!");
                    sweetAlertDialog.setConfirmText(getResources().getString(R.string.ok));
                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    sweetAlertDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, 5000L);
                } else {
                    dialogProcessing = DialogService.get().showDialog(CameraActivity.this, DialogService.DIALOG_PROCESSING, string);
                }
            } else if (intent.getAction().equals(Action.COMM_CLOSE_DIALOG.name())) {
                // Ends the save flow opened by the stop tap: the blur and the dialog go away, the
                // preview restarts, and a new take can begin.
                DialogService.get().hideBlurDialog(gray_screen);
                DialogService.get().closeDialog();
                cameraController.startPreview();
                buttonStartVideo.setEnabled(true);
            } else if (intent.getAction().equals(Action.COMM_FORCE_STOP.name())) {
                // Goes through onClick's toggle, so it stops a session in progress; if none is
                // active the same tap starts one.
                buttonStartVideo.performClick();
            } else if (intent.getAction().equals(Action.UPDATE_TIMER_VIEW.name())) {
                String data = intent.getStringExtra("_EXTRA_DATA");
                Log.d(TAG, "updating timer view: " + data);
                // The texts come from TimerViewThread and are always numbers; the "0" tick hides
                // the countdown.
                if (Integer.valueOf(data) <= 0) {
                    timerStartTextView.setVisibility(View.GONE);
                }
                timerStartTextView.setText(data);
            } else if (intent.getAction().equals(Action.COMM_WIFI_REBOOTED.name())) {
                // Repeats onCreate's peer-to-peer setup after the Wi-Fi restart; a director also
                // marks the session as not formed.
                switch (instanceCode) {
                    case 1125:
                        WiFiP2pAssistant.get().prepareService(CameraActivity.this);
                        break;
                    case 1126:
                        WiFiP2pDirector.get().prepareService(CameraActivity.this);
                        Core.sessionFormed = false;
                        break;
                }
            }
        }
    }


    private void showAssistantConfirmDialog() {
        // Leaving needs confirmation: OK goes on to onBack, while Cancel closes the alert and
        // makes the cancel button clickable again, undoing onPreBack.
        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CameraActivity.this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.exiting));
        sweetAlertDialog.setContentText(getString(R.string.assistant_exit_confirm_text));
        sweetAlertDialog.setConfirmText(getString(R.string.ok));
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                onBack();
            }
        });
        sweetAlertDialog.setCancelText(getString(R.string.cancel));
        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                buttonCancel.setClickable(true);
            }
        });
        sweetAlertDialog.show();
    }

    private void showPurchaseDialog() {
        // Shown from onCreate when no subscription is found; OK opens PurchaseActivity, Cancel
        // only closes the alert.
        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CameraActivity.this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.free_mode_dialog_title));
        sweetAlertDialog.setContentText(getString(R.string.free_mode_dialog_text_camera));
        sweetAlertDialog.setConfirmText(getString(R.string.ok));
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                startActivity(new Intent(CameraActivity.this, PurchaseActivity.class));
            }
        });
        sweetAlertDialog.setCancelText(getString(R.string.cancel));
        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlertDialog.show();
    }
}
