package com.fenlerel.msdict.viewer.manager;

import android.content.Context;
import android.util.Log;

import com.fenlerel.format.DictionaryHeader;

import java.io.InputStream;

/**
 * A request to the dictionary engine, queued by {@link DictionaryManager#enqueue(CacheManager)}:
 * the address to execute and the events of the engine while it runs. Every event but onError
 * (which logs) is a no-op here; subclasses override the ones they need. {@link #next} chains the pending requests.
 */
public abstract class CacheManager implements DictionaryListener, DictionaryEngine.EngineListener {

    private final String url;

    /** The request queued after this one (DictionaryManager's pending stack). */
    public CacheManager next;

    protected CacheManager(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each subclass supplies the context for its own request.
     */
    protected abstract Context getContext();

    @Override
    public void onStarted() {
    }

    @Override
    public void onIndexFound(int index) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onLoaded(String data, DictionaryHeader config, String filename) {
    }

    @Override
    public void onUrlLoaded(String url) {
    }

    @Override
    public void onResourceLoaded(String name, int length, InputStream contentStream) {
    }

    @Override
    public void onUrlFailed(String url) {
    }

    /** Logs the error; subclasses that override it may call super. */
    @Override
    public void onError(Throwable e) {
        // The warning carries the request's address and the stack trace; no other event is
        // reported here.
        Log.w("CacheManager", "request " + url + " failed", e);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onProgress(long bytesDownloaded, long contentLength) {
    }

    @Override
    public void onDownloadFinished() {
    }
}
