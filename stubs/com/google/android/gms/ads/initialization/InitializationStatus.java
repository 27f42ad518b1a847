/*
 * Stand-in for Google Mobile Ads' InitializationStatus: the ad service is not rebuilt here, so it
 * holds no adapter states.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
