/*
 * Shows one dictionary's details, found by id in DictionaryManager, and lets the user delete the
 * files downloaded into its folder. newInstance stores the id in the arguments, and onCreateView
 * builds the layout. updateViews runs on each resume and after a removal: it finds the dictionary,
 * compares versions and adds up the downloaded files' sizes. A removal asks first, then deletes
 * each file that is not shipped, turns the offline preference off and tells a Listener host. When
 * not shown as a dialog, each resume also reshapes MainActivity's toolbar for this screen.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.dictionary.engine.storage.FolderNameEncoder;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * About a dictionary: its name, language and version, whether a newer version exists, and the
 * entries downloaded for it beyond the ones shipped with the app, which the user can remove.
 * Shown as a dialog on tablets and as a screen in the details pane on phones.
 */
public class AboutDictionaryFragment extends DialogFragment {

    /** The host hears when the dictionary data on the device changed. */
    public interface Listener {
        /**
         * Called only after a removal, and only when the host activity implements Listener.
         */
        void onDictionariesChanged();
    }

    /**
     * The id lives in the arguments, which survive re-creation, and is read from there each time
     * it is needed.
     */
    private static final String ARG_DICT_ID = "dictionary_id";

    /** The files that ship with a dictionary; every other file in its folder was downloaded. */
    private static final String[] SHIPPED_FILES = {"HEADER", "REC_0", "REC_1"};

    /**
     * Set in onAttach and cleared in onDetach, so it is never a host this fragment has left.
     */
    private Listener listener;

    /**
     * @param dictId the dictionary to describe
     * @param asDialog whether the caller shows it as a dialog; MainActivity shows it in the
     *                 details pane on phones (and calls setShowsDialog(false) itself)
     */
    public static AboutDictionaryFragment newInstance(String dictId, boolean asDialog) {
        AboutDictionaryFragment fragment = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DICT_ID, dictId);
        fragment.setArguments(args);
        fragment.setShowsDialog(asDialog);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Null for a host that does not implement Listener.
        listener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is set only for the dialog form; the embedded form gets its title from
        // onResume.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.about_dict_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the embedded form inside MainActivity prepares the activity.
        if (!getShowsDialog() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).prepareForFragment();
        }
        View view = inflater.inflate(R.layout.fragment_about_dictionary, container, false);

        Button close = view.findViewById(R.id.buttonAboutClose);
        // The close button appears only in the dialog form; the embedded form has the toolbar's up
        // arrow, set in onResume.
        close.setVisibility(getShowsDialog() ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss avoids a failure when the tap comes after the activity saved
                // its state.
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.buttonAboutRemoveOffline).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRemoveOffline();
                    }
                });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redone on every resume so the toolbar fits this screen each time it comes back to the
        // front.
        if (!getShowsDialog() && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.resetToolbar();
            activity.setHomeAsUpEnabled(true);
            activity.getSearchBar().setVisibility(View.GONE);
            activity.setToolbarTitleVisible(true);
            activity.setTitle(getString(R.string.about_dict_title));
        }
        // Refreshing on every resume picks up version or file changes made while the screen was
        // hidden.
        updateViews();
    }

    private String getDictionaryId() {
        // Needs the arguments set by newInstance.
        return getArguments().getString(ARG_DICT_ID);
    }

    private Dictionary findDictionary() {
        // Linear search by id; returns null when the list is null or nothing matches.
        Dictionary[] dictionaries = DictionaryManager.getInstance(requireContext()).getDictionaries();
        if (dictionaries != null) {
            for (Dictionary d : dictionaries) {
                if (d.getId().equals(getDictionaryId())) {
                    return d;
                }
            }
        }
        return null;
    }

    private void updateViews() {
        View view = getView();
        // There is no view to fill before onCreateView or after the view is destroyed.
        if (view == null) {
            return;
        }
        Dictionary dictionary = findDictionary();
        TextView name = view.findViewById(R.id.textAboutName);
        TextView language = view.findViewById(R.id.textAboutLanguage);
        TextView version = view.findViewById(R.id.textAboutVersion);
        TextView update = view.findViewById(R.id.textAboutUpdate);
        TextView offline = view.findViewById(R.id.textAboutOffline);
        Button remove = view.findViewById(R.id.buttonAboutRemoveOffline);

        // An unknown id shows the raw id as the name and a not-installed line, and hides the rest.
        if (dictionary == null) {
            name.setText(getDictionaryId());
            language.setText(R.string.about_dict_not_installed);
            version.setVisibility(View.GONE);
            update.setVisibility(View.GONE);
            offline.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
            return;
        }

        name.setText(dictionary.name);
        language.setText(getString(R.string.about_dict_language,
                languageName(dictionary.getLanguage())));
        version.setVisibility(View.VISIBLE);
        version.setText(getString(R.string.about_dict_version, dictionary.getVersion()));

        String latest = dictionary.getLatestVersion();
        // Shown only when a latest version is known and differs ignoring case: latest "2.2"
        // against "2.1" shows it, while "2.1" against "2.1" hides it.
        if (latest != null && !latest.equalsIgnoreCase(dictionary.getVersion())) {
            update.setText(getString(R.string.about_dict_update, latest));
            update.setVisibility(View.VISIBLE);
        } else {
            update.setVisibility(View.GONE);
        }

        // For example, files of 1000 and 500 bytes give 1500, which Formatter turns into a short
        // size text.
        long downloaded = 0;
        for (File file : downloadedFiles()) {
            downloaded += file.length();
        }
        offline.setVisibility(View.VISIBLE);
        if (downloaded > 0) {
            offline.setText(getString(R.string.about_dict_offline_size,
                    Formatter.formatFileSize(requireContext(), downloaded)));
            remove.setVisibility(View.VISIBLE);
            // Files that are being written by the download must stay.
            remove.setEnabled(!DownloadService.isDownloading());
        } else {
            offline.setText(R.string.about_dict_offline_none);
            remove.setVisibility(View.GONE);
        }
    }

    /** "en" becomes "English" in the device language; other values are shown as they are. */
    private static String languageName(String code) {
        // A null or empty code gives an empty name.
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // When Java knows no name for the code, the display name is empty and the code itself is
        // shown.
        String display = new Locale(code).getDisplayLanguage();
        return TextUtils.isEmpty(display) ? code : display;
    }

    private File getDictionaryFolder() {
        String root = DictionaryManager.getInstance(requireContext()).getFilePath();
        // The root is joined without a separator, so the path is right only when getFilePath
        // already ends in one.
        return new File(root + FolderNameEncoder.encode(getDictionaryId()));
    }

    /** The files of the dictionary's folder other than the shipped ones. */
    private List<File> downloadedFiles() {
        List<File> result = new ArrayList<>();
        File[] files = getDictionaryFolder().listFiles();
        // listFiles gives null for a missing or unreadable folder; the empty result then counts as
        // nothing downloaded.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            // Only regular files count; subfolders are skipped and names must match the shipped
            // ones exactly, case included.
            if (file.isFile() && !isShipped(file.getName())) {
                result.add(file);
            }
        }
        return result;
    }

    private static boolean isShipped(String fileName) {
        for (String shipped : SHIPPED_FILES) {
            if (shipped.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private void confirmRemoveOffline() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_dict_remove_title)
                .setMessage(R.string.about_dict_remove_message)
                .setPositiveButton(R.string.about_dict_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeOffline();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .show();
    }

    /**
     * Deletes the downloaded files; the entries are fetched again when opened. Offline mode ends,
     * and the host is told so it can update the offline switch.
     */
    private void removeOffline() {
        // Checked again because a download may have started after the button was enabled, or the
        // fragment may be gone by the time the confirmation is tapped.
        if (!isAdded() || DownloadService.isDownloading()) {
            return;
        }
        boolean allDeleted = true;
        for (File file : downloadedFiles()) {
            // The AND keeps the flag false after any failure, while the loop still tries every
            // file.
            allDeleted &= file.delete();
        }
        // Offline mode is switched off even when some files could not be deleted.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("offline_switch", false).apply();
        Toast.makeText(requireContext(), allDeleted ? R.string.about_dict_removed
                : R.string.about_dict_remove_failed, Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onDictionariesChanged();
        }
        // Refreshes the size line; files that could not be deleted still count there.
        updateViews();
    }
}
