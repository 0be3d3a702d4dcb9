package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (Google Maps is not served here). The default anchor is
 * the middle of the icon's bottom edge, as with Google's pins.
 */
public final class MarkerOptions {
	private LatLng position;
	private String title;
	private String snippet;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(0);

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
