package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.BaseActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * Colours and drawables that follow the activity's theme and the day/night mode: the values come
 * from theme attributes where the theme sets them, otherwise from the app's day and night colours.
 */
public final class ThemeHelper {

    private static final float CORNER_DP = 6f;

    private ThemeHelper() {
    }

    private static int color(Context context, int dayRes, int nightRes) {
        // The night or day resource is picked by what BaseActivity.isDarkTheme reports for this
        // context.
        return ContextCompat.getColor(context, BaseActivity.isDarkTheme(context) ? nightRes : dayRes);
    }

    /** The colour a theme attribute resolves to, or the fallback when the theme does not set it. */
    private static int attrColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A literal colour in the theme is returned as is. A reference to a colour resource is
        // looked up next. Anything else gives the fallback.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return fallback;
    }

    private static GradientDrawable roundedBox(int fill, int stroke) {
        GradientDrawable box = new GradientDrawable();
        box.setShape(GradientDrawable.RECTANGLE);
        // The corners are 6 dp. The stroke, when drawn, is 1 dp wide. Color.TRANSPARENT means no
        // stroke at all.
        box.setCornerRadius(Dimens.dpToPx(CORNER_DP));
        box.setColor(fill);
        if (stroke != Color.TRANSPARENT) {
            box.setStroke((int) Dimens.dpToPx(1), stroke);
        }
        return box;
    }

    /**
     * A background of the colour of the given theme attribute (e.g. R.attr.color_background_wotd);
     * a drawable when the attribute names one.
     */
    public static Drawable getBackground(Activity activity, int attr) {
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            // A colour value in the theme also comes back as a drawable here, so only an attribute
            // the theme leaves unset falls through to the card colour.
            Drawable drawable = array.getDrawable(0);
            if (drawable != null) {
                return drawable;
            }
        } finally {
            // The array is recycled on every path, including the early return, and must not be
            // read after this.
            array.recycle();
        }
        return new ColorDrawable(color(activity, R.color.theme_card_day, R.color.theme_card_night));
    }

    /** The primary text colour of the theme. */
    public static int getTextColor(Activity activity) {
        TypedArray array = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.textColorPrimary});
        try {
            int fallback = color(activity, R.color.theme_text_day, R.color.theme_text_night);
            // The day/night text colour is used only when the theme leaves textColorPrimary unset.
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /** The status bar colour: the theme's colorPrimaryDark. */
    public static int getStatusBarColor(Activity activity) {
        return attrColor(activity, R.attr.colorPrimaryDark,
                ContextCompat.getColor(activity, R.color.color_primary_dark));
    }

    public static Drawable getLeftArrowDrawable(Activity activity) {
        return tinted(activity, R.drawable.theme_arrow_left);
    }

    public static Drawable getRightArrowDrawable(Activity activity) {
        return tinted(activity, R.drawable.theme_arrow_right);
    }

    /** An arrow drawn in the text colour, so it shows on the light and the dark card. */
    private static Drawable tinted(Activity activity, int drawableRes) {
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same drawable resource.
        Drawable drawable = ContextCompat.getDrawable(activity, drawableRes).mutate();
        drawable.setTint(getTextColor(activity));
        return drawable;
    }

    /** The box around the publisher's site link in the publisher banner. */
    public static Drawable getOxfordSiteBackground(Activity activity) {
        return roundedBox(color(activity, R.color.theme_site_box_day, R.color.theme_site_box_night),
                color(activity, R.color.theme_box_stroke_day, R.color.theme_box_stroke_night));
    }

    /** The box around the "more dictionaries" link in the publisher banner. */
    public static Drawable getMoreDictsBackground(Activity activity) {
        return roundedBox(color(activity, R.color.theme_more_box_day, R.color.theme_more_box_night),
                color(activity, R.color.theme_box_stroke_day, R.color.theme_box_stroke_night));
    }

    /** The go-premium button: accent colour, darker while pressed, grey when disabled. */
    public static Drawable getPremiumButtonBackground(Activity activity) {
        StateListDrawable states = new StateListDrawable();
        // States are matched in the order they are added. Disabled therefore wins over pressed,
        // and the empty set must stay last because it matches every state.
        states.addState(new int[] {-android.R.attr.state_enabled},
                roundedBox(ContextCompat.getColor(activity, R.color.theme_button_disabled),
                        Color.TRANSPARENT));
        states.addState(new int[] {android.R.attr.state_pressed},
                roundedBox(ContextCompat.getColor(activity, R.color.theme_button_pressed),
                        Color.TRANSPARENT));
        // The normal fill follows the theme's colorAccent, while pressed and disabled use fixed
        // colours.
        states.addState(new int[] {},
                roundedBox(attrColor(activity, R.attr.colorAccent,
                        ContextCompat.getColor(activity, R.color.color_accent)), Color.TRANSPARENT));
        return states;
    }
}
