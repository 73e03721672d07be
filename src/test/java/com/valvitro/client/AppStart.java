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
            ((EditText) main.findViewById(R.id.keyword_query_string)).setText(System.getProperty("keywords"));
            main.findViewById(R.id.keyword_query_button).performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        idleMainLooper();
        ViewPager pager = (ViewPager) product.findViewById(R.id.pager);
        for (int i = 0; i < WEB_VIEWS.length; i++) {
            pager.setCurrentItem(i);
            idleMainLooper();
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            WebView web = (WebView) tab.getView().findViewById(WEB_VIEWS[i]);
            System.out.println(pager.getAdapter().getPageTitle(i) + ": " + shadowOf(web).getLastLoadedUrl());
        }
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

    /** Taps scan with the scanner app installed, and hands back its answer. */
    static void scan(Activity activity, String upc) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        activity.findViewById(R.id.scan_button_float).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", upc));
        idleMainLooper();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
