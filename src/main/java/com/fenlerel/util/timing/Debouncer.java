package com.fenlerel.util.timing;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs an action once a burst of calls has settled: each {@link #call()} restarts the wait, and
 * the action runs on a timer thread (not the main thread) when no call came for DELAY_MILLIS.
 */
public class Debouncer {

    private static final long DELAY_MILLIS = 300;

    private final Runnable action;
    private Timer timer;
    private TimerTask pending;

    public Debouncer(Runnable action) {
        this.action = action;
    }

    /** Schedules the action, dropping the one still waiting. */
    public synchronized void call() {
        if (timer == null)
            timer = new Timer("Debouncer", true);
        if (pending != null)
            pending.cancel();
        pending = new TimerTask() {
            @Override
            public void run() {
                action.run();
            }
        };
        timer.schedule(pending, DELAY_MILLIS);
    }
}
