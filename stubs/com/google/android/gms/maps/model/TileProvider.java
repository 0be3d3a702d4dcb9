package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' TileProvider (Google Maps is not served here): gives the tile at x, y
 * of a zoom level, or NO_TILE.
 */
public interface TileProvider {
	public static final Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
