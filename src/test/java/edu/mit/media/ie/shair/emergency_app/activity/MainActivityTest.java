/*
 * Robolectric tests of MainActivity on first run and from its menu. The first test starts the app
 * with no creator name, so the main screen starts NameSetActivity. The name screen's result code
 * is handed back to the main screen by hand with receiveResult, standing for the result delivery
 * Android would do. A cancelled result finishes the main screen, while an accepted name shows it
 * on the screen and saves it. The second test stores a complete photo from another peer and checks
 * that the "mark as read" menu item reads it.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

	/** First run: the name screen comes first; cancelling it closes the app, a name opens it. */
	@Test
	public void firstRunSetsName() throws Exception {
		// Started without a name, so launching the main screen goes to the name screen first.
		ShAirApplication app = AppHarness.start();
		ActivityController<MainActivity> main = AppHarness.launch();
		NameSetActivity nameSet = AppHarness.<NameSetActivity>started(main).get();
		nameSet.onBackPressed();
		// Back press leaves a cancelled result code; handing it to the main screen makes it
		// finish.
		shadowOf(main.get()).receiveResult(nameSet.getIntent(), shadowOf(nameSet).getResultCode(), null);
		assertTrue(main.get().isFinishing());

		main = AppHarness.launch();
		nameSet = AppHarness.<NameSetActivity>started(main).get();
		((EditText) nameSet.findViewById(R.id.editTextNameSet)).setText("   ");
		// A name of only spaces is refused, and the screen stays open.
		nameSet.findViewById(R.id.buttonNameSet).performClick();
		assertFalse(nameSet.isFinishing());
		((EditText) nameSet.findViewById(R.id.editTextNameSet)).setText("Bob");
		nameSet.findViewById(R.id.buttonNameSet).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(nameSet).getResultCode());
		// After the OK result, restart and resume so the main screen reads the new name.
		shadowOf(main.get()).receiveResult(nameSet.getIntent(), Activity.RESULT_OK, null);
		main.restart().resume();
		assertFalse(main.get().isFinishing());
		assertEquals("Bob", ((TextView) main.get().findViewById(R.id.textViewNickname)).getText().toString());
		assertEquals("Bob", app.getSocialController().getNickName());
		// kept for the next start of the app
		app.restoreState();
		assertTrue(app.isCreatorNameSet());
	}

	/** Mark all as read (menu): every complete content is fetched to a file and read. */
	@Test
	public void markAllAsRead() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		MainActivity main = AppHarness.<MainActivity>launch().get();
		// a photo another responder posted, received in full
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A small 64×48 JPEG, enough for a complete photo content.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The id belongs to another peer, so the content is not the user's own and starts unread.
		final ContentId cid = new ContentId(new Peer("00000000b0b00001"), "photo1");
		// The whole stream is stored at once, so the content is complete and can be fetched to a
		// file.
		app.getContentController().putStreamContent(cid, new ByteArrayInputStream(jpeg.toByteArray()));
		assertFalse(ContentUtil.isContentRead(ContentUtil.getContentHeader(cid)));

		// The item is handled (true); reading happens in the background, so the test polls the
		// stored header.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_mark_as_read));
		assertTrue(AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ContentUtil.isContentRead(ContentUtil.getContentHeader(cid));
			}
		}, 20));
	}
}
