/*
 * Shows a product lookup across five store tabs and keeps the shared history list and the database
 * in step with it. The query arrives from MainActivity as a type ordinal and text, or later from a
 * new scan or the keyword dialog here. Each of these sets upc_ or keyword_query_ and calls
 * UpdateActivity, which takes the product from history or creates one and starts a
 * LoadProductTask. The result comes back through onLoadProduct, which notifies the pager adapter;
 * its getItemPosition then makes each live store fragment call update() and read getProduct().
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valvitro.model.Product;
import com.valvitro.model.ProductReaderDbHelper;
import com.valvitro.tasks.LoadProductTask;

import java.util.List;
import java.util.Map;

public class ProductActivity extends AppCompatActivity implements LoadProductTask.LoadProduct {
    /**
     * Implemented by store fragments so the adapter can ask them to reload for the current
     * product.
     */
    public interface StoreFragmentUpdateInterface {
        void update();
    }

    private SectionPagerAdapter     pager_adapter_;
    private ViewPager               view_pager_;
    private TabLayout               tab_layout_;
    private FloatingActionButton    scan_button_float_;
    private FloatingActionButton    search_button_float_;
    private Toolbar                 toolbar_;

    private MyApplication           app_;
    private List<Product>           history_list_;
    private Product product_;

    /**
     * UpdateActivity checks upc_ first, so a non-empty upc_ selects a UPC lookup even while
     * keyword_query_ still holds an older keyword; the keyword paths clear upc_ for that reason.
     */
    private String upc_ = "";
    private String keyword_query_ = "";

    public Product getProduct()
    { return product_; }

    @Override
    public void onLoadProduct(Product result) {
        // Only a result with a non-empty UPC replaces product_ and is appended to history and the
        // database; a null or UPC-less result keeps the current product, but the fragments are
        // still refreshed.
        if (result != null && result.upc != null && !result.upc.isEmpty()) {
            product_ = result;
            product_.is_keyword_query = false;

            // we found a product that was not in the history_list yet, so add it here
            history_list_.add(result);
            ProductReaderDbHelper dbHelper = app_.getDbHelper();
            dbHelper.addProduct(result, MyApplication.HISTORY_LIST);
        }
        view_pager_.getAdapter().notifyDataSetChanged(); // notifyDataSetChanged calls getItemPosition() of the adapter, which will call update()
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        Intent intent = getIntent();
        int query_type = intent.getIntExtra(MainActivity.QUERY_TYPE, 0);
        String query_content = intent.getStringExtra(MainActivity.QUERY_CONTENT);
        // Any type other than the UPC ordinal is taken as a keyword query; a missing extra reads
        // as 0, which is the UPC ordinal.
        if (query_type == MainActivity.QUERY_TYPE_ENUM.UPC.ordinal()) {
            upc_ =  query_content;
            keyword_query_ = "";
        }
        else {
            keyword_query_ = query_content;
            upc_ = "";
        }

        tab_layout_ = (TabLayout) findViewById(R.id.tab_layout);
        view_pager_ = (ViewPager) findViewById(R.id.pager);
        pager_adapter_ = new SectionPagerAdapter(getSupportFragmentManager());
        view_pager_.setAdapter(pager_adapter_);
        view_pager_.setOffscreenPageLimit(2); // keeps 2 more pages loaded on both sides
        tab_layout_.setupWithViewPager(view_pager_);

        scan_button_float_ = (FloatingActionButton) findViewById(R.id.scan_button_float);
        search_button_float_ = (FloatingActionButton) findViewById(R.id.search_button_float);

        toolbar_ = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar_);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        app_ = (MyApplication)getApplicationContext();
        Map<String, List<Product> > product_lists = app_.getLists();
        history_list_ = product_lists.get(MyApplication.HISTORY_LIST);

        // Runs last because UpdateActivity needs history_list_ and app_, which are set just above.
        UpdateActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void scanBarcode(View v) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public void queryKeywords(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_query_keywords, null);
        alert.setView(dialogView);

        final EditText edt = (EditText) dialogView.findViewById(R.id.keyword_query_string);

        alert.setTitle(getString(R.string.query_keywords_dialog_title));
        alert.setPositiveButton(getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing upc_ is what routes UpdateActivity to the keyword branch.
                        upc_ = "";
                        keyword_query_ = edt.getText().toString();
                        UpdateActivity();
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

    /* use ZXing to integrate with Barcode application, the same as use IntentIntegrator*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Null means the result came from another request, so it goes to the superclass.
        if (scanningResult != null) {
            String upc = scanningResult.getContents();
            if (upc == null) {
                Toast toast = Toast.makeText(this, getString(R.string.canceled), Toast.LENGTH_LONG);
                toast.show();
            } else { // totally new UPC search requested
                // keyword_query_ is left unchanged because the non-empty upc_ takes precedence in
                // UpdateActivity; unlike the main screen, no validity warning is shown here.
                upc_ = scanningResult.getContents();
                UpdateActivity();
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void UpdateActivity() {
        Product maybe_product = null;
        // History is searched by UPC when one is set, else by the keyword query text.
        if (!upc_.isEmpty()) {
            maybe_product = Product.findProductInListWithUpc(history_list_, upc_);
        }
        else {
            maybe_product = Product.findProductInListWithQueryString(history_list_, keyword_query_);
        }

        if (maybe_product == null) {  // totally new product
            // There are three outcomes: an unknown UPC starts a task with an empty second
            // argument; an unknown keyword is first saved as a new keyword product in history and
            // the database before its task runs; a known product becomes product_ at once and its
            // task runs with "do nothing".
            if (!upc_.isEmpty()) {
                // regard it as a totally new scan if not found in history list
                new LoadProductTask(ProductActivity.this).execute(upc_, "", "");
            }
            else {
                // A keyword product has no UPC, so AmazonFragment falls through to keyword_query,
                // which is_keyword_query enables.
                product_ = new Product();
                product_.is_keyword_query = true;
                product_.keyword_query = keyword_query_;
                history_list_.add(product_);
                ProductReaderDbHelper dbHelper = app_.getDbHelper();
                dbHelper.addProduct(product_, MyApplication.HISTORY_LIST);
                new LoadProductTask(ProductActivity.this).execute(upc_, "do nothing", "");
            }
        }
        else  {       /* product was found in history list */
            product_ = maybe_product;
            new LoadProductTask(ProductActivity.this).execute(upc_, "do nothing", "");  // do not create product if not found
        }
    }

    // populates the ViewPager with one fragment per store
    public class SectionPagerAdapter extends FragmentStatePagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) { super(fm); }

        /**
         * Must agree with cases 0 to 4 in getPageTitle and getItem; positions beyond them get an
         * empty title and a null fragment.
         */
        @Override
        public int getCount() { return 5; }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.amazon_fragment_title);
                case 1: return getString(R.string.walmart_fragment_title);
                case 2: return getString(R.string.target_fragment_title);
                case 3: return getString(R.string.costco_fragment_title);
                case 4: return getString(R.string.walgreens_fragment_title);
                default: return "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment; FragmentStatePagerAdapter calls this only when it
            // holds no fragment for that page.
            switch (position) {
                case 0: return AmazonFragment.newInstance();
                case 1: return WalmartFragment.newInstance();
                case 2: return TargetFragment.newInstance();
                case 3: return CostcoFragment.newInstance();
                case 4: return WalgreensFragment.newInstance();
                default: return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // have the object (fragment) shown in the view update its data when notifyDataSetChanged() is called
            StoreFragmentUpdateInterface fragment = (StoreFragmentUpdateInterface) object;
            if (fragment != null) {
                fragment.update();
            }
            return super.getItemPosition(object);
        }
    }
}
