/*
 * Draws content that has a location as markers on a map whose base layer is switched off in favour
 * of an offline OSM tile overlay. Two hash maps link marker ids and content ids in both
 * directions. Clicks use them to find content, and an update uses them to replace the content's
 * old marker. On resume, every content from the controller is drawn, and update events redraw
 * single items. The camera position and a content id to highlight are shared with other screens
 * through the application object, and a camera listener clamps zoom between 11 and 14.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.adapter.ContentInfoWindowAdapter;
import edu.mit.media.ie.shair.emergency_app.maps.OSMTileProviderOffline;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.object.Thumbnail;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.DialogUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NetworkUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;
import java.util.HashMap;

public class RequestMapFragment extends Fragment {
	private static final String TAG = "RequestMapFragment";

	/**
	 * The default camera centre, used in onCreate when no camera position has been saved.
	 */
	public static final double SAN_FRANCISCO_LAT =  37.791;
	public static final double SAN_FRANCISCO_LON =  -122.425;
	public static final double SAN_FRANCISCO_LAT_RANGE =  0.03;
	public static final double SAN_FRANCISCO_LON_RANGE =  0.06;
	public static final float INITIAL_ZOOM = 13.0f;

	/**
	 * Zoom bounds enforced by onCameraChangeListener.
	 */
	private static final float MIN_ZOOM = 11.0f;
	private static final float MAX_ZOOM = 14.0f;

	private GoogleMap map;
	private MapFragment mapFragment;

	/**
	 * Keyed by Marker.getId, so the click listeners can map a marker back to its content.
	 */
	private HashMap<String, ContentId> markerId2contentId;
	/**
	 * The reverse lookup, used to replace a content's old marker and to open the info window for a
	 * saved content id.
	 */
	private HashMap<ContentId, Marker> contentId2marker;

	private ShAirApplication shairApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		shairApp = (ShAirApplication) getActivity().getApplication();

		// The camera is set in the options so the map opens at the saved position, or at the
		// default centre with zoom 13.
		GoogleMapOptions opt = new GoogleMapOptions();
		CameraPosition pos = shairApp.restoreCameraPosition();
		if (pos == null) {
			pos = CameraPosition.fromLatLngZoom(new LatLng(
					RequestMapFragment.SAN_FRANCISCO_LAT,
					RequestMapFragment.SAN_FRANCISCO_LON),
					RequestMapFragment.INITIAL_ZOOM);
		}
		opt.camera(pos);

		mapFragment = MapFragment.newInstance(opt);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.linearLayoutMap, mapFragment).commit();

		// map stays null until getMap returns one; onResume calls this again before the map is
		// used.
		setUpMapIfNeeded();

		markerId2contentId = new HashMap<String, ContentId>();
		contentId2marker = new HashMap<ContentId, Marker>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.map, container, false);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		setUpMapIfNeeded();

		// Tiles come from the app's assets in 256-pixel squares. MAP_TYPE_NONE hides the base map,
		// so only these tiles are drawn.
		OSMTileProviderOffline osmtp = new OSMTileProviderOffline(256, 256, getActivity()
				.getAssets());
		map.addTileOverlay(new TileOverlayOptions().tileProvider(osmtp));
		map.setMapType(GoogleMap.MAP_TYPE_NONE);

		// Moves to a position saved elsewhere, for example by a long press in the list.
		CameraPosition pos = shairApp.restoreCameraPosition();
		if (pos != null) {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
		}

		// showContents calls the synchronized addContent while this monitor is held; Java monitors
		// are reentrant, so this does not block.
		synchronized (this) {
			shairApp.addEventListener(this);
			showContents();
		}

		map.setOnMarkerClickListener(onMarkerClickListener);
		map.setInfoWindowAdapter(new ContentInfoWindowAdapter(getActivity()));
		map.setOnInfoWindowClickListener(onInfoWindowClickListener);
		map.setOnCameraChangeListener(onCameraChangeListener);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.i(TAG, "onHiddenChanged(): " + hidden);
		super.onHiddenChanged(hidden);
		// Showing the map animates back to the saved camera and opens the info window for the
		// content id saved by another screen. The id is then cleared, so the window opens only
		// once.
		if (hidden) {
			// this fragment is going to hide, so save the camera position
			shairApp.saveCameraPosition(map.getCameraPosition());
		} else {
			// restore the camera position
			CameraPosition pos = shairApp.restoreCameraPosition();
			if (pos != null) {
				map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
			}

			// restore the selected marker if any
			ContentId cid = shairApp.restoreContentIdToShowOnMap();
			if (cid != null) {
				Marker marker = contentId2marker.get(cid);
				if (marker != null) {
					marker.showInfoWindow();
				}
				shairApp.saveContentIdToShowOnMap(null);
			}
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();

		shairApp.saveCameraPosition(map.getCameraPosition());
		// Pausing drops any pending highlight.
		shairApp.saveContentIdToShowOnMap(null);

		shairApp.removeEventListener(this);
	}

	@Subscribe
	public void notifyRefreshContent(UpdatedContentEvent event) {
		final ContentId cid = event.getContentHeader().getContentId();
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				addContent(cid);
			}
		});
	}

	/**
	 * Fetches the header and skips content that is incomplete or has no location. It then builds a
	 * marker whose icon depends on the type, and finally swaps it in for any previous marker of
	 * the same content.
	 */
	private synchronized void addContent(ContentId cid) {
		Log.i(TAG, "addContent()");

		try {
			ContentHeader header = ContentUtil.getContentHeader(cid);
			if (!ContentUtil.isContentComplete(header)) {
				return;
			}
			
			Location loc = ContentUtil.getLocation(header);
			if (loc == null) {
				return;
			}

			Marker marker = null;
			MarkerOptions options = new MarkerOptions().position(new LatLng(loc.latitude, loc.longitude));

			String type = ContentUtil.getContentType(header);
			if (type.equals("photo")
					|| type.equals("video")) {
				// show thumbnail
				Thumbnail thumb = ContentUtil.getThumbnail(header);
				// A photo or video without a thumbnail gets no marker, and any earlier marker for
				// it stays.
				if (thumb != null) {
					String name = ContentUtil.getCreatorName(header);
					Long time = ContentUtil.getCreationTime(header);
					String comment = ContentUtil.getCreatorComment(header);
					
					name += " (" + TimeUtil.format(time) + ")";
					name = ContentInfoWindowAdapter.setTitle(type, name);

					byte[] bytes = thumb.getBytes();
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

					marker = map.addMarker(options.title(name)
							.snippet(comment)
							.anchor(0.5f, 0.5f)
							.icon(BitmapDescriptorFactory
									.fromBitmap(bmp)));
				}
			} else {
				String title;
				String creator_name = ContentUtil.getCreatorName(header);
				Long creation_time = ContentUtil.getCreationTime(header);
				String creator_comment = ContentUtil.getCreatorComment(header);
				creator_name += " (" + TimeUtil.format(creation_time) + ")";
				
				if (type.equals("message")) {
					// message
					title = ContentInfoWindowAdapter.setTitle(
							type,
							creator_name);
					
					// Read messages show a blue dot and unread ones show the message icon.
					boolean isMasked = ContentUtil.isMessageRead(header);
					if (isMasked) {
						BitmapDescriptor icon = BitmapDescriptorFactory
								.fromResource(R.drawable.dot_blue);
						marker = map.addMarker(options.title(title)
								.snippet(creator_comment)
								.anchor(0.5f, 0.5f)
								.icon(icon));
					} else {
						BitmapDescriptor icon = BitmapDescriptorFactory
								.fromResource(R.drawable.message_s);
						marker = map.addMarker(options.title(title)
								.snippet(creator_comment)
								.anchor(0.5f, 0.5f)
								.icon(icon));
					}
				} else {
					// supply or pickup request
					String item = ContentUtil.getItem(header);
					int priority = ContentUtil.getPriority(header);
					int quantity = ContentUtil.getQuantity(header);
					boolean approved = ContentUtil.isRequestApproved(header);


					title = ContentInfoWindowAdapter.setTitle(
							type,
							item,
							priority,
							quantity,
							approved,
							creator_name);
					
					
					// An approved supply request is a red dot centred on the point with anchor
					// 0.5, 0.5. An unapproved one is a default pin tinted by priority.
					if (type.equals("supply")) {
						if (approved) {
							BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.dot_red);
							marker = map.addMarker(options.title(title)
									.snippet(creator_comment)
									.anchor(0.5f, 0.5f)
									.icon(icon));
						} else {
							// supply
							
							marker = map.addMarker(options.title(title)
									.snippet(creator_comment)
									.icon(BitmapDescriptorFactory
										.defaultMarker(supplyHue(priority))));
						}
					} else if (type.equals("pickup")) {
						// The same as supply, with a green dot and hues from pickupHue.
						if (approved) {
							BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.dot_green);
							marker = map.addMarker(options.title(title)
									.snippet(creator_comment)
									.anchor(0.5f, 0.5f)
									.icon(icon));
						} else {
							// pickup
							
							marker = map.addMarker(options.title(title)
									.snippet(creator_comment)
									.icon(BitmapDescriptorFactory
										.defaultMarker(pickupHue(priority))));
						}
					}
				}
			}

			// The old marker is removed only after a new one was built, so when no new marker is
			// built the old one stays on the map and in both lookups.
			if (marker != null) {
				// update markerId2contentId
				Marker m2remove = contentId2marker.get(cid);
				if (m2remove != null) {
					markerId2contentId.remove(m2remove.getId());
					contentId2marker.remove(cid);
					m2remove.remove();
				}
				markerId2contentId.put(marker.getId(), cid);

				// update contentId2marker
				contentId2marker.put(cid, marker);

				// Opens the info window when this content is the one another screen asked to show.
				if (cid.equals(shairApp.restoreContentIdToShowOnMap())) {
					// show info window
					marker.showInfoWindow();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to get content header: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Priority is clamped to 0 to 10 and mapped to a marker hue in degrees as (10 - priority) * 4.
	 * For example, priority 10 gives 0, 5 gives 20, and 0 or below gives 40.
	 */
	public static float supplyHue(int priority) {
		if (priority < 0) priority = 0;
		else if (priority > 10) priority = 10;
		return (float) (10 - priority) * 4.0F;
	}
	
	/**
	 * Clamped like supplyHue, then 120 + (10 - priority) * 6. For example, priority 10 gives 120,
	 * 5 gives 150, and 0 gives 180.
	 */
	public static float pickupHue(int priority) {
		if (priority < 0) priority = 0;
		else if (priority > 10) priority = 10;
		return 120 + (float) (10 - priority) * 6.0F;
	}

	private void showContents() {
		Log.i(TAG, "showContents()");
		// Content that is incomplete or has no location is skipped inside addContent.
		for (ContentId cid : shairApp.getContentController().getAllContent()) {
			addContent(cid);
		}
	}

	private void setUpMapIfNeeded() {
		if (map == null) {
			map = mapFragment.getMap();
		}
	}

	GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			boolean result = false;

			// Clicking any marker cancels a pending highlight.
			shairApp.saveContentIdToShowOnMap(null);

			ContentId cid = markerId2contentId.get(marker.getId());
			if (cid != null) {
				try {
					ContentHeader header = ContentUtil.getContentHeader(cid);
					String type = ContentUtil.getContentType(header);
					if (type.equals("photo")
							|| type.equals("video")) {
						// show full screen content view
						Intent intent = new Intent(getActivity(),
								FileViewActivity.class);
						intent.putExtra(FileViewActivity.EXTRA_CONTENT_ID, cid);

						// launch the activity
						startActivity(intent);

						// Returning true consumes the click, so the map does not run its default
						// marker handling for photos and videos. Other types return false, and the
						// map shows their info window.
						result = true;
					}
				} catch (IOException e) {
					Log.e(TAG, "failed to get content header: " + e.toString());
					e.printStackTrace();
				}
			}

			return result;
		}
	};

	GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			ContentId cid = markerId2contentId.get(marker.getId());
			if (cid != null) {
				try {
					ContentHeader header = ContentUtil.getContentHeader(cid);
					String type = ContentUtil.getContentType(header);
					if (type.equals("supply")
							|| type.equals("pickup")) {
						// show approval dialog
						boolean approved = ContentUtil.isRequestApproved(header);
											
						if (approved) {
							DialogUtil.showApprovedRequestDialog(getActivity(), header);
						} else {
							if (shairApp.isAuthorized()) {
								if (NetworkUtil.isNetworkConnected()) {
									DialogUtil.showRequestApprovalDialog(getActivity(), header);
								} else {
									DialogUtil.showNetworkConnectionDialog(getActivity());
								}
							} else {
								DialogUtil.showPendingRequestDialog(getActivity(), header);
							}
						}
					} else if (type.equals("photo")
							|| type.equals("video")) {
						// show full screen content view
						Intent intent = new Intent(getActivity(),
								FileViewActivity.class);
						intent.putExtra(FileViewActivity.EXTRA_CONTENT_ID, cid);

						// launch the activity
						startActivity(intent);
					} else {
						DialogUtil.showMessageDialog(getActivity(), header);
					}
				} catch (IOException e) {
					Log.e(TAG, "failed to get content header: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	};

	GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition position) {
			// limit the min/max zoom
			Log.i(TAG, "camera changed");
			
			float curZoom = position.zoom;
			// An in-range zoom needs no correction. Otherwise the camera animates to the nearest
			// bound with the same target, tilt and bearing. For example, 15.2 becomes 14 and 9.5
			// becomes 11, and the camera change that follows then passes this check.
			if (MIN_ZOOM <= curZoom && curZoom <= MAX_ZOOM) {
				return;
			}
			
			float zoom;
			if (curZoom < MIN_ZOOM) {
				zoom = MIN_ZOOM;
			} else if (MAX_ZOOM < curZoom) {
				zoom = MAX_ZOOM;
			} else {
				zoom = curZoom;
			}
			
			CameraPosition pos = new CameraPosition(
					position.target, zoom,
					position.tilt, position.bearing);

			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
		}
	};
}
