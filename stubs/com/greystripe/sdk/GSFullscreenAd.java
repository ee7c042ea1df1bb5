/*
 * Stand-in for Greystripe's fullscreen ad (the SDK is not served). There is no ad network here:
 * fetch() finds no ad and tells each listener so, no ad is ever ready and display() shows nothing.
 */
package com.greystripe.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GSFullscreenAd implements GSAd {

	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	public GSFullscreenAd(Context context, String appId) {
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public void fetch() {
		for (GSAdListener listener : listeners) {
			listener.onFailedToFetchAd(this, GSAdErrorCode.NO_AD);
		}
	}

	public boolean isAdReady() {
		return false;
	}

	public void display() {
	}
}
