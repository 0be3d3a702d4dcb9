/*
 * Main screen with two action-bar tabs, a map and a list of requests, plus buttons that open
 * CreationActivity in photo, message, supply or pickup mode. Each tab's fragment is added on first
 * selection and after that is only shown or hidden. The selected tab index is captured in onPause,
 * written to the saved state and reapplied in onResume. If no creator name is set yet, onCreate
 * launches NameSetActivity, and cancelling it finishes this activity. Each resume also shows the
 * creator name, cancels the notification and writes the end of the viewing log that
 * FileViewActivity begins.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.thread.MarkAsReadTask;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NotificationUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.util.ArrayList;

/**
 * main activity class
 */
public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity"; 

	// request code
	private static final int REQUEST_NAME_SET = 0;

	// save instance state
	private static final String SAVED_TAB_INDEX = "MainActivity:Tab";
	private static final int TAB_INDEX_DEFAULT = 0;
	/**
	 * Position of the selected tab. It is restored from the saved state or defaults to 0, the map
	 * tab, and is reapplied on each resume.
	 */
	private int tabIndex;

	// tabs
	private ActionBar.Tab mapTab;
	private ActionBar.Tab listTab;

	// UI components
	private TextView textViewName;
	private Button buttonCamera;
	private Button buttonMessage;
	private Button buttonSupply;
	private Button buttonPickup;

	// event listeners

	/**
	 * click handler for camera button
	 */
	private View.OnClickListener onClickListenerButtonCamera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "camera button clicked");
			createContent(CreationActivity.MODE_PHOTO);
		}
	};

	/**
	 * click handler for message button
	 */
	private View.OnClickListener onClickListenerButtonMessage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "message button clicked");
			createContent(CreationActivity.MODE_MESSAGE);
		}
	};

	/**
	 * click handler for supply button
	 */
	private View.OnClickListener onClickListenerButtonSupply = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Supply button clicked");
			createContent(CreationActivity.MODE_SUPPLY);
		}
	};

	/**
	 * click handler for pickup button
	 */
	private View.OnClickListener onClickListenerButtonPickup = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Pickup button clicked");
			createContent(CreationActivity.MODE_PICKUP);
		}
	};

	/**
	 * tab listener
	 */
	private class MyTabListener implements ActionBar.TabListener {
		/**
		 * isFirst records whether the fragment has been added to the container yet. It is added
		 * once and from then on only shown or hidden, so its state survives tab switches.
		 */
		Fragment fragment;
		boolean isFirst;

		public MyTabListener(Fragment fragment) {
			this.fragment = fragment;
			this.isFirst = true;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// add the fragment on first selection, show it afterwards
			if (isFirst) {
				ft.add(R.id.frameLayoutContents, this.fragment);
				isFirst = false;
			} else {
				ft.show(this.fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Hiding rather than removing keeps the fragment attached while another tab is shown.
			ft.hide(this.fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// nothing to do
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layout
		setContentView(R.layout.main);

		// action bar
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// tab
		mapTab = actionBar.newTab().setText("Map");
		// Tabs are numbered in the order they are added: map is 0 and list is 1, which are the
		// values tabIndex holds.
		mapTab.setTabListener(new MyTabListener(new RequestMapFragment()));
		actionBar.addTab(mapTab);
		listTab = actionBar.newTab().setText("List");
		listTab.setTabListener(new MyTabListener(new RequestListFragment()));
		actionBar.addTab(listTab);

		// tab index
		if (savedInstanceState != null) {
			// When the activity is recreated, it returns to the tab stored in onSaveInstanceState;
			// a missing key falls back to the map tab.
			tabIndex = savedInstanceState.getInt(SAVED_TAB_INDEX, TAB_INDEX_DEFAULT);
		} else {
			tabIndex = TAB_INDEX_DEFAULT;
		}

		// UI components
		textViewName = (TextView) findViewById(R.id.textViewNickname);
		buttonCamera = (Button) findViewById(R.id.buttonCamera);
		buttonCamera.setOnClickListener(onClickListenerButtonCamera);
		buttonMessage = (Button) findViewById(R.id.buttonMessage);
		buttonMessage.setOnClickListener(onClickListenerButtonMessage);
		buttonSupply = (Button) findViewById(R.id.buttonSupply);
		buttonSupply.setOnClickListener(onClickListenerButtonSupply);
		buttonPickup = (Button) findViewById(R.id.buttonPickup);
		buttonPickup.setOnClickListener(onClickListenerButtonPickup);

		// check initial set up
		if (!shairApp.isCreatorNameSet()) {
			// set user's name by launching name setting activity
			Intent intent = new Intent(this, NameSetActivity.class);
			// Launched for a result so that onActivityResult can finish this activity if the name
			// setup is cancelled.
			startActivityForResult(intent, REQUEST_NAME_SET);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		// apply tab index
		ActionBar actionBar = getActionBar();
		// Selecting the item fires the tab listener, which adds or shows that tab's fragment.
		actionBar.setSelectedNavigationItem(tabIndex);

		// set UI components
		textViewName.setText(shairApp.getCreatorName());

		// cancel notification
		NotificationUtil.cancel(this);
		
		// log
		shairApp.writeLogViewingEnd();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();

		// save tab index
		ActionBar actionBar = getActionBar();
		// Read here because the user may have switched tabs since resume; onSaveInstanceState then
		// stores this value.
		tabIndex = actionBar.getSelectedNavigationIndex();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the index captured in onPause, so onCreate can restore it.
		outState.putInt(SAVED_TAB_INDEX, tabIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(InitUtil.getMenuResourceId(), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The menu resource comes from InitUtil, so which of these items appear depends on it; any
		// id not handled here goes to the superclass.
		switch(item.getItemId()) {
		case R.id.menu_settings:
			// settings
			Intent intentSettings = new Intent(this, SettingsActivity.class);
			startActivity(intentSettings);
			break;
		case R.id.menu_chat:
			// chat
			Intent intentChat = new Intent(this, ChatActivity.class);
			startActivity(intentChat);
			break;
		// Hands a new list copied from all content known to the content controller to
		// MarkAsReadTask and executes it.
		case R.id.menu_mark_as_read:
			// mark as read
			new MarkAsReadTask(this, new ArrayList<ContentId>(shairApp.getContentController().getAllContent())).execute();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult()");

		// Only a cancelled name setup ends the activity; a completed setup and results of any
		// other request are ignored.
		if ((requestCode == REQUEST_NAME_SET) && (resultCode == Activity.RESULT_CANCELED)) {
			Log.i(TAG, "name set canceled");
			finish();
		}
	}

	/**
	 * launch create content UI
	 * @param mode creation mode
	 */
	private void createContent(int mode) {
		// The mode tells CreationActivity which kind of content to create and is passed as
		// EXTRA_MODE.
		Intent intent = new Intent(this, CreationActivity.class);
		intent.putExtra(CreationActivity.EXTRA_MODE, mode);
		startActivity(intent);
	}
}
