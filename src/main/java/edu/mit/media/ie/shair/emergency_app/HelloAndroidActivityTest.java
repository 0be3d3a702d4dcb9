/*
 * Android activity that, on creation, logs under a fixed tag and shows the main layout as its
 * screen.
 */
package edu.mit.media.ie.shair.emergency_app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class HelloAndroidActivityTest extends Activity
{
	private static final String TAG = "shair_emergency_app";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires this superclass call from onCreate.
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
        setContentView(R.layout.main);
	}
}
