/*
 * Controller for the access-point support flag; defaults to the local AndroidBridge unless a
 * module rebinds it.
 */
package edu.mit.media.ie.shair.android.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;

@ImplementedBy(AndroidBridge.class)
public interface AndroidController extends Controller {

	public abstract boolean isEnabledAP();

	public abstract void enableAP();

	public abstract void disableAP();

}
