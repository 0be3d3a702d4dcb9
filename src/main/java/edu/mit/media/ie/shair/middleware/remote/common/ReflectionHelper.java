package edu.mit.media.ie.shair.middleware.remote.common;

// Class giving the name of the calling method (used by remote bridges to name the remote method)
public final class ReflectionHelper {

	private ReflectionHelper() {

	}

	public static String getCurrentMethodName() {
		// Frame 0 is this method, frame 1 its caller, on both HotSpot and ART
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
