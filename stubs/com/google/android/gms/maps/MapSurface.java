package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the Google Maps stand-in (Google Maps is not served here): draws a GoogleMap plainly (the
 * overlay's 256-pixel Web Mercator tiles around the camera, the markers and the shown info window)
 * and turns taps into the map's marker and info window clicks.
 */
class MapSurface extends View {
	private static final int TILE_SIZE = 256;

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	private TileProvider tilesProvider;
	private final HashMap<Marker, Bitmap> icons = new HashMap<Marker, Bitmap>();
	private final LinkedHashMap<Marker, RectF> markerRects = new LinkedHashMap<Marker, RectF>();
	private Marker windowMarker;
	private View window;
	private RectF windowRect;

	// camera centre in world pixels at the drawn zoom level, and the scale for a fractional zoom
	private double centerX;
	private double centerY;
	private float scale;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		this.map = map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraPosition camera = map.camera;
		int zoom = Math.max(0, (int) Math.floor(camera.zoom));
		scale = (float) Math.pow(2, camera.zoom - zoom);
		centerX = worldX(camera.target.longitude, zoom);
		centerY = worldY(camera.target.latitude, zoom);
		canvas.drawColor(Color.rgb(229, 227, 223));
		drawTiles(canvas, zoom);

		synchronized (map) {
			icons.keySet().retainAll(map.markers.keySet());
			markerRects.clear();
			for (Map.Entry<Marker, MarkerOptions> entry : map.markers.entrySet()) {
				MarkerOptions options = entry.getValue();
				Bitmap icon = icons.get(entry.getKey());
				if (icon == null) {
					icon = options.getIcon().getBitmap(getContext());
					icons.put(entry.getKey(), icon);
				}
				float x = toScreenX(worldX(options.getPosition().longitude, zoom)) - options.getAnchorU() * icon.getWidth();
				float y = toScreenY(worldY(options.getPosition().latitude, zoom)) - options.getAnchorV() * icon.getHeight();
				canvas.drawBitmap(icon, x, y, paint);
				markerRects.put(entry.getKey(), new RectF(x, y, x + icon.getWidth(), y + icon.getHeight()));
			}
		}
		drawInfoWindow(canvas);
	}

	private void drawTiles(Canvas canvas, int zoom) {
		TileProvider provider = map.tileProvider;
		if (provider == null) {
			return;
		}
		if (provider != tilesProvider) {
			tiles.clear();
			tilesProvider = provider;
		}
		int count = 1 << zoom;
		int x0 = Math.max(0, (int) Math.floor((centerX - getWidth() / 2.0 / scale) / TILE_SIZE));
		int x1 = Math.min(count - 1, (int) Math.floor((centerX + getWidth() / 2.0 / scale) / TILE_SIZE));
		int y0 = Math.max(0, (int) Math.floor((centerY - getHeight() / 2.0 / scale) / TILE_SIZE));
		int y1 = Math.min(count - 1, (int) Math.floor((centerY + getHeight() / 2.0 / scale) / TILE_SIZE));
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				String key = zoom + "/" + x + "/" + y;
				if (!tiles.containsKey(key)) {
					Tile tile = provider.getTile(x, y, zoom);
					tiles.put(key, tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
				}
				Bitmap bitmap = tiles.get(key);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, null, new RectF(toScreenX(x * TILE_SIZE), toScreenY(y * TILE_SIZE),
							toScreenX((x + 1) * TILE_SIZE), toScreenY((y + 1) * TILE_SIZE)), paint);
				}
			}
		}
	}

	/**
	 * The adapter's window, or its contents in a plain white frame, or the title and snippet; drawn
	 * above the marker's icon.
	 */
	private void drawInfoWindow(Canvas canvas) {
		Marker marker = map.shownMarker;
		windowRect = null;
		if (marker == null || !markerRects.containsKey(marker)) {
			return;
		}
		if (marker != windowMarker) {
			windowMarker = marker;
			GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
			window = adapter != null ? adapter.getInfoWindow(marker) : null;
			if (window == null) {
				View contents = adapter != null ? adapter.getInfoContents(marker) : null;
				if (contents == null) {
					TextView text = new TextView(getContext());
					text.setTextColor(Color.BLACK);
					text.setText(marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : ""));
					contents = text;
				}
				FrameLayout frame = new FrameLayout(getContext());
				GradientDrawable background = new GradientDrawable();
				background.setColor(Color.WHITE);
				background.setStroke(2, Color.GRAY);
				background.setCornerRadius(8);
				frame.setBackground(background);
				frame.setPadding(12, 12, 12, 12);
				frame.addView(contents);
				window = frame;
			}
		}
		window.measure(MeasureSpec.makeMeasureSpec(Math.max(1, getWidth() * 4 / 5), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		RectF icon = markerRects.get(marker);
		float left = icon.centerX() - window.getMeasuredWidth() / 2f;
		float top = icon.top - window.getMeasuredHeight();
		windowRect = new RectF(left, top, left + window.getMeasuredWidth(), icon.top);
		canvas.save();
		canvas.translate(left, top);
		window.draw(canvas);
		canvas.restore();
	}

	/**
	 * A tap on the info window clicks it; a tap on a marker clicks the marker and, unless the
	 * listener consumes it, shows its info window; a tap elsewhere hides the info window.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float y = event.getY();
			Marker shown = map.shownMarker;
			if (windowRect != null && shown != null && windowRect.contains(x, y)) {
				if (map.onInfoWindowClickListener != null) {
					map.onInfoWindowClickListener.onInfoWindowClick(shown);
				}
				return true;
			}
			Marker tapped = null;
			for (Map.Entry<Marker, RectF> entry : markerRects.entrySet()) {
				if (entry.getValue().contains(x, y)) {
					tapped = entry.getKey();
				}
			}
			if (tapped == null) {
				map.shownMarker = null;
				invalidate();
			} else if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(tapped)) {
				map.showInfoWindow(tapped);
			}
		}
		return true;
	}

	private float toScreenX(double worldX) {
		return (float) (getWidth() / 2.0 + (worldX - centerX) * scale);
	}

	private float toScreenY(double worldY) {
		return (float) (getHeight() / 2.0 + (worldY - centerY) * scale);
	}

	private static double worldX(double longitude, int zoom) {
		return (longitude + 180) / 360 * TILE_SIZE * (1 << zoom);
	}

	private static double worldY(double latitude, int zoom) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * (1 << zoom);
	}
}
