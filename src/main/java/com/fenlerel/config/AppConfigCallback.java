package com.fenlerel.config;

/**
 * Answer of {@link AppConfig#load}: onLoaded when the configuration was read, onFailed when it
 * could not be, in which case the previous values stay in force.
 */
public interface AppConfigCallback {
    /**
     * The configuration has been read and its new values now apply.
     */
    void onLoaded();

    void onFailed();
}
