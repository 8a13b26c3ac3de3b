/*
 * Keeps the home screen widget showing the day's word. The system's onUpdate and the app's own
 * update call both end in show. show asks WotdProvider for the current date's word, fills one
 * RemoteViews, and sets a tap that starts MainActivity with ACTION_WOTD, then sends those views to
 * every placed widget id.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WotdListener;
import com.fenlerel.msdict.viewer.wotd.WotdProvider;

import java.util.Calendar;

/**
 * The home screen widget: today's word of the day from the current dictionary. Tapping it opens
 * the word of the day screen.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {

    /**
     * Intent action the widget's tap sends to MainActivity.
     */
    static final String ACTION_WOTD = "com.fenlerel.msdict.intent.action.WOTD";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        show(context, appWidgetManager, appWidgetIds);
    }

    /** Shows today's word in every placed widget; does nothing while none is placed. */
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, FeaturedWordsWidget.class));
        // No widget of this provider is on the home screen, so no views are built.
        if (ids == null || ids.length == 0) {
            return;
        }
        show(context, manager, ids);
    }

    private static void show(Context context, AppWidgetManager manager, int[] ids) {
        // A one-slot array lets the anonymous listener hand back the title; it is read right after
        // load returns, so only a title delivered by then is shown.
        final String[] word = new String[1];
        boolean found = WotdProvider.load(new WotdListener() {
            @Override
            public void onWordLoaded(WordOfTheDay wotd) {
                word[0] = wotd.title;
            }

            @Override
            public void onUrlLoaded(String url) {
                // The widget opens the word of the day screen, which finds the article itself.
            }
        }, context, Calendar.getInstance());

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_featured_words);
        // When load returns false, the no-word text is shown and word[0] stays unused.
        if (found) {
            views.setTextViewText(R.id.widget_word,
                    context.getString(R.string.widget_word_of_the_day, word[0]));
        } else {
            views.setTextViewText(R.id.widget_word, context.getString(R.string.widget_no_word));
        }

        Intent intent = new Intent(ACTION_WOTD, null, context, MainActivity.class);
        // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP closes whatever sits
        // above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23; older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        views.setOnClickPendingIntent(R.id.widget_word,
                PendingIntent.getActivity(context, 0, intent, flags));

        manager.updateAppWidget(ids, views);
    }
}

