/*
 * Stand-in for Greystripe's ad SDK (not served): an ad as its listeners see it.
 */
package com.greystripe.sdk;

public interface GSAd {
}
