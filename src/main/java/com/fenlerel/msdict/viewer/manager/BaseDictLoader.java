package com.fenlerel.msdict.viewer.manager;

/**
 * The request that loads the dictionaries of a folder (DictionaryManager.getFilePath() when the
 * folder is null or empty). Each dictionary that cannot be loaded is reported by onError with a
 * LoadException; {@link #onComplete()} runs after the engine has finished, and the engine is
 * available from then on when at least one dictionary loaded.
 */
public abstract class BaseDictLoader extends CacheManager {

    protected BaseDictLoader(String dirName) {
        // A null folder is treated like an empty one: the prefix alone, which means the default
        // folder.
        super(DictionaryEngine.LOAD_PREFIX + (dirName == null ? "" : dirName));
    }

    @Override
    public void onFinished() {
        // onComplete runs even when some or all dictionaries failed; failures arrive separately
        // through onError.
        onComplete();
    }

    public abstract void onComplete();
}
