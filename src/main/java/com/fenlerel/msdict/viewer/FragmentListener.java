package com.fenlerel.msdict.viewer;

import android.app.Activity;

/**
 * A screen action that needs the host: the fragment hands itself to its Host, which returns true
 * when it handled the action.
 */
public interface FragmentListener {

    /**
     * Implemented by the hosting activity. A false return from onFragmentAction means the action
     * was not handled.
     */
    interface Host {
        boolean onFragmentAction(FragmentListener fragmentListener);

        Activity getHostActivity();
    }
}
