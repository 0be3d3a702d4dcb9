/*
 * Shows the app's content as a list backed by a TimeOrderedContentList and a ContentListAdapter.
 * Both are rebuilt from the content controller on each resume and kept current by event-bus
 * notifications for added, removed and updated content. Bus callbacks post their work to the UI
 * thread before they touch the list or the adapter. A tap opens a full-screen view, a request
 * dialog or a message dialog, depending on the content type. A long press stores the item's
 * location as the map camera target and switches to navigation item 0. The scroll position is
 * saved to the application on pause and restored on resume.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.adapter.ContentListAdapter;
import edu.mit.media.ie.shair.emergency_app.adapter.TimeOrderedContentList;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.DialogUtil;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NetworkUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;

public class RequestListFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = "RequestListFragment";

	private ShAirApplication shairApp;

	private ListView listViewContents;

	private TimeOrderedContentList contentList;
	private ContentListAdapter contentListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shairApp = (ShAirApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view is looked up in the activity's view hierarchy, so this can only succeed
		// once the layout inflated in onCreateView is attached, which holds by onActivityCreated.
		listViewContents = (ListView) getActivity().findViewById(R.id.listViewContents);
		listViewContents.setOnItemClickListener(onItemClickListenerListView);
		listViewContents.setOnItemLongClickListener(onItemLongClickListenerListView);
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		// Registering for events and rebuilding the list hold the same monitor as the synchronized
		// addContent and removeContent, so neither can run against a half-built list or adapter.
		synchronized (this) {
			shairApp.addEventListener(this);
			// A fresh list is built on every resume, so content that changed while the fragment
			// was paused is picked up even though no events arrive in that time.
			contentList = new TimeOrderedContentList(
					shairApp.getContentController());
			contentListAdapter = new ContentListAdapter(
					(LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE), contentList);
			listViewContents.setAdapter(contentListAdapter);
			// Restores the index and pixel offset that updateListPosition saved in onPause.
			listViewContents.setSelectionFromTop(shairApp.restoreListIndex(),
					shairApp.restoreListOffset());
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();

		updateListPosition();
		shairApp.removeEventListener(this);
	}

	@Subscribe
	public void notifyNewContent(AddedContentEvent event) {
		// The id is taken from the event on the bus thread; only the UI-thread runnable changes
		// the list.
		final ContentId cid = event.getContentHeader().getContentId();
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				addContent(cid);
			}
		});
	}

	@Subscribe
	public void notifyLostContent(RemovedContentEvent event) {
		final ContentId cid = event.getContentHeader().getContentId();
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				removeContent(cid);
			}
		});
	}

	@Subscribe
	public void notifyRefreshContent(final UpdatedContentEvent event) {
		// The adapter is changed on the UI thread, where the list view reads it.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				contentListAdapter.update(event.getContentHeader());
			}
		});
		// This queues a second runnable after the adapter update, so notifyDataSetChanged runs
		// once the updated header is already in the adapter.
		updateContentListOnUiThread();
	}

	private synchronized void addContent(ContentId cid) {
		// addOrderedUnique returns false for an id already present, so a duplicate add causes no
		// redraw.
		if (contentList.addOrderedUnique(cid)) {
			updateContentList();
		}
	}

	private synchronized void removeContent(ContentId cid) {
		if (contentList.remove(cid)) {
			// The adapter's own data for the id is dropped only when the list actually held it.
			contentListAdapter.remove(cid);
			updateContentList();
		}
	}

	/**
	 * notifyDataSetChanged must run on the UI thread; every caller here reaches it through
	 * runOnUiThread.
	 */
	private void updateContentList() {
		Log.i(TAG, "updateAdapter()");
		contentListAdapter.notifyDataSetChanged();
	}

	/**
	 * The offset is the top of the first visible row relative to the list, negative when that row
	 * is partly scrolled off. For example, row 5 with 30 pixels hidden is saved as (5, -30). With
	 * no rows shown, the offset stays 0.
	 */
	private void updateListPosition() {
		int index = listViewContents.getFirstVisiblePosition();
		int offset = 0;
		View v = listViewContents.getChildAt(0);
		if (v != null) {
			offset = v.getTop();
		}

		shairApp.saveListPosition(index, offset);
	}

	private void updateContentListOnUiThread() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				updateContentList();
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListenerListView = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			Log.i(TAG, "list item clicked at " + position);

			// The position indexes contentList directly, because the adapter is built over that
			// same list.
			ContentId cid = contentList.get(position);

			// Incomplete content ignores taps unless comments are enabled.
			if (!InitUtil.isCommentEnabled() && !contentListAdapter.isContentComplete(cid)) {
				return;
			}
			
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
				} else if (type.equals("supply")
						|| type.equals("pickup")) {
					
					// Approved requests only show their details. Otherwise, authorized users get
					// the approval dialog when the network is connected and a network dialog when
					// it is not. Everyone else sees the pending dialog.
					boolean approved = ContentUtil.isRequestApproved(header);
					if (approved) {
						DialogUtil.showApprovedRequestDialog(getActivity(), header);
					} else {
						// show approval dialog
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
				} else if (type.equals("message")) {
					DialogUtil.showMessageDialog(getActivity(), header);
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to get content header: " + e.toString());
				e.printStackTrace();
			}
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListenerListView = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			ContentId cid = contentList.get(position);
			try {
				ContentHeader header = ContentUtil.getContentHeader(cid);
				Location loc = ContentUtil.getLocation(header);
				CameraPosition curPos = shairApp.restoreCameraPosition();
				// The location gives the new target, and the saved camera supplies zoom, tilt and
				// bearing. If either is missing, the method returns false and the long press is
				// not consumed.
				if (loc != null && curPos != null) {
					CameraPosition pos = new CameraPosition(new LatLng(
							loc.latitude, loc.longitude), curPos.zoom,
							curPos.tilt, curPos.bearing);

					shairApp.saveCameraPosition(pos);
					shairApp.saveContentIdToShowOnMap(cid);

					// switch to map view and show the content
					ActionBar bar = getActivity().getActionBar();
					// RequestMapFragment reads the saved camera position and content id in
					// onHiddenChanged when it is shown again.
					bar.setSelectedNavigationItem(0);

					return true;
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to get content header: " + e.toString());
				e.printStackTrace();
			}

			return false;
		}
	};
}
