package com.valvitro.client;

import android.net.Uri;

public class CostcoFragment extends StoreBaseFragment {
    public static CostcoFragment newInstance() {
        CostcoFragment fragment = new CostcoFragment();
        return fragment;
    }

    public CostcoFragment() {
        // Required empty public constructor
    }

    @Override
    public String getUrlFromSearchTerm( String product_string)
    {
        if (!product_string.isEmpty()) {
            try {
                // Each run of spaces and commas becomes one "+", and the rest is URL-encoded. For
                // example, "red, cup" becomes "red+cup".
                return "https://www.costco.com/CatalogSearch" + "?dept=All&keyword=" + Uri.encode(product_string.replaceAll("[ ,]+", "+"), "+");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The empty string means there is no URL, both for an empty term and on failure.
        return "";
    }

    @Override
    public String getBaseUrlWithNoHttp() { return "costco.com/CatalogSearch"; }
}
