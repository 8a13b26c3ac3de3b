/*
 * Builds the drawer rows in a fixed order and tracks one highlighted row by its position. Because
 * removing the "Go premium" row shifts every later position, refresh finds the highlighted row
 * again by its DrawerItem id. The item ids are those same DrawerItem ids.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer's rows. "Go premium" is left out once premium or a subscription is held.
 */
public class DrawerAdapter extends BaseAdapter {

    private final MainActivity activity;
    private final List<DrawerItem> items = new ArrayList<>();
    /**
     * A position, not an id, so refresh must translate it; -1 means nothing is highlighted.
     */
    private int selected = -1;

    public DrawerAdapter(MainActivity activity) {
        this.activity = activity;
        buildItems();
    }

    private void buildItems() {
        items.clear();
        items.add(new DrawerItem(DrawerItem.HOME, R.string.drawer_home));
        items.add(new DrawerItem(DrawerItem.DICTIONARY, R.string.drawer_dictionary));
        items.add(new DrawerItem(DrawerItem.SPECIAL_TOPICS, R.string.drawer_special_topics));
        // Checked only when the rows are built, so a later purchase shows only after refresh.
        if (!MSDictApp.isPremium(activity) && !MSDictApp.hasSubscription(activity)) {
            items.add(new DrawerItem(DrawerItem.GO_PREMIUM, R.string.drawer_go_premium));
        }
        items.add(new DrawerItem(DrawerItem.RECENT, R.string.drawer_recent));
        items.add(new DrawerItem(DrawerItem.FAVORITES, R.string.drawer_favorites));
        items.add(new DrawerItem(DrawerItem.WORD_OF_DAY, R.string.drawer_word_of_day));
        items.add(new DrawerItem(DrawerItem.RATE, R.string.drawer_rate));
        items.add(new DrawerItem(DrawerItem.SHARE, R.string.drawer_share));
        items.add(new DrawerItem(DrawerItem.SETTINGS, R.string.drawer_settings));
        items.add(new DrawerItem(DrawerItem.HELP, R.string.drawer_help));
        items.add(new DrawerItem(DrawerItem.ABOUT, R.string.drawer_about));
    }

    /** Rebuilds the rows after the purchase state changed. */
    public void refresh() {
        // Example: with "Go premium" shown, RECENT is at position 4. Once that row is dropped it
        // moves to 3, so id 201 is kept and searched for. An out-of-range position gives -1, which
        // no row matches.
        int selectedId = selected >= 0 && selected < items.size() ? items.get(selected).getId() : -1;
        buildItems();
        // Reset first, so a selected row that no longer exists leaves nothing highlighted.
        selected = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == selectedId) {
                selected = i;
            }
        }
        notifyDataSetChanged();
    }

    /** Marks the row at the position as the current screen. */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Holds because each row's id is its own DrawerItem constant, unchanged by rebuilds.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item, parent, false);
        }
        view.setText(items.get(position).getTitleRes());
        // Bold and activated are set on every call because a recycled view keeps its previous
        // row's state.
        view.setTypeface(null, position == selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setActivated(position == selected);
        return view;
    }
}
