package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Tile (Google Maps is not served here): one map tile's encoded image.
 */
public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
