/*
 * Stand-in for the licence server that activates licence keys. The real server cannot be reached
 * from here; this one refuses every key, so no key ever becomes a licence.
 */
package com.fenlerel.stubs.license;

public final class LicenseServerStub {
    private LicenseServerStub() {
    }

    /**
     * Asks the server to activate the key for this installation (serial) and payment transaction
     * (extraId, may be null). Always refused.
     */
    public static boolean activate(String key, String serial, String extraId) {
        return false;
    }
}
