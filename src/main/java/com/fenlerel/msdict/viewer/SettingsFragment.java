package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenlerel.PopupManager;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings (res/xml/settings_app.xml): offline download of the whole dictionary, the
 * download prompt, the storage location, the text size and the way to the tap-to-translate
 * settings. The offline switch and the storage location are not stored by the preferences
 * themselves: they start the download or move the storage through MainActivity, and refresh()
 * shows the resulting state.
 */
public class SettingsFragment extends SettingsBaseFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    static final String KEY_OFFLINE = "offline_switch";
    static final String KEY_STORAGE = "custom_storage_path";
    static final String KEY_TTT = "ttt_settings_screen";

    /** A message about the running download (e.g. its size), shown until refresh() clears it. */
    private String downloadStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromXml(R.xml.settings_app);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).prepareForFragment();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        configureMainActivity();

        findPreferenceByKey(KEY_OFFLINE).setOnPreferenceChangeListener(this);
        findPreferenceByKey(KEY_STORAGE).setOnPreferenceChangeListener(this);
        findPreferenceByKey(KEY_TTT).setOnPreferenceClickListener(this);

        if (BaseActivity.isDarkTheme(getActivity())) {
            getPreferenceListView().setBackgroundColor(Color.BLACK);
            getPreferenceListView().setDivider(new ColorDrawable(
                    getResources().getColor(R.color.color_pref_separator)));
            getPreferenceListView().setDividerHeight(3);
        }
        refresh();
    }

    private void configureMainActivity() {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        activity.setHomeAsUpEnabled(true);
        activity.getSearchBar().setVisibility(View.GONE);
        activity.setToolbarHeight((int) Dimens.dpToPx(88.0f));
        activity.setToolbarTitleVisible(true);
        activity.setTitle(getString(R.string.title_settings));
        activity.getBottomBar().setVisibility(View.GONE);
    }

    /** Shows the current offline and storage state. */
    public void refresh() {
        if (!isAdded() || getRootScreen() == null) {
            return;
        }
        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DictionaryManager manager = DictionaryManager.getInstance(context);

        SwitchPreference offline = (SwitchPreference) findPreferenceByKey(KEY_OFFLINE);
        boolean downloading = DownloadService.isDownloading();
        offline.setChecked(!downloading && prefs.getBoolean(KEY_OFFLINE, false));
        if (downloading) {
            offline.setSummary(downloadStatus != null ? downloadStatus
                    : getString(R.string.prefs_offline_downloading));
        } else {
            downloadStatus = null;
            offline.setSummary(offline.isChecked() ? R.string.prefs_offline_on
                    : R.string.prefs_offline_off);
        }

        ListPreference storage = (ListPreference) findPreferenceByKey(KEY_STORAGE);
        fillStorageChoices(context, storage);
        String custom = MSDictApp.getCustomStoragePath();
        storage.setValue(custom == null ? "" : custom);
        storage.setSummary(manager.getFilePath());
        storage.setEnabled(!downloading);
    }

    /** Shows a message about the running download under the offline item (see NetworkUtils). */
    public void showDownloadStatus(String text) {
        downloadStatus = text;
        Preference offline = findPreferenceByKey(KEY_OFFLINE);
        if (offline != null) {
            offline.setSummary(text);
        }
    }

    /** The default location, then each app folder on external storage that is mounted. */
    private void fillStorageChoices(Context context, ListPreference storage) {
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        names.add(getString(R.string.prefs_storage_default));
        values.add("");
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                names.add(getString(i == 0 ? R.string.prefs_storage_device
                        : R.string.prefs_storage_card, dirs[i].getAbsolutePath()));
                values.add(dirs[i].getAbsolutePath());
            }
        }
        storage.setEntries(names.toArray(new CharSequence[0]));
        storage.setEntryValues(values.toArray(new CharSequence[0]));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!(getActivity() instanceof MainActivity)) {
            return false;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (KEY_OFFLINE.equals(preference.getKey())) {
            onOfflineChanged(activity, Boolean.TRUE.equals(newValue));
        } else if (KEY_STORAGE.equals(preference.getKey())) {
            onStorageChanged(activity, newValue.toString());
        }
        // Both are applied by MainActivity; refresh() then shows the outcome.
        return false;
    }

    /**
     * Turning offline on follows the offline switch of the toolbar: not during a download, the
     * purchase dialog when downloads are not allowed, else the download prompt (whose "Download"
     * starts DownloadService and refreshes this screen). Turning it off only clears the flag.
     */
    private void onOfflineChanged(MainActivity activity, boolean on) {
        DictionaryManager manager = DictionaryManager.getInstance(activity);
        if (!on) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(KEY_OFFLINE, false).apply();
        } else if (DownloadService.isDownloading()) {
            Toast.makeText(activity, R.string.prefs_offline_busy, Toast.LENGTH_LONG).show();
        } else if (!manager.isDownloadAllowed(activity)) {
            activity.showGoPremium("Settings_Download");
        } else {
            activity.handlePopup(PopupManager.PopupType.Download, "Settings_Download");
        }
        refresh();
    }

    /**
     * A new storage root: MainActivity saves it and clears the old location, and the activity
     * starts again so the dictionaries are laid out under the new root.
     */
    private void onStorageChanged(MainActivity activity, String path) {
        String current = MSDictApp.getCustomStoragePath();
        if (TextUtils.equals(path, current == null ? "" : current)) {
            return;
        }
        activity.onStoragePathChanged(path);
        // MainActivity may have restarted itself already (when the dictionaries need a reload);
        // that relaunch runs first, and the old activity is then destroyed.
        final MainActivity host = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!host.isDestroyed() && !host.isFinishing()) {
                    host.restartActivity();
                }
            }
        });
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_TTT.equals(preference.getKey()) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openTttSettings();
            return true;
        }
        return false;
    }
}
