/*
 * Stand-in for Greystripe's ad SDK (not served): told what became of an ad.
 */
package com.greystripe.sdk;

public interface GSAdListener {

	void onFetchedAd(GSAd ad);

	void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

	void onAdDismissal(GSAd ad);

	void onAdClickthrough(GSAd ad);
}
