package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A screen that shows an android.preference hierarchy, inflated from XML, in a ListView. The
 * preferences store their values in the default SharedPreferences.
 */
public class SettingsBaseFragment extends BaseFragment {

    private PreferenceManager preferenceManager;
    private PreferenceScreen rootScreen;
    private ListView listView;

    /**
     * Adds the preferences of an XML resource to the screen (the first call creates it). Call
     * from onCreate or later.
     */
    public void addPreferencesFromXml(int xmlResId) {
        try {
            if (preferenceManager == null) {
                // The PreferenceManager that inflates and binds preferences is created the way
                // PreferenceActivity does it; its constructor is not public API.
                Constructor<PreferenceManager> constructor =
                        PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                constructor.setAccessible(true);
                preferenceManager = constructor.newInstance(requireActivity(), 100);
            }
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            rootScreen = (PreferenceScreen) inflate.invoke(preferenceManager, requireActivity(),
                    xmlResId, rootScreen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot inflate preferences", e);
        }
        if (listView != null) {
            rootScreen.bind(listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        if (rootScreen != null) {
            rootScreen.bind(listView);
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    public Preference findPreferenceByKey(String key) {
        return rootScreen != null ? rootScreen.findPreference(key) : null;
    }

    public PreferenceScreen getRootScreen() {
        return rootScreen;
    }

    public ListView getPreferenceListView() {
        return listView;
    }
}
