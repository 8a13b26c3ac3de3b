/*
 * Pairs a drawer row's numeric id with the string resource of its title. DrawerAdapter uses the id
 * as the row's item id and to find the selected row again after a rebuild.
 */
package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer: the id that MainActivity.onItemClick acts on, and its title.
 */
public class DrawerItem {
    public static final int HOME = 100;
    public static final int DICTIONARY = 101;
    public static final int SPECIAL_TOPICS = 102;
    public static final int GO_PREMIUM = 104;
    public static final int RECENT = 201;
    public static final int FAVORITES = 202;
    public static final int WORD_OF_DAY = 301;
    public static final int RATE = 401;
    public static final int SHARE = 402;
    public static final int SETTINGS = 501;
    public static final int HELP = 502;
    public static final int ABOUT = 503;

    /**
     * Distinct per row constant.
     */
    private final int id;
    private final int titleRes;

    public DrawerItem(int id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
