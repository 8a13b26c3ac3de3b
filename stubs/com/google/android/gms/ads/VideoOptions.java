// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

/**
 * Video settings of native ads.
 */
public final class VideoOptions {

    private VideoOptions() {
    }

    /** No video ever plays here, so the settings are not kept. */
    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
