package com.fenlerel.msdict.viewer.manager;

/**
 * A request that prepares an address (opens a dictionary, fetches the record of a word) and runs
 * its callback once the engine has finished, unless the request failed.
 */
public abstract class CacheLookup extends CacheManager {

    private final Runnable callback;
    /**
     * Set by either a failed address or an error, and never cleared, so the callback is skipped.
     */
    private boolean failed;

    protected CacheLookup(String url, Runnable callback) {
        super(url);
        this.callback = callback;
    }

    @Override
    public void onUrlFailed(String url) {
        failed = true;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        failed = true;
    }

    @Override
    public void onFinished() {
        // The callback runs only on a finish without failure. A null callback is allowed and means
        // nothing runs.
        if (!failed && callback != null) {
            callback.run();
        }
    }
}
