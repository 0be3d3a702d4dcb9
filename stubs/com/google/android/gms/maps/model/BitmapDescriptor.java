package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Stand-in for Google Maps' BitmapDescriptor (Google Maps is not served here): a marker icon from a
 * bitmap, a drawable resource or, for the default marker, a hue.
 */
public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/**
	 * Stand-in hook for drawing: the icon as a bitmap. The default marker is a round pin of its hue.
	 */
	public Bitmap getBitmap(Context context) {
		if (bitmap != null) {
			return bitmap;
		}
		if (resourceId != 0) {
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		Bitmap pin = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pin);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
		canvas.drawRect(10, 12, 14, 36, paint);
		canvas.drawCircle(12, 12, 11, paint);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(12, 12, 4, paint);
		return pin;
	}
}
