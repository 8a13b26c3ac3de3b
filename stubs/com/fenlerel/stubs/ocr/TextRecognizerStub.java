/*
 * Stand-in for on-device text recognition (OCR) of a camera frame. No package served here runs
 * on this host: on-device OCR needs Play services or native code. This one finds no text in any
 * frame, unless a test has said what the camera sees with setSeenText; the app never calls that.
 */
package com.fenlerel.stubs.ocr;

public final class TextRecognizerStub {
    private static String seenText;

    private TextRecognizerStub() {
    }

    /**
     * The text in a preview frame (NV21, width x height), or null when none is found: the text
     * a test said the camera sees, when there is a frame.
     */
    public static synchronized String recognize(byte[] frame, int width, int height) {
        return frame != null && frame.length > 0 ? seenText : null;
    }

    /** Test only: the text the camera sees from now on; null for none. */
    public static synchronized void setSeenText(String text) {
        seenText = text;
    }
}
