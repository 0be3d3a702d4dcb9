/*
 * Lets the user send chat text to a nearby peer and shows the last message received. The peer list
 * is rebuilt from the network controller on every resume and whenever a new-peer, lost-peer or
 * nickname event arrives. Tapping a row sends the outgoing text, prefixed with the creator name,
 * to the peer shown in that row. The screen subscribes to events only between onResume and
 * onPause. Subscriber methods may run off the UI thread, so every view change they cause is posted
 * through runOnUiThread.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;

import java.util.ArrayList;

public class ChatActivity extends BaseActivity {

	private static final String TAG = "ChatActivity";
	
	private EditText textViewIncoming = null;
	private EditText editTextOutgoing = null;
	private ListView listViewPeers = null;
	/**
	 * Peers in the same order as the list rows, so a row position indexes straight into it; it is
	 * replaced together with the adapter in updateAdapter.
	 */
	private ArrayList<Peer> peers = null;

	private AdapterView.OnItemClickListener onItemClickListenerPeerList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Log.i(TAG, "list item clicked at " + position);
			
			String message = shairApp.getCreatorName() + ": " + editTextOutgoing.getText().toString();
			SocialController sc = shairApp.getSocialController();
			try {
				// The row position maps to a peer because updateAdapter builds the rows in the
				// same order as this list.
				sc.sendChatMessage(peers.get(position), message);
				// The outgoing field is cleared only after a send that didn't throw, so text typed
				// for a missing row is kept.
				editTextOutgoing.setText("");
			}
			catch (IndexOutOfBoundsException e) {
				Log.i(TAG, "IndexOutOfBounds: # peer = " + peers.size() + ", position = " + position);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		textViewIncoming = (EditText) findViewById(R.id.textViewChatIncoming);
		editTextOutgoing = (EditText) findViewById(R.id.editTextChatOutgoing);
		listViewPeers = (ListView) findViewById(R.id.listViewChatPeers);

		listViewPeers.setOnItemClickListener(onItemClickListenerPeerList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the subscribers from touching the
		// views while the screen is hidden; the updateAdapter call then catches up on peer changes
		// missed meanwhile.
		shairApp.addEventListener(this);
		updateAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		shairApp.removeEventListener(this);
	}

	@Subscribe
	public void notifyChatMessageReceived(final ChatMessageEvent event) {
		Log.i(TAG, "notifyChatMessageReceived()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each message replaces the previous text rather than adding to it.
				textViewIncoming.setText(event.getText());
			}
		});
	}

	@Subscribe
	public void notifyNewPeer(NewPeerEvent event) {
		updateAdapterOnUiThread();
	}

	@Subscribe
	public void notifyLostPeer(LostPeerEvent event) {
		updateAdapterOnUiThread();
	}

	@Subscribe
	public void notifyUpdateNickName(UpdateNickNameEvent event) {
		updateAdapterOnUiThread();
	}

	private void updateAdapterOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAdapter();
			}
		});
	}

	private void updateAdapter() {
		// A fresh copy, so later changes in the controller's collection can't shift the
		// row-to-peer mapping between a refresh and a click.
		peers = new ArrayList<Peer>(shairApp.getNetworkController().getPeers());
		int num = (peers == null ? 0 : peers.size());
		String[] peerList = null;
		if (num == 0) {
			// With no peers a single placeholder row is shown; clicking it reaches the
			// IndexOutOfBounds catch in the click listener.
			peerList = new String[1];
			peerList[0] = "No peer found";
		}
		else {
			peerList = new String[num];
			SocialController sc = shairApp.getSocialController();
			for (int i = 0; i < num; i++) {
				String nickname = sc.getNickName(peers.get(i));
				// A peer with no known nickname gets an empty row rather than being skipped, which
				// keeps row indexes aligned with peers.
				peerList[i] = (nickname == null ? "" : nickname);
			}
		}
		listViewPeers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, peerList));
	}
}
