/*
 * Shows dictionary articles one uri at a time and keeps a back stack of uris that survives
 * recreation through the saved-state bundle. loadUri and goBack change that stack. Once a view
 * exists, load resets the screen and enqueues an ArticleCallback with DictionaryManager. Only the
 * callback still held in pending may draw its result, on the main thread, through showArticle or
 * showMessage. showArticle renders the node chain as HTML, keeps the first sound href for the
 * sound button, and reports to a Listener found on the parent fragment or the activity. Link taps
 * in the WebView pass through toLink before reaching openUri.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenlerel.article.ArticleNode;
import com.fenlerel.msdict.AudioPlayback;
import com.fenlerel.msdict.AudioSupport;
import com.fenlerel.msdict.data.audio.url.AudioUrl;
import com.fenlerel.msdict.viewer.manager.DictionaryCallback;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows the article of one uri in a WebView. Every loadUri adds to the fragment's own history,
 * which canGoBack and goBack walk. Links in the article go to the listener's openUri, the sound
 * button plays the article's sound, and the favourite button adds the word to (or removes it from) the favourites.
 */
public class ArticleFragment extends BaseFragment {

    /** What the article reports to its host (the parent fragment if it is one, else the activity). */
    public interface Listener {
        /**
         * fragment is the article whose link was tapped; uri has already had BASE_URL removed by
         * toLink and is never empty.
         */
        void openUri(Fragment fragment, String uri);

        /**
         * Called only from showArticle, after the page is in the WebView; scroll is the
         * reportScroll value current when the result arrives.
         */
        void onArticleLoaded(String uri, String dictionaryName, boolean scroll);
    }

    /** Relative links resolve against this base; stripping it gives the link as written. */
    private static final String BASE_URL = "file:///android_asset/article/";

    /**
     * Bundle key: onSaveInstanceState writes the history under it and onCreate reads it back.
     */
    private static final String STATE_HISTORY = "article-history";

    /**
     * Back stack whose last entry is the current uri (getUri); loadUri never pushes a uri equal to
     * the current top, so no two equal entries sit next to each other.
     */
    private final ArrayList<String> history = new ArrayList<>();
    /**
     * Set by every loadUri and reset to true by goBack, but read only when a result is shown, so a
     * newer call before the result arrives decides what is reported.
     */
    private boolean reportScroll = true;

    private WebView webView;
    private TextView wordView;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button favoriteButton;
    private Button soundButton;

    /**
     * The one request whose results may be shown; ArticleCallback compares itself to it by
     * identity, and it is nulled by a newer load, by cancelPending, or once its result is drawn.
     */
    private ArticleCallback pending;
    /**
     * Set only when an article is shown and cleared at the start of each load; while null the
     * favourite button is disabled and toggleFavorite does nothing.
     */
    private String loadedUri;
    private String loadedWord;
    /**
     * href of the first sound node of the shown article; null or empty hides the sound button.
     */
    private String soundSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved list is used only for an empty history, so entries pushed by loadUri before
        // onCreate are not mixed with the restored ones.
        if (savedInstanceState != null && history.isEmpty()) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(STATE_HISTORY);
            if (saved != null) {
                history.addAll(saved);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_fragment_article, container, false);
        webView = (WebView) view.findViewById(R.id.article_web);
        wordView = (TextView) view.findViewById(R.id.article_word);
        messageView = (TextView) view.findViewById(R.id.article_message);
        progressBar = (ProgressBar) view.findViewById(R.id.article_progress);
        favoriteButton = (Button) view.findViewById(R.id.article_favorite);
        soundButton = (Button) view.findViewById(R.id.article_sound);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onLinkClicked(toLink(url));
                return true;
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(soundSource);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!history.isEmpty()) {
            // A new view shows nothing yet, so the top of the history is loaded here; this covers
            // both a restored history and loadUri calls made while there was no view.
            load(history.get(history.size() - 1));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        updateFavoriteButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole stack is saved, e.g. [a, b, c] comes back as it was, so goBack still reaches b
        // and then a.
        outState.putStringArrayList(STATE_HISTORY, history);
    }

    @Override
    public void onDestroyView() {
        // Dropping pending first makes late results fail the pending check; showArticle and
        // showMessage also refuse to run once webView is null.
        cancelPending();
        if (webView != null) {
            webView.destroy();
        }
        // With webView null, loadUri and goBack only record the uri until onViewCreated loads it
        // again.
        webView = null;
        wordView = null;
        messageView = null;
        progressBar = null;
        favoriteButton = null;
        soundButton = null;
        super.onDestroyView();
    }

    @Override
    protected void updateActionBar() {
        // A page inside another screen leaves the toolbar to that screen.
        if (getParentFragment() == null) {
            super.updateActionBar();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSearchEnabled(true);
            }
        }
    }

    /** Shows the article of uri and adds it to the history. May be called before the view exists. */
    public void loadUri(String uri) {
        loadUri(uri, true);
    }

    /**
     * As loadUri(String); scroll is what onArticleLoaded reports for this load (true lets the
     * activity put the word into the search field).
     */
    void loadUri(String uri, boolean scroll) {
        // A null or empty uri changes nothing: neither the history nor reportScroll.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        reportScroll = scroll;
        // For history [a, b], loadUri(b) reloads b and leaves the history as [a, b], so goBack
        // still leads to a.
        if (history.isEmpty() || !uri.equals(history.get(history.size() - 1))) {
            history.add(uri);
        }
        if (webView != null) {
            load(uri);
        }
    }

    public boolean canGoBack() {
        // At least two entries are needed because goBack must leave a current uri; a single entry
        // gives false.
        return history.size() > 1;
    }

    /** Shows the previous article of the history. */
    public void goBack() {
        if (!canGoBack()) {
            return;
        }
        // The current entry is dropped and the new top is shown; a return always reports scroll as
        // true.
        history.remove(history.size() - 1);
        reportScroll = true;
        if (webView != null) {
            load(history.get(history.size() - 1));
        }
    }

    public String getUri() {
        // null only while nothing has been loaded yet.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /**
     * The parent fragment wins over the activity; null when neither implements Listener, and
     * callers then skip the notification.
     */
    private Listener getListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            return (Listener) parent;
        }
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        return null;
    }

    private void load(String uri) {
        // Replacing pending makes results of the previous request be ignored; clearing the article
        // fields stops the favourite and sound buttons from acting on the old article while the
        // new one loads.
        cancelPending();
        loadedUri = null;
        loadedWord = null;
        soundSource = null;
        soundButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        wordView.setText("");
        updateFavoriteButton();

        Context context = getActivity();
        // Without an activity the screen stays in its loading state and no request is made.
        if (context == null) {
            return;
        }
        pending = new ArticleCallback(uri);
        DictionaryManager.getInstance(context).enqueue(pending);
    }

    /**
     * Forgets the request in flight: its results are then dropped. It is not dequeued, because a
     * request that is already running would hand its late events to the next one.
     */
    private void cancelPending() {
        pending = null;
    }

    /**
     * The WebView hands over links resolved against BASE_URL: that prefix is taken off again, and
     * a scheme-relative link ("//bookmarks/2") comes back without the "file:" it was given.
     */
    static String toLink(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(BASE_URL)) {
            return url.substring(BASE_URL.length());
        }
        if (url.startsWith("file://") && !url.startsWith("file:///")) {
            return url.substring("file:".length());
        }
        return url;
    }

    /** Plays the sound of the article, resolved against the article's address. */
    private void playSound(String link) {
        // link is soundSource, which stays null for an article without a sound, so a click then
        // does nothing.
        if (getActivity() == null || link == null) {
            return;
        }
        DictionaryManager manager = DictionaryManager.getInstance(getActivity());
        // As on the home card: while the dictionary needs an upgrade, sounds are for premium.
        if (manager.needsUpgrade() && !MSDictApp.isPremium(getActivity())
                && !MSDictApp.hasSubscription(getActivity())) {
            // The premium prompt appears only in MainActivity; under another host the click simply
            // does nothing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Article_Audio");
            }
            return;
        }
        // The current uri is the base against which the sound link is resolved; with an empty
        // history null is passed as the base.
        String base = getUri();
        AudioUrl sound = AudioUrl.resolve(base != null ? AudioUrl.parse(base) : null, link);
        // Each click enqueues a new SoundCallback with its own player built on the sound button
        // and progress bar.
        manager.enqueue(new SoundCallback(sound.toString(),
                AudioPlayback.create(getActivity(), soundButton, progressBar)));
    }

    private void onLinkClicked(String link) {
        Listener listener = getListener();
        // Links that toLink turned into null or that are empty are not reported.
        if (listener != null && !TextUtils.isEmpty(link)) {
            listener.openUri(this, link);
        }
    }

    private void showArticle(String uri, String word, ArticleNode node, String dictionary) {
        // Results for a uri that is no longer the top of the history, or arriving after the view
        // is gone, are dropped.
        if (webView == null || !uri.equals(getUri())) {
            return;
        }
        // Clearing pending means a second delivery from the same callback no longer passes its
        // identity check.
        pending = null;
        loadedUri = uri;
        loadedWord = word;
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        wordView.setText(word);

        StringBuilder body = new StringBuilder();
        // The article is the node and the nodes after it; a sound among them gets the button.
        for (ArticleNode n = node; n != null; n = n.getNext()) {
            body.append(n.toString());
            // soundSource was nulled in load, so the first sound node in the chain wins.
            if (n.getType() == ArticleNode.TYPE_SOUND && soundSource == null) {
                soundSource = n.getStringAttribute(ArticleNode.ATTR_HREF);
            }
        }
        soundButton.setVisibility(TextUtils.isEmpty(soundSource) ? View.GONE : View.VISIBLE);
        String html = "<html><head><meta charset=\"utf-8\"/>"
                + "<style>body{font-family:sans-serif;margin:8px;}</style></head><body>"
                + body + "</body></html>";
        // BASE_URL is the base so that relative links in the article resolve under it, where
        // toLink can strip it off again.
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
        updateFavoriteButton();

        Listener listener = getListener();
        if (listener != null) {
            listener.onArticleLoaded(uri, dictionary, reportScroll);
        }
    }

    private void showMessage(String uri, String message) {
        if (webView == null || !uri.equals(getUri())) {
            return;
        }
        pending = null;
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // A blank page replaces the previous article; loadedUri is still null from load, so the
        // favourite button stays disabled.
        webView.loadDataWithBaseURL(BASE_URL, "<html><body></body></html>", "text/html", "utf-8", null);
        updateFavoriteButton();
    }

    private void toggleFavorite() {
        Context context = getActivity();
        if (context == null || loadedUri == null) {
            return;
        }
        // The favourite state is read fresh from FavoritesFragment on each tap, then flipped.
        if (FavoritesFragment.isFavorite(context, loadedUri)) {
            FavoritesFragment.removeFavorite(context, loadedUri);
            Toast.makeText(context, R.string.screens_favorite_removed, Toast.LENGTH_SHORT).show();
        } else {
            FavoritesFragment.addFavorite(context, loadedUri, loadedWord);
            Toast.makeText(context, R.string.screens_favorite_added, Toast.LENGTH_SHORT).show();
        }
        updateFavoriteButton();
    }

    private void updateFavoriteButton() {
        // Called from onResume, load, showArticle and showMessage; it is skipped when there is no
        // view or no activity.
        if (favoriteButton == null || getActivity() == null) {
            return;
        }
        favoriteButton.setEnabled(loadedUri != null);
        // The "remove" label appears only when an article is loaded and is already a favourite.
        boolean favorite = loadedUri != null && FavoritesFragment.isFavorite(getActivity(), loadedUri);
        favoriteButton.setText(favorite ? R.string.screens_favorite_remove : R.string.screens_favorite_add);
    }

    /** Plays the sound that the lookup of a sound address delivers. */
    private class SoundCallback extends DictionaryCallback {
        private final AudioPlayback.Player player;

        SoundCallback(String url, AudioPlayback.Player player) {
            super(url);
            this.player = player;
        }

        @Override
        public void onSound(String soundSource, int soundType, InputStream soundStream) {
            // The activity can be gone by the time the sound arrives; play is still attempted, but
            // the toast needs a context.
            Context context = getContext();
            if (!AudioSupport.play(context, soundType, soundStream, player) && context != null) {
                showToast(context, R.string.msg_unsupported_file_format);
            }
        }

        @Override
        public void onNotFound(String query) {
            // No sound is coming, so the player is told it has finished.
            player.onFinished();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            player.onFinished();
        }

        @Override
        protected Context getContext() {
            // null once the fragment is detached.
            return ArticleFragment.this.getActivity();
        }
    }

    private static void showToast(final Context context, final int text) {
        // Posted to the main looper so it can be called from whatever thread delivers the sound.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Loads one uri; results that arrive after the fragment moved on are dropped. */
    private class ArticleCallback extends DictionaryCallback {
        private final String uri;
        /**
         * Bound to the main looper when the callback is created, so posted results run on the UI
         * thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        ArticleCallback(String uri) {
            super(uri);
            this.uri = uri;
        }

        @Override
        public void onResult(final String query, final ArticleNode node, final String dictionary) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Only the latest request draws; a result for an older or cancelled request is
                    // discarded.
                    if (pending == ArticleCallback.this) {
                        showArticle(uri, query, node, dictionary);
                    }
                }
            });
        }

        @Override
        public void onNotFound(String query) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // isAdded is needed because getString only works while the fragment is
                    // attached.
                    if (pending == ArticleCallback.this && isAdded()) {
                        showMessage(uri, getString(R.string.screens_article_not_found));
                    }
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (pending == ArticleCallback.this && isAdded()) {
                        showMessage(uri, getString(R.string.screens_article_error));
                    }
                }
            });
        }

        @Override
        protected Context getContext() {
            return ArticleFragment.this.getActivity();
        }

        private void runOnMain(Runnable r) {
            // On the main thread already, the result is handled at once instead of being posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                handler.post(r);
            }
        }
    }
}
