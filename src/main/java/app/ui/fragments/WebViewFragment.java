/*
 * Shows a web page in a WebView, with a title and URL passed through the arguments. onViewCreated
 * sets the title, shows a progress indicator, configures the WebView and loads the page, keeping
 * every followed link inside the view. The indicator is the host's own when the host is
 * ProMainActivity and the layout's bar otherwise; it hides when loading nears the end or the page
 * finishes. Back and forward buttons move through the WebView history, and an options menu item
 * clears web storage and reloads.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;

/**
 * Html document fragment.
 */

public class WebViewFragment extends Fragment {

    public WebView webView;
    public ProgressBar progressBar;
    public String title;
    public String url;

    public WebViewFragment() {}

    /**
     * Creates fragment instance.
     *
     * @param htmlDocTitle Html document title
     * @param htmlDocURL Html document URL
     * @return Fragment instance
     */
    public static WebViewFragment newInstance(String htmlDocTitle, String htmlDocURL) {

        // Both strings are put as Serializable and read back with getString in onViewCreated.
        WebViewFragment htmlFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("title", htmlDocTitle);
        args.putSerializable("url", htmlDocURL);
        htmlFragment.setArguments(args);
        return htmlFragment;
    }

    public static ProgressBar getProgressBar(WebViewFragment fragment) {

        return fragment.progressBar;
    }

    @Override
    public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the items of webview_menu in the toolbar.
        menu.clear();
        inflater.inflate(R.menu.webview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item) {

        int id = item.getItemId();
        // Clear-cache item: deletes all WebStorage data and reloads, then after 1000 ms shows a
        // green confirmation for 2000 ms if the host is ProMainActivity. If anything throws, the
        // page still reloads and a yellow warning is shown instead.
        if (id == R.id.clear_cache) {

            try {

                WebStorage.getInstance().deleteAllData();
                webView.reload();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() != null &&
                                getActivity() instanceof ProMainActivity) {

                            ((ProMainActivity)getActivity()).showTopMessage(R.string.cache_removed, R.color.green_message, 2000);
                        }
                    }
                }, 1000);
            } catch (Exception e) {

                webView.reload();
                if (getActivity() != null &&
                        getActivity() instanceof ProMainActivity) {

                    ((ProMainActivity)getActivity()).showTopMessage(R.string.cache_failed_to_remove, R.color.yellow_message, 2000);
                }
            }

            // Returning true marks the item handled; other items go to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null && !getArguments().isEmpty()) {

            title = getArguments().getString("title");
            url = getArguments().getString("url");
        }

        if (!TextUtils.isEmpty(title) && getActivity() != null) {

            getActivity().setTitle(title);
        }

        // An empty url falls back to the portal home page; the main screen shows an error message
        // for 6000 ms.
        if (TextUtils.isEmpty(url)) {

            url = "https://chef-portal.example/home";
            if (getActivity() instanceof ProMainActivity)
                ((ProMainActivity)getActivity()).showTopMessage(R.string.error, R.color.red_message, 6000);
        }

        // A ProMainActivity host shows its own bar; any other host uses the fragment's bar when
        // the layout has one.
        if (getActivity() instanceof ProMainActivity) {

            ((ProMainActivity)getActivity()).showProgressBar(true);
        } else {

            progressBar = view.findViewById(R.id.progress_bar_webview);
            if (progressBar != null) {

                progressBar.setVisibility(View.VISIBLE);
            }
        }

        webView = view.findViewById(R.id.web_view);

        // Hardware layer from API 19 on, software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {

            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Default caching, plus DOM storage for pages that use local or session storage.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);

        // Text autosizing with zoom support from API 19, narrow columns below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            webView.getSettings().setSupportZoom(true);
        } else {

            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }

        // Wide viewport with pinch zoom but no on-screen zoom buttons; file URLs get no universal
        // access, and JavaScript is on.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // From API 21, a secure page never loads insecure subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Everything below needs arguments: with none, no client is set, nothing is loaded and the
        // back and next buttons get no listeners.
        if (getArguments() != null && !getArguments().isEmpty()) {

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged (WebView view, int progress) {

                    // Progress runs from 0 to 100. The indicator hides at 99 or above, and
                    // onPageFinished hides it too, whichever comes first.
                    if (progress >= 99) {

                        if (getActivity() instanceof ProMainActivity) {

                            ((ProMainActivity)getActivity()).showProgressBar(false);
                        } else if (getProgressBar(WebViewFragment.this) != null) {

                            getProgressBar(WebViewFragment.this).setVisibility(View.GONE);
                        }
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished (WebView view, String url) {

                    if (getActivity() instanceof ProMainActivity) {

                        ((ProMainActivity)getActivity()).showProgressBar(false);
                    } else if (getProgressBar(WebViewFragment.this) != null) {

                        getProgressBar(WebViewFragment.this).setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {

                    // Every link is loaded in this WebView and true is returned, so no other app
                    // is asked to open it.
                    view.loadUrl(url);
                    return true;
                }
            });

            webView.loadUrl(url);
            view.findViewById(R.id.web_back).setOnClickListener((button) -> goBack(button));
            view.findViewById(R.id.web_next).setOnClickListener((button) -> goForward(button));
        }
    }

    /**
     * Both navigation handlers do nothing when there is no history in that direction.
     */
    private void goBack(View button) {

        if (webView.canGoBack()) {

            webView.goBack();
        }
    }

    private void goForward(View button) {

        if (webView.canGoForward()) {

            webView.goForward();
        }
    }
}
