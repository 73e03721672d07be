/*
 * Base for store tabs that show a store's search results for the current product in a WebView.
 * Each subclass supplies getUrlFromSearchTerm to build the search page address and
 * getBaseUrlWithNoHttp to mark which links may stay inside the WebView. update reads the product
 * from the hosting ProductActivity, chooses a search term and loads the page, or shows the
 * no-connection message when the network is down.
 */
package com.valvitro.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valvitro.model.Product;
import com.valvitro.util.UrlUtil;

public abstract class StoreBaseFragment extends Fragment implements ProductActivity.StoreFragmentUpdateInterface {

    ////////////////////////////////////////////////////////////////////////
    // Fragment get implemented
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_store, container, false);

        web_view_ = (WebView) view.findViewById(R.id.store_webview);
        WebSettings webSettings = web_view_.getSettings();
        // JavaScript and DOM storage are turned on for the store pages loaded here.
        web_view_.getSettings().setJavaScriptEnabled(true);
        web_view_.getSettings().setDomStorageEnabled(true);
        web_view_.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                try {
                    if (url.contains(getBaseUrlWithNoHttp())) {
                        return false;
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(url));
                        // Any other link is handed to an external app through ACTION_VIEW, and
                        // returning true stops the WebView from loading it.
                        startActivity(myIntent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If opening the link throws, the exception is printed and true still keeps the
                // WebView from loading it.
                return true;
            }
        });
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        store_internet_status_ = (TextView) view.findViewById(R.id.store_internet_connection);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The first page loads as soon as the views exist, because update needs web_view_ and the
        // status text set in onCreateView.
        update();
    }

    /**
     * Load the data into WebView.
     */
    @Override
    public void update() {
        if (!UrlUtil.isNetworkConnected(getActivity())) {
            // INVISIBLE keeps the WebView's space in the layout while the no-connection text is
            // shown.
            web_view_.setVisibility(View.INVISIBLE);
            store_internet_status_.setVisibility(View.VISIBLE);

        } else {
            if (isAdded()) {
                // The host must be a ProductActivity; getActivity can be null once the fragment is
                // detached, which is why it is checked.
                ProductActivity activity = (ProductActivity) getActivity();
                if (activity != null) {
                    Product product = activity.getProduct();
                    if (product != null) {
                        // Defaults to "unknown": a UPC product with an empty w_name, or a product
                        // that is neither a UPC nor a keyword query, searches for that word.
                        String search_term = "unknown";
                        if (product.upc != null && !product.upc.isEmpty()) {
                            if (product.w_name != null && !product.w_name.isEmpty()) {
                                search_term = product.w_name;
                            }
                        } else if (product.is_keyword_query) {
                            search_term = product.keyword_query;
                        }

                        if (!search_term.isEmpty()) {
                            url_ = getUrlFromSearchTerm(search_term);
                            // A subclass returns an empty string when it cannot build a URL, and
                            // then the current page and visibility are left as they are.
                            if (!url_.isEmpty()) {
                                web_view_.setVisibility(View.VISIBLE);
                                store_internet_status_.setVisibility(View.GONE);
                                web_view_.loadUrl(url_);
                            }
                        }
                    }
                }
            }
        }
    }

    public abstract String getUrlFromSearchTerm(final String search_term);
    public abstract String getBaseUrlWithNoHttp();

    ////////////////////////////////////////////////////////////////////////
    private WebView web_view_;
    private TextView store_internet_status_;

    private String url_;
}
