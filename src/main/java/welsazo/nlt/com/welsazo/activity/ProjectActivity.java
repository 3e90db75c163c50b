/*
 * Shows a project as a grid of video slots with a preview player above it, and keeps the grid up
 * to date from broadcasts about received, converted and sound-injected videos. On the first resume
 * it sets up the working project through the shared ProjectController: it may put a camera video
 * into slot 0 or load a saved project by name. It then waits for the workspace layout to be
 * measured before it builds the grid adapter, because row height depends on that measurement.
 * Selecting a grid item drives the preview, each slot's plus-button popup picks or deletes a
 * video, and the done button saves the project. The receiver and a screen wake lock are held only
 * between onResume and onPause.
 */
package welsazo.nlt.com.welsazo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.PopupListAdapter;
import welsazo.nlt.com.welsazo.adapter.VideoGridAdapter;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.widget.FinishVideoView;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class ProjectActivity extends AppCompatActivity implements VideoGridAdapter.OnItemSelectedListener, View.OnClickListener, VideoGridAdapter.OnVideoGridListener,
		FinishVideoView.PlayPauseListener {
	/**
	 * Intent extra holding the name of a saved project; when it is non-empty, onResume loads that
	 * project and makes it the local project.
	 */
	public static final String OPEN_PROJECT_EXTRA = "OPEN_PROJECT_EXTRA";
	/**
	 * Any int stored under this key that is above EXTRA_IGNORE_REQUEST (that is, EXTRA_DO_REQUEST)
	 * makes onResume seed slot 0 with the path in EXTRA_VIDEO_PATH.
	 */
	public static final String EXTRA_REQUEST_CODE_KEY = "EXTRA_REQUEST_CODE";
	public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
	public static final int EXTRA_DO_REQUEST = 1;
	public static final int EXTRA_IGNORE_REQUEST = 0;
	private static final String TAG = ProjectActivity.class.getSimpleName();
	EditText projectNameEditText;
	GridView gridView;
	VideoGridAdapter videoGridAdapter;
	FinishVideoView videoView;
	ImageView editBtn, doneBtn, backBtn;
	private MediaController mediaController;
	private String projectName, previewPath;
	/**
	 * Playback position captured in onPause and restored in onResume; a value under 100 ms counts
	 * as not started, so the cover image is shown instead.
	 */
	private int savedPosition;
	private BroadcastReceiver receiver;
	private boolean isPlaying;
	private IntentFilter filter;
	/**
	 * Non-null only while the activity is resumed; onPause releases it and sets it to null so the
	 * next onResume acquires a fresh one.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * The global layout listener fires on every layout pass, and this flag makes sure the adapter
	 * is built on the first pass only.
	 */
	private boolean isGridInit = false;
	/**
	 * Makes the project setup in onResume run once per activity instance rather than on every
	 * return to the foreground.
	 */
	private boolean isCreated = false;
	//calculated row has to be in an array
	final int rowHeight[] = new int[1];


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		Log.w(TAG, "onCreate");
		gridView = (GridView) findViewById(R.id.grid_project);
		videoView = (FinishVideoView) findViewById(R.id.selected_item_preview);
		videoView.setPlayPauseListener(this);
		projectNameEditText = (EditText) findViewById(R.id.project_name_edittext);
		// projectName is still null here, so the title starts as the current timestamp until
		// onResume reads the extras.
		setProjectTitle(projectName);
		receiver = new ProjectReceiver();
		// The filter is built once and reused by every registerReceiver call in onResume;
		// registering with BroadcastManager.PERMISSION delivers only broadcasts whose sender holds
		// that permission.
		filter = new IntentFilter();
		filter.addAction(Action.COMM_PROJECT_VIDEO_ADDED.name());
		filter.addAction(Action.COMM_PROJ_PART_RECEIVED.name());
		filter.addAction(Action.COMM_SOUND_INJECTED_PROJECT.name());
		filter.addAction(Action.COMM_PROJECT_VIDEO_RECEIVED.name());
		filter.addAction(Action.COMM_SET_PROGRESS_STATUS.name());
		filter.addAction(Action.COMM_VIDEO_CONVERTING_UPDATE.name());
		// Still 0 at this point; rowHeight is filled only after the layout callback set up in
		// initGridHeight.
		Log.i("Log", "rowHeight: " + rowHeight[0]);
		mediaController = new MediaController(this);
		// The controller is anchored now but attached to the preview only in onItemSelected, once
		// an item is selected.
		mediaController.setAnchorView(videoView);


		editBtn = (ImageView) findViewById(R.id.edit_image);
		doneBtn = (ImageView) findViewById(R.id.done_tick_image);
		backBtn = (ImageView) findViewById(R.id.back_arrow_image);
		editBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.w(TAG, "onStart");
		Log.i("Log", "rowHeight: " + rowHeight[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w(TAG, "onResume");
		videoView.seekTo(savedPosition);
		// Near the start of a video, the preview shows the cover at previewPath as its background;
		// previewPath is set only in onItemSelected.
		if (videoView != null && savedPosition < 100) {
			videoView.setBackground(Drawable.createFromPath(previewPath));
		}
		// The preview always comes back paused, whatever it was doing before onPause.
		isPlaying = false;
		videoView.pause();
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			mWakeLock.acquire();
		}
		// Pairs with unregisterReceiver in onPause, so broadcasts update the grid only while the
		// screen is in the foreground.
		registerReceiver(receiver, filter, BroadcastManager.PERMISSION, null);
		if (!isCreated) {
			isCreated = true;
			Intent intent = getIntent();
			Bundle data = intent.getExtras();
			Project project = null;
			// A main project is created before the extras are read; each branch below calls
			// createProject again with the flag that matches how the activity was opened.
			ProjectController.get().createProject(generateNameByDate(), ProjectController.FLAG_ACTIVITY_MAIN);
			if (data != null) {
				// The default 0 equals EXTRA_IGNORE_REQUEST, so a missing key skips this branch;
				// EXTRA_DO_REQUEST (1) > 0 enters it.
				if (data.getInt(EXTRA_REQUEST_CODE_KEY, 0) > EXTRA_IGNORE_REQUEST) {
					String projectPath = data.getString(EXTRA_VIDEO_PATH);
					ProjectController.get().createProject(generateNameByDate(), ProjectController.FLAG_ACTIVITY_CAMERA);
					// Puts the camera video into slot 0, sends MESSAGE_REQUEST_VIDEO to all
					// through MessageController, then broadcasts COMM_CLOSE_DIALOG.
					ProjectController.get().setVideoIntoProject(projectPath, 0);
					MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_REQUEST_VIDEO, ""));
					BroadcastManager.get().sendBroadcast(Action.COMM_CLOSE_DIALOG.name());
				}
				// With an empty or missing name, project stays null and the grid starts from the
				// adapter's default items.
				projectName = data.getString(OPEN_PROJECT_EXTRA);
				if (!TextUtils.isEmpty(projectName)) {
					setProjectTitle(projectName);
					project = ProjectController.get().getProjectByName(projectName);
					ProjectController.get().createProject(generateNameByDate(), ProjectController.FLAG_ACTIVITY_MAIN);
					ProjectController.get().setLocalProject(project);
				}
			}
			// Runs once, inside the isCreated guard; the project (possibly null) is handed on to
			// the deferred adapter setup.
			initGridHeight(project);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
		// Read back by onResume, which seeks to this position and uses it to decide whether to
		// show the cover.
		savedPosition = videoView.getCurrentPosition();
		isPlaying = true;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		unregisterReceiver(receiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.w(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
	}

	@Override
	public void onVideoViewPlay() {
		// Removes the cover drawable so the video frames are visible during playback.
		videoView.setBackground(null);
	}

	@Override
	public void onVideoViewPause() {
	}

	/**
	 * A null or empty name falls back to the current timestamp from generateNameByDate.
	 */
	private void setProjectTitle(String projectName) {
		String today = generateNameByDate();
		if (TextUtils.isEmpty(projectName)) {
			projectNameEditText.setText(today);
		} else {
			projectNameEditText.setText(projectName);
		}
	}

	@NonNull
	public String generateNameByDate() {
		Date date = Calendar.getInstance().getTime();
		DateFormat formatter = new SimpleDateFormat("y-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * The workspace height is unknown until layout, so a global layout listener reads it;
	 * rowHeight is recomputed on every pass, but the adapter receives the value from the first
	 * pass only.
	 */
	private void initGridHeight(final Project project) {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.workspace_layout);
		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.i("Log", "Height: " + layout.getHeight());
				// Integer division: a 961 px workspace gives rows of 480 px.
				rowHeight[0] = layout.getHeight() / 2;
				Log.i("Log", "Height after callback:  " + rowHeight[0]);
				if (!isGridInit) {
					isGridInit = true;
					initGridData(project);
				}
			}
		});
	}

	/**
	 * A null project gets an adapter built from the row height alone; otherwise the adapter is
	 * given the project's items.
	 */
	private void initGridData(Project project) {
		if (project == null) {
			videoGridAdapter = new VideoGridAdapter(this, rowHeight[0]);
		} else {
			videoGridAdapter = new VideoGridAdapter(this, rowHeight[0], project.getItems());

		}
		//controll the edit button visibility
		videoGridAdapter.setOnGridNotEmptyListener(this);
		// The activity receives onGridChanged and onItemSelected from the adapter, and these drive
		// the edit and done buttons and the preview.
		videoGridAdapter.setOnItemSelectedListener(this);
		Log.i("Log", "rowHeight: " + rowHeight[0]);
		gridView.setAdapter(videoGridAdapter);
		// Clicks are passed to the adapter's setItemSelected, which keeps track of the selection
		// index reported by getSelectedItemIndex.
		gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				videoGridAdapter.setItemSelected(position);
				Log.i("TAG", "clicked item " + position);
			}
		});
	}

	/**
	 * The plus button's tag must hold an Integer slot index into localProject's items; it is read
	 * both for the empty-slot check and for each action.
	 */
	public void onShowPopup(final View plusButton) {
		final PopupWindow popup = new PopupWindow(this);
		View layout = getLayoutInflater().inflate(R.layout.popup_window, null);
		ListView listView = (ListView) layout.findViewById(R.id.popup_list);

		String[] items = getResources().getStringArray(R.array.popup_items_array);
		LinkedList<String> itemsList = new LinkedList<>(Arrays.asList(items));

		// When the slot has no video path, entry 1 is removed, so the list positions still match
		// the switch below: 0 loads and 1 deletes, and an empty slot offers only position 0.
		if (TextUtils.isEmpty(ProjectController.get().localProject.getItems()
				.get((Integer) plusButton.getTag()).getVideoPath())) {
			itemsList.remove(1);
		}

		listView.setAdapter(new PopupListAdapter(this, R.layout.popup_list_item, itemsList.toArray(new String[1]), true));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// Opens the picker with the slot index as the request code, then selects
						// that slot at once, before any result arrives.
						loadVideoFromLibrary((Integer) plusButton.getTag());
						videoGridAdapter.setItemSelected((Integer) plusButton.getTag());
						popup.dismiss();
						break;
					case 1:
						deleteVideoFromProjectGrid((Integer) plusButton.getTag());
						// If deleting leaves nothing selected, the preview source is cleared.
						if(videoGridAdapter.getSelectedItemIndex()==-1) {
							Log.i("SELECTED", videoGridAdapter.getSelectedItemIndex() + " ");
							if (videoGridAdapter.getSelectedItemIndex() == -1) {
								videoView.setVideoURI(null);
							}
						}
						popup.dismiss();
						break;
				}
			}
		});
		popup.setContentView(layout);
		// Set content width and height

		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// Closes the popup window when touch outside of it - when looses focus
		popup.setOutsideTouchable(true);
		// Together with outside-touchable, focus lets a tap outside the popup dismiss it.
		popup.setFocusable(true);
		// Show anchored to button
		popup.setBackgroundDrawable(new BitmapDrawable());
		// Offsets in pixels: 320 to the left of and 40 above the button's bottom-left corner.
		popup.showAsDropDown(plusButton, -320, -40);
	}


	/**
	 * Launch the video picker; the request code carries the grid position.
	 */
	private void loadVideoFromLibrary(int rowIndex) {
		Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
		Log.i("PICKER", "loading  video at" + rowIndex);
		mediaChooser.setType("video/*");
		// The result comes back in onActivityResult, which uses requestCode as the slot to fill.
		startActivityForResult(mediaChooser, rowIndex);
	}


	/**
	 * The adapter removes the slot's video; if that leaves no selection, the preview is hidden and
	 * its source cleared, and the last selected cover stays as its background.
	 */
	private void deleteVideoFromProjectGrid(int rowIndex) {
		Log.i("PICKER", "deleting  video at" + rowIndex);
		videoGridAdapter.deleteVideoAt(rowIndex);
		if(videoGridAdapter.getSelectedItemIndex()==-1){
			videoView.setBackground(Drawable.createFromPath(previewPath));
			videoView.setVisibility(View.GONE);
			videoView.setVideoURI(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			int position = requestCode;
			videoGridAdapter.itemActive(position);
			videoGridAdapter.updateVideoAt(position, String.valueOf(uri));
		}
	}

	/**
	 * Clear text from edittext
	 *
	 * @param view
	 */
	public void clearProjectName(View view) {
		projectNameEditText.setText("");
	}

	@Override
	public void onItemSelected(int itemIndex) {
		String path = videoGridAdapter.getItem(itemIndex).getVideoPath();
		previewPath = videoGridAdapter.getItem(itemIndex).getBitmapCover();
		videoView.setVideoPath(path);
		videoView.setVisibility(View.VISIBLE);
		Log.i(" uri", videoGridAdapter.getItem(itemIndex).getVideoPath());
		if (!videoGridAdapter.getItem(itemIndex).isSelected()) {
			videoView.setVisibility(View.GONE);
		}
		// While some item is selected, the cover is shown, the media controller is attached and
		// playback seeks to 1 ms; with index -1 the video source is cleared.
		if (videoGridAdapter.getSelectedItemIndex() != -1) {
			videoView.setBackground(Drawable.createFromPath(previewPath));
			videoView.setMediaController(mediaController);
			videoView.seekTo(1);

		} else videoView.setVideoURI(null);
	}

	@Override
	public void onNothingSelected() {
		videoView.setBackground(null);
		videoView.setVisibility(View.GONE);
	}

	@Override
	public void onGridChanged(boolean enabled) {
		// Both buttons follow the same flag: they are shown when it is true and made INVISIBLE,
		// keeping their layout space, when it is false.
		doneBtn.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		editBtn.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);
	}


	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.back_arrow_image:
				showExitDialog();
				break;
			case R.id.done_tick_image:
				showSavePopup();
				break;
			case R.id.edit_image:
				// EditActivity opens only when Utils.checkProjectFiles accepts the grid's current
				// items; otherwise the corrupted-project dialog is shown.
				if (Utils.checkProjectFiles(videoGridAdapter.getItems())) {
					intent = new Intent(ProjectActivity.this, EditActivity.class);
					startActivity(intent);
				}else{
					showErrorDialog();
				}
				break;
		}
	}

	public void showErrorDialog(){
		// A single-button error dialog; confirming only dismisses it, and the project state is
		// left as it was.
		new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
				.setTitleText(getString(R.string.project_corrupted))
				.setContentText(getString(R.string.project_corrupted_message))
				.setConfirmText(getString(R.string.ok))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				})
				.show();
	}

	@Override
	public void onBackPressed() {
		// Back always goes through the confirmation dialog instead of leaving at once.
		showExitDialog();

	}

	private void showExitDialog() {
		// Only the confirm button leads to onBack; the cancel button has no listener of its own
		// here.
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)

				.setTitleText(getString(R.string.are_you_sure))
				.setContentText(getString(R.string.recover_project_warning))

				.setConfirmText(getString(R.string.ok))
				.setCancelText(getString(R.string.cancel))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						onBack();
					}
				})
				.show();
	}

	private void onBack() {
		// Stops conversions and clears the converted directory before leaving; super.onBackPressed
		// calls the base behaviour directly and skips this class's override, which would otherwise
		// show the dialog again.
		VideoConverterController.get().stopAll();
		ProjectController.get().clearConvertedDirectory();
		super.onBackPressed();
	}

	private void showSavePopup() {
		// Copies the edited title into the local project before the menu opens, so a save uses
		// whatever text is in the field now.
		ProjectController.get().localProject.setTitle(projectNameEditText.getText().toString());
		final PopupWindow popup = new PopupWindow(this);
		View layout = getLayoutInflater().inflate(R.layout.popup_window, null);
		ListView listView = (ListView) layout.findViewById(R.id.popup_list);

		String[] items = getResources().getStringArray(R.array.popup_save_items_array);

		listView.setAdapter(new PopupListAdapter(this, R.layout.popup_list_item, items, true));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// Position 0 saves to the device and shows a success dialog; position 1
						// only closes the menu.
						ProjectController.get().saveProjectOnDevice();
						new SweetAlertDialog(ProjectActivity.this, SweetAlertDialog.SUCCESS_TYPE)
								.setTitleText("Completed")
								.setContentText("Project Saved")
								.setConfirmText("Ok")
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
									}
								})
								.show();
						popup.dismiss();
						break;
					case 1:
						popup.dismiss();
						break;
				}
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

		// Drops the menu 25 dp below the done button, converted to pixels for the screen density:
		// at density 2.0 that is 50 px.
		popup.showAsDropDown(doneBtn, 0, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
	}


	/**
	 * Dispatches on the action name: _EXTRA_INT carries a slot index, _EXTRA_STRING a path or
	 * status text, and _EXTRA_DATA a VideoReceivingProgress whose assistant id is used as the slot
	 * index.
	 */
	private class ProjectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Action.COMM_PROJECT_VIDEO_ADDED.name())) {

			} else if (intent.getAction().equals(Action.COMM_SET_PROGRESS_STATUS.name())) {
				int videoItemIndex = intent.getIntExtra("_EXTRA_INT", -1);
				String statusString = intent.getStringExtra("_EXTRA_STRING");
				Log.i(TAG, "setting progress status + " + videoItemIndex + " " + statusString);
				// A missing index comes back as -1 and skips the update; otherwise the status text
				// is set, progress is reset to 0 and the item is marked active.
				if (videoItemIndex > -1) {
					videoGridAdapter.setProgressStatus(videoItemIndex, 0, statusString);
					videoGridAdapter.setProgress(0, videoItemIndex);
					videoGridAdapter.itemActive(videoItemIndex);
				}
			} else if (intent.getAction().equals(Action.COMM_PROJECT_VIDEO_RECEIVED.name())) {
				Log.i(TAG, "video received");
				int videoItemIndex = intent.getIntExtra("_EXTRA_INT", -1);
				String videoPath = intent.getStringExtra("_EXTRA_STRING");
				// The new path is written both into the local project item and into the adapter,
				// so the saved project and the grid agree.
				ProjectController.get().localProject.getItems().get(videoItemIndex).
						setVideoPath(videoPath);
				videoGridAdapter.updateVideoAt(videoItemIndex, videoPath);
			} else if (intent.getAction().equals(Action.COMM_PROJ_PART_RECEIVED.name())) {
				VideoReceivingProgress item = (VideoReceivingProgress) intent.getSerializableExtra("_EXTRA_DATA");
				// Progress percentage for a received part, applied to the slot given by the
				// assistant id.
				videoGridAdapter.setProgress(item.getProgressPrecentage(), item.getAssistantId());

			} else if (intent.getAction().equals(Action.COMM_SOUND_INJECTED_PROJECT.name())) {
				int position = intent.getIntExtra("_EXTRA_INT", -1);
				String path = intent.getStringExtra("_EXTRA_STRING");
				Log.i(TAG, "Action COMM_SOUND_INJECTED index " + position + " path " + path);
				// The sound-injected video replaces the slot's path in both the project and the
				// grid.
				ProjectController.get().localProject.getItems().get(position).setVideoPath(path);
				videoGridAdapter.updateVideoAt(position, path);
			} else if (intent.getAction().equals(Action.COMM_VIDEO_CONVERTING_UPDATE.name())) {
				VideoReceivingProgress item = (VideoReceivingProgress) intent.getSerializableExtra("_EXTRA_DATA");
				// The full size value is used as a finished flag: 1 sets progress to 100 and
				// enables the edit button.
				long isFinished = item.getFullSize();
				int itemId = item.getAssistantId();
				// Multiplying by 100L first keeps the math in long; for example, currentSize 3000
				// against a video length of 12000 gives 25 percent.
				int percentage = (int) (item.currentSize * 100L / videoGridAdapter.getItem(itemId).getVideoLength());
				if (isFinished == 1) {
					videoGridAdapter.setProgress(100, itemId);
					editBtn.setEnabled(true);
				} else videoGridAdapter.setProgress(percentage, itemId);


			}

		}
	}
}
