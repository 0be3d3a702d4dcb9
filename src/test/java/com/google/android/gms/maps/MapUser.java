package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a user looking at the Google Maps stand-in of a MapFragment and tapping it. To tap
 * a marker the user first pans the map so that the marker is in the middle of the screen.
 */
public class MapUser {
	private final GoogleMap map;

	public MapUser(MapFragment fragment) {
		this.map = fragment.getMap();
	}

	public List<Marker> markers() {
		synchronized (map) {
			return new ArrayList<Marker>(map.markers.keySet());
		}
	}

	/** The marker whose info window is shown, or null. */
	public Marker infoWindowMarker() {
		return map.shownMarker;
	}

	/** The contents of the info window shown, as the map's adapter makes them. */
	public View infoWindow() {
		return map.infoWindowAdapter.getInfoContents(map.shownMarker);
	}

	public CameraPosition camera() {
		return map.getCameraPosition();
	}

	/** Pans the map to the marker and taps its icon. */
	public void tap(Marker marker) {
		map.animateCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition(marker.getPosition(), map.camera.zoom, 0, 0)));
		touch(0.5f - options(marker).getAnchorU(), 0.5f - options(marker).getAnchorV(), 0, marker);
	}

	/** Taps the info window shown above the marker in the middle of the map. */
	public void tapInfoWindow() {
		Marker marker = map.shownMarker;
		touch(0.5f - options(marker).getAnchorU(), -options(marker).getAnchorV(), -4, marker);
	}

	private MarkerOptions options(Marker marker) {
		synchronized (map) {
			return map.markers.get(marker);
		}
	}

	/** Draws the map (markers get their places) and taps at the middle, moved by icon sizes and pixels. */
	private void touch(float iconsX, float iconsY, int pixelsY, Marker marker) {
		View view = map.view;
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		Bitmap icon = options(marker).getIcon().getBitmap(view.getContext());
		float x = view.getWidth() / 2f + iconsX * icon.getWidth();
		float y = view.getHeight() / 2f + iconsY * icon.getHeight() + pixelsY;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
