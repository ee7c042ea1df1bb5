/*
 * Stand-in for Flurry's analytics agent, whose served package lacks these calls. There is no
 * analytics service here: a session's start and end are only noted in the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	/**
	 * apiKey is ignored here; Flurry itself opens an analytics session with it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
	}
}
