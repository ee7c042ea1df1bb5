/*
 * Stand-in for Greystripe's ad SDK (not served): why an ad could not be fetched.
 */
package com.greystripe.sdk;

public enum GSAdErrorCode {
	NO_AD
}
