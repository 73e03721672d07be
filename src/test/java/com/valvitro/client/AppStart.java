package com.valvitro.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitro.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app under Robolectric and does what its user would: with -Dkeywords="..." types
 * them into the start screen's box and taps its button; with -Dupc=... taps scan and hands back
 * the scanner app's answer (Continue on a warning). Then prints each tab's title and loaded URL,
 * and the history rows. Not a test: surefire runs it only when named, as in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final int[] WEB_VIEWS = {R.id.amazon_webview, R.id.walmart_webview, R.id.target_webview,
            R.id.store_webview, R.id.store_webview};

    @Test
    public void start() {
        // background work runs at once, its result when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        String upc = System.getProperty("upc");
        if (upc != null) {
            scan(main, upc);
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            if (warning != null && warning.isShowing())
                warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleMainLooper();
        } else {
            typeKeywords(main, System.getProperty("keywords"));
        }
        ProductActivity product = openProductScreen(main);
        List<String> urls = tabUrls(product);
        ViewPager pager = (ViewPager) product.findViewById(R.id.pager);
        for (int i = 0; i < urls.size(); i++)
            System.out.println(pager.getAdapter().getPageTitle(i) + ": " + urls.get(i));
        product.finish();
        controller.pause().resume();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        System.out.println("History:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            idleMainLooper();
            if (row.findViewById(R.id.upc_layout).getVisibility() == View.VISIBLE)
                System.out.println("  " + text(row, R.id.w_name) + " (UPC " + text(row, R.id.upc) + ")");
            else
                System.out.println("  " + text(row, R.id.keywords));
        }
    }

    /** Types the keywords into the start screen's box and taps its button. */
    static void typeKeywords(MainActivity main, String keywords) {
        ((EditText) main.findViewById(R.id.keyword_query_string)).setText(keywords);
        main.findViewById(R.id.keyword_query_button).performClick();
    }

    /** Taps the search button and searches the keywords in its dialog. */
    static void searchInDialog(Activity activity, String keywords) {
        activity.findViewById(R.id.search_button_float).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.keyword_query_string)).setText(keywords);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /** Starts the product screen that the activity asked for. */
    static ProductActivity openProductScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        idleMainLooper();
        return product;
    }

    /** The URL that each tab loaded, in tab order, each tab shown in turn as a user swipes. */
    static List<String> tabUrls(ProductActivity product) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < WEB_VIEWS.length; i++)
            urls.add(shadowOf(webView(product, i)).getLastLoadedUrl());
        return urls;
    }

    /** Shows the tab and returns its WebView. */
    static WebView webView(ProductActivity product, int tab) {
        ViewPager pager = (ViewPager) product.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        idleMainLooper();
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return (WebView) fragment.getView().findViewById(WEB_VIEWS[tab]);
    }

    /** Taps the scan button that shows, with the scanner app installed; returns its request. */
    static Intent scanRequest(Activity activity) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        View button = activity.findViewById(R.id.scan_button);
        if (button == null || !button.isShown())
            button = activity.findViewById(R.id.scan_button_float);
        button.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Scans: the scanner app answers with the code. */
    static void scan(Activity activity, String upc) {
        shadowOf(activity).receiveResult(scanRequest(activity), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", upc));
        idleMainLooper();
    }

    /** The history list that the app holds. */
    static List<Product> history(Activity activity) {
        return ((MyApplication) activity.getApplication()).getLists().get(MyApplication.HISTORY_LIST);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
