package edu.mit.media.ie.shair.emergency_app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import edu.mit.media.ie.shair.emergency_app.R;

/**
 * Asks for the user's name, shown on everything the user posts and as the chat nickname. Back
 * leaves the result cancelled.
 */
public class NameSetActivity extends BaseActivity {
	private static final String TAG = "NameSetActivity";

	private EditText editTextName;
	private Button buttonNameSet;

	private View.OnClickListener onClickListenerButtonNameSet = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "name set button clicked");
			String name = editTextName.getText().toString();
			// A blank name is ignored: on the first run the screen stays open, on a rename it closes
			// and the old name stays.
			shairApp.setCreatorName(name);
			if (shairApp.isCreatorNameSet()) {
				// saved at once, so that restoreState in another screen does not bring back the old name
				shairApp.saveState();
				shairApp.getSocialController().setNickName(shairApp.getCreatorName());
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_set);

		editTextName = (EditText) findViewById(R.id.editTextNameSet);
		buttonNameSet = (Button) findViewById(R.id.buttonNameSet);
		buttonNameSet.setOnClickListener(onClickListenerButtonNameSet);

		if (shairApp.isCreatorNameSet()) {
			editTextName.setText(shairApp.getCreatorName());
		}
	}
}
