/*
 * Shows a store's search results for the current product in a WebView and offers a button that
 * opens the same search in an external app. update builds the search URL from the product's UPC or
 * keyword query, stores it in url_ and loads it; the button later reuses url_, prefixed with
 * TARGET_ASSOCIATE_LINK. A touch listener counts releases within MAX_CLICK_DURATION ms as taps and
 * shows an explanation dialog until the user ticks its checkbox, which is saved in
 * SharedPreferences.
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvitro.model.Product;
import com.valvitro.util.UrlUtil;

import java.util.Calendar;

public class TargetFragment extends Fragment implements ProductActivity.StoreFragmentUpdateInterface {
    public static final String TARGET_ASSOCIATE_LINK = "http://goto.target.com/c/YOUR_AFFILIATE_ID/YOUR_AD_ID/YOUR_CAMPAIGN_ID?u=";
    public static final String TARGET_BASE_URL_WITH_NO_HTTP = "target.com/s/";

    public static TargetFragment newInstance() {
        TargetFragment tf = new TargetFragment();
        return tf;
    }

    ////////////////////////////////////////////////////////////////////////
    // Fragment get implemented
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_target, container, false);

        web_view_ = (WebView) view.findViewById(R.id.target_webview);
        web_view_.getSettings().setJavaScriptEnabled(true);
        web_view_.getSettings().setDomStorageEnabled(true);
        // Timing runs from ACTION_DOWN to ACTION_UP; example: down at 1000 ms and up at 1200 ms
        // gives 200, under 300, so the release counts as a tap.
        web_view_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if(clickDuration < MAX_CLICK_DURATION) {
                            //click event has occurred

                            boolean openBrowserWarningSuppressed = false;
                            final WebView webView = web_view_;
                            // read suppressed warning bool value
                            SharedPreferences sharedPreferences = webView.getContext().getSharedPreferences(
                                    "toiletpaperfinderSetting", Context.MODE_PRIVATE);

                            // The flag defaults to false, so the dialog appears on every tap until
                            // the user has ticked the checkbox once.
                            openBrowserWarningSuppressed = sharedPreferences.getBoolean("openBrowserWarningSuppressed", false);

                            // only display warning if user did not suppress
                            if (!openBrowserWarningSuppressed) {
                                // set message to be displayed
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                                        webView.getContext(), R.style.MyDialogTheme));

                                LayoutInflater inflater = LayoutInflater.from(webView.getContext());
                                View dialogView = inflater.inflate(R.layout.open_browser_dialog, null);

                                // Each new dialog replaces this field, so the OK handler reads the
                                // checkbox of the dialog it belongs to.
                                dont_show_checkbox_ = (CheckBox) dialogView.findViewById(R.id.disable_open_browser_warning);
                                builder.setView(dialogView);

                                builder.setMessage(Html.fromHtml(getResources().getString(R.string.open_browser_explanation)));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (dont_show_checkbox_.isChecked()) {
                                            // write that the pop up had been suppressed by user
                                            SharedPreferences sharedPreferences = webView.getContext().getSharedPreferences(
                                                    "toiletpaperfinderSetting", Context.MODE_PRIVATE);

                                            // apply() saves in the background; from then on the
                                            // read above returns true and taps show no dialog.
                                            sharedPreferences.edit().putBoolean(
                                                    "openBrowserWarningSuppressed", true).apply();
                                        }
                                    }
                                });

                                builder.show();
                            }
                            // Returning true consumes a short tap's release, so the WebView does
                            // not get it; longer presses and every other event return false and
                            // reach the page.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        Button openBrowserButton = (Button) view.findViewById(R.id.target_open_browser_button);
        openBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    // url_ is null until update has loaded a search; the exception that then
                    // follows is caught below and nothing opens.
                    String open_url = url_;
                    // Every url_ built by update contains "target", so the button always opens the
                    // prefixed address.
                    if (open_url.contains("target")) {
                        open_url = TARGET_ASSOCIATE_LINK + open_url;
                    }
                    myIntent.setData(Uri.parse(open_url));
                    startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });

        target_internet_status_ = (TextView) view.findViewById(R.id.target_internet_connection);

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
            target_internet_status_.setVisibility(View.VISIBLE);

        } else {
            if (isAdded()) {
                ProductActivity activity = (ProductActivity) getActivity();
                // Stays empty for a product with neither a UPC nor a keyword query, and then
                // nothing is loaded.
                String search_term = "";
                if (activity != null) {
                    Product product = activity.getProduct();
                    if (product != null) {
                        if (product.upc != null && !product.upc.isEmpty()) {
                            // A scanned product is searched by its UPC itself, not by its name.
                            search_term = product.upc;
                        } else if (product.is_keyword_query) {
                            search_term = product.keyword_query;
                        }

                        if (!search_term.isEmpty()) {
                            // Uri.encode escapes spaces and reserved characters; example: "paper
                            // towels" becomes "paper%20towels".
                            url_ = "https://www.target.com/s/" + Uri.encode(search_term);
                            Log.d("hello", url_);
                            web_view_.setVisibility(View.VISIBLE);
                            target_internet_status_.setVisibility(View.GONE);
                            web_view_.loadUrl(url_);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private WebView web_view_;
    private TextView target_internet_status_;
    public CheckBox dont_show_checkbox_;

    private String url_;

    private long startClickTime;
    private static final int MAX_CLICK_DURATION = 300;
}
