package edu.mit.media.ie.shair.emergency_app.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo and video files: where captures and copies go, the camera intent, decoding and the
 * gallery. Content type 1 is a photo and 2 a video.
 */
public class CameraUtil {
	private static final String FOLDER = "ShAir";
	private static final int MAX_SIZE = 1024;

	/**
	 * A new file named by the time, in the ShAir folder of the camera pictures, which is created if
	 * missing.
	 */
	public static File getFile(int contentType) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		if (contentType == 2) {
			return new File(dir, "VID_" + time + ".mp4");
		}
		return new File(dir, "IMG_" + time + ".jpg");
	}

	public static Intent getCameraLaunchIntent(File file, int contentType) {
		Intent intent = new Intent(contentType == 2 ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * Decodes a new bitmap, sub-sampled so that neither side is much above MAX_SIZE.
	 */
	public static Bitmap getBitmap(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static void addToGallery(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
