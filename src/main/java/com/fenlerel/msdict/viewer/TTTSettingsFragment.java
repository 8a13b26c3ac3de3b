/*
 * Runs the tap-to-translate settings screen. On each resume it copies the stored TttSettings
 * values into the default SharedPreferences, then binds each preference to those values and to
 * this listener. It also adjusts for platform version: the circle switch exists only from Q, and
 * the prompt type only below Q. Changes pass through onPreferenceChange to helpers that persist
 * into TttSettings, push the value to TTTReceiver below O or TTTProvider from O, and notify
 * MSDictApp. From Q, enabling translation without overlay permission opens MainActivity's lookup
 * screen instead, and PermissionAwareActivity.onResume completes the change once the permission is
 * granted.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.EventLogger;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.taptotranslate.TttSettings;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment extends SettingsBaseFragment
        implements Preference.OnPreferenceChangeListener,
            DictChoiceListPreference.DictChoiceListener
{

    private DictionaryManager dictionaryManager;

    /**
     * Arguments are an empty bundle; the screen reads everything from settings.
     */
    public static TTTSettingsFragment newInstance()
    {
        Bundle args = new Bundle();
        TTTSettingsFragment fragment = new TTTSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keys looked up later, such as ttt_translate_switch and ttt_dict_package, come from
        // this XML.
        addPreferencesFromXml(R.xml.settings_clipboard);
        dictionaryManager = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    /**
     * The host must be a MainActivity; any other host makes the cast throw ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        ((MainActivity) getActivity()).prepareForFragment();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        configureMainActivity();
        // Syncing runs before the widgets are set up, so each preference reads values that already
        // match TttSettings.
        syncPreferences();
        setupTranslateSwitch();
        TttSettings.initialize(getActivity());

        // The circle switch is enabled only while translation is on.
        if (TttSettings.getInstance() != null)
            setupCircleSwitch(TttSettings.getInstance().isTranslateEnabled());

        setupDictPreference();
        setupPromptPreference();

        // Dark theme gets a black list with 3-pixel separators.
        if (BaseActivity.isDarkTheme(getActivity()))
        {
            getPreferenceListView().setBackgroundColor(Color.BLACK);
            getPreferenceListView().setDivider(new ColorDrawable(
                    getActivity().getResources().getColor(R.color.color_pref_separator)));
            getPreferenceListView().setDividerHeight(3);
        }
    }

    private void setupDictPreference()
    {
        // This fragment receives both value changes and the request for more dictionaries.
        DictChoiceListPreference dictChoice =
                (DictChoiceListPreference) findPreferenceByKey("ttt_dict_package");
        dictChoice.setOnPreferenceChangeListener(this);
        dictChoice.setListener(this);
    }

    private void setupPromptPreference()
    {
        ListPreference promptChoice = (ListPreference) findPreferenceByKey("ttt_prompt_type");

        // From Q the prompt type is removed from the screen, but the preference is still given its
        // value and listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && promptChoice != null)
            getRootScreen().removePreference(promptChoice);

        if (promptChoice != null)
        {
            promptChoice.setValue(TttSettings.getInstance().getEntryType());
            promptChoice.setOnPreferenceChangeListener(this);
        }
    }

    private void setupTranslateSwitch()
    {
        Preference translateSwitch = findPreferenceByKey("ttt_translate_switch");
        translateSwitch.setOnPreferenceChangeListener(this);
        ((SwitchPreference)translateSwitch).setChecked(
                TttSettings.getInstance().isTranslateEnabled());
    }

    /**
     * Below Q the switch is removed. From Q it is greyed out while translation is off, and its
     * checked state comes from TttSettings.
     */
    private void setupCircleSwitch(boolean enabled)
    {
        Preference circleSwitch = findPreferenceByKey("ttt_circle_switch");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            if (getRootScreen() != null && circleSwitch != null)
                getRootScreen().removePreference(circleSwitch);
        }
        else
        {
            circleSwitch.setEnabled(enabled);
            circleSwitch.setOnPreferenceChangeListener(this);
            ((SwitchPreference)circleSwitch).setChecked(
                    TttSettings.getInstance().isCircleEnabled());
        }
    }

    /**
     * Reads the stored values with defaults of true and null, then loads TttSettings and writes
     * back only the keys that differ. Example: a stored package of null against a settings package
     * of x writes x. commit saves synchronously, so the preferences set up next read the new
     * values.
     */
    private void syncPreferences()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();

        boolean switchState = preferences.getBoolean("ttt_translate_switch", true);
        String pkgState = preferences.getString("ttt_dict_package", null);
        String promptType = preferences.getString("ttt_prompt_type", null);

        TttSettings.initialize(getActivity());

        if (TttSettings.getInstance() != null)
        {
            TttSettings.getInstance().load(getActivity());
            boolean newSwitchState = TttSettings.getInstance().isTranslateEnabled();
            String newPkg = TttSettings.getInstance().getAppPackage();
            String newPromptType = TttSettings.getInstance().getEntryType();

            if (newSwitchState != switchState)
                editor.putBoolean("ttt_translate_switch", newSwitchState);

            if (!newPkg.equals(pkgState))
                editor.putString("ttt_dict_package", newPkg);

            if (!newPromptType.equals(promptType))
                editor.putString("ttt_prompt_type", newPromptType);

            editor.commit();
        }
    }

    /**
     * From Q, picking this app without overlay permission opens the lookup screen and leaves
     * TttSettings unchanged. The list still saves the value because onPreferenceChange returns
     * true, and the next syncPreferences then overwrites it.
     */
    private void onDictPackageChanged(Preference preference, Object newValue)
    {
        String packageName = newValue.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !Settings.canDrawOverlays(getActivity())
                && getActivity().getPackageName().equals(packageName))
        {
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP",
                    null, getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
        }
        else
        {
            TttSettings.getInstance().setAppPackage(packageName,
                    true, getActivity());
            EventLogger.logEvent(getActivity(), "TTT_Settings_Dict_Changed");
            // The package goes to the broadcast receiver below O and to the provider from O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                TTTReceiver.setDictPackage(getActivity(), packageName);
            else
                TTTProvider.setDictPackage(getActivity(), packageName);
            MSDictApp.onTapToTranslateChanged(getActivity());
        }
    }

    /**
     * The prompt type is persisted and passed to the receiver whatever the platform version.
     */
    private void onPromptTypeChanged(Preference preference, Object newValue)
    {
        String val = newValue.toString();
        TttSettings.getInstance().setEntryType(val, true, getActivity());
        TTTReceiver.setPromptType(getActivity(), val);
        EventLogger.logEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
    }

    /**
     * Sets the host toolbar to an 88 dp titled settings header with an up arrow, and hides the
     * search and bottom bars.
     */
    protected void configureMainActivity()
    {
        ((MainActivity)getActivity()).resetToolbar();
        ((MainActivity)getActivity()).setHomeAsUpEnabled(true);
        ((MainActivity)getActivity()).getSearchBar().setVisibility(
                View.GONE);
        ((MainActivity)getActivity()).setToolbarHeight(
                (int)Dimens.dpToPx(88.0f));
        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        ((MainActivity)getActivity()).setTitle(getString(
                R.string.title_settings));
        ((MainActivity)getActivity()).getBottomBar().setVisibility(
                View.GONE);
        ((MainActivity)getActivity()).getToolbarTitleView().setVisibility(
                View.VISIBLE);
    }

    /**
     * Always returns true, so the preference framework stores every new value, even when a handler
     * opened the lookup screen instead of saving. Switch values are parsed from their string form.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        switch (preference.getKey())
        {
            case "ttt_translate_switch":

                boolean state = Boolean.valueOf(newValue.toString());
                // The circle switch's enabled state follows the new value before the change is
                // persisted.
                setupCircleSwitch(state);
                setTranslateEnabled(getActivity(), state);
                break;

            case "ttt_circle_switch":

                setCircleEnabled(getActivity(), Boolean.valueOf(newValue.toString()));
                break;

            case "ttt_dict_package":

                onDictPackageChanged(preference, newValue);
                break;

            case "ttt_prompt_type":

                onPromptTypeChanged(preference, newValue);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Opens a market search. If nothing handles market URIs, a MainActivity host shows its
     * not-found message and any other host shows nothing.
     */
    @Override
    public void onGetMoreDictionaries()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=publisher:fenlerel"));
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showMarketNotFound();
        }
    }

    /**
     * TttSettings is initialized before use, and nothing happens if no instance is available.
     */
    private static void setCircleEnabled(Context context, boolean enabled)
    {
        TttSettings.initialize(context);
        if (TttSettings.getInstance() != null)
            TttSettings.getInstance().setCircleEnabled(enabled, true, context);
    }

    /**
     * From Q, enabling without overlay permission only opens the lookup screen and sets the
     * requested flag. PermissionAwareActivity.onResume calls this again with true once the
     * permission is granted. Disabling always goes through and is persisted, pushed to the
     * platform component and logged.
     */
    public static void setTranslateEnabled(Context context, boolean enabled)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (enabled && !Settings.canDrawOverlays(context)))
        {
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP",
                    null, context, MainActivity.class);
            context.startActivity(intent);
            TapToTranslateSettings.setOverlayPermissionRequested(context, true);
        }
        else
        {
            TttSettings.initialize(context);
            if (TttSettings.getInstance() != null)
            {
                TttSettings.getInstance().setTranslateEnabled(enabled, true, context);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    TTTReceiver.setEnabled(context, enabled);
                else
                    TTTProvider.setEnabled(context, enabled);

                MSDictApp.onTapToTranslateChanged(context);
                if (enabled)
                {
                    EventLogger.logEvent(context, "TTT_Settings_Enabled");
                }
                else
                {
                    EventLogger.logEvent(context, "TTT_Settings_Disabled");
                }
            }
        }
    }

}
