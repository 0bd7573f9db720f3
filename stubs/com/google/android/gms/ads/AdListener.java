// Stand-in for the ad service's listener, which no registry serves. The stand-in views never
// call it.
package com.google.android.gms.ads;

/**
 * The real AdListener also has failure, open and close callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
