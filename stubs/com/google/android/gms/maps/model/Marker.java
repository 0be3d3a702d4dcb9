package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Maps' Marker (Google Maps is not served here): a marker placed on a GoogleMap
 * with the options it was added with.
 */
public final class Marker {
	private final GoogleMap map;
	private final String id;
	private final MarkerOptions options;

	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public void remove() {
		map.removeMarker(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
