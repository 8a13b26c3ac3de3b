package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice of the translator app for tap-to-translate: the installed translator apps by name
 * (values: their package names), and a last entry that asks the listener for more dictionaries
 * instead of being chosen.
 */
public class DictChoiceListPreference extends ListPreference {

    public interface DictChoiceListener {
        void onGetMoreDictionaries();
    }

    private static final String VALUE_GET_MORE = "ttt-get-more-dictionaries";

    private DictChoiceListener listener;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadEntries();
    }

    public void setListener(DictChoiceListener listener) {
        this.listener = listener;
    }

    private void loadEntries() {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> packages = new ArrayList<>();
        for (ResolveInfo info : TTTReceiver.getTranslatorApps(context)) {
            String pkg = info.activityInfo.packageName;
            // An app with several translator activities is listed once, under the label of its
            // first activity.
            if (packages.contains(pkg))
                continue;
            names.add(info.loadLabel(pm));
            packages.add(pkg);
        }
        // The get-more entry is always last, even when no translator is installed, so the list is
        // never empty.
        names.add(context.getString(R.string.ttt_get_more_dictionaries));
        packages.add(VALUE_GET_MORE);

        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(packages.toArray(new CharSequence[0]));
    }

    /**
     * The summary ("%s") names the stored app: the settings screen stores the package after this
     * preference has read its value.
     */
    @Override
    public CharSequence getEntry() {
        // The stored value is read rather than the in-memory one, so the summary follows a package
        // stored elsewhere. It is null when that package is no longer listed.
        int index = findIndexOfValue(getPersistedString(getValue()));
        return index >= 0 ? getEntries()[index] : null;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Apps may have been installed or removed, and the settings screen may have stored another
        // package since this preference was built.
        loadEntries();
        // The entries must be reloaded before the value is set, or the package of a newly
        // installed app would not be found.
        setValue(getPersistedString(getValue()));
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // Returning false keeps ListPreference from storing the get-more value.
        if (VALUE_GET_MORE.equals(newValue)) {
            if (listener != null)
                listener.onGetMoreDictionaries();
            // Not a translator: the stored choice stays.
            return false;
        }
        return super.callChangeListener(newValue);
    }
}
