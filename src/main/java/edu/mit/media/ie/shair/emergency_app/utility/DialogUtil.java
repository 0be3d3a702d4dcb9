/*
 * Builds the alert dialogs for requests and messages from a content header's shared properties,
 * read through ContentUtil. The plain dialogs all go through show, which has a single OK button
 * that just closes. The approval dialog instead starts a SendRequestTask on Yes. The message
 * dialog marks the message read as it is shown. getRequestText builds the request summary and
 * reuses getCreatorText for the line with the name and time.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.thread.SendRequestTask;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import java.io.IOException;

/**
 * Dialogs shown when a request or a message is tapped on the map or in the list.
 */
public class DialogUtil {
	private static final String TAG = "DialogUtil";

	public static void showApprovedRequestDialog(Activity activity, ContentHeader ch) {
		show(activity, "Approved request", getRequestText(ch));
	}

	public static void showPendingRequestDialog(Activity activity, ContentHeader ch) {
		show(activity, "Pending request", getRequestText(ch));
	}

	/**
	 * On Yes the request is sent to the control center, which marks it approved.
	 */
	public static void showRequestApprovalDialog(Activity activity, final ContentHeader ch) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Approve request");
		builder.setMessage(getRequestText(ch) + "\n\nApprove and send this request to the control center?");
		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.i(TAG, "request approved");
					// ch is declared final so that this listener can still use it after the method
					// has returned.
					new SendRequestTask(ch).execute();
				}
			});
		builder.setNegativeButton("No",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		builder.create().show();
	}

	public static void showNetworkConnectionDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("No network connection");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("The request cannot be sent to the control center without a network connection.");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	/**
	 * Showing a message marks it read.
	 */
	public static void showMessageDialog(Activity activity, ContentHeader ch) {
		show(activity, "Message", getCreatorText(ch) + "\n\n" + ContentUtil.getCreatorComment(ch));
		try {
			// This runs as soon as the dialog is shown, not when the user closes it. A failure is
			// only logged, so the dialog stays open and the message stays unread.
			ContentUtil.markMessageRead(ch);
		} catch (IOException e) {
			Log.e(TAG, "failed to mark message read: " + e.toString());
			e.printStackTrace();
		}
	}

	private static void show(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	// e.g. "Delivery (lv. 3): Water x 10", then creator, time and comment
	private static String getRequestText(ContentHeader ch) {
		// Any type other than "supply" reads as "Return", including "" when no type is set. For
		// example, type "pickup", priority 2, item "Blanket" and quantity 5 give "Return (lv. 2):
		// Blanket x 5".
		String type = ContentUtil.getContentType(ch).equals("supply") ? "Delivery" : "Return";
		return type + " (lv. " + ContentUtil.getPriority(ch) + "): " + ContentUtil.getItem(ch)
				+ " x " + ContentUtil.getQuantity(ch) + "\n" + getCreatorText(ch)
				+ "\n\n" + ContentUtil.getCreatorComment(ch);
	}

	private static String getCreatorText(ContentHeader ch) {
		// An unset name shows as "", and the time falls back to the middleware's creation time
		// stamp when no creation time was stored.
		return ContentUtil.getCreatorName(ch) + " (" + TimeUtil.format(ContentUtil.getCreationTime(ch)) + ")";
	}
}
