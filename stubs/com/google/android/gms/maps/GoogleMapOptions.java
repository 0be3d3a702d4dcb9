package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' GoogleMapOptions (Google Maps is not served here): the initial camera.
 */
public final class GoogleMapOptions {
	private CameraPosition camera;

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}

	public CameraPosition getCamera() {
		return camera;
	}
}
