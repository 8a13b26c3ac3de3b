package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

/**
 * Explains how to look words up from other apps (text selection, tap to translate). It is due
 * until it has been shown once. When it stands in for a lookup that came from outside, the query
 * is carried on once the user has read it: "define" opens the address as an article, "search"
 * puts the text in the search view.
 */
public class LookupHelpFragment extends DialogFragment {

    public static final String TAG = "LookupHelpFragment";

    private static final String PREF_SHOWN = "lookup_help_shown";
    private static final String ARG_QUERY = "query";
    private static final String ARG_FLOW = "flow";
    private static final String ARG_SEEN_BEFORE = "seen_before";

    /**
     * @param query the pending lookup (address or text), or null when the help is opened on its
     *              own
     * @param flow "define" or "search": how the query is carried on
     * @param seenBefore the help has been shown before (MainActivity passes !shouldShow)
     */
    public static LookupHelpFragment newInstance(String query, String flow, boolean seenBefore) {
        LookupHelpFragment fragment = new LookupHelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_FLOW, flow);
        args.putBoolean(ARG_SEEN_BEFORE, seenBefore);
        fragment.setArguments(args);
        return fragment;
    }

    /** True until the help has been shown once. */
    public static boolean shouldShow(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOWN, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help is marked as shown at creation, before the user answers. So it is due only
        // once, even when it is left without pressing a button.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(PREF_SHOWN, true).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Pending means a non-empty query. The positive button then reads "continue" instead of
        // "got it"; both call continueLookup, which does nothing when there is no query.
        boolean pending = !TextUtils.isEmpty(args.getString(ARG_QUERY));
        // The first showing gets its own title.
        int title = args.getBoolean(ARG_SEEN_BEFORE)
                ? R.string.lookup_help_title : R.string.lookup_help_title_first;
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.lookup_help_text)
                .setPositiveButton(pending ? R.string.lookup_help_continue : R.string.lookup_help_got_it,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                continueLookup();
                            }
                        })
                .setNeutralButton(R.string.lookup_help_ttt_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the settings only; this button does not carry on the
                                // pending lookup.
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).openTttSettings();
                                }
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside still carries on the lookup, so the user's query is not lost.
        continueLookup();
    }

    /** Carries on the lookup that the help stood in for, if there is one. */
    private void continueLookup() {
        String query = getArguments().getString(ARG_QUERY);
        // Only a MainActivity host can carry the query on; under any other host it is dropped.
        if (TextUtils.isEmpty(query) || !(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        // Any other flow, including null, puts the query in the search view.
        if ("define".equals(getArguments().getString(ARG_FLOW))) {
            activity.openUri(null, query);
        } else {
            activity.setSearchQuery(query, true);
        }
    }
}
