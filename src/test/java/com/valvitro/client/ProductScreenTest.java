/*
 * Robolectric tests of ProductActivity, opened from the start screen by keywords or by a scanned
 * UPC. They check each tab's loaded URL, the history entry and the server's lookup counts, and the
 * checkboxes that add a store filter. They also check which tapped links a page keeps and which it
 * hands to ACTION_VIEW, the Target warning and its saved preference, and the tabs with no network.
 * Every tab is reached through AppStart.webView, which shows the page first so its fragment
 * exists.
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.valvitro.model.Product;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The product screen's UPC lookups and its store tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProductScreenTest {
    /**
     * Tab positions in pager order. The fifth tab, position 4, has no constant, and its URLs below
     * go to Walgreens.
     */
    static final int AMAZON = 0, WALMART = 1, TARGET = 2, COSTCO = 3;
    @Rule
    public TestProductServer server = new TestProductServer();
    private MainActivity main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ProductActivity searchKeywords(String keywords) {
        AppStart.typeKeywords(main, keywords);
        return AppStart.openProductScreen(main);
    }

    private ProductActivity scanUpc(String upc) {
        AppStart.scan(main, upc);
        return AppStart.openProductScreen(main);
    }

    /** The link that the tab's page hands outside when it is tapped, or null when the page keeps it. */
    private static String tapLink(ProductActivity product, int tab, String url) {
        // Showing the tab first creates the fragment whose WebView and client are used.
        WebView web = AppStart.webView(product, tab);
        // The page's WebViewClient is called directly, as if the page followed the link. False
        // means the page loads the link itself, and true means the activity started an ACTION_VIEW
        // intent.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
            return null;
        Intent view = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void newUpcIsLookedUpOnceAndTabsSearchItsDetails() {
        ProductActivity product = scanUpc(TestProductServer.UPC);
        // Each store searches a different detail: Amazon the ASIN, Walmart the w_id, Target the
        // UPC, Costco the name without punctuation ("Paper Towels, 6 Rolls" gives
        // "Paper+Towels+6+Rolls"), and Walgreens the form-encoded name with the comma as %2C.
        assertEquals(Arrays.asList(
                "https://www.amazon.com/s/ref=nb_sb_noss?field-keywords=B00STUB001&tag=YOUR_ASSOCIATE_TAG",
                "https://www.walmart.com/search/?query=10450114",
                "https://www.target.com/s/" + TestProductServer.UPC,
                "https://www.costco.com/CatalogSearch?dept=All&keyword=Paper+Towels+6+Rolls",
                "https://www.walgreens.com/search/results.jsp?Ntt=Paper+Towels%2C+6+Rolls"), AppStart.tabUrls(product));
        assertEquals("Paper Towels, 6 Rolls", AppStart.history(main).get(0).w_name);

        // the same UPC again, from the product screen and from the start screen
        AppStart.scan(product, TestProductServer.UPC);
        scanUpc(TestProductServer.UPC);
        // Scanning the same UPC from either screen leaves one history entry, and the server was
        // asked for it only once.
        assertEquals(1, AppStart.history(main).size());
        assertEquals(1, server.count("/products/" + TestProductServer.UPC));
    }

    @Test
    public void unknownUpcOrStoppedServerJoinsHistoryWithItsUpcAlone() {
        ProductActivity product = scanUpc("999999999993");
        // The server stops after the first scan, so the second lookup fails too, and both products
        // keep only their UPC.
        server.stop();
        AppStart.scan(product, "036000291452");
        assertEquals(2, AppStart.history(main).size());
        for (Product p : AppStart.history(main)) {
            assertNull(p.w_name);
            assertNull(p.asin);
            assertFalse(p.is_keyword_query);
        }
        List<String> urls = AppStart.tabUrls(product);
        assertEquals("https://www.amazon.com/s/ref=nb_sb_noss?field-keywords=036000291452&tag=YOUR_ASSOCIATE_TAG", urls.get(AMAZON));
        // Without details, Amazon searches the UPC. Walmart gets w_id 0, and Costco falls back to
        // "unknown".
        assertEquals("https://www.walmart.com/search/?query=0", urls.get(WALMART));
        assertEquals("https://www.costco.com/CatalogSearch?dept=All&keyword=unknown", urls.get(COSTCO));
    }

    @Test
    public void onlyBoxesAddTheirStoreFilter() {
        ProductActivity product = searchKeywords("paper towels");
        // The tab is shown first so its checkbox exists to be clicked.
        AppStart.webView(product, AMAZON);
        product.findViewById(R.id.amazon_only_check).performClick();
        // Ticking the box reloads the search with the store filter appended after the tag.
        assertTrue(shadowOf(AppStart.webView(product, AMAZON)).getLastLoadedUrl().endsWith("&tag=YOUR_ASSOCIATE_TAG&emi=ATVPDKIKX0DER"));
        AppStart.webView(product, WALMART);
        product.findViewById(R.id.walmart_only_check).performClick();
        assertEquals("https://www.walmart.com/search/?query=paper%20towels&facet=retailer%3AWalmart.com",
                shadowOf(AppStart.webView(product, WALMART)).getLastLoadedUrl());
    }

    @Test
    public void tappedLinksOutsideTheSearchPageOpenOutsideWithTheStoreLink() {
        ProductActivity product = searchKeywords("paper towels");
        // A link that stays on the search page, here page 2, loads in place. A product page opens
        // outside: Amazon adds the tag, Walmart is prefixed with WALMART_ASSOCIATE_LINK, and
        // Costco passes the link unchanged.
        assertNull(tapLink(product, AMAZON, "https://www.amazon.com/s/ref=nb_sb_noss?field-keywords=towels&page=2"));
        assertEquals("https://www.amazon.com/dp/B00STUB001?th=1&tag=YOUR_ASSOCIATE_TAG",
                tapLink(product, AMAZON, "https://www.amazon.com/dp/B00STUB001?th=1"));
        assertNull(tapLink(product, WALMART, "https://www.walmart.com/search/?query=towels&page=2"));
        assertEquals(WalmartFragment.WALMART_ASSOCIATE_LINK + "https://www.walmart.com/ip/10450114",
                tapLink(product, WALMART, "https://www.walmart.com/ip/10450114"));
        assertNull(tapLink(product, COSTCO, "https://www.costco.com/CatalogSearch?dept=All&keyword=towels&page=2"));
        assertEquals("https://www.costco.com/towels.product.100.html",
                tapLink(product, COSTCO, "https://www.costco.com/towels.product.100.html"));
    }

    @Test
    public void targetTapExplainsUntilTickedAndOpenBrowserUsesAssociateLink() {
        ProductActivity product = searchKeywords("paper towels");
        WebView web = AppStart.webView(product, TARGET);
        // The first tap shows the warning; ticking the box and pressing OK suppresses it, so the
        // second tap shows no dialog.
        for (int tap = 0; tap < 2; tap++) {
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point and time make one tap on the page.
            web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(tap == 0, dialog != null && dialog.isShowing());
            if (tap == 0) {
                ((CheckBox) dialog.findViewById(R.id.disable_open_browser_warning)).setChecked(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idleMainLooper();
            }
        }
        // The ticked box is saved under this preferences file and key, so the warning stays
        // suppressed later.
        assertTrue(product.getSharedPreferences("toiletpaperfinderSetting", Context.MODE_PRIVATE)
                .getBoolean("openBrowserWarningSuppressed", false));

        // The button opens the Target search with the keywords encoded as %20, prefixed with
        // TARGET_ASSOCIATE_LINK.
        product.findViewById(R.id.target_open_browser_button).performClick();
        assertEquals(TargetFragment.TARGET_ASSOCIATE_LINK + "https://www.target.com/s/paper%20towels",
                shadowOf(product).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoNetworkEveryTabHidesItsPageUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the connection check report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProductActivity product = searchKeywords("paper towels");
        // The last two entries are the same id because tabs 3 and 4 share one store layout.
        int[] statusTexts = {R.id.amazon_internet_connection, R.id.walmart_internet_connection,
                R.id.target_internet_connection, R.id.store_internet_connection, R.id.store_internet_connection};
        for (int tab = 0; tab < statusTexts.length; tab++) {
            WebView web = AppStart.webView(product, tab);
            // Offline, each page stays invisible and loads nothing, while its status text shows.
            assertEquals(View.INVISIBLE, web.getVisibility());
            assertNull(shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, ((View) web.getParent()).findViewById(statusTexts[tab]).getVisibility());
        }

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, a new search from the dialog makes every tab visible again and
        // loads the new keywords.
        AppStart.searchInDialog(product, "bath tissue");
        for (int tab = 0; tab < statusTexts.length; tab++) {
            WebView web = AppStart.webView(product, tab);
            assertEquals(View.VISIBLE, web.getVisibility());
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("bath"));
        }
    }
}
