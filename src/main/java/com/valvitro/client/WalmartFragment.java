/*
 * Shows a store's search results for the current product in a WebView, with a checkbox that
 * narrows them to items the store sells itself. update builds the search URL from the product and
 * the checkbox state, and clicking the checkbox calls update again to reload. Links inside the
 * search path stay in the WebView; any other link opens in an external app, with store links
 * prefixed by WALMART_ASSOCIATE_LINK.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvitro.model.Product;
import com.valvitro.util.UrlUtil;

public class WalmartFragment extends Fragment implements ProductActivity.StoreFragmentUpdateInterface {
    public static final String WALMART_ASSOCIATE_LINK = "http://goto.walmart.com/c/YOUR_AFFILIATE_ID/YOUR_AD_ID/YOUR_CAMPAIGN_ID?veh=aff&sourceid=imp_000011112222333344&u=";
    public static final String WALMART_BASE_URL_WITH_NO_HTTP = "www.walmart.com/search/";

    public static WalmartFragment newInstance() {
        WalmartFragment wf = new WalmartFragment();
        return wf;
    }

    ////////////////////////////////////////////////////////////////////////
    // Fragment get implemented
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_walmart, container, false);

        web_view_ = (WebView) view.findViewById(R.id.walmart_webview);
        web_view_.getSettings().setJavaScriptEnabled(true);
        web_view_.getSettings().setDomStorageEnabled(true);
        web_view_.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                try {
                    // Only links containing the search path without a scheme stay in the WebView,
                    // so product pages and other addresses leave it.
                    if (url.contains(WALMART_BASE_URL_WITH_NO_HTTP)) {
                        return false;
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        String open_url = url;
                        // Links that mention the store get WALMART_ASSOCIATE_LINK in front; any
                        // other address opens unchanged.
                        if (open_url.contains("walmart")) {
                            open_url = WALMART_ASSOCIATE_LINK + open_url;
                        }
                        myIntent.setData(Uri.parse(open_url));
                        startActivity(myIntent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If starting the external app throws, the exception is printed and true still
                // keeps the WebView from loading the link.
                return true;
            }
        });

        walmart_internet_status_ = (TextView) view.findViewById(R.id.walmart_internet_connection);

        walmart_only_check_ = (CheckBox) view.findViewById(R.id.walmart_only_check);
        walmart_only_check_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each click reloads the search with or without the filter, according to the new
                // checked state.
                update();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        update();
    }

    /**
     * Load the data into WebView.
     */
    @Override
    public void update() {

        if (!UrlUtil.isNetworkConnected(getActivity())) {
            web_view_.setVisibility(View.INVISIBLE);
            walmart_internet_status_.setVisibility(View.VISIBLE);
            // The checkbox is hidden offline because toggling it would have no page to reload.
            walmart_only_check_.setVisibility(View.INVISIBLE);

        } else {
            if (isAdded()) {
                ProductActivity activity = (ProductActivity) getActivity();
                if (activity != null) {
                    Product product = activity.getProduct();
                    String search_term = "";
                    if (product != null) {
                        if (product.upc != null && !product.upc.isEmpty()) {
                            // A UPC product is searched by its numeric w_id; example: a w_id of 0
                            // gives the non-empty term "0", so a search still loads.
                            search_term = Integer.toString(product.w_id);
                        } else if (product.is_keyword_query) {
                            search_term = product.keyword_query;
                        }

                        if (!search_term.isEmpty()) {
                            url_ = "https://www.walmart.com/search/?query=" + Uri.encode(search_term);
                            if (walmart_only_check_.isChecked()) {
                                // Adds the retailer filter to the URL; with the box unticked the
                                // plain search is loaded.
                                url_ += "&facet=retailer%3AWalmart.com";
                            }
                            web_view_.setVisibility(View.VISIBLE);
                            walmart_only_check_.setVisibility(View.VISIBLE);
                            walmart_internet_status_.setVisibility(View.GONE);
                            web_view_.loadUrl(url_);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private WebView web_view_;
    private TextView walmart_internet_status_;
    private CheckBox walmart_only_check_;

    private String url_;
}
