package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;

import java.util.ArrayList;

/**
 * Pages through a list of uris with previous and next buttons, showing each as an article in a
 * child ArticleFragment, with a native ad below. The article's events go on to the listener;
 * every page the user turns to also asks the listener for an article popup.
 */
public class SearchResultsFragment extends BaseFragment implements ArticleFragment.Listener {

    public interface Listener extends ArticleFragment.Listener {
        void onArticlePopup(String uri);
    }

    private static final String ARG_URIS = "uris";
    private static final String ARG_CURRENT = "current";
    private static final String ARG_FROM_SEARCH = "from-search";
    private static final String STATE_CURRENT = "results-current";
    private static final String TAG_ARTICLE = "results-article";

    private ArrayList<String> uris = new ArrayList<>();
    private int current;
    private boolean fromSearch;
    private boolean firstLoad = true;

    private Listener listener;
    private SmartNativeAd.SmartNativeAdListener nativeAdListener;
    private boolean adRequested;

    private SmartNativeAd nativeAd;
    private Button previousButton;
    private Button nextButton;
    private TextView positionView;

    public static SearchResultsFragment newInstance(ArrayList<String> uris, int current) {
        return newInstance(null, uris, current);
    }

    /**
     * source: the fragment the list was opened from. A list opened from the word list leaves the
     * search field alone for its first article; other lists put the word in it.
     */
    public static SearchResultsFragment newInstance(Fragment source, ArrayList<String> uris, int current) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_URIS, uris != null ? uris : new ArrayList<String>());
        args.putInt(ARG_CURRENT, current);
        args.putBoolean(ARG_FROM_SEARCH, source instanceof SearchFragment);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The native ad reports to this listener. The ad is requested once per view, when the first
     * listener arrives; setting the listener again only replaces it.
     */
    public void setNativeAdListener(SmartNativeAd.SmartNativeAdListener listener) {
        nativeAdListener = listener;
        startNativeAd();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity sets itself in onAttachFragment; a host that does not still gets events.
        if (listener == null && context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> list = args.getStringArrayList(ARG_URIS);
            if (list != null) {
                uris = list;
            }
            current = args.getInt(ARG_CURRENT, 0);
            fromSearch = args.getBoolean(ARG_FROM_SEARCH, false);
        }
        if (savedInstanceState != null) {
            current = savedInstanceState.getInt(STATE_CURRENT, current);
            firstLoad = false;
        }
        current = Math.max(0, Math.min(current, uris.size() - 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_fragment_results, container, false);
        nativeAd = (SmartNativeAd) view.findViewById(R.id.results_native_ad);
        previousButton = (Button) view.findViewById(R.id.results_previous);
        nextButton = (Button) view.findViewById(R.id.results_next);
        positionView = (TextView) view.findViewById(R.id.results_position);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(current - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(current + 1);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArticleFragment article = getArticle();
        if (article == null) {
            article = new ArticleFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.results_article, article, TAG_ARTICLE)
                    .commitNow();
        }
        if (!uris.isEmpty() && !uris.get(current).equals(article.getUri())) {
            // Opened from the word list, the first article leaves the search field as typed.
            article.loadUri(uris.get(current), !(firstLoad && fromSearch));
        }
        firstLoad = false;
        updatePager();
        adRequested = false;
        startNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT, current);
    }

    @Override
    public void onDestroyView() {
        if (nativeAd != null) {
            nativeAd.setSmartNativeAdListener(null);
            nativeAd.destroy();
        }
        nativeAd = null;
        previousButton = null;
        nextButton = null;
        positionView = null;
        super.onDestroyView();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSearchEnabled(true);
        }
    }

    /** Turns to page position, as the buttons do. */
    public void showPage(int position) {
        if (position < 0 || position >= uris.size() || position == current) {
            return;
        }
        current = position;
        ArticleFragment article = getArticle();
        if (article != null) {
            article.loadUri(uris.get(current), true);
        }
        updatePager();
        if (listener != null) {
            listener.onArticlePopup(uris.get(current));
        }
    }

    @Override
    public void openUri(Fragment fragment, String uri) {
        if (listener != null) {
            listener.openUri(fragment, uri);
        }
    }

    @Override
    public void onArticleLoaded(String uri, String dictionaryName, boolean scroll) {
        if (listener != null) {
            listener.onArticleLoaded(uri, dictionaryName, scroll);
        }
    }

    private ArticleFragment getArticle() {
        if (!isAdded()) {
            return null;
        }
        return (ArticleFragment) getChildFragmentManager().findFragmentByTag(TAG_ARTICLE);
    }

    private void updatePager() {
        if (positionView == null) {
            return;
        }
        int count = uris.size();
        positionView.setText(getString(R.string.screens_results_position, count == 0 ? 0 : current + 1, count));
        previousButton.setEnabled(current > 0);
        nextButton.setEnabled(current < count - 1);
    }

    private void startNativeAd() {
        if (nativeAd == null || nativeAdListener == null) {
            return;
        }
        nativeAd.setSmartNativeAdListener(nativeAdListener);
        if (!adRequested) {
            adRequested = true;
            nativeAd.refreshAd(getActivity());
        }
    }
}
