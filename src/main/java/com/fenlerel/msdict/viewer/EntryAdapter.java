package com.fenlerel.msdict.viewer;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.manager.DictionaryManager;

/**
 * The word list of one dictionary, filtered by the query: the rows are the entries whose headword
 * starts with the filter (ignoring case; all entries for an empty filter), in index order. Each
 * word row is the uri "&lt;dictionary id&gt;?typ=2&amp;idx=N" and its item id is N. When native
 * ads are on, one ad row (view type 1) follows the word rows, so rows 0 to getIndexCount() - 1
 * are always word rows in ascending idx order.
 */
public class EntryAdapter extends BaseAdapter {

    /** Set by MainActivity; read when the rows are recomputed or the adapter is notified. */
    public static boolean showNativeAds;

    static final int TYPE_WORD = 0;
    static final int TYPE_AD = 1;

    private String dictionary;
    private String filter = "";
    /**
     * Rows 0 to size - 1 show entries start to start + size - 1.
     */
    private int start;
    private int size;
    private boolean adRow;
    /**
     * An entry index (item id), not a row position, so it stays with its word when the filter
     * changes.
     */
    private int selection = -1;
    private int rowOffset;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reads the words of one dictionary through the DictionaryManager. Entries outside the
     * dictionary, and every entry while another dictionary is open in the engine, read as null.
     */
    public static class EntryIndex {
        private final String dictionary;

        EntryIndex(String dictionary) {
            this.dictionary = dictionary;
        }

        public String getWord(int index) {
            DictionaryManager manager = manager();
            if (dictionary == null || index < 0 || !dictionary.equals(manager.getCurrentKey())) {
                return null;
            }
            if (index >= manager.getCount()) {
                return null;
            }
            return manager.getWordAt(index);
        }

        public int size() {
            DictionaryManager manager = manager();
            if (dictionary == null || !dictionary.equals(manager.getCurrentKey())) {
                return 0;
            }
            return manager.getCount();
        }
    }

    /**
     * The manager is created with the application at start (PermissionAwareActivity); the adapter
     * has no context of its own, so it asks for the existing instance.
     */
    static DictionaryManager manager() {
        return DictionaryManager.getInstance(null);
    }

    public static String makeUri(String dictionary, int index) {
        // Example: ("en", 12) gives "en?typ=2&idx=12".
        return dictionary + "?typ=2&idx=" + index;
    }

    /**
     * Shows the word list of the dictionary with this id (null: the dictionary open in the
     * engine). The dictionary is opened in the engine when another one is open.
     */
    public void setDictionary(String id) {
        if (id == null) {
            id = manager().getCurrentKey();
        }
        dictionary = id;
        recompute();
        notifyDataSetChanged();
    }

    public String getDictionary() {
        return dictionary;
    }

    public void setFilter(String query) {
        // A null or blank query shows every entry.
        filter = query == null ? "" : query.trim();
        recompute();
        notifyDataSetChanged();
    }

    public String getFilter() {
        return filter;
    }

    /** Marks the row of entry index (its item id); -1 marks none. */
    public void setSelection(int index) {
        selection = index;
        notifyDataSetChanged();
    }

    /** Re-reads the dictionary (reopening it if the engine moved to another) and its rows. */
    public void reset() {
        if (dictionary == null) {
            dictionary = manager().getCurrentKey();
        }
        recompute();
        notifyDataSetChanged();
    }

    public EntryIndex getIndex() {
        return new EntryIndex(dictionary);
    }

    /** The number of word rows (the rows before any ad row). */
    public int getIndexCount() {
        return size;
    }

    /** Left padding of the word rows in pixels, so the words line up with the search field. */
    public void setRowOffset(int offset) {
        rowOffset = Math.max(0, offset);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Recomputed on every notify, so a change of showNativeAds shows at the next notify. An
        // empty list never gets an ad row.
        adRow = showNativeAds && size > 0;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return size + (adRow ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The ad row and out-of-range positions give null here and -1 as their id.
        if (position < 0 || position >= size) {
            return null;
        }
        return makeUri(dictionary, start + position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= size) {
            return -1;
        }
        return start + position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so the list never hands an ad row's view to a word row or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < size ? TYPE_WORD : TYPE_AD;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only word rows can be tapped; the ad row cannot.
        return position < size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (getItemViewType(position) == TYPE_AD) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.screens_row_entry_ad, parent, false);
            }
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.screens_row_entry, parent, false);
        }
        TextView wordView = (TextView) convertView.findViewById(R.id.entry_word);
        // Row position to entry index, e.g. start 40 and row 2 give entry 42.
        int index = start + position;
        String word = getIndex().getWord(index);
        wordView.setText(word != null ? word : "");
        // The row keeps its own padding unless the search field starts further right.
        wordView.setPadding(Math.max(rowOffset, wordView.getPaddingRight()), wordView.getPaddingTop(),
                wordView.getPaddingRight(), wordView.getPaddingBottom());
        convertView.setActivated(index == selection);
        return convertView;
    }

    /**
     * Finds the rows for the current dictionary and filter. The index is sorted ignoring case, so
     * the words starting with the filter are one run: its start is the first word not below the
     * filter, its end the first word after that which does not start with it.
     */
    private void recompute() {
        start = 0;
        size = 0;
        // With no dictionary, or one not yet open in the engine, the list is empty until the open
        // callback recomputes.
        if (dictionary == null || !ensureOpen()) {
            return;
        }
        EntryIndex index = getIndex();
        int total = index.size();
        if (filter.length() == 0) {
            size = total;
            return;
        }

        // Lower bound: the first word not below the filter, ignoring case. Example: "a", "ab",
        // "abc", "b" with filter "ab" give first = 1.
        int lo = 0;
        int hi = total;
        while (lo < hi) {
            // Unsigned shift, so lo + hi beyond Integer.MAX_VALUE still halves correctly.
            int mid = (lo + hi) >>> 1;
            // A word that reads as null counts as "", which is below any non-empty filter.
            if (wordAt(index, mid).compareToIgnoreCase(filter) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int first = lo;

        // Searches only from first on, where the words starting with the filter form one run. In
        // the example it ends at 3, so start = 1 and size = 2.
        hi = total;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (startsWith(wordAt(index, mid), filter)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        start = first;
        size = lo - first;
    }

    private static String wordAt(EntryIndex index, int i) {
        String word = index.getWord(i);
        return word != null ? word : "";
    }

    private static boolean startsWith(String word, String prefix) {
        return word.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Opens the adapter's dictionary in the engine when another one is open. True when it is the
     * open one afterwards; a dictionary that opens later refreshes the rows then.
     */
    private boolean ensureOpen() {
        DictionaryManager manager = manager();
        if (dictionary.equals(manager.getCurrentKey())) {
            return true;
        }
        Dictionary[] dictionaries = manager.getDictionaries();
        if (dictionaries == null) {
            return false;
        }
        for (int i = 0; i < dictionaries.length; i++) {
            if (dictionary.equals(dictionaries[i].getId())) {
                // The callback may come on any thread, so the work is posted to the main thread.
                // The adapter's fields and notify are used there.
                manager.openAt(i, new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only a dictionary that did open is read again, so a failed
                                // open does not start another.
                                if (dictionary != null && dictionary.equals(manager().getCurrentKey())) {
                                    recompute();
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                // Opens only the first dictionary with a matching id.
                break;
            }
        }
        // True only if the open already finished before openAt returned. Otherwise recompute
        // leaves zero rows until the callback.
        return dictionary.equals(manager.getCurrentKey());
    }
}
