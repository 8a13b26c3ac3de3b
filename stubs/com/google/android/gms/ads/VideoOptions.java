// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

/**
 * Video settings of native ads.
 */
public final class VideoOptions {

    private final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static final class Builder {
        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(startMuted);
        }
    }
}
