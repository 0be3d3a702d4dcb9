/*
 * Composes a post: a plain message, a photo, a video, or a supply or pickup request. onCreate
 * takes one of three paths: restoring saved state, taking a file shared by another app through
 * ACTION_SEND, or reading the mode from the intent extras, where photo and video modes first open
 * the camera and continue in onActivityResult. The mode and file fields are the state that
 * updateView reads to lay out the screen and shareContent reads to build a PutContentTask.
 * shareContent also moves any saved map camera to the post's random location and finishes with
 * RESULT_OK, while the cancel paths finish with RESULT_CANCELED.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.thread.PutContentTask;
import edu.mit.media.ie.shair.emergency_app.utility.CameraUtil;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class CreationActivity extends BaseActivity {

	private static final String TAG = "CreationActivity";

	public static final String EXTRA_MODE = "CreationActivity:ExtraMode";
	public static final String EXTRA_COMMENT = "CreationActivity:ExtraComment";
	public static final String EXTRA_FILE = "CreationActivity:ExtraFile";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate when a saved bundle
	 * exists.
	 */
	private static final String SAVED_ITEM_ID = "CreationActivity:ItemId";
	private static final String SAVED_PRIORITY_ID = "CreationActivity:PriorityId";
	private static final String SAVED_QUANTITY_ID = "CreationActivity:QuantityId";
	private static final String SAVED_MESSAGE = "CreationActivity:Message";
	private static final String SAVED_MODE = "CreationActivity:Mode";
	private static final String SAVED_FILE = "CreationActivity:File";

	/**
	 * With MODE_NONE, or any value not listed here, updateView matches no case and leaves the
	 * inflated layout as it is.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_MESSAGE = 1;
	public static final int MODE_PHOTO = 2;
	public static final int MODE_VIDEO = 3;
	public static final int MODE_SUPPLY = 4;
	public static final int MODE_PICKUP = 6;

	/**
	 * Position 0 of the item spinner means no item is chosen: shareContent refuses to post with
	 * it, and setQuantitySpinnerArray empties the quantity spinner.
	 */
	private static final int ITEM_ID_DEFAULT = 0;
	private static final int PRIORITY_ID_DEFAULT = 0;
	private static final int QUANTITY_ID_DEFAULT = 0;
	private static final int REQUEST_CAMERA = 0;

	private Spinner spinnerItem = null;
	private Spinner spinnerPriority = null;
	private Spinner spinnerQuantity = null;
	private EditText editTextMessage = null;
	private LinearLayout linearLayoutPriorityQuantity = null;  // layout used for hiding Priority and Quantity
	private Button buttonShare = null;
	private ImageViewTouch imageViewPhoto = null;
	private VideoView videoViewVideo = null;

	/**
	 * Spinner positions restored from the saved bundle. updateView applies the item and priority;
	 * the quantity is applied only when the item listener sees the restored item selected again.
	 */
	private int itemId = ITEM_ID_DEFAULT;
	private int priorityId = PRIORITY_ID_DEFAULT;
	private int quantityId = QUANTITY_ID_DEFAULT;
	private int mode = MODE_NONE;
	/**
	 * Media file for photo and video: either the camera's target or the file shared by another
	 * app. It stays null for messages and requests.
	 */
	private File file = null;
	/**
	 * Decoded preview image; it is recycled before being replaced and in onDestroy to free its
	 * pixel memory.
	 */
	private Bitmap bitmap = null;

	private View.OnTouchListener onTouchListenerVideoPlay = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Log.i(TAG, "video view touched: action = " + event.getAction());
			boolean isHandled = false;
			// Only a press in video mode restarts playback; any other event is left to the view's
			// default handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN && mode == MODE_VIDEO) {
				videoViewVideo.start();
				isHandled = true;
			}
			return isHandled;
		}
	};

	private View.OnClickListener onClickListenerButtonShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "share button clicked");
			String comment = editTextMessage.getText().toString().trim();
			shareContent(comment);
		}
	};

	private AdapterView.OnItemSelectedListener onItemSelectedListenerItem = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// isSame is true when the new position equals the restored itemId, so the saved
			// quantity is reselected. For example, after a restore with itemId 8, the first
			// callback at position 8 passes true and selects quantityId. Picking a different item
			// leaves the quantity at its first entry.
			setQuantitySpinnerArray(position, itemId == position);
			itemId = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The portrait and landscape layouts use different view ids, so each branch binds the same
		// fields from its own layout.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.creation);
			spinnerPriority = (Spinner) findViewById(R.id.spinnerPriority);
			spinnerQuantity = (Spinner) findViewById(R.id.spinnerQuantity);
			editTextMessage = (EditText) findViewById(R.id.editTextMessage);
			linearLayoutPriorityQuantity = (LinearLayout) findViewById(R.id.linearLayoutPriorityQuantity);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewCreationPhoto);
			buttonShare = (Button) findViewById(R.id.buttonShare);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewCreationVideo);
			spinnerItem = (Spinner) findViewById(R.id.spinnerItem);
		}
		else {  // landscape
			setContentView(R.layout.creation_land);
			spinnerPriority = (Spinner) findViewById(R.id.spinnerPriorityLand);
			spinnerQuantity = (Spinner) findViewById(R.id.spinnerQuantityLand);
			editTextMessage = (EditText) findViewById(R.id.editTextMessageLand);
			linearLayoutPriorityQuantity = (LinearLayout) findViewById(R.id.linearLayoutPriorityQuantityLand);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewCreationPhotoLand);
			buttonShare = (Button) findViewById(R.id.buttonShareLand);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewCreationVideoLand);
			spinnerItem = (Spinner) findViewById(R.id.spinnerItemLand);
		}

		spinnerItem.setOnItemSelectedListener(onItemSelectedListenerItem);
		videoViewVideo.setOnTouchListener(onTouchListenerVideoPlay);
		buttonShare.setOnClickListener(onClickListenerButtonShare);

		if (savedInstanceState != null) {
			itemId = savedInstanceState.getInt(SAVED_ITEM_ID, ITEM_ID_DEFAULT);
			priorityId = savedInstanceState.getInt(SAVED_PRIORITY_ID, PRIORITY_ID_DEFAULT);
			quantityId = savedInstanceState.getInt(SAVED_QUANTITY_ID, QUANTITY_ID_DEFAULT);
			editTextMessage.setText(savedInstanceState.getString(SAVED_MESSAGE));
			mode = savedInstanceState.getInt(SAVED_MODE);
			// File is Serializable, so the bundle holds it directly; it comes back null for
			// non-media modes.
			file = (File) savedInstanceState.getSerializable(SAVED_FILE);
			updateView();
		}
		else if (isContentSharedFromAnotherApp()) {
			// The mode comes from the MIME type and the file from the shared stream URI; either
			// may fail, and only a missing file is treated as an error.
			mode = getModeForContentSharedFromAnotherApp();
			file = getFileForContentSharedFromAnotherApp();
			// A share whose file can't be found is not posted, and the screen ends as cancelled.
			// With comments disabled, shared content is posted at once and the screen finishes
			// without showing.
			if (file == null) {
				Toast.makeText(getApplicationContext(), "The shared file can't be found", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
			else if (InitUtil.isCommentEnabled()) {
				updateView();
			}
			else {
				shareContent("");
			}
		}
		else {
			// Camera modes show nothing until the capture returns in onActivityResult; every other
			// mode is laid out at once.
			mode = getIntent().getExtras().getInt(EXTRA_MODE);
			file = null;
			if (mode == MODE_PHOTO || mode == MODE_VIDEO) {
				launchCamera();
			}
			else {
				updateView();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The spinners' current positions are saved rather than the fields, so the user's latest
		// choice survives a rotation.
		outState.putInt(SAVED_ITEM_ID, spinnerItem.getSelectedItemPosition());
		outState.putInt(SAVED_PRIORITY_ID, spinnerPriority.getSelectedItemPosition());
		outState.putInt(SAVED_QUANTITY_ID, spinnerQuantity.getSelectedItemPosition());
		outState.putString(SAVED_MESSAGE, editTextMessage.getText().toString());
		outState.putInt(SAVED_MODE, mode);
		outState.putSerializable(SAVED_FILE, file);
	}

	private void launchCamera() {
		Log.i(TAG, "launchCamera()");
		int contentType = 0;
		switch (mode) {
		case MODE_PHOTO:
			contentType = 1;  // photo
			break;
		case MODE_VIDEO:
			contentType = 2;  // video
			break;
		// Only photo and video modes call this from onCreate; any other mode logs and returns
		// without opening the camera.
		default:
			Log.e(TAG, "Unexpected mode: " + mode);
			return;
		}
		file = CameraUtil.getFile(contentType);
		Intent launchIntent = CameraUtil.getCameraLaunchIntent(file, contentType);
		// The directory is created before launching so the camera has somewhere to write. If it
		// still isn't a directory, the camera is not started and the screen stays open.
		file.getParentFile().mkdirs();
		if (file.getParentFile().isDirectory()) {
			// Paired with stopForegroundChecker in onActivityResult, which runs for every result.
			shairApp.startForegroundChecker();
			startActivityForResult(launchIntent, REQUEST_CAMERA);
		}
		else {
			Log.e(TAG, "Failed to create directory: " + file.getParentFile());
		}
	}

	private boolean isContentSharedFromAnotherApp() {
		// Also decides in shareContent which PutContentTask constructor flag is used.
		return Intent.ACTION_SEND.equals(getIntent().getAction());
	}

	private int getModeForContentSharedFromAnotherApp() {
		Log.i(TAG, "getModeForContentSharedFromAnotherApp()");
		int mode = MODE_NONE;
		String mimeType = getIntent().resolveType(this);
		Log.i(TAG, "getModeForContentSharedFromAnotherApp(): mime-type = " + mimeType);
		if (mimeType.startsWith("image/")) {
			mode = MODE_PHOTO;
		}
		else if (mimeType.startsWith("video/")) {
			mode = MODE_VIDEO;
		}
		return mode;
	}

	private File getFileForContentSharedFromAnotherApp() {
		Log.i(TAG, "getFileForContentSharedFromAnotherApp()");
		File file = null;
		Bundle extraBundle = getIntent().getExtras();
		// The shared item must arrive as an EXTRA_STREAM URI; without one, null is returned and
		// onCreate cancels the screen.
		if (extraBundle.containsKey(Intent.EXTRA_STREAM)) {
			Uri uri = (Uri) extraBundle.getParcelable(Intent.EXTRA_STREAM);
			String filename = getPathFromUri(uri);
			Log.i(TAG, "getFileForContentSharedFromAnotherApp(): filename = " + filename);
			if (filename != null) {
				file = new File(filename);
			}
		}
		else {
			Log.e(TAG, "getFileForContentSharedFromAnotherApp(): no URI");
		}
		return file;
	}

	private String getPathFromUri(Uri contentUri) {
		Log.i(TAG, "getPathFromUri()");
		String path = null;
		// Asks the provider for the MediaStore DATA column, which holds the media's file path; a
		// provider without that column gives a null path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) {
			Log.e(TAG, "getPathFromUri(): cursor is null");
		}
		else {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (index < 0) {
				Log.e(TAG, "getPathFromUri(): column does not exist");
			}
			else {
				// Only the first row is read; no row leaves the path null. The cursor is closed
				// whether or not the column exists.
				if (cursor.moveToFirst()) {
					path = cursor.getString(index);
				}
			}
			cursor.close();
		}
		return path;
	}

	private void updateView() {
		switch (mode) {
		case MODE_PHOTO:
			// Photo, video and message posts have no item, priority or quantity, so those controls
			// are hidden.
			spinnerItem.setVisibility(View.GONE);
			linearLayoutPriorityQuantity.setVisibility(View.GONE);
			updateViewWithPhoto();
			break;
		case MODE_VIDEO:
			spinnerItem.setVisibility(View.GONE);
			linearLayoutPriorityQuantity.setVisibility(View.GONE);
			updateViewWithVideo();
			break;
		case MODE_MESSAGE:
			spinnerItem.setVisibility(View.GONE);
			linearLayoutPriorityQuantity.setVisibility(View.GONE);
			break;
		case MODE_SUPPLY:
			// Request modes keep the spinners, restore the item and priority, hide both media
			// views, and label the button with the request text followed by the mode name.
			spinnerItem.setSelection(itemId);
			spinnerPriority.setSelection(priorityId);
			buttonShare.setText(getString(R.string.button_request) + " " + getString(R.string.button_supply));
			imageViewPhoto.setVisibility(View.GONE);
			videoViewVideo.setVisibility(View.GONE);
			break;
		case MODE_PICKUP:
			spinnerItem.setSelection(itemId);
			spinnerPriority.setSelection(priorityId);
			buttonShare.setText(getString(R.string.button_request) + " " + getString(R.string.button_pickup));
			imageViewPhoto.setVisibility(View.GONE);
			videoViewVideo.setVisibility(View.GONE);
			break;
		}
	}

	private void updateViewWithPhoto() {
		imageViewPhoto.setVisibility(View.VISIBLE);
		videoViewVideo.setVisibility(View.GONE);
		// The previous preview is recycled first so repeated updates don't keep old bitmaps alive.
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = CameraUtil.getBitmap(file);
		imageViewPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageViewPhoto.setImageBitmap(bitmap);
	}

	private void updateViewWithVideo() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.VISIBLE);
		videoViewVideo.setVideoPath(file.getAbsolutePath());
		// Playback starts right away; touching the view restarts it through
		// onTouchListenerVideoPlay.
		videoViewVideo.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult()");
		shairApp.stopForegroundChecker();
		// Any other result, including a cancelled camera, ends the screen as cancelled and skips
		// adding the file to the gallery.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Log.i(TAG, "camera result");
			CameraUtil.addToGallery(this, file);
			// With comments disabled, the capture is posted at once with an empty comment instead
			// of being shown for editing.
			if (InitUtil.isCommentEnabled()) {
				updateView();
			}
			else {
				shareContent("");
			}
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void shareContent(String comment) {
		// A random spot in a box centred on the San Francisco constants. Math.random() - 0.5 lies
		// in [-0.5, 0.5), so each coordinate is the centre plus or minus at most half its range.
		// The longitude expression is passed first.
		Location location = new Location(RequestMapFragment.SAN_FRANCISCO_LON + RequestMapFragment.SAN_FRANCISCO_LON_RANGE * (Math.random() - 0.5), RequestMapFragment.SAN_FRANCISCO_LAT + RequestMapFragment.SAN_FRANCISCO_LAT_RANGE * (Math.random() - 0.5));
		if (isContentSharedFromAnotherApp()) {
			// Shared content uses the constructor with its last flag set to true, while camera and
			// message posts below pass false.
			new PutContentTask(file, comment, mode, 0, location, true).execute();
		}
		else if (mode == MODE_PHOTO || mode == MODE_VIDEO || mode == MODE_MESSAGE) {
			new PutContentTask(file, comment, mode, 0, location, false).execute();
		}
		else {
			// This local shadows the field and reads the live selection, not the restored value.
			int itemId = spinnerItem.getSelectedItemPosition();
			if (itemId == 0) {
				Toast.makeText(getApplicationContext(), "Choose an item", Toast.LENGTH_LONG).show();
				return;
			}
			// Priority and quantity are parsed from the selected entries' text, so a quantity
			// entry "5" gives 5.
			int priority = Integer.parseInt(String.valueOf(spinnerPriority.getSelectedItem()));
			int quantity = Integer.parseInt(String.valueOf(spinnerQuantity.getSelectedItem()));
			String item = String.valueOf(spinnerItem.getSelectedItem());
			new PutContentTask(item, itemId, quantity, comment, mode, priority, location).execute();
		}

		// When a map camera position was saved, only its target moves to the new post; zoom, tilt
		// and bearing are kept.
		CameraPosition pos = shairApp.restoreCameraPosition();
		if (pos != null) {
			CameraPosition newPos = new CameraPosition(new LatLng(location.latitude, location.longitude), pos.zoom, pos.tilt, pos.bearing);
			shairApp.saveCameraPosition(newPos);
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Positions 1 to 6 use quantity_array_s, 7 to 9 use quantity_array_m, and 10 and above use
	 * quantity_array_l. For example, position 8 gets quantity_array_m.
	 */
	private void setQuantitySpinnerArray(int itemId, boolean isSame) {
		if (itemId != 0) {
			int arrayResourceId = 0;
			if (itemId < 7) {
				arrayResourceId = R.array.quantity_array_s;
			}
			else if (itemId < 10) {
				arrayResourceId = R.array.quantity_array_m;
			}
			else {
				arrayResourceId = R.array.quantity_array_l;
			}
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayResourceId, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerQuantity.setAdapter(adapter);
			if (isSame) {
				spinnerQuantity.setSelection(quantityId);
			}
		}
		else {
			// Position 0 means no item, so the quantity spinner is left with no entries.
			spinnerQuantity.setAdapter(null);
		}
	}
}
