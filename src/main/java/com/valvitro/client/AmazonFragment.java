/*
 * Shows an Amazon search for the current product of its host ProductActivity in a WebView, along
 * with a no-connection message and a filter check box. onCreateView binds the views and installs
 * the link handler, and onViewCreated runs the first update(). update() runs again when the check
 * box is clicked or when the host calls it through StoreFragmentUpdateInterface. Search pages stay
 * in the WebView, while other links go to an outside app, with the tag added to Amazon links.
 */
package com.valvitro.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvitro.model.Product;
import com.valvitro.util.UrlUtil;

public class AmazonFragment extends Fragment implements ProductActivity.StoreFragmentUpdateInterface {
    private WebView             web_view_;
    private TextView            amazon_internet_status_;
    private CheckBox            amazon_only_check_;

    /**
     * Added as "&tag=" to search URLs and to outgoing Amazon links; an empty value turns off both
     * additions.
     */
    private String tag_ = AMAZON_TAG;
    public static final String PREFS_NAME = "AmazonPreferences";
    public static final String TAG_PREFS_NAME = "tag";
    public static final String AMAZON_BASE_URL = "https://www.amazon.com/s/ref=nb_sb_noss?field-keywords=";
    public static final String AMAZON_BASE_URL_WITH_NO_HTTP = "www.amazon.com/s/ref=nb_sb_noss?field-keywords=";
    public static final String AMAZON_TAG = "YOUR_ASSOCIATE_TAG";

    public AmazonFragment() {
        // Required empty public constructor
    }

    public static AmazonFragment newInstance() {
        AmazonFragment fragment = new AmazonFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_amazon, container, false);

        amazon_internet_status_ = (TextView)view.findViewById(R.id.amazon_internet_connection);

        amazon_only_check_ = (CheckBox)view.findViewById(R.id.amazon_only_check);
        // Clicking re-runs update(), so the search reloads with or without the extra emi parameter
        // to match the new checked state.
        amazon_only_check_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update();
            }
        });
       web_view_ = (WebView) view.findViewById(R.id.amazon_webview);
        web_view_.setWebViewClient(new WebViewClient() {
            @Override
            /* launch intent when a product link is clicked */
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try {
                    // The scheme is left out of the match so that http and https search pages both
                    // stay in the WebView; returning false lets the WebView load them itself.
                    if (url.contains(AMAZON_BASE_URL_WITH_NO_HTTP))
                        return false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url.contains("amazon")
                            && !tag_.isEmpty()?url + "&tag=" + tag_:url));

                    startActivity(intent);
                }
                catch( Exception ex ) {
                    // A failed parse or a missing handler app is only logged, and true is still
                    // returned, so the WebView does not load the link either.
                    ex.printStackTrace();
                }
                return true; //do not want the webview to handle url
            }
        });
        web_view_.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        update();
    }

    @Override
    public void update()
    {
        if (!UrlUtil.isNetworkConnected(getActivity())) {
            web_view_.setVisibility(View.INVISIBLE);
            amazon_only_check_.setVisibility(View.INVISIBLE);
            amazon_internet_status_.setVisibility(View.VISIBLE);
            return;
        }
        Log.d("amazon frag","update");
        ProductActivity activity = (ProductActivity)getActivity();
        if (activity == null)
            return;
        Product product = activity.getProduct();
        if (product == null)
            return;
        String product_string = "";

        // The search term is the ASIN when the product has both a UPC and an ASIN, else the UPC,
        // else the keyword query of a keyword product; with none of these the string stays empty
        // and nothing loads.
        if (product.upc != null && !product.upc.isEmpty()) { // product is created through upc
            product_string = product.upc;
            if ((product.asin != null && !product.asin.isEmpty())) // if we found asin, use it
                product_string = product.asin;
        }
        else if (product.is_keyword_query) {
            product_string = product.keyword_query;
        }

        if (product_string.isEmpty())
            return;

        // Uri.encode escapes the term, so "red cup" becomes "red%20cup"; the tag and, when the box
        // is checked, the emi parameter follow as extra query parameters.
        String url = AMAZON_BASE_URL + Uri.encode(product_string);
        if (!tag_.isEmpty())
            url += "&tag=" + tag_;

        if (amazon_only_check_.isChecked())
            url += "&emi=ATVPDKIKX0DER";

        web_view_.setVisibility(View.VISIBLE);
        amazon_only_check_.setVisibility(View.VISIBLE);
        amazon_internet_status_.setVisibility(View.GONE);

        web_view_.loadUrl(url);
    }
}
