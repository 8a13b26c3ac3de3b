/*
 * Stores favourites as a JSON array of {uri, word} objects under one key of the default
 * SharedPreferences. Each static helper reads the whole array, changes it and writes it back, so
 * every change starts from what is saved. The fragment keeps its own parsed copy, reloaded on
 * resume and after a removal, and ListView row positions index that copy. A tap passes all stored
 * uris, with the tapped position, to the hosting activity when it implements Listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The favourites: the words saved from articles (newest first), kept in the default
 * SharedPreferences. A tap opens the list as results at the tapped word; a long press removes
 * the word. The position of a "//bookmarks/N" link is the row shown first.
 */
public class FavoritesFragment extends BaseFragment {

    /**
     * Implemented by the hosting activity; without it a tap does nothing.
     */
    public interface Listener {
        void showWordList(ArrayList<String> uris, int currentIndex);
    }

    static final String PREF_KEY = "favorites";
    private static final String BOOKMARKS_PREFIX = "//bookmarks/";
    /**
     * Row to scroll to on the first resume; -1 or a position out of range scrolls nowhere.
     */
    private static final String ARG_POSITION = "position";

    private ListView listView;
    private TextView emptyView;
    /**
     * Parsed {uri, word} pairs in stored order. The ListView rows are built from this list, so
     * both must be reloaded together.
     */
    private final ArrayList<String[]> favorites = new ArrayList<>();
    /**
     * Set after the first resume, so later resumes keep the user's scroll rather than jumping
     * back.
     */
    private boolean positioned;

    public static FavoritesFragment newInstance(int position) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /** "//bookmarks/3" gives 3; anything else gives -1. */
    public static int parsePosition(String uri) {
        if (uri == null || !uri.startsWith(BOOKMARKS_PREFIX)) {
            return -1;
        }
        try {
            // Trimmed, so "//bookmarks/ 3 " still gives 3. A negative number is returned as it is
            // and rejected only by the range check in onResume.
            return Integer.parseInt(uri.substring(BOOKMARKS_PREFIX.length()).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Each entry is {uri, word}, newest first. */
    public static ArrayList<String[]> getFavorites(Context context) {
        ArrayList<String[]> list = new ArrayList<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sp.getString(PREF_KEY, null);
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing "word" reads as empty, but a missing "uri" throws and empties the
                // whole list.
                list.add(new String[] {o.getString("uri"), o.optString("word", "")});
            }
        } catch (JSONException e) {
            // One malformed entry drops every favourite. The next addFavorite then overwrites the
            // stored value with only the new word.
            list.clear();
        }
        return list;
    }

    public static boolean isFavorite(Context context, String uri) {
        return indexOf(getFavorites(context), uri) != -1;
    }

    /** Adds the word at the top; a uri already saved moves to the top. */
    public static void addFavorite(Context context, String uri, String word) {
        ArrayList<String[]> list = getFavorites(context);
        int i = indexOf(list, uri);
        if (i != -1) {
            list.remove(i);
        }
        // A null word is stored as empty, so f[1] is never null when the rows are built.
        list.add(0, new String[] {uri, word != null ? word : ""});
        save(context, list);
    }

    public static void removeFavorite(Context context, String uri) {
        ArrayList<String[]> list = getFavorites(context);
        int i = indexOf(list, uri);
        if (i != -1) {
            list.remove(i);
            // Saved only when something was removed, so an unknown uri writes nothing.
            save(context, list);
        }
    }

    private static int indexOf(ArrayList<String[]> list, String uri) {
        for (int i = 0; i < list.size(); i++) {
            // Exact, case-sensitive match on the uri only; the same word under two uris is two
            // entries.
            if (list.get(i)[0].equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private static void save(Context context, ArrayList<String[]> list) {
        JSONArray array = new JSONArray();
        try {
            for (String[] f : list) {
                JSONObject o = new JSONObject();
                o.put("uri", f[0]);
                o.put("word", f[1]);
                array.put(o);
            }
        } catch (JSONException e) {
            // On a JSON failure nothing is written and the stored list stays as it was.
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, array.toString()).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.screens_list);
        emptyView = (TextView) view.findViewById(R.id.screens_list_empty);
        emptyView.setText(R.string.screens_favorites_empty);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openFavorite(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the fragment's copy, which must match what the rows show;
                // the list is reread right after.
                removeFavorite(getActivity(), favorites.get(position)[0]);
                Toast.makeText(getActivity(), R.string.screens_favorite_removed, Toast.LENGTH_SHORT).show();
                refreshContent();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        refreshContent();
        // The position of a bookmarks link is shown the first time only.
        if (!positioned) {
            positioned = true;
            int position = getArguments() != null ? getArguments().getInt(ARG_POSITION, -1) : -1;
            if (position >= 0 && position < favorites.size()) {
                listView.setSelection(position);
            }
        }
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyView = null;
        super.onDestroyView();
    }

    /** Reads the favourites again into the list. */
    @Override
    public void refreshContent() {
        super.refreshContent();
        // listView is null before onCreateView and after onDestroyView, and then there is nothing
        // to fill.
        if (listView == null || getActivity() == null) {
            return;
        }
        favorites.clear();
        favorites.addAll(getFavorites(getActivity()));
        ArrayList<String> words = new ArrayList<>();
        for (String[] f : favorites) {
            words.add(f[1]);
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.screens_row_entry,
                R.id.entry_word, words));
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.screens_favorites_title);
        }
    }

    private void openFavorite(int position) {
        if (!(getActivity() instanceof Listener)) {
            return;
        }
        // The full uri list goes with the tapped position, so the results can move through all
        // favourites starting at that word.
        ArrayList<String> uris = new ArrayList<>();
        for (String[] f : favorites) {
            uris.add(f[0]);
        }
        ((Listener) getActivity()).showWordList(uris, position);
    }
}
