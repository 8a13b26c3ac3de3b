/*
 * Shows the word of the day for one date with its dictionary article, and moves the date a day
 * back or forward without going past the present. The date is held in dateMillis. showDay redraws
 * everything for that date, asks WotdProvider for the word and, once the word's address arrives,
 * queues an ArticleCallback with DictionaryManager. If the dictionaries are not yet available, the
 * fragment registers with MainActivity and redraws in onFinished. Only the newest ArticleCallback
 * may touch the views: cancelArticle dequeues the old one, and results are posted to the main
 * thread and dropped unless they come from the current request.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.article.ArticleNode;
import com.fenlerel.msdict.viewer.manager.DictionaryCallback;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WotdListener;
import com.fenlerel.msdict.viewer.wotd.WotdProvider;
import com.fenlerel.msdict.viewer.wotd.WotdState;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The word of the day screen: the word of one date with its article, and buttons to go to the
 * day before or after (not past today). Tapping the word or the article opens the article.
 */
public class WordOfDayFragment extends BaseFragment implements View.OnClickListener,
        DictionaryManager.Callback {

    /**
     * One key serves both the newInstance argument and the saved instance state, so a date
     * restored after recreation takes precedence over the date the fragment was created with.
     */
    private static final String ARG_DATE_MILLIS = "date-millis";

    /**
     * The shown date as epoch milliseconds, with its time of day kept; shiftDay moves it by
     * calendar days in the default time zone.
     */
    private long dateMillis;
    /**
     * Address of the current word as reported through onUrlLoaded; it is null until then, and
     * while it is null taps on the title or article do nothing.
     */
    private String wordUrl;
    /**
     * The article request in flight, or null; ArticleCallback.post compares itself with this field
     * to drop results of a replaced request.
     */
    private ArticleCallback articleCallback;
    /**
     * ArticleCallback posts its view updates through this handler, so setText and setVisibility
     * run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView dateView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView articleView;
    private ProgressBar progress;
    private Button prevButton;
    private Button nextButton;

    public static WordOfDayFragment newInstance(long millis) {
        WordOfDayFragment fragment = new WordOfDayFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE_MILLIS, millis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precedence is saved state, then arguments, then the clock; after a rotation on a day the
        // user stepped back to, the saved day is kept rather than the argument.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_DATE_MILLIS)) {
            dateMillis = savedInstanceState.getLong(ARG_DATE_MILLIS);
        } else if (getArguments() != null && getArguments().containsKey(ARG_DATE_MILLIS)) {
            dateMillis = getArguments().getLong(ARG_DATE_MILLIS);
        } else {
            dateMillis = System.currentTimeMillis();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_of_day, container, false);
        dateView = view.findViewById(R.id.textWordOfDayDate);
        titleView = view.findViewById(R.id.textWordOfDayTitle);
        subtitleView = view.findViewById(R.id.textWordOfDaySubtitle);
        articleView = view.findViewById(R.id.textWordOfDayArticle);
        progress = view.findViewById(R.id.progressWordOfDay);
        prevButton = view.findViewById(R.id.buttonWordOfDayPrev);
        nextButton = view.findViewById(R.id.buttonWordOfDayNext);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        articleView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the engine is already available the day is drawn at once; otherwise only the date
        // and a loading text are shown.
        if (DictionaryManager.getInstance(getActivity()).isAvailable()) {
            showDay();
        } else {
            // Shown once the dictionaries have loaded (onFinished).
            showDate();
            articleView.setText(R.string.wotd_loading);
            // Only MainActivity is asked for the callback; under any other host nothing here
            // registers for onFinished.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setDictCallback(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The current date, which shiftDay may have moved, is saved so onCreate restores it before
        // the arguments.
        outState.putLong(ARG_DATE_MILLIS, dateMillis);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Dequeuing and clearing articleCallback means any result already posted fails the guard
        // in ArticleCallback.post and is dropped.
        cancelArticle();
        super.onDestroyView();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // titleView is set in onCreateView, so this skips the redraw when the views do not exist
        // yet.
        if (titleView != null) {
            showDay();
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wotd_title);
        }
    }

    @Override
    public void onFinished() {
        // The callback can arrive after the fragment was removed or its views were never made, so
        // both are checked before drawing.
        if (isAdded() && titleView != null) {
            showDay();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == prevButton) {
            shiftDay(-1);
        } else if (view == nextButton) {
            shiftDay(1);
        } else if ((view == titleView || view == articleView) && wordUrl != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openUri(this, wordUrl);
            }
        }
    }

    private void shiftDay(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        cal.add(Calendar.DAY_OF_MONTH, days);
        // Example: with dateMillis at yesterday 09:00 and the clock at today 10:00, +1 gives today
        // 09:00 and is accepted, while a further +1 to tomorrow 09:00 is rejected and the date
        // stays.
        if (cal.getTimeInMillis() > System.currentTimeMillis()) {
            return;
        }
        // Another day starts from its own entry.
        WotdState.counter = 0;
        dateMillis = cal.getTimeInMillis();
        showDay();
    }

    private void showDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        // Formatted with the default locale's date style.
        dateView.setText(SimpleDateFormat.getDateInstance().format(cal.getTime()));

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(dateMillis);
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Applies the same rule as shiftDay, so "next" is disabled exactly when the day after the
        // shown one would lie later than now.
        nextButton.setEnabled(!next.after(Calendar.getInstance()));
    }

    private void showDay() {
        // The previous request is cancelled first so that its article cannot overwrite the newly
        // chosen day, and the old address and texts are cleared.
        cancelArticle();
        wordUrl = null;
        showDate();
        titleView.setText("");
        subtitleView.setText("");
        articleView.setText("");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        // load reports whether a word exists for the date; the listener fills the title and
        // subtitle and, when the address comes, starts the article lookup.
        boolean found = WotdProvider.load(new WotdListener() {
            @Override
            public void onWordLoaded(WordOfTheDay wotd) {
                titleView.setText(wotd.title);
                // The subtitle is the label, a space, then the description.
                subtitleView.setText(wotd.label + " " + wotd.description);
            }

            @Override
            public void onUrlLoaded(String url) {
                wordUrl = url;
                loadArticle(url);
            }
        }, getActivity(), cal);

        if (!found) {
            articleView.setText(R.string.wotd_no_word);
        }
    }

    private void loadArticle(String url) {
        // The spinner stays until ArticleCallback.onFinished hides it or cancelArticle runs.
        progress.setVisibility(View.VISIBLE);
        // Replacing the field turns every later post of the previous callback into a no-op.
        articleCallback = new ArticleCallback(url);
        DictionaryManager.getInstance(getActivity()).enqueue(articleCallback);
    }

    private void cancelArticle() {
        if (articleCallback != null) {
            DictionaryManager.getInstance(getActivity()).dequeue(articleCallback);
            articleCallback = null;
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /** Shows the article of the word; results of a request that was replaced are dropped. */
    private class ArticleCallback extends DictionaryCallback {

        ArticleCallback(String url) {
            super(url);
        }

        @Override
        public void onResult(String query, ArticleNode node, String dictionary) {
            // The article is the node and the nodes after it.
            StringBuilder body = new StringBuilder();
            // The HTML is built on the calling thread; only setText is posted to the main thread.
            for (ArticleNode n = node; n != null; n = n.getNext()) {
                body.append(n.toString());
            }
            final String html = body.toString();
            post(new Runnable() {
                @Override
                public void run() {
                    articleView.setText(Html.fromHtml(html));
                }
            });
        }

        @Override
        public void onNotFound(String query) {
            post(new Runnable() {
                @Override
                public void run() {
                    articleView.setText(R.string.wotd_article_not_found);
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            post(new Runnable() {
                @Override
                public void run() {
                    articleView.setText(R.string.wotd_article_not_found);
                }
            });
        }

        @Override
        public void onFinished() {
            super.onFinished();
            post(new Runnable() {
                @Override
                public void run() {
                    // Hidden only while this is still the current request; a newer request keeps
                    // its own spinner visible.
                    progress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected Context getContext() {
            // getActivity returns null once the fragment is detached.
            return WordOfDayFragment.this.getActivity();
        }

        private void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the update if a newer request replaced this one, or if the fragment is
                    // no longer added.
                    if (articleCallback == ArticleCallback.this && isAdded() && articleView != null) {
                        r.run();
                    }
                }
            });
        }
    }
}
