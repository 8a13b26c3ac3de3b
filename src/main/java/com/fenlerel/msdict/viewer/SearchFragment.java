package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The word list of the current dictionary, filtered by the query typed in the search field. A
 * tap on a word opens it through the activity's openUri. Only an active fragment applies the
 * queries it is given; an inactive one keeps the last one until it is made active again.
 */
public class SearchFragment extends BaseFragment {

    private static final String ARG_QUERY = "query";
    private static final String ARG_OFFSET = "offset";
    private static final String STATE_QUERY = "search-query";

    private final EntryAdapter adapter = new EntryAdapter();
    private ListView listView;
    private TextView emptyView;
    /**
     * Never null: a null query is stored as "".
     */
    private String query = "";
    private boolean active;

    /** offset: the left edge of the search field in pixels, where the words start. */
    public static SearchFragment newInstance(String query, int offset) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putInt(ARG_OFFSET, offset);
        fragment.setArguments(args);
        // Set directly as well, so a query given before the fragment is created is applied even
        // then.
        fragment.query = query != null ? query : "";
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            // The saved query wins over the arguments, which keeps a query typed before rotation.
            // The arguments are used only while the field is still empty.
            query = savedInstanceState.getString(STATE_QUERY, query);
        } else if (args != null && args.getString(ARG_QUERY) != null && query.length() == 0) {
            query = args.getString(ARG_QUERY);
        }
        if (args != null) {
            adapter.setRowOffset(args.getInt(ARG_OFFSET, 0));
        }
        // Only when no dictionary is set yet, so an earlier switchDictionary is kept.
        if (adapter.getDictionary() == null) {
            adapter.setDictionary(MSDictApp.getCurrentDictionary(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.screens_list);
        emptyView = (TextView) view.findViewById(R.id.screens_list_empty);
        emptyView.setText(R.string.screens_no_matches);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openEntry(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyQuery();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // Another screen may have opened another dictionary in the engine meanwhile.
        adapter.reset();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, query);
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the views. With the views null, applyQuery skips setSelection while
        // no view exists.
        listView = null;
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSearchEnabled(true);
        }
    }

    public EntryAdapter getEntryAdapter() {
        return adapter;
    }

    /** An active fragment filters its list by each query at once. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            // A query received while inactive is applied now.
            applyQuery();
        }
    }

    public void search(String word) {
        query = word != null ? word : "";
        if (active) {
            applyQuery();
        }
    }

    /** Shows the word list of another dictionary with the same query. */
    public void switchDictionary(String id) {
        // The selection refers to the old dictionary's list, so it is cleared first.
        adapter.setSelection(-1);
        adapter.setDictionary(id);
        // Applied whether or not the fragment is active.
        applyQuery();
    }

    /** Native ad rows follow EntryAdapter.showNativeAds, which the activity has just set. */
    @Override
    public void refreshAds() {
        super.refreshAds();
        adapter.notifyDataSetChanged();
    }

    private void applyQuery() {
        // A repeated query is skipped, so the list does not jump back to the top.
        if (!query.equals(adapter.getFilter())) {
            adapter.setFilter(query);
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    private void openEntry(int position) {
        // Native ad rows and other non-word rows do nothing when tapped.
        if (adapter.getItemViewType(position) != EntryAdapter.TYPE_WORD) {
            return;
        }
        String uri = (String) adapter.getItem(position);
        // The row's item id becomes the adapter's selection.
        adapter.setSelection((int) adapter.getItemId(position));
        if (getActivity() instanceof ArticleFragment.Listener) {
            ((ArticleFragment.Listener) getActivity()).openUri(this, uri);
        }
    }
}
