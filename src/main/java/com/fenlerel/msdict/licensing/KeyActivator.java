package com.fenlerel.msdict.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.stubs.license.LicenseServerStub;

/**
 * Asks the licence server to activate a key for this installation. A key the server accepts is
 * stored as the licence; the listener hears the answer on the main thread.
 */
public class KeyActivator {

    public interface ActivationListener {
        void onActivated(boolean success);
    }

    private final Context context;
    private final ActivationListener listener;

    /** For a host that is its own listener, e.g. MainActivity. */
    public <T extends Context & ActivationListener> KeyActivator(T host) {
        this(host, host);
    }

    public KeyActivator(Context context, ActivationListener listener) {
        // Keeps the application context, which the worker thread may hold past the caller's
        // lifetime.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Asks the server off the main thread; a blank key is refused without asking. */
    public void activate(String key) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String trimmed = key == null ? "" : key.trim();
        if (trimmed.isEmpty()) {
            // Posted rather than called directly, so the listener always hears on the main thread,
            // after activate has returned.
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onActivated(false);
                }
            });
            return;
        }

        // getInstance answers null until init has run.
        LicenseManager.init(context);
        final LicenseManager lm = LicenseManager.getInstance();
        // Read on the calling thread, before the worker starts.
        final String serial = lm.getSerial();
        final String extraId = lm.getExtraId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server call runs off the main thread.
                final boolean accepted = LicenseServerStub.activate(trimmed, serial, extraId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (accepted) {
                            // The key is stored before the listener runs, so hasKey is already
                            // true when it hears success.
                            lm.storeKey(trimmed);
                        }
                        listener.onActivated(accepted);
                    }
                });
            }
        }, "KeyActivator").start();
    }
}
