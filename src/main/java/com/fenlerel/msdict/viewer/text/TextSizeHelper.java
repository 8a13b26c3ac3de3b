package com.fenlerel.msdict.viewer.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Sets text in the size the user chose in settings. The setting "text_size" (see the settings
 * screen) holds a scale, "1.0" being normal; each Size is a base size in sp that the scale
 * multiplies. Setting the same text view again gives the same size.
 */
public final class TextSizeHelper {

    public static final String PREF_TEXT_SIZE = "text_size";
    private static final float DEFAULT_SCALE = 1.0f;

    public enum Size {
        /** Secondary text, such as the words listed on a home card. */
        Smaller(18f);

        final float baseSp;

        Size(float baseSp) {
            this.baseSp = baseSp;
        }
    }

    private TextSizeHelper() {
    }

    public static void setText(TextView textView, String text, Size size) {
        textView.setText(text);
        // The chosen scale multiplies the base size. For example, Smaller (18 sp) with a stored
        // "1.5" gives 27 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                size.baseSp * getScale(textView.getContext()));
    }

    private static float getScale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is read on every call, so a changed scale applies the next time text is set.
        String value = prefs.getString(PREF_TEXT_SIZE, null);
        if (value == null) {
            return DEFAULT_SCALE;
        }
        try {
            float scale = Float.parseFloat(value);
            // Zero, negative and NaN values fall back to the normal scale, as does unparsable
            // text, so text never shrinks to nothing.
            return scale > 0 ? scale : DEFAULT_SCALE;
        } catch (NumberFormatException e) {
            return DEFAULT_SCALE;
        }
    }
}
