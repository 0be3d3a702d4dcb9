/*
 * Displays one shared content item, named by a ContentId in the launch intent, either inline or by
 * handing its file to an external viewer. Inline, a photo goes into a zoomable image view and a
 * video into a video view, with the creator's name, creation time and comment shown alongside. On
 * resume the activity subscribes to UpdatedContentEvent and either builds the inline view or, with
 * comments disabled, resolves the file and type and opens the viewer at once. Matching events
 * re-render on the UI thread, and a percentage with a progress bar is shown until the header
 * reports the download complete. showInFullScreen does nothing until updateView or getFileAndType
 * has filled file and contentType.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.utility.CameraUtil;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;

/**
 * Activity to view attached data (photo, video)
 */
public class FileViewActivity extends BaseActivity {
	private static final String TAG = "FileViewActivity";

	// intent
	public static final String EXTRA_CONTENT_ID = "FileViewActivity_ExtraContentId";

	// request code
	private static final int REQUEST_VIEW = 0;

	// content ID
	private ContentId contentId;

	// content type
	private String contentType;

	// content file
	private File file;

	/**
	 * Set once updateView has rendered a complete item, whatever its type; it stops later events
	 * from rebuilding the media view and gates the video touch handler.
	 */
	private boolean isContentShown;

	// about photo
	private Bitmap bitmap;

	// UI components
	private TextView textViewNotReady;
	private ProgressBar progressBarDownload;
	private Button buttonFullScreen;
	private TextView textViewCreator;
	private TextView textViewComment;
	private ImageViewTouch imageViewPhoto;
	private VideoView videoViewVideo;

	// event handlers

	/**
	 * handler for video play
	 */
	private View.OnTouchListener onTouchListenerVideoPlay = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.i(TAG, "video view touched: action = " + event.getAction());
			boolean handled = false;
			// Only a press that lands after a video has been shown starts playback and is
			// consumed; any other action returns false so the view handles it as usual.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& isContentShown
					&& contentType.equals("video")) {
				videoViewVideo.start();
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * handler for full screen button
	 */
	private View.OnClickListener onClickListenerButtonFullScreen = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.i(TAG, "full screen button clicked");
			showInFullScreen();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layout
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait and landscape layouts use distinct view ids, so each field must be looked
			// up with the ids of the layout just inflated; an id from the other layout would make
			// findViewById return null.
			setContentView(R.layout.fileview);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewFileViewPhoto);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewFileViewVideo);
			textViewNotReady = (TextView) findViewById(R.id.textViewContentNotReady);
			progressBarDownload = (ProgressBar) findViewById(R.id.progressBarFileViewDownload);
			buttonFullScreen = (Button) findViewById(R.id.buttonFullScreen);
			textViewCreator = (TextView) findViewById(R.id.textViewFileViewCreator);
			textViewComment = (TextView) findViewById(R.id.textViewFileViewComment);
		} else {
			setContentView(R.layout.fileview_land);
			imageViewPhoto = (ImageViewTouch) findViewById(R.id.imageViewFileViewPhotoLand);
			videoViewVideo = (VideoView) findViewById(R.id.videoViewFileViewVideoLand);
			textViewNotReady = (TextView) findViewById(R.id.textViewContentNotReadyLand);
			progressBarDownload = (ProgressBar) findViewById(R.id.progressBarFileViewDownloadLand);
			buttonFullScreen = (Button) findViewById(R.id.buttonFullScreenLand);
			textViewCreator = (TextView) findViewById(R.id.textViewFileViewCreatorLand);
			textViewComment = (TextView) findViewById(R.id.textViewFileViewCommentLand);
		}
		textViewComment.setMovementMethod(new ScrollingMovementMethod()); //text scrollable

		// event listener
		videoViewVideo.setOnTouchListener(onTouchListenerVideoPlay);
		buttonFullScreen.setOnClickListener(onClickListenerButtonFullScreen);

		// content ID
		Bundle extras = getIntent().getExtras();
		// The caller must put a ContentId under EXTRA_CONTENT_ID; every header lookup and the
		// event matching in notifyRefreshContent key on it.
		contentId = (ContentId) extras.get(EXTRA_CONTENT_ID);
		// Starts false so that the first updateView, or the first matching event, renders the
		// media.
		isContentShown = false;

		// log; MainActivity writes the end when it comes back
		shairApp.writeLogViewingBegin(contentId);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		// Registering here and unregistering in onPause limits update events to the time this
		// activity is in the foreground; the updateView below catches up on anything missed while
		// paused.
		shairApp.addEventListener(this);

		// With comments disabled, no inline view is built. The external viewer opens at once if the
		// file can be read, and onActivityResult finishes this activity when it returns.
		if (InitUtil.isCommentEnabled()) {
			updateView();
			updateComments();
		} else {
			getFileAndType();
			showInFullScreen();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();

		shairApp.removeEventListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (bitmap != null) {
			bitmap.recycle(); // free memory
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult()");

		// Stops the checker that showInFullScreen started just before launching the external
		// viewer.
		shairApp.stopForegroundChecker();

		// With comments disabled this activity never builds a view of its own, so it closes as
		// soon as the external viewer returns.
		if (!InitUtil.isCommentEnabled()) {
			finish();
		}
	}

	/**
	 * view content when prompted
	 * @param event updated content event
	 */
	@Subscribe
	public void notifyRefreshContent(UpdatedContentEvent event) {
		ContentId cid = event.getContentHeader().getContentId();
		// Events for any other content are ignored.
		if (contentId.equals(cid)) {
			// Event delivery may happen off the UI thread, so the view changes are posted with
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Media is built only until it is first shown, so a playing video or a zoomed
					// photo is not reset by later events; the comment is refreshed on every
					// matching event.
					if (!isContentShown) {
						updateView();
					}
					updateComments();
				}
			});
		}
	}

	/**
	 * view in full screen
	 */
	private void showInFullScreen() {
		// Nothing is opened while the file or its type can't be read; the next resume tries again.
		if (file == null || contentType == null) {
			Log.e(TAG, "content not ready to show in full screen");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (contentType.equals("photo")) {
			intent.setDataAndType(Uri.fromFile(file), "image/*");
		} else if (contentType.equals("video")) {
			intent.setDataAndType(Uri.fromFile(file), "video/*");
		}
		// The foreground checker runs while the external viewer is open and is stopped again in
		// onActivityResult.
		shairApp.startForegroundChecker();
		startActivityForResult(intent, REQUEST_VIEW);
	}

	/**
	 * get content file and type
	 */
	private void getFileAndType() {
		// Unlike updateView, this does not check that the download is complete. A failed file read
		// is logged and the type is still read, so file keeps its old value (null on the first
		// try) and showInFullScreen does nothing. A header failure leaves both fields unchanged.
		try {
			// header
			ContentHeader ch = ContentUtil.getContentHeader(contentId);

			// file
			try {
				file = ContentUtil.getFile(this, contentId);
			} catch (DataNotReadyException e) {
				Log.e(TAG, "data not ready: " + e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "failed to get content: " + e.toString());
				e.printStackTrace();
			}

			// content type
			contentType = ContentUtil.getContentType(ch);
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * update view
	 */
	private void updateView() {
		// The header is read afresh on each call, so completeness and download progress reflect
		// the latest state.
		try {
			// header
			ContentHeader ch = ContentUtil.getContentHeader(contentId);

			// creator information
			textViewCreator.setText(getString(R.string.creator) + ": "
					+ ContentUtil.getCreatorName(ch)
					+ " (" + TimeUtil.format(ContentUtil.getCreationTime(ch)) + ")");

			// show content only when the download is complete
			if (ContentUtil.isContentComplete(ch)) {
				// file; on a failed read nothing is shown, so the next update or resume tries again
				try {
					file = ContentUtil.getFile(this, contentId);
				} catch (DataNotReadyException e) {
					Log.e(TAG, "data not ready: " + e.toString());
					e.printStackTrace();
					return;
				} catch (IOException e) {
					Log.e(TAG, "failed to get content: " + e.toString());
					e.printStackTrace();
					return;
				}

				// content type
				contentType = ContentUtil.getContentType(ch);

				// show content
				if (contentType.equals("photo")) {
					showImage();
				} else if (contentType.equals("video")) {
					showVideo();
				} else {
					showNoContent();
				}

				// Set for unknown types as well, so the "No content" message is also kept and not
				// redrawn by later events.
				isContentShown = true;
			} else {
				// show download progress
				showProgress(ch);
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * update comments
	 */
	private void updateComments() {
		try {
			// header
			ContentHeader ch = ContentUtil.getContentHeader(contentId);

			// creator comment
			String comment = ContentUtil.getCreatorComment(ch);
			// A blank or whitespace-only comment is replaced by a grey placeholder, and real text
			// is drawn near-black. Both colours are set on each call because the same view is
			// reused across updates.
			if (comment.trim().isEmpty()) {
				comment = "(No message)";
				textViewComment.setTextColor(Color.parseColor("#808080"));
			} else {
				textViewComment.setTextColor(Color.parseColor("#040404"));
			}
			textViewComment.setText(comment);
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * show image view
	 */
	private void showImage() {
		imageViewPhoto.setVisibility(View.VISIBLE);
		videoViewVideo.setVisibility(View.GONE);
		textViewNotReady.setText("");
		progressBarDownload.setVisibility(View.GONE);
		buttonFullScreen.setVisibility(View.VISIBLE);
		// The previous bitmap is recycled before the new one is decoded, so at most one image is
		// held at a time; onDestroy recycles the last one.
		if (bitmap != null) {
			bitmap.recycle(); // free memory
		}
		bitmap = CameraUtil.getBitmap(file);
		// Fit-to-screen scales the whole image into the view before the user zooms.
		imageViewPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageViewPhoto.setImageBitmap(bitmap);
	}

	/**
	 * show video view
	 */
	private void showVideo() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.VISIBLE);
		textViewNotReady.setText("");
		progressBarDownload.setVisibility(View.GONE);
		buttonFullScreen.setVisibility(View.VISIBLE);
		// Playback starts as soon as the path is set; a later touch calls start again through
		// onTouchListenerVideoPlay.
		videoViewVideo.setVideoPath(file.getAbsolutePath());
		videoViewVideo.start();
	}

	/**
	 * show no content message
	 */
	private void showNoContent() {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.GONE);
		textViewNotReady.setText("No content");
		progressBarDownload.setVisibility(View.GONE);
		buttonFullScreen.setVisibility(View.GONE);
	}

	/**
	 * show download progress
	 * @param ch content header
	 */
	private void showProgress(ContentHeader ch) {
		imageViewPhoto.setVisibility(View.GONE);
		videoViewVideo.setVisibility(View.GONE);
		// Download progress goes into the secondary bar while the primary stays at 0. For example,
		// 40 percent downloaded shows the text "40%" and a secondary bar at 40, on a bar with the
		// default maximum of 100.
		textViewNotReady.setText(ContentUtil.getPercentageDownloaded(ch) + "%");
		progressBarDownload.setVisibility(View.VISIBLE);
		progressBarDownload.setProgress(0);
		progressBarDownload.setSecondaryProgress(ContentUtil.getPercentageDownloaded(ch));
		buttonFullScreen.setVisibility(View.GONE);
	}
}
