/*
 * Lists the texts of the DownloadTracker items in a plain ArrayAdapter, reloading them on view
 * creation, on resume and on refreshContent. A tap, or the position argument, hands all the
 * tracker's URLs and the item's index to the host's Listener. List positions must therefore match
 * tracker indexes, which loadItems keeps by adding items in tracker order.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * The recent words screen: the {@link DownloadTracker} items, newest first. Tapping a word opens
 * the recent words as a list of articles at that word. The argument "position" (>= 0) opens that
 * item at once, as the home card's recent words do.
 */
public class RecentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** Implemented by the host activity, which opens the articles. */
    public interface Listener {
        /**
         * resultWords holds every recent URL; currentIndex picks the one shown first.
         */
        void openWordList(ArrayList<String> resultWords, int currentIndex);
    }

    static final String ARG_POSITION = "position";

    private Listener listener;
    private ListView listView;
    private TextView emptyView;
    private ArrayAdapter<String> adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that doesn't implement Listener leaves this null, and taps then do nothing.
        listener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        listView = view.findViewById(R.id.listRecent);
        emptyView = view.findViewById(R.id.textRecentEmpty);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded first, so the position check below runs against the real item count.
        loadItems();

        Bundle args = getArguments();
        final int position = args != null ? args.getInt(ARG_POSITION, -1) : -1;
        if (position >= 0 && position < adapter.getCount()) {
            // Opened only once: coming back to this screen shows the list.
            args.putInt(ARG_POSITION, -1);
            // Posted so the article opens after this view is in place; isAdded skips it if the
            // fragment was removed in between.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        openItem(position);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // Reloaded here too, since the tracker may have changed while another screen was in front.
        loadItems();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // refreshContent can arrive before onCreateView, while adapter is still null.
        if (adapter != null) {
            loadItems();
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.recent_words_title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openItem(position);
    }

    private void loadItems() {
        DownloadTracker tracker = DownloadTracker.getInstance(requireContext());
        // Cleared and rebuilt, so row i is tracker item i; three tracker items give rows 0 to 2.
        adapter.clear();
        for (int i = 0; i < tracker.getCount(); i++) {
            adapter.add(tracker.getItem(i).getText());
        }
        adapter.notifyDataSetChanged();
    }

    private void openItem(int position) {
        DownloadTracker tracker = DownloadTracker.getInstance(requireContext());
        // Checked against the tracker again, as a posted open or a stale row may meet a shorter
        // list; an index out of range does nothing.
        if (listener != null && position >= 0 && position < tracker.getCount()) {
            listener.openWordList(tracker.getUrls(), position);
        }
    }
}
