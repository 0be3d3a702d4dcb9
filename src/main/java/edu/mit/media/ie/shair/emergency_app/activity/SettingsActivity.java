/*
 * Settings screen that shows and edits app-wide state held by shairApp: the network on/off mark,
 * the WiFi hotspot, the creator name, the control-center address and the authorized-responder
 * flag. onCreate binds the widgets from a portrait or a landscape layout. onResume copies the
 * current values into them, and click listeners write changes back. The hotspot changes are
 * applied only after a confirmation dialog. The server address is written back only in onPause.
 * The reset button, after confirmation, deletes the app's content and data files and then ends the
 * process.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirService;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity
{
    private static final String TAG = "SettingsActivity";

    // old APIs
    public static final int PROTOCOL_OLD_UDP = 0;
    public static final int PROTOCOL_OLD_TCP = 1;

    // new API
    public static final int PROTOCOL_NEW_TCP = 2;

    /**
     * Marks middleware data files in the external files directory; resetAll deletes top-level
     * files whose names start with this.
     */
    private static final String MIDDLEWARE_DATA_FILE_PREFIX = ".shair-";

    private ToggleButton toggleButtonShAir;
    private ToggleButton toggleButtonAP;
    private EditText editTextCreatorName;
    private EditText editTextServerAddress;
    private CheckBox checkBoxAuthorized;
    private Button buttonReset;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both layouts hold the same widgets under different ids, so the six fields are bound from
        // whichever layout matches the orientation; everything after this branch relies on all six
        // having been found.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setContentView(R.layout.settings);
            this.toggleButtonShAir = (ToggleButton)findViewById(R.id.toggleButtonShAir);
            this.toggleButtonAP = (ToggleButton)findViewById(R.id.toggleButtonAP);
            this.editTextCreatorName = (EditText)findViewById(R.id.editTextCreatorName);
            this.editTextServerAddress = (EditText)findViewById(R.id.editTextServerAddress);
            this.checkBoxAuthorized = (CheckBox)findViewById(R.id.checkBoxAuthorized);
            this.buttonReset = (Button)findViewById(R.id.buttonReset);
        } else {
            this.setContentView(R.layout.settings_land);
            this.toggleButtonShAir = (ToggleButton)findViewById(R.id.toggleButtonShAirLand);
            this.toggleButtonAP = (ToggleButton)findViewById(R.id.toggleButtonAPLand);
            this.editTextCreatorName = (EditText)findViewById(R.id.editTextCreatorNameLand);
            this.editTextServerAddress = (EditText)findViewById(R.id.editTextServerAddressLand);
            this.checkBoxAuthorized = (CheckBox)findViewById(R.id.checkBoxAuthorizedLand);
            this.buttonReset = (Button)findViewById(R.id.buttonResetLand);
        }

        // The server address field gets no listener; its text is only read back in onPause.
        this.toggleButtonShAir.setOnClickListener(this.onClickListenerToggleShAir);
        this.toggleButtonAP.setOnClickListener(this.onClickListenerToggleAP);
        this.editTextCreatorName.setOnClickListener(this.onClickListenerSetName);
        this.checkBoxAuthorized.setOnClickListener(this.onClickListenerAuthorized);
        this.buttonReset.setOnClickListener(this.onClickListenerReset);

        InitUtil.setSettings(this.toggleButtonAP, this.buttonReset);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Widgets are refreshed here rather than in onCreate, so values changed elsewhere, such as
        // a name set in NameSetActivity, show up when the user returns to this screen.
        this.toggleButtonShAir.setChecked(this.shairApp.isNetworkMarkedOn());
        this.toggleButtonAP.setChecked(this.shairApp.isEnabledAP());
        // With no creator name set, the field keeps the text the layout gives it.
        if (this.shairApp.isCreatorNameSet())
            this.editTextCreatorName.setText(this.shairApp.getCreatorName());
        this.editTextServerAddress.setText(this.shairApp.getControlCenterAddress());
        this.checkBoxAuthorized.setChecked(this.shairApp.isAuthorized());        
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // This is the only place in this activity where an edited server address is stored, so
        // leaving the screen by any route saves it.
        this.shairApp.setControlCenterAddress(this.editTextServerAddress.getText().toString());
    }

    private OnClickListener onClickListenerToggleShAir = new OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "ShAir toggle button clicked");
            // The timer is applied after the new on/off mark is stored, so it acts on the new
            // state. The mark is saved at once, so that restoreState in the name screen does not
            // bring back the old one.
            shairApp.markNetworkOnOff(toggleButtonShAir.isChecked());
            shairApp.saveState();
            shairApp.applyBehaviorTimer();
        }
    };

    private OnClickListener onClickListenerToggleAP = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "AP toggle button clicked");
            // The ToggleButton has already flipped by the time onClick runs, so isChecked is the
            // state the user asks for; the dialogs below either apply it or flip the button back.
            if (toggleButtonAP.isChecked())
                alertEnableAP();
            else
                alertDisableAP();
        }
    };

    private OnClickListener onClickListenerSetName = new OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "edit text clicked");
            // The name is edited in its own screen; onResume loads it into the field on return.
            Intent intent = new Intent(SettingsActivity.this, NameSetActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener onClickListenerAuthorized = new OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "authorized responder checkbox clicked");
            // Passes the checkbox's new state, which the click has already toggled.
            shairApp.authorize(checkBoxAuthorized.isChecked());
        }
    };

    private OnClickListener onClickListenerReset = new OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "reset button clicked");
            resetAll();
        }
    };

    /**
     * Asks in a dialog that cannot be dismissed without choosing; only Yes starts the wipe, which
     * runs inside the button's callback and ends with the process being killed, so nothing after
     * it in this activity runs.
     */
    private void resetAll()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Reset");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("Delete all the data from this app? The photos/videos will stay in the device.");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i(TAG, "remove the data");
                    // stop the service
                    Intent intent = new Intent(SettingsActivity.this, ShAirService.class);
                    SettingsActivity.this.stopService(intent);
                    // delete all the content and data
                    ContentController cc = SettingsActivity.this.shairApp.getContentController();
                    // A copy of getAllContent is iterated so that each cc.delete cannot change the
                    // collection the loop walks over; a failed delete is logged and the loop goes
                    // on with the next id.
                    ArrayList<ContentId> cids = new ArrayList<ContentId>(cc.getAllContent());
                    for (ContentId cid : cids) {
                        try {
                            cc.delete(cid);
                        } catch (IOException e) {
                            Log.e(TAG, "failed to delete content: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    // stop all the network connections
                    SettingsActivity.this.shairApp.stopNetwork();
                    // delete files other than images/videos
                    File extDir = SettingsActivity.this.getExternalFilesDir(null);
                    // Only top-level entries are checked; subdirectories are not searched. With no
                    // external storage there are none.
                    File[] files = extDir == null ? null : extDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Only names beginning with the middleware prefix are removed; all
                            // other files in that directory are left in place.
                            if (file.getName().startsWith(MIDDLEWARE_DATA_FILE_PREFIX))
                                file.delete();
                        }
                    }
                    // kill the process
                    SettingsActivity.this.finish();
                    // finish alone would leave the process and shairApp's in-memory state alive;
                    // killing the process makes the next launch start from the emptied storage.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        builder.setNegativeButton("No", 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms turning the hotspot on. No unchecks the toggle again, because the click already
     * checked it, so the button matches the unchanged hotspot state. setCancelable(false) keeps
     * the dialog from being dismissed without a choice, which would leave the toggle out of step.
     */
    private void alertEnableAP()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Enabling WiFi hotspot");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("ShAir works better with more hotspot-enabled devices, but there is a chance that other apps happen to use your data plan via the ShAir network. Please answer yes only if you have an unliminted data plan. Enable hotspot?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i(TAG, "enable AP");
                    shairApp.enableAP();
                }
            });
        builder.setNegativeButton("No", 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    toggleButtonAP.setChecked(false);
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Counterpart of alertEnableAP for turning the hotspot off: No re-checks the toggle that the
     * click just cleared.
     */
    private void alertDisableAP()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Disabling WiFi hotspot");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("ShAir works better with more hotspot-enabled devices. Please keep this on if you have an unliminted data plan. Disable anyway?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i(TAG, "disable AP");
                    shairApp.disableAP();
                }
            });
        builder.setNegativeButton("No", 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    toggleButtonAP.setChecked(true);
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
