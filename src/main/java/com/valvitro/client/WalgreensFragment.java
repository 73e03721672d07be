/*
 * Supplies StoreBaseFragment with a Walgreens search URL and the address prefix whose links stay
 * inside its WebView.
 */
package com.valvitro.client;

import java.net.URLEncoder;

public class WalgreensFragment extends StoreBaseFragment {
    public static WalgreensFragment newInstance() {
        WalgreensFragment wf = new WalgreensFragment();

        return wf;
    }

    @Override
    public String getUrlFromSearchTerm(final String search_term) {
        String url;
        if (!search_term.isEmpty()) {
            try {
                // URLEncoder uses form encoding; example: "paper towels" becomes
                // "Ntt=paper+towels".
                url = "https://www.walgreens.com/search/results.jsp?Ntt=" + URLEncoder.encode(search_term, "UTF-8");
                return url;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty term or an encoding failure returns "", which makes StoreBaseFragment skip
        // loading.
        return "";
    }

    @Override
    public String getBaseUrlWithNoHttp() {
        return "walgreens.com/search/results";
    }
}
