/*
 * Builds a toolbar search field in code: a hidden language label, a single-line text field, and
 * clear and camera buttons that show only when there is text or a camera listener. Every edit of
 * the text, whether typed, cleared or set through setQuery, toggles the clear button and goes to
 * the query listener. The keyboard action and setQuery with submit both go through submit, which
 * asks the stored MainActivity to search when the field is not empty and then hides the keyboard.
 * The listeners and the activity may be set in any order; each is checked for null where it is
 * used.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * The search field of the main toolbar: a language label, the text field, a clear button and a
 * camera button. Text changes go to the OnQueryTextListener; the keyboard's action key searches
 * the current query in the MainActivity set with setSearchActivity.
 */
public class SearchView extends LinearLayout {

    /**
     * Consulted only by the clear button: true means the listener handled the close, so the text
     * is left as it is.
     */
    public interface OnCloseListener {
        /** Return true to keep the text; false lets the view clear it. */
        boolean onClose();
    }

    public interface OnQueryTextListener {
        /**
         * Called after every text change, including the empty text set by clearText; this view
         * never reads the returned value.
         */
        boolean onQueryTextChange(String query);
    }

    /**
     * The label stays hidden until setLanguage gets a non-empty language.
     */
    private TextView languageLabel;
    private EditText editText;
    private ImageButton clearButton;
    private ImageButton cameraButton;

    /**
     * The listeners may stay null; a null listener is simply skipped.
     */
    private OnQueryTextListener queryTextListener;
    private OnCloseListener closeListener;
    /**
     * Without this activity, submitting only hides the keyboard.
     */
    private MainActivity searchActivity;

    public SearchView(Context context) {
        super(context);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so a view inflated from XML gets the same children; the order of
     * addView fixes the left-to-right order: label, text, clear, camera.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        languageLabel = new TextView(context);
        languageLabel.setId(R.id.search_language);
        languageLabel.setPadding(dp(8), 0, dp(8), 0);
        languageLabel.setVisibility(GONE);
        addView(languageLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        // The fixed ids let other code reach the children through findViewById.
        editText.setId(R.id.search_src_text);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A width of 0 with weight 1 lets the text field take all the room the label and the two
        // 40 dp buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        clearButton = new ImageButton(context);
        clearButton.setId(R.id.search_clear);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setContentDescription(context.getString(R.string.search_clear));
        clearButton.setVisibility(GONE);
        addView(clearButton, new LayoutParams(dp(40), dp(40)));

        cameraButton = new ImageButton(context);
        cameraButton.setId(R.id.search_camera);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setContentDescription(context.getString(R.string.search_camera));
        // The camera button stays hidden until setOnCameraClickListener gets a non-null listener.
        cameraButton.setVisibility(GONE);
        addView(cameraButton, new LayoutParams(dp(40), dp(40)));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the clear button, so it can only be pressed while there is
                // something to clear.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key reports both its down and up; search once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    // The event is still reported as handled, so the field does not process it
                    // further.
                    return true;
                }
                submit();
                return true;
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no close listener, or one returning false, the text is cleared; that runs
                // afterTextChanged, which hides this button and reports "" to the query listener.
                if (closeListener == null || !closeListener.onClose()) {
                    clearText();
                }
            }
        });
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel: 40 dp at density 2.625 is 105.0 +
        // 0.5, giving 105; 8 dp at density 1.5 is 12.0 + 0.5, giving 12.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Searches the current query in the search activity and closes the keyboard. */
    private void submit() {
        // An empty query is never sent to the activity, but the keyboard is still hidden below.
        if (searchActivity != null && !TextUtils.isEmpty(editText.getText())) {
            searchActivity.searchCurrentQuery();
        }
        // getSystemService can return null, so the manager is checked; the field's window token
        // names the window whose keyboard closes.
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void clearText() {
        editText.setText("");
    }

    public CharSequence getQuery() {
        return editText.getText();
    }

    /** Sets the text (listeners hear the change); with submit the query is also searched. */
    public void setQuery(String query, boolean submit) {
        // A null query becomes "", so listeners always get a string.
        editText.setText(query == null ? "" : query);
        // Puts the cursor after the last character, so further typing extends the query.
        editText.setSelection(editText.length());
        if (submit) {
            submit();
        }
    }

    public void setQueryHint(String hint) {
        editText.setHint(hint);
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    /** Shows the language being searched, e.g. "EN". */
    public void setLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            languageLabel.setVisibility(GONE);
        } else {
            // Locale.ROOT keeps upper-casing independent of the device language, so "en" always
            // becomes "EN".
            languageLabel.setText(language.toUpperCase(Locale.ROOT));
            languageLabel.setVisibility(VISIBLE);
        }
    }

    public void setOnCameraClickListener(OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        // Passing null also hides the button again.
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setSearchActivity(MainActivity activity) {
        searchActivity = activity;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each child keeps its own enabled state, so they are switched along with the container to
        // stop typing and clicks.
        editText.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        cameraButton.setEnabled(enabled);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus asked of the container goes straight to the text field, and the field's result is
        // returned.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
