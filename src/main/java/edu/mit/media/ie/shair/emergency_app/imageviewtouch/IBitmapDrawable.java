/*
 * Declares one accessor that returns the Bitmap held by an implementing object.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	public Bitmap getBitmap();
}
