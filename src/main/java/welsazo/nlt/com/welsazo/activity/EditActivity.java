/*
 * Shows a project's video items in a grid, converts them in the background, then plays them part
 * by part with a duration timer and a stepping seek bar before passing the result to
 * FinishActivity. On the first onStart, a layout listener measures the grid area, builds the grid
 * adapter and VideoPartsController, and starts resizing all videos once. Broadcasts handled by
 * EditReceiver report per-item progress, sound-injected file paths and player readiness; the
 * all-ready broadcast sets up the seek bar and audio pager and enables Play. Play starts playback,
 * the timer and a 100 ms seek bar task, and stopEditingProcess undoes all of these. The static
 * VideoPartsController.isPlaying flag is the shared playing state read by the pager's touch
 * listener, onCompletion and onClick.
 */
package welsazo.nlt.com.welsazo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.EditVideoGridAdapter;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.VideoPartsController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.TimerThread;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.widget.RasterSB;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks for its own three buttons and for views whose ids are 0 to 3, and reacts to
 * MediaPlayer completion while parts are playing.
 */
public class EditActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = EditActivity.class.getSimpleName();

    /**
     * Keys for the extras put on the intent that starts FinishActivity from the done button.
     */
    public static final String EXTRA_VIDEO_PARTS = "EXTRA_VIDEO_PARTS";
    public static final String EXTRA_FINISH_VIDEO = "EXTRA_FINISH_VIDEO";
    public static final String EXTRA_AUDIO_TRACK_INDEX = "EXTRA_AUDIO_TRACK_INDEX";
    public static final String EXTRA_PREVIEW_PATH = "EXTRA_PREVIEW_PATH";
    private ImageView doneBtn;
    private ImageView playBtn;
    private ImageView backBtn;

    private EditVideoGridAdapter editVideoGridAdapter;
    private GridView gridView;
    /**
     * One-element array so the anonymous layout listener can store half the grid layout's height,
     * which initGridData then passes to the adapter as the row height.
     */
    private final int[] rowHeight = new int[1];
    /**
     * Set by the first global layout callback and never cleared, so the grid is measured and built
     * once per activity instance even though onStart runs again after every stop.
     */
    private boolean isGridInit = false;

    /**
     * Acquired in onResume only when null and released and cleared in onPause, so at most one lock
     * is held and only while the screen is in the foreground.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Registered in onStart and unregistered in onStop with the filter built in onCreate, so
     * broadcasts are handled only while the activity is started.
     */
    private EditReceiver receiver = new EditReceiver();
    private IntentFilter filter;
    private String CLASS_LABEL = TAG;
    /**
     * Guards startResizeAllVideo so conversion is requested at most once for this activity
     * instance.
     */
    private boolean videoConvertionStarted = false;
    private Handler mHandler = new Handler();
    private ViewPager mAudioTrackPicker = null;
    private AudioPagerAdapter pagerAdapter;
    private RasterSB seekbar;
    private Handler timerHandler = new Handler();
    private TimerThread timerDurationThread;
    private TextView timerDurationTextView;


    private float totalSpan;
    private boolean isPlaying;
    private VideoPartsController videoPartsController;
    boolean mStopHandler = false;

    /**
     * Each startProgressBar creates a fresh single-thread scheduler; stopEditingProcess cancels
     * the latest future and shuts that scheduler down.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;
    /**
     * Counts 100 ms ticks since playback started, the same unit as the seek bar maximum set in
     * initDataToSeekbar; reset to 0 when editing stops.
     */
    private int seekbarProgress = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");

        setContentView(R.layout.activity_edit);


        gridView = (GridView) findViewById(R.id.edit_project_grid);
        seekbar = (RasterSB) findViewById(R.id.seek_bar);
        doneBtn = (ImageView) findViewById(R.id.done_image_edit);
        backBtn = (ImageView) findViewById(R.id.back_arrow_image_edit);
        playBtn = (ImageView) findViewById(R.id.edit_activity_play_button);
        timerDurationTextView = (TextView) findViewById(R.id.timer_text_view);


        // Selection flags on the shared project are cleared before the grid is built so no item
        // starts out selected.
        ProjectController.get().localProject.clearItemSelectedFlags();

        doneBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);


        // Done becomes clickable only when playback starts, and Play only when the
        // all-videos-ready broadcast arrives.
        doneBtn.setClickable(false);
        playBtn.setClickable(false);


        // Each action added here has a branch in EditReceiver.onReceive; an action not listed is
        // never delivered to it.
        filter = new IntentFilter();
        filter.addAction(Action.COMM_VIDEO_CONVERTED.name());
        filter.addAction(Action.COMM_EDIT_VIDEOS_READY.name());
        filter.addAction(Action.COMM_VIDEO_CONVERTING_UPDATE.name());
        filter.addAction(Action.COMM_SOUND_INJECTED.name());
        filter.addAction(Action.COMM_MEDIAPLAYER_READY.name());

        // The timer runnable is only posted to timerHandler in startProgressBar and removed in
        // stopEditingProcess and onCompletion.
        timerDurationThread = new TimerThread(this, timerHandler, timerDurationTextView);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(TAG, "onStart");
        try {
            // Registering with BroadcastManager.PERMISSION means only senders holding that
            // permission reach the receiver; a failure is logged and the screen keeps running
            // without conversion updates.
            registerReceiver(receiver, filter, BroadcastManager.PERMISSION, null);
        } catch (Exception e) {
            Log.e(TAG, "error registering receiver", e);
        }
        // The grid height is unknown until layout, so the first start only installs the layout
        // listener; later starts skip it because the flag is already set.
        if (!isGridInit) {
            initGridHeight(ProjectController.get().localProject);
        }


        // The adapter is still null on the first start, before layout; after a restart all items
        // are unblocked again.
        if (editVideoGridAdapter != null) {
            editVideoGridAdapter.setAllUnblocked();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume");


        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while editing; the null check
        // avoids acquiring a second lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
            mWakeLock.acquire();
        }

        if (editVideoGridAdapter != null) {
            editVideoGridAdapter.initBackgrounds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
        // Leaving the screen stops playback and runs stopEditingProcess, which resets the parts,
        // the seek bar and the timer, so playback has to be started again on return.
        if (editVideoGridAdapter != null) {
            editVideoGridAdapter.stopPlayback();
        }
        stopEditingProcess();


        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that was never registered throws, which happens if
            // registration failed in onStart; the exception is only logged.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(TAG, "error unregistering receiver", e);
        }

        Log.w(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
    }


    /**
     * Starts the duration timer, colours the seek bar for the selected item, then schedules a task
     * that sets the current tick as progress and increments it every 100 ms from now, so after one
     * second the bar shows about tick 10.
     */
    private void startProgressBar() {
        timerHandler.post(timerDurationThread);
        seekbar.changeColorOfSeekBar(editVideoGridAdapter.getSelectedItemIndex());
        seekbar.changeColorOfPaint(editVideoGridAdapter.getSelectedItemIndex());
        isPlaying = true;
        mStopHandler = false;
        seekbar.setIsIncrementing(true);

        scheduler = Executors.newSingleThreadScheduledExecutor();

        future = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                seekbar.setProgress(seekbarProgress);
                seekbarProgress++;
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }


    /**
     * The grid's row height depends on the measured layout, which only exists after a layout pass;
     * the listener fires on every later layout too, so the isGridInit flag makes it act once. For
     * an 800 px tall layout each row gets 400 px, giving two rows.
     */
    private void initGridHeight(final Project project) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.edit_project_grid_layout);
        ViewTreeObserver observer = layout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isGridInit) {
                    isGridInit = true;
                    Log.i(TAG, "Height: " + layout.getHeight());
                    rowHeight[0] = layout.getHeight() / 2;
                    Log.i(TAG, "Height after callback:  " + rowHeight[0]);
                    initGridData(project);
                }
            }
        });
    }

    /*
    * INJECTION RESIZED FILEPATH
    * */
    private void setFilePathWithSoundInjection(Project project, String filePathResizeWithSound, int indexVideo) {
        // An index of -1 is the default returned when the broadcast lacks the index extra, and it
        // is turned into an exception instead of being ignored; otherwise the item's resized path
        // is replaced by the file with sound.
        if (indexVideo != -1) {
            VideoItem item = project.getItems().get(indexVideo);
            item.setVideoPathResize(Uri.parse(filePathResizeWithSound));
        } else {
            throw new IndexOutOfBoundsException("ERROR IndexVideoNotFound");
        }
    }

    /**
     * Builds the adapter from the measured row height and the project's items, wraps it in a
     * VideoPartsController for part playback, and requests resizing of all videos the first time
     * only.
     */
    private void initGridData(Project project) {
        editVideoGridAdapter = new EditVideoGridAdapter(EditActivity.this, rowHeight[0], project.getItems());
        Log.i("Log", "rowHeight: " + rowHeight[0]);
        gridView.setAdapter(editVideoGridAdapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        videoPartsController = new VideoPartsController(editVideoGridAdapter, TAG);

        //STARTING VIDEOS CONVERTION
        if (!videoConvertionStarted) {
            videoConvertionStarted = true;
            Log.e(TAG, "VideoConverterController started");
            VideoConverterController.get().startResizeAllVideo();
        }
    }

    /**
     * On the first call the pager is created, shown and wired to an AudioPagerAdapter, which is
     * both its adapter and its page listener; while the static playing flag is true the touch
     * listener consumes touches, so the track cannot be swiped during playback. Later calls
     * re-apply the adapter's activeAudioTrack to the grid adapter and the pager.
     */
    private void initDataToViewPager() {
        Log.i(TAG, "initDataToViewPager");

        if (mAudioTrackPicker == null) {
            Log.i(TAG, "viewpager == null");
            mAudioTrackPicker = (ViewPager) findViewById(R.id.select_audio_view_pager);
            mAudioTrackPicker.setVisibility(View.VISIBLE);
            pagerAdapter = new AudioPagerAdapter();
            mAudioTrackPicker.setAdapter(pagerAdapter);
            mAudioTrackPicker.addOnPageChangeListener(pagerAdapter);
            mAudioTrackPicker.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return VideoPartsController.isPlaying; //cannot touch the VIEWPAGER is blocking !!!!
                }
            });

        } else {
            Log.i(TAG, "viewpager inited, setting selected");
            editVideoGridAdapter.setAudioSelected(pagerAdapter.activeAudioTrack);
            mAudioTrackPicker.setCurrentItem(pagerAdapter.activeAudioTrack);
            Log.d(TAG, "viewpager setting, current item : " + mAudioTrackPicker.getCurrentItem());
        }
    }

    /**
     * One page per active grid item: activeIndexes maps a page position to an item index, so with
     * active items {1, 3} page 1 shows sign3 and selecting it picks the audio of item 3. The field
     * initializer runs before the constructor and reads editVideoGridAdapter, so this adapter can
     * only be built after initGridData; the constructor selects the first active item's audio, and
     * an empty index array makes that throw.
     */
    class AudioPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        public int activeAudioTrack = -1;

        private int[] activeIndexes = editVideoGridAdapter.getActiveItems();

        public AudioPagerAdapter() {
            activeAudioTrack = activeIndexes[0];
            changeAudioTrack(activeIndexes[0]);
        }

        @Override
        public int getCount() {
            return editVideoGridAdapter.getActiveCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View imageViewContainer = inflater.inflate(R.layout.audio_pager_item, null);
            ImageView image = (ImageView) imageViewContainer.findViewById(R.id.item_audio);

            // The drawable is chosen by item index, not page position; an index outside 0 to 3
            // leaves the image unset.
            int activeItemIndex = activeIndexes[position];
            switch (activeItemIndex) {
                case 0:
                    image.setImageResource(R.drawable.selected_audio_pager_sign0);
                    break;
                case 1:
                    image.setImageResource(R.drawable.selected_audio_pager_sign1);
                    break;
                case 2:
                    image.setImageResource(R.drawable.selected_audio_pager_sign2);
                    break;
                case 3:
                    image.setImageResource(R.drawable.selected_audio_pager_sign3);
                    break;
            }

            ((ViewPager) container).addView(imageViewContainer, 0);
            return imageViewContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "Viewpager position:" + position);
            // Converts the page position to an item index before changing the audio selection.
            changeAudioTrack(activeIndexes[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.w(TAG, "onComletion, mp.isPlaying: " + mp.isPlaying() + " " + mp.getCurrentPosition() + "|" + mp.getDuration());
        // Ignored unless part playback is running; if the controller reports the current item is
        // not the one completing, the duration timer is stopped. The marker moves to the selected
        // item either way.
        if (VideoPartsController.isPlaying) {
            if (!videoPartsController.isCurrentItemOnComplition()) {
                timerHandler.removeCallbacks(timerDurationThread);
                timerDurationThread.stopTimer();
            }

            updateMarker(editVideoGridAdapter.getSelectedItemIndex());
        }
    }


    @Override
    public void onClick(View v) {
        // Ids 0 to 3 come from views whose ids equal an item index; they switch the playing item
        // and move the seek bar marker to it.
        switch (v.getId()) {
            case 0:
            case 1:
            case 2:
            case 3:
                videoPartsController.changeItem(v.getId());
                updateMarker(v.getId());
                break;
            case R.id.edit_activity_play_button:
                // While playing, or when parts already exist from an earlier run, Play only offers
                // to stop and reset through the dialog. A fresh start first requires the resized
                // files to pass the check. The static flag is set before the parts are prepared so
                // the pager lock and onCompletion already see playback as active.
                if (VideoPartsController.isPlaying) {
                    showAreYouSureDialog();
                } else {
                    if (Utils.checkResizedProjectFiles(editVideoGridAdapter.getItems())) {
                        if (videoPartsController.isPartsInit()) {
                            showAreYouSureDialog();
                        } else {
                            VideoPartsController.isPlaying = true;
                            Log.e(TAG, "VideoPartsController.isPlaying set to " + VideoPartsController.isPlaying);
                            editVideoGridAdapter.setBackgroundsNull();
                            videoPartsController.prepareInitPart();
                            videoPartsController.initPart();
                            editVideoGridAdapter.startPlayback();
                            editVideoGridAdapter.startNext();
                            startProgressBar();
                            doneBtn.setClickable(true);
                        }
                    } else {
                        showErrorDialog(R.string.project_corrupted_message);
                    }
                }
                break;
            case R.id.done_image_edit:
                Log.i(TAG, "done_button");
                // Playback is stopped and the current part saved before the parts are read for the
                // intent. stopEditingProcess runs whether or not FinishActivity was started, which
                // resets the parts and makes Done unclickable again.
                editVideoGridAdapter.stopPlayback();
                videoPartsController.savePart();

                if (Utils.checkProjectFiles(editVideoGridAdapter.getItems())) {
                    Intent i = new Intent(this, FinishActivity.class);
                    i.putExtra(EXTRA_VIDEO_PARTS, videoPartsController.getConvertedParts());
                    i.putExtra(EXTRA_AUDIO_TRACK_INDEX, editVideoGridAdapter.getSelectedAudioIndex());
                    i.putExtra(EXTRA_PREVIEW_PATH, getFinishPreviewPath());
                    startActivity(i);
                } else {
                    showErrorDialog(R.string.project_corrupted_missing_original);
                }

                stopEditingProcess();
                break;
            case R.id.back_arrow_image_edit:
                showExitDialog();
                break;
        }
    }

    /**
     * Uses the cover of the source item of the first recorded part, so at least one part must
     * exist when Done is pressed.
     */
    private String getFinishPreviewPath() {
        VideoPart part = videoPartsController.getParts().get(0);
        VideoItem i = editVideoGridAdapter.getItem(part.getSourceID());
        return i.getBitmapCover();
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch; only its OK button closes it.
     */
    public void showErrorDialog(int errorMessageResource) {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        pDialog.setTitleText(getString(R.string.project_corrupted));
        pDialog.setContentText(getString(errorMessageResource));
        pDialog.setConfirmText(getString(R.string.ok));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        });

        pDialog.setCancelable(false);
        pDialog.show();
    }
    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the back arrow instead of closing at once.
        showExitDialog();
    }

    private void showExitDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.edit_project_warning))
                .setConfirmText(getString(R.string.ok))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Confirming stops all running conversions before the activity is left.
                        VideoConverterController.get().stopAll();
                        sDialog.dismissWithAnimation();
                        onBack();
                    }
                })
                .show();
    }


    /**
     * Calls the superclass directly because this class's onBackPressed would only show the dialog
     * again.
     */
    private void onBack() {
        super.onBackPressed();
    }

    private void changeAudioTrack(int position) {
        editVideoGridAdapter.setAudioSelected(position);
    }

    /**
     * The maximum is measured in 100 ms ticks. The cast applies before the division, so a maximum
     * duration of 15099.7 becomes 15099 and then 150; if durations are in milliseconds the bar
     * fills after about 15 seconds of ticks.
     */
    private void initDataToSeekbar() {
        seekbar.init(editVideoGridAdapter.getSelectedItemIndex());
        totalSpan = editVideoGridAdapter.getMaxDuration();
        seekbar.setMax((int) totalSpan / 100);
        Log.i(TAG, "seekbar data: totalspan" + totalSpan + " seekbar max " + seekbar.getMax());
        seekbar.invalidate();
    }

    public void updateMarker(int index) {
        seekbar.update(index);
    }

    /**
     * Confirming stops playback and the whole editing state, then unblocks the items, clears their
     * backgrounds and stops every video view; cancelling only closes the dialog and playback
     * continues.
     */
    private void showAreYouSureDialog() {
        new SweetAlertDialog(EditActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.are_you_sure))
                .setContentText(getString(R.string.are_you_sure_want_to_start_edit))
                .setConfirmText(getString(R.string.ok))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        editVideoGridAdapter.stopPlayback();
                        stopEditingProcess();

                        if (editVideoGridAdapter != null) {
                            editVideoGridAdapter.setAllUnblocked();
                            editVideoGridAdapter.setBackgroundsNull();
                            editVideoGridAdapter.onStopAllVideoViews();
                        }
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Returns the screen to its idle state. It can run before the grid exists (onPause), so the
     * controller and done button are null-checked, and before any playback, when future is still
     * null. Cancelling with interruption and shutting down the scheduler stops the tick task.
     */
    private void stopEditingProcess() {
        VideoPartsController.isPlaying = false;
        isPlaying = false;
        mStopHandler = true;

        if (future != null) {
            future.cancel(true);
            scheduler.shutdownNow();
        }
        seekbarProgress = 0;
        seekbar.clearProgress();

        if (videoPartsController != null) {
            videoPartsController.setPartsReset();
        }
        if (doneBtn != null) {
            doneBtn.setClickable(false);
        }
        timerHandler.removeCallbacks(timerDurationThread);
        timerDurationThread.stopTimer();
    }

    /**
     * Dispatches on the intent action name; each branch matches one action added to the filter in
     * onCreate.
     */
    private class EditReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            /*
            * WORK WHEN CONVERTION VIDEO ITEM IS START AND FINISHED
            * */
            if (intent.getAction().equals(Action.COMM_VIDEO_CONVERTED.name())) {
                intent.getLongExtra("_EXTRA_DATA", -1);
            }
            /*
            * TELL US THAT ALL VIDEOS ARE FINISH TO CONVERTED
            * */
            else if (intent.getAction().equals(Action.COMM_EDIT_VIDEOS_READY.name())) {
                // Once every video is converted the seek bar and audio pager can be built from the
                // adapter's data, and Play is enabled.
                Log.i(TAG, "onReceive, COMM_EDIT_VIDEOS_READY");
                initDataToSeekbar();
                initDataToViewPager();
                playBtn.setClickable(true);
            }
            /*
            * RECEIVING THE NUMBER OF CONVERTED PROCESS BY VIDEO SOURCE
            * */
            else if (intent.getAction().equals(Action.COMM_VIDEO_CONVERTING_UPDATE.name())) {
                // Progress is currentSize scaled by 100 and divided by the item's video length, so
                // 30 of 120 gives 25 percent. A fullSize of exactly 1 is treated as finished and
                // shown as 100.
                VideoReceivingProgress progress = (VideoReceivingProgress) intent.getSerializableExtra("_EXTRA_DATA");
                final long fullSize = progress.getFullSize();
                final int itemId = progress.getAssistantId();
                final int percentage = (int) (progress.currentSize * 100 / editVideoGridAdapter.getItem(itemId).getVideoLength());

                if (fullSize == 1) {
                    editVideoGridAdapter.setProgress(itemId, 100);
                } else {
                    editVideoGridAdapter.setProgress(itemId, percentage);
                }
            }
            /*
            * WHEN SUCCESSFUL INJECTIONED AUDIOTRACK TO SOURCE SHOW UP INDEX AND OFFLINE FILEPATH
            * */
            else if (intent.getAction().equals(Action.COMM_SOUND_INJECTED.name())) {
                // A missing index extra arrives as -1, which makes setFilePathWithSoundInjection
                // throw before the adapter is told the item is ready.
                final int videoIndex = intent.getIntExtra("_EXTRA_INT", -1);
                final String filePathResizeWithSound = intent.getStringExtra("_EXTRA_STRING");

                Log.i(TAG, "Action COMM_SOUND_INJECTED index " + videoIndex + " path " + filePathResizeWithSound);

                setFilePathWithSoundInjection(ProjectController.get().localProject, filePathResizeWithSound, videoIndex);
                editVideoGridAdapter.setConvertedVideoReady(videoIndex);
            }

            else if (intent.getAction().equals(Action.COMM_MEDIAPLAYER_READY.name())) {
                // The position is sent as a long and narrowed to int; the -1 default for a missing
                // extra is ignored, otherwise the item is marked ready and the adapter checks
                // whether all items now are.
                final int readyPosition = (int) intent.getLongExtra("_EXTRA_DATA", -1);
                if (readyPosition > -1) {
                    editVideoGridAdapter.setReady(readyPosition);
                    editVideoGridAdapter.checkIsAllReady();
                }
            }
        }
    }

}
