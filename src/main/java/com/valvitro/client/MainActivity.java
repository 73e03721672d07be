/*
 * Home screen that starts product lookups: a keyword typed into the search field or a dialog, or a
 * barcode scanned through ZXing, is sent to ProductActivity as a query type ordinal plus the query
 * text. Scanned codes are first checked for length and digits and for a 13-character foreign form.
 * A warning dialog may appear before the lookup unless the user has turned that warning off in
 * shared preferences. The layout switches between an instruction view and a list view depending on
 * whether the shared history list from MyApplication is empty, and it is refreshed on each resume.
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valvitro.model.Product;

import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Only the ordinal travels in the Intent, so ProductActivity compares against UPC.ordinal();
     * reordering these constants changes what a stored 0 means, and a missing extra defaults to 0,
     * which is UPC.
     */
    enum QUERY_TYPE_ENUM { UPC, KEYWORDS }
    public static final String QUERY_CONTENT = "query_content";
    public static final String QUERY_TYPE = "query_type";

    private ImageButton keyword_search_button_;
    private FloatingActionButton scan_button_float_;
    private FloatingActionButton search_button_float_;
    private Button scan_button_;
    private EditText keyword_search_string_;
    private Toolbar  toolbar_;
    private String upc_ = "";
    private List<Product>                   history_list_;
    private Map<String, List<Product> >     product_lists_;
    private TextView instruction_;
    private TextView instruction_buttom_;
    private TextView list_title_;
    private CardView card_view1_;
    private CardView card_view2_;
    /**
     * Reassigned each time a warning dialog is built; the Continue handler reads this field when
     * clicked, so it sees the check box of the latest dialog.
     */
    public  CheckBox dont_show_checkbox_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scan_button_float_ = (FloatingActionButton)findViewById(R.id.scan_button_float);
        search_button_float_ = (FloatingActionButton) findViewById(R.id.search_button_float);
        scan_button_ = (Button)findViewById(R.id.scan_button);
        keyword_search_string_ = (EditText) findViewById(R.id.keyword_query_string);

        keyword_search_button_ = (ImageButton) findViewById(R.id.keyword_query_button);
        keyword_search_button_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = keyword_search_string_.getText().toString();
                // Empty input only shows a toast; any non-empty text, even text made only of
                // spaces, starts a keyword lookup.
                if (query.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Enter the Data", Toast.LENGTH_SHORT).show();
                } else {
                    launchProductActivity(QUERY_TYPE_ENUM.KEYWORDS, query);
                }
            }
        });

        toolbar_ = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar_);

        instruction_ = (TextView) findViewById(R.id.instruction);
        instruction_buttom_ = (TextView) findViewById(R.id.instruction_buttom);
        list_title_ = (TextView) findViewById(R.id.list_title);
        card_view1_ = (CardView) findViewById(R.id.card_view);
        card_view2_ = (CardView) findViewById(R.id.card_view2);

        // The same list object that ProductActivity appends to, so items added there show up here
        // without reloading.
        product_lists_ = ((MyApplication)getApplicationContext()).getLists();
        history_list_ = product_lists_.get(MyApplication.HISTORY_LIST);

        updateVisibility();
    }

    /**
     * With an empty history, the instructions and both cards show while the list title and
     * floating buttons are gone; once any product exists, the two sets swap.
     */
    public void updateVisibility()
    {
        boolean b = history_list_.isEmpty();
        instruction_.setVisibility(b?View.VISIBLE:View.GONE);
        card_view1_.setVisibility(b?View.VISIBLE:View.GONE);
        card_view2_.setVisibility(b?View.VISIBLE:View.GONE);
        instruction_buttom_.setVisibility(b?View.VISIBLE:View.GONE);
        list_title_.setVisibility(!b?View.VISIBLE:View.GONE);
        scan_button_float_.setVisibility(!b?View.VISIBLE:View.GONE);
        search_button_float_.setVisibility(!b?View.VISIBLE:View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here switches the screen to the list layout after a lookup in ProductActivity
        // has added the first history item.
        updateVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void scanBarcode(View v) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    /**
     * Unlike the search button, the dialog passes its text on without an empty check.
     */
    public void queryKeywords(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_query_keywords, null);
        alert.setView(dialogView);

        final EditText edt = (EditText) dialogView.findViewById(R.id.keyword_query_string);

        alert.setTitle(getString(R.string.query_keywords_dialog_title));
        alert.setPositiveButton(getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        launchProductActivity(QUERY_TYPE_ENUM.KEYWORDS, edt.getText().toString());
                    }
                });

        alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel.
                    }
                });
        alert.create().show();
    }

    public boolean isGoodUpc( String upc)
    {
        // True only for 12 or 13 characters that are all digits: "012345678905" passes, while
        // "12345" and "01234567890A" fail.
        return ((upc.length() == 12 || upc.length() == 13)) && upc.matches("\\d+");
    }

    public boolean isForeignUpc( String upc)
    {
        // True for any 13-character code whose first character is not "0" and whose first three
        // are not "978"; for example, "4006381333931" counts as foreign, while "0123456789012" and
        // "9780306406157" do not. Digits are not checked here.
        return (upc.length() == 13 && !upc.substring(0,1).equals("0") && !upc.substring(0, 3).equals("978"));
    }

    /* use ZXing to integrate with Barcode application, the same as use IntentIntegrator*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not a scan, and those go to the
        // superclass; null contents mean the scan was cancelled.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            final String upc = scanningResult.getContents();
            if (upc == null) {
                Toast toast = Toast.makeText(this, getString(R.string.canceled), Toast.LENGTH_LONG);
                toast.show();
            } else { // totally new UPC search requested
                // Both flags are read from the "ValviTroSetting" preferences and default to false,
                // so warnings show until the user suppresses them.
                boolean not_show_invalid_upc_warning  =  getSharedPreferences("ValviTroSetting", MODE_PRIVATE).getBoolean("invalidUpcWarningSuppressed", false);
                boolean not_show_foreign_upc_warning  =  getSharedPreferences("ValviTroSetting", MODE_PRIVATE).getBoolean("foreignUpcWarningSuppressed", false);
                // A code can trigger both warnings, for example a 13-character non-digit code not
                // starting with "0"; the dialog then shows only the invalid warning, and the check
                // box suppresses only that one.
                final boolean display_invalid_upc_warning  = !not_show_invalid_upc_warning && !isGoodUpc(upc);
                final boolean display_foreign_upc_warning  = !not_show_foreign_upc_warning && isForeignUpc(upc);

                if (!display_invalid_upc_warning && !display_foreign_upc_warning) {
                    launchProductActivity(QUERY_TYPE_ENUM.UPC, upc);
                }
                else {
                    // On this path the lookup starts only from Continue; Cancel drops the scanned
                    // code.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.upc_warning_dialog, null);
                    dont_show_checkbox_ = (CheckBox) view.findViewById(R.id.disable_upc_warning);
                    builder.setView(view);
                    builder.setTitle(getResources().getString(R.string.title_upc_warning));
                    // The scanned text is escaped and placed into HTML that Html.fromHtml renders.
                    String message = getResources().getString(R.string.upc_warning_part_one)+"<br><b>"+TextUtils.htmlEncode(upc)+"</b><br><br>";
                    if (display_invalid_upc_warning)
                        message += getResources().getString(R.string.invalid_upc_warning);
                    else // display_foreign_upc_warning
                        message += getResources().getString(R.string.foreign_upc_warning);
                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dont_show_checkbox_.isChecked()) {
                                // The key saved follows the warning that was shown, so ticking the
                                // box while the foreign warning is shown leaves invalid-code
                                // warnings on.
                                String suppressed_upc_warning = display_invalid_upc_warning ? "invalidUpcWarningSuppressed" : "foreignUpcWarningSuppressed";
                                getSharedPreferences("ValviTroSetting", MODE_PRIVATE).edit().putBoolean(suppressed_upc_warning, true).apply();
                            }
                            launchProductActivity(QUERY_TYPE_ENUM.UPC, upc);
                        }});
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { ; } // Cancel
                            });
                    builder.show();
                }
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void launchProductActivity(QUERY_TYPE_ENUM query_type, String query_content) {
        Intent intent = new Intent(this, ProductActivity.class);
        // The type is sent as its ordinal and the text as given; ProductActivity reads both back
        // in onCreate.
        intent.putExtra(QUERY_TYPE, query_type.ordinal());
        intent.putExtra(QUERY_CONTENT, query_content);
        startActivity(intent);
    }
}
