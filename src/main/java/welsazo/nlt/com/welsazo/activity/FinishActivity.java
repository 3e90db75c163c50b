/*
 * Shows the edited project as a low-resolution preview, then builds, resizes and shares or saves
 * the final video. onCreate reads the parts, audio track index and preview image from the
 * launching intent, asks VideoCreatorController for the preview and waits; every later step is
 * driven by broadcasts handled in FinishReceiver. After the user picks an export resolution and a
 * share target, createFinalVideo fetches the sources, per-item pre-conversions are counted down,
 * the final file is mounted, queued for a RESIZE conversion, renamed after the project title and
 * passed to performSave. minimumSize, savingType, finishedPath and the progress dialog are shared
 * between the click handlers and the receiver, so the code expects the broadcasts in that order.
 */
package welsazo.nlt.com.welsazo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.PopupListAdapter;
import welsazo.nlt.com.welsazo.adapter.ShareButtonsAdapter;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.SocialController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.VideoCreatorController;
import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;
import welsazo.nlt.com.welsazo.controller.VideoUtills.Resolution;
import welsazo.nlt.com.welsazo.controller.social.DropboxManager;
import welsazo.nlt.com.welsazo.controller.social.FacebookManager;
import welsazo.nlt.com.welsazo.controller.social.GoogleManager;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.service.DialogService;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.widget.FinishVideoView;
import welsazo.nlt.com.welsazo.widget.SweetAlert.ProgressHelper;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as click listener for its own buttons and item listener for the share grid; each instance
 * owns the receiver registered in onCreate and unregistered in onDestroy.
 */
public class FinishActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	//region varibles
	private final static String TAG = "FinishActivity";

	private ImageView backToStartArrowBtn;
	private ImageView backToEditBtn;
	private ImageView playBtn;
	private ImageView shareBtn;
	private RelativeLayout shareMenuLayout;
	private RelativeLayout rootLayout;
	//	view video elements
	private MediaController mediaController;
	private FinishVideoView videoView;
	/**
	 * Preview image loaded from previewPath, put behind the paused video on resume and cleared
	 * whenever playback starts.
	 */
	private Drawable drawablePreview;
	/**
	 * Stays false until the low-res preview is loaded, so onResume does not restore the preview
	 * background before there is a video.
	 */
	private boolean canSetBg;
	private GridView shareMenuList;
	private ShareButtonsAdapter shareButtonsAdapter;

	private FinishReceiver receiver;
	private VideoCreatorController creatorController;
	/**
	 * Path returned by createLowRezPreviewVideo; the file is only played once
	 * COMM_LOW_RES_VIDEO_READY arrives.
	 */
	private String lowRezPath;
	/**
	 * First the mounted final file, then replaced by the renamed resized output that performSave
	 * shares.
	 */
	private String finishedPath;
	private String previewPath;
	private ArrayList<VideoPart> videoParts;
	private int audioTrackIndex;
	/**
	 * Duration of the low-res preview, read when it becomes ready.
	 */
	private long finishVideoLength;
	/**
	 * Playback position captured in onPause and restored by seekTo in onResume.
	 */
	private int savedPosition;
	/**
	 * Position tapped in the share grid; -1 until one is tapped, which performSave treats as no
	 * action.
	 */
	private int savingType = -1;
	private SweetAlertDialog progressDialog;
	private ProgressHelper progressHelper;
	/**
	 * Number of per-item conversions still outstanding; set from COMM_VIDEOS_FETCHED and counted
	 * down on each COMM_SOUND_INJECTED with a non-negative id.
	 */
	private int preConvertionTasks = 0;
	/**
	 * Output paths indexed by assistant id; recreated with four slots on every createFinalVideo,
	 * so ids 0 to 3 are stored and the rest ignored.
	 */
	private String[] preConverted;
	/**
	 * Count of project items with a non-empty video path, used as the total in the progress title.
	 */
	private int activeVideos = 0;
	private boolean isPlaying = false;
	/**
	 * Export size picked in the resolution popup, lowered to the smallest source size when that
	 * one is shorter.
	 */
	private Size minimumSize;

	//endregion

	private void hideDialog() {
		// The field is cleared after dismissing so later calls, and the null check in the progress
		// update, see no dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish);

		videoView = (FinishVideoView) findViewById(R.id.finish_video_view);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
				playBtn.setImageResource(R.drawable.play_btn);
			}
		});

		videoView.setPlayPauseListener(new FinishVideoView.PlayPauseListener() {

			@Override
			public void onVideoViewPlay() {
				videoView.setBackground(null);
				playBtn.setImageResource(R.drawable.pause_btn);
			}

			@Override
			public void onVideoViewPause() {
				playBtn.setImageResource(R.drawable.play_btn);
			}
		});
		backToStartArrowBtn = (ImageView) findViewById(R.id.back_arrow_image_finish);
		backToEditBtn = (ImageView) findViewById(R.id.cancel_cross_image_finish);
		playBtn = (ImageView) findViewById(R.id.play_image_finish);
		shareBtn = (ImageView) findViewById(R.id.share_image_finish);
		shareMenuLayout = (RelativeLayout) findViewById(R.id.share_menu);
		rootLayout = (RelativeLayout) findViewById(R.id.root_finish_activity);
		shareMenuList = (GridView) findViewById(R.id.share_menu_list);

		backToEditBtn.setOnClickListener(this);
		backToStartArrowBtn.setOnClickListener(this);
		playBtn.setOnClickListener(this);
		// Playback and sharing stay disabled until the low-res preview is ready; the receiver
		// enables both.
		playBtn.setClickable(false);
		shareBtn.setOnClickListener(this);
		shareBtn.setClickable(false);
		shareMenuLayout.setOnClickListener(this);

		shareButtonsAdapter = new ShareButtonsAdapter(this);
		shareMenuList.setAdapter(shareButtonsAdapter);
		shareMenuList.setOnItemClickListener(this);

		receiver = new FinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Action.COMM_LOW_RES_VIDEO_READY.name());
		intentFilter.addAction(Action.COMM_FINISHED_VIDEO_READY.name());
		intentFilter.addAction(Action.COMM_SOUND_INJECTED.name());
		intentFilter.addAction(Action.COMM_VIDEOS_FETCHED.name());
		intentFilter.addAction(Action.COMM_VIDEO_CONVERTING_UPDATE.name());
		intentFilter.addAction(Action.COMM_CLOSE_DIALOG.name());
		intentFilter.addAction(Action.GET_FILE_CONTENT_URI.name());
		// Only broadcasts from senders holding BroadcastManager.PERMISSION are delivered; the
		// registration is undone in onDestroy.
		registerReceiver(receiver, intentFilter, BroadcastManager.PERMISSION, null);

		videoParts = (ArrayList<VideoPart>) getIntent().getSerializableExtra(EditActivity.EXTRA_VIDEO_PARTS);
		audioTrackIndex = getIntent().getIntExtra(EditActivity.EXTRA_AUDIO_TRACK_INDEX, 0);
		previewPath = getIntent().getStringExtra(EditActivity.EXTRA_PREVIEW_PATH);

		creatorController = new VideoCreatorController(videoParts);
		// The path is known now, but the preview file is only played after
		// COMM_LOW_RES_VIDEO_READY.
		lowRezPath = creatorController.createLowRezPreviewVideo(audioTrackIndex);

		// Stays up until the preview-ready broadcast calls hideDialog.
		progressDialog = (SweetAlertDialog) DialogService.get().showDialog(this, DialogService.DIALOG_PROCESSING, "Mounting preview video.");

		// Example: three items with paths and one without give activeVideos 3.
		for (VideoItem item : ProjectController.get().localProject.getItems()) {
			if (!TextUtils.isEmpty(item.getVideoPath())) {
				activeVideos++;
			}
		}

		drawablePreview = Drawable.createFromPath(previewPath);
	}

	@Override
	protected void onResume() {
		DropboxManager.getInstance().onActivityResume();
		// Keeps the video paused at the position saved in onPause; the preview image is put back
		// only once a video is loaded.
		videoView.pause();
		videoView.seekTo(savedPosition);
		if (videoView != null && canSetBg) {
			videoView.setBackground(drawablePreview);
		}
		isPlaying = false;
		playBtn.setImageResource(R.drawable.play_btn);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_arrow_image_finish:
			case R.id.cancel_cross_image_finish: {
				// Both buttons ask for confirmation first; the view id decides where the confirmed
				// dialog navigates.
				showWarningDialog(v.getId());
				break;
			}
			case R.id.play_image_finish: {
				togglePlayButton();
				break;
			}
			case R.id.share_image_finish: {
				mediaController.hide();
				showSelectResolutionPopup();
				break;
			}
			case R.id.share_menu: {
				// Tapping the share menu background closes it without sharing.
				shareMenuLayout.setVisibility(View.GONE);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Shown after GET_FILE_CONTENT_URI arrives; confirming also closes the share menu.
	 */
	private void showVideoSavedPopup() {
		new SweetAlertDialog(this, 0)
				.setTitleText("Completed")
				.setContentText("Video Saved")
				.setConfirmText(getString(R.string.ok))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						shareMenuLayout.setVisibility(View.GONE);
					}
				})
				.show();
	}

	/**
	 * Flips between playing and paused from the isPlaying flag, not from the view's own state, and
	 * clears the preview background before starting.
	 */
	private void togglePlayButton() {
		if (isPlaying) {
			isPlaying = false;
			videoView.pause();
			playBtn.setImageResource(R.drawable.play_btn);
		} else {
			isPlaying = true;
			videoView.setBackground(null);
			videoView.start();
			playBtn.setImageResource(R.drawable.pause_btn);
		}

		mediaController.hide();
	}

	@Override
	public void onBackPressed() {
		// -1 marks the hardware back key, which the confirmed dialog handles like the cancel
		// cross.
		showWarningDialog(-1);
	}

	/**
	 * Calls the framework back behaviour directly, skipping the confirmation in onBackPressed.
	 */
	private void onBack() {
		super.onBackPressed();
	}

	//region Controller
	private void showWarningDialog(final int id) {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.edit_project_warning))
				.setConfirmText(getString(R.string.ok))
				.setCancelText(getString(R.string.cancel))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						switch (id) {
							case -1:
							case R.id.cancel_cross_image_finish: {
								onBack();
								break;
							}
							case R.id.back_arrow_image_finish: {
								// Returns to the screen the project came from; CLEAR_TOP drops the
								// activities above it if it is already in the stack.
								if (ProjectController.get().projectFlag == ProjectController.FLAG_ACTIVITY_CAMERA) {
									Intent intent = new Intent(FinishActivity.this, CameraActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									Intent intent = new Intent(FinishActivity.this, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
								break;
							}
							default:
								break;
						}
					}
				})
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
					}
				}).show();
	}

	/**
	 * Lists export resolutions under the share button; picking 480p, 720p or 1080p stores
	 * minimumSize and brings up the share menu.
	 */
	private void showSelectResolutionPopup() {
		final PopupWindow popup = new PopupWindow(this);

		View layout = getLayoutInflater().inflate(R.layout.popup_window, null);
		final ListView listView = (ListView) layout.findViewById(R.id.popup_list);
		String[] items = getResources().getStringArray(R.array.popup_resolution_array);

		PopupListAdapter arrayAdapter = new PopupListAdapter(this, R.layout.popup_resolutions_list_item, items, false);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					// The first row picks nothing and leaves the popup open.
					case 0:
						return;
					case 1:
						minimumSize = new Size(Resolution.RESOLUTION_480P.getWidth(), Resolution.RESOLUTION_480P.getHeight());
						break;
					case 2:
						minimumSize = new Size(Resolution.RESOLUTION_720P.getWidth(), Resolution.RESOLUTION_720P.getHeight());
						break;
					case 3:
						minimumSize = new Size(Resolution.RESOLUTION_1080P.getWidth(), Resolution.RESOLUTION_1080P.getHeight());
						break;
				}
				Log.e(TAG, "exported size setted to " + minimumSize);
				// Hands shareMenuLayout to DialogService to show with a blur; the grid inside it
				// leads to onItemClick.
				DialogService.get().showDialogWithBlur(getApplicationContext(), shareMenuLayout);
				popup.dismiss();
			}
		});

		popup.setContentView(layout);
		// Set content width and height
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// Closes the popup window when touch outside of it - when looses focus
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);

		// Show anchored to button
		popup.setBackgroundDrawable(new BitmapDrawable());
		// 30 dp converted to pixels for the vertical offset; at a density of 2.0 that is 60 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		popup.showAsDropDown(shareBtn, 0, px);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is kept until the final file exists, since performSave reads it only
		// at the end of the chain.
		savingType = position;
		createFinalVideo();
	}

	/**
	 * Positions 0 to 4 map to Instagram, Dropbox, Facebook, YouTube and a local save; Dropbox
	 * needs iabHelper to report a subscription, otherwise the purchase dialog is shown. Any other
	 * value does nothing.
	 */
	private void performSave() {
		switch (savingType) {
			case 0: {
				SocialController.getInstance().shareVideo(this, finishedPath, SocialController.SOCIAL_TYPE_INSTAGRAM);
				break;
			}
			case 1: {
				if (Core.iabHelper == null || !Core.iabHelper.isSubscribed()) {
					showPurchaseDialog();
				} else {
					SocialController.getInstance().shareVideo(this, finishedPath, SocialController.SOCIAL_TYPE_DROPBOX);
				}
				break;
			}
			case 2: {
				SocialController.getInstance().shareVideo(this, finishedPath, SocialController.SOCIAL_TYPE_FB);
				break;
			}
			case 3: {
				SocialController.getInstance().shareVideo(this, finishedPath, SocialController.SOCIAL_TYPE_YOUTUBE);
				break;
			}
			case 4: {
				// A local save registers the file instead of calling SocialController.
				Utils.registerFile(finishedPath);
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 0, 1 and 2 go to GoogleManager; every other code goes to FacebookManager.
		if (requestCode != 2 && requestCode != 1 && requestCode != 0) {
			FacebookManager.getInstance().onResult(requestCode, resultCode, data);
		} else {
			GoogleManager.getInstance().onResult(requestCode, resultCode, data);
		}
	}

	//endregion

	//region requests called subroutines
	private void createFinalVideo() {
		// Replaces any earlier dialog reference; the receiver updates this dialog and its progress
		// helper through the fetch and conversion steps.
		progressDialog = (SweetAlertDialog) DialogService.get()
				.showDialog(this, DialogService.DIALOG_PROCESSING, getString(R.string.fetching_video_details));
		progressHelper = progressDialog.getProgressHelper();
		// Reset for each export so paths from an earlier run are not mounted.
		preConverted = new String[4];
		// The result comes back as COMM_VIDEOS_FETCHED.
		creatorController.fetchVideos();
	}

	private void showPurchaseDialog() {
		// Confirming opens PurchaseActivity; cancelling only closes the dialog.
		SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

		dialog.setTitleText(getString(R.string.free_mode_dialog_title));
		dialog.setContentText(getString(R.string.free_mode_dialog_text));

		dialog.setConfirmText(getString(R.string.ok));
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
				startActivity(new Intent(FinishActivity.this, PurchaseActivity.class));
			}
		});

		dialog.setCancelText(getString(R.string.cancel));
		dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting isPlaying to true first makes togglePlayButton take its pause branch, so leaving
		// always pauses and shows the play icon.
		savedPosition = videoView.getCurrentPosition();
		isPlaying = true;
		togglePlayButton();
		Log.w(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.w(TAG, "onStop");
	}
	//endregion

	private class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Preview ready: load it, remember its length, enable play and share, and drop the
			// mounting dialog.
			if (intent.getAction().equals(Action.COMM_LOW_RES_VIDEO_READY.name())) {
				videoView.setVideoPath(lowRezPath);
				videoView.seekTo(1);
				finishVideoLength = MediaHelper.GetDuration(Uri.parse(lowRezPath));
				canSetBg = true;
				playBtn.setClickable(true);
				shareBtn.setClickable(true);
				hideDialog();

			} else if (intent.getAction().equals(Action.COMM_FINISHED_VIDEO_READY.name())) {
				// Queues a RESIZE to minimumSize with id -1, the id the COMM_SOUND_INJECTED branch
				// treats as the finished export.
				VideoConverterController.get().addTask(-1, finishedPath, null, ConvertionTypes.RESIZE, minimumSize);
				VideoConverterController.get().executeNext();
				hideDialog();

			} else if (intent.getAction().equals(Action.COMM_SOUND_INJECTED.name())) {

				// Id -1 marks the resize output; 0 and above are per-item pre-conversions.
				int assistantId = intent.getIntExtra("_EXTRA_INT", -1);
				String outputPath = intent.getStringExtra("_EXTRA_STRING");

				if (TextUtils.isEmpty(outputPath)) {
					return;
				}

				if (assistantId != -1) {
					// Ids outside the four slots, or a result arriving before createFinalVideo
					// ran, are dropped.
					if (preConverted == null || assistantId < 0 || assistantId >= preConverted.length) {
						return;
					}
					preConverted[assistantId] = outputPath;
					// The log call also decrements the counter, so it cannot be removed on its
					// own. Example: with 3 tasks, the third result brings it to 0 and mounts the
					// final file.
					Log.i(TAG, "preconverted tasks: " + --preConvertionTasks);
					if (preConvertionTasks == 0) {
						progressDialog.setTitleText("Mounting final video.");
						progressHelper.spin();
						finishedPath = creatorController.createFinishVideoFile(audioTrackIndex, preConverted);
					}
				} else {
					try {
						File video = new File(outputPath);
						// Replaces the finished-video name in the path with the project title; if
						// renameTo fails the original path is kept.
						File renamed = new File(outputPath.replace(Utils.getFinishedVideoName(), ProjectController.get().localProject.getTitle()));
						// The resized video is the one saved or shared.
						finishedPath = video.renameTo(renamed) ? renamed.getPath() : outputPath;
					} catch (Exception e) {
						Log.e(TAG, "error renaming file.", e);
					}

					// Runs even if the rename threw, with finishedPath left as it was.
					performSave();
				}


			} else if (intent.getAction().equals(Action.COMM_VIDEOS_FETCHED.name())) {
				// The extras hold the number of pre-conversions to wait for and a size string in
				// Size.parseSize form, such as 1280x720.
				int tasks = intent.getIntExtra("_EXTRA_INT", -1);
				Size smallest = Size.parseSize(intent.getStringExtra("_EXTRA_STRING"));
				// Only a shorter source lowers the target, and then its width is taken too;
				// example: 1080p picked and a 720p source gives 720p.
				if (smallest.getHeight() < minimumSize.getHeight()) {
					minimumSize = smallest;
					Log.e(TAG, "exported size setted to " + minimumSize);
				}

				if (tasks > 0) {
					preConvertionTasks = tasks;
				} else {
					// With no pre-conversions the final file is mounted at once without converted
					// paths.
					progressDialog.setTitleText("Mounting final video.");
					progressHelper.spin();
					finishedPath = creatorController.createFinishVideoFile(audioTrackIndex, null);
				}
			} else if (intent.getAction().equals(Action.COMM_VIDEO_CONVERTING_UPDATE.name())) {
				try {
					// Any failure in this update, such as a missing extra, is caught and only
					// printed.
					VideoReceivingProgress progress = (VideoReceivingProgress) intent.getSerializableExtra("_EXTRA_DATA");
					long currentSize = progress.getFullSize();
					int id = progress.getAssistantId();
					// Only per-item progress updates the dialog; updates with id -1 are ignored
					// here.
					if (id > -1) {

						int videoLength;
						if (id > -1) {
							// The id indexes the project items, so it must match their order.
							videoLength = (int) ProjectController.get().localProject.getItems().get(id).getVideoLength();
						} else {
							videoLength = (int) finishVideoLength;
						}
						if (progressDialog != null) {
							// Example: id 0 with 3 active videos reads Preparing video 1 of 3
							// videos.
							progressDialog.setTitleText("Preparing video " + (id + 1) + " of " + activeVideos + " videos");
							// A spinning helper is switched to determinate progress from 0 before
							// values are set.
							if (progressHelper != null && progressHelper.isSpinning()) {
								progressHelper.stopSpinning();
								progressHelper.setProgress(0);
							}
							// A full size of 1 sets progress 1; any other size sets the item's
							// length as the progress.
							if (currentSize == 1) {
								progressHelper.setProgress(1);
								if (id == -1) {
									progressHelper.spin();
								}
							} else {
								progressHelper.setProgress(videoLength);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(Action.COMM_CLOSE_DIALOG.name())) {
				// Closing the dialog also hides the share menu.
				hideDialog();
				shareMenuLayout.setVisibility(View.GONE);
			} else if (intent.getAction().equals(Action.GET_FILE_CONTENT_URI.name())) {
				showVideoSavedPopup();
			}
		}
	}
}
