package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.LinkedHashMap;

/**
 * Stand-in for Google Maps' GoogleMap (Google Maps is not served here). It keeps the camera, the
 * markers, the marker whose info window is shown, one tile overlay and the listeners; MapSurface
 * draws them and passes taps on. Camera moves are immediate.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	final LinkedHashMap<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
	Marker shownMarker;
	TileProvider tileProvider;
	View view;
	OnMarkerClickListener onMarkerClickListener;
	OnInfoWindowClickListener onInfoWindowClickListener;
	InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private int nextMarkerId = 0;

	/**
	 * Only MAP_TYPE_NONE is drawn here: there is no base map, only the tile overlay.
	 */
	public void setMapType(int type) {
	}

	/**
	 * One overlay is kept; a new one takes the place of the old.
	 */
	public void addTileOverlay(TileOverlayOptions options) {
		tileProvider = options.getTileProvider();
		redraw();
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		redraw();
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public synchronized Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.put(marker, options);
		redraw();
		return marker;
	}

	/**
	 * Stand-in hook for Marker.remove.
	 */
	public synchronized void removeMarker(Marker marker) {
		markers.remove(marker);
		if (shownMarker == marker) {
			shownMarker = null;
		}
		redraw();
	}

	/**
	 * Stand-in hook for Marker.showInfoWindow; one info window is shown at a time.
	 */
	public synchronized void showInfoWindow(Marker marker) {
		if (markers.containsKey(marker)) {
			shownMarker = marker;
			redraw();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	private void redraw() {
		if (view != null) {
			view.postInvalidate();
		}
	}
}
