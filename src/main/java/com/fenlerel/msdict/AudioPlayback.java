package com.fenlerel.msdict;

import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

/**
 * The on-screen state of one sound request: the sound button is disabled and the progress bar
 * shown while the sound loads and plays, and both come back when it has ended, failed, or not
 * started within {@link #START_TIMEOUT_MS}.
 */
public final class AudioPlayback {

    /** A sound that has not started playing by then counts as failed and the button comes back. */
    public static final long START_TIMEOUT_MS = 20000;

    private AudioPlayback() {
    }

    /** Starts the loading state on {@code button} and {@code progress} and returns its player. */
    public static Player create(FragmentActivity activity, View button, ProgressBar progress) {
        Player player = new Player(activity, button, progress);
        // The loading state is requested before the player is returned to the caller.
        player.onLoading();
        return player;
    }

    /** Told by {@link AudioSupport} when its sound starts and when it ends. */
    public static class Player {

        private final FragmentActivity activity;
        private final View button;
        private final ProgressBar progress;
        private boolean started;
        /**
         * Makes onFinished act once, whether it is reached by the end, a failure or the timeout.
         */
        private boolean finished;

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // A sound that started in time is left alone, and it ends through onFinished.
                if (!started) {
                    onFinished();
                }
            }
        };

        Player(FragmentActivity activity, View button, ProgressBar progress) {
            this.activity = activity;
            this.button = button;
            this.progress = progress;
        }

        void onLoading() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        button.setEnabled(false);
                        // Posted on the button, so removeCallbacks on the same view can cancel it.
                        button.postDelayed(timeout, START_TIMEOUT_MS);
                    }
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /** The sound has started playing. */
        public void onStarted() {
            // Set on the calling thread, ahead of the posted UI work, for the timeout to check.
            started = true;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        button.removeCallbacks(timeout);
                    }
                    if (progress != null) {
                        // The button stays disabled while the sound plays; only onFinished enables
                        // it again.
                        progress.setVisibility(View.GONE);
                    }
                }
            });
        }

        /** The sound has ended or could not be played; the button can be used again. */
        public void onFinished() {
            if (finished) {
                return;
            }
            finished = true;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        button.removeCallbacks(timeout);
                        button.setEnabled(true);
                    }
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * View changes go to the UI thread, through the activity or else posted on the button.
         * With neither, they are dropped.
         */
        private void runOnUi(Runnable r) {
            if (activity != null) {
                activity.runOnUiThread(r);
            } else if (button != null) {
                button.post(r);
            }
        }
    }
}
