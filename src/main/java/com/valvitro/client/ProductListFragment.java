/*
 * Shows the saved history of product lookups as a list and lets the user open, rename, delete or
 * share an entry. onCreate takes the history list held by MyApplication, and onActivityCreated
 * wraps that same list in ProductsAdapter, so removing or editing a Product changes what the rows
 * show once the adapter is notified. Row thumbnails come from the application's image cache; on a
 * miss getView starts a DownloadImageTask, and onLoadImage stores the result and redraws. Deletes
 * and renames are written through ProductReaderDbHelper as well as applied in memory, so the
 * database and the list stay in step.
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitro.model.Product;
import com.valvitro.model.ProductReaderDbHelper;
import com.valvitro.tasks.DownloadImageTask;
import com.valvitro.tasks.DownloadImageTaskResponse;

import java.util.List;
import java.util.Map;

public class ProductListFragment extends ListFragment implements DownloadImageTask.LoadImage {

    ////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Refresh the list after a change in the products list.
     */
    public void OnProductsChange() {
        // The adapter is backed by products_ itself, so callers change that list first and then
        // call this to redraw; adapter_ is only set in onActivityCreated.
        adapter_.notifyDataSetChanged();
    }

    /**
     * Loads the history list of products shown by this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the shared lists, the image cache, the download status map
        // and the database helper used throughout this fragment.
        app_ = (MyApplication) getActivity().getApplicationContext();
        Map<String, List<Product>> lists = app_.getLists();
        // products_ is the list object stored in the application's map, not a copy, so changes
        // made here are seen wherever else that list is used.
        products_ = lists.get(MyApplication.HISTORY_LIST);
        dbHelper_ = app_.getDbHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product_list, container, false);
    }

    @Override
    public void onLoadImage(DownloadImageTaskResponse response) {
        // A null response is ignored, which leaves the retrieval status as it was.
        if (response != null) {
            // The bitmap is cached even when it is null; getView treats a null cache entry as a
            // miss.
            app_.getImageCache().put(response.mUrl, response.mBitmap);

            // The second argument is true when the download produced no bitmap, which lets the
            // retry rules in getView decide whether to try again.
            app_.updateRetrievalStatusAfterLoaded(response.mUrl, response.mBitmap == null);

            // Redrawing makes getView look in the cache again, so the row swaps its placeholder
            // for the downloaded image.
            adapter_.notifyDataSetChanged();
        }
    }

    /**
     * Set adapter to list
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter needs the activity for its context and inflater, so it is built here rather
        // than in onCreate; products_ has already been loaded by then.
        adapter_ = new ProductsAdapter(this, products_);
        setListAdapter(adapter_);

        // register  context menu upon long press
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return to this screen so the rows show any changes made to the shared
        // history list while the fragment was not visible.
        adapter_.notifyDataSetChanged();
    }


    /**
     * Launch the product activity for the clicked item, by keywords or by UPC.
     *
     * @param l        : list parent
     * @param v        : current view that hold list
     * @param position : position in list
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The host activity must be a MainActivity; a keyword entry is reopened by its query text
        // and any other entry by its UPC.
        Product p = adapter_.getItem(position);

        if (p.is_keyword_query) {
            ((MainActivity) getActivity()).launchProductActivity(MainActivity.QUERY_TYPE_ENUM.KEYWORDS,
                    p.keyword_query);
        } else {
            ((MainActivity) getActivity()).launchProductActivity(MainActivity.QUERY_TYPE_ENUM.UPC,
                    p.upc);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.product_list_item_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes both the adapter and products_, which hold the same entries in the
        // same order.
        switch (item.getItemId()) {
            case R.id.delete_product_item:
                Product p = (Product) getListAdapter().getItem(info.position);
                // The database row is removed first, then the in-memory entry at the same
                // position, and only then is the list redrawn.
                dbHelper_.deleteProduct(p, MyApplication.HISTORY_LIST);
                products_.remove(info.position);
                OnProductsChange();
                return true;
            case R.id.edit_product_item:
                // The edit dialog is only shown here; the change is saved later, when the user
                // taps Done.
                showEditDialog(info.position);

                return true;
            case R.id.share_product_item:
                Product product = (Product) getListAdapter().getItem(info.position);

                String subject = getString(R.string.share_subject);
                // The title falls back to the unknown-name text; a keyword query uses its query
                // text, and otherwise a non-empty w_name is used.
                String title = getString(R.string.unknown_product_name);
                if (product.is_keyword_query) {
                    title = product.keyword_query;
                } else if (product.w_name != null && !product.w_name.isEmpty()) {
                    title = product.w_name;
                }
                String body = title + "\n";

                // Example: keyword "paper towels" gives the title line, the Amazon search line
                // ending "field-keywords=paper%20towels", then the footer. A keyword query with w_id
                // 0 gets neither the Walmart line nor the UPC line.
                if (product.is_keyword_query) {
                    body += getString(R.string.share_amazon_link) + " http://www.amazon.com/s/ref=nb_sb_noss?field-keywords=" +
                                    Uri.encode(product.keyword_query) + "\n";
                } else {
                    body += getString(R.string.share_amazon_link) + " http://www.amazon.com/s/ref=nb_sb_noss?field-keywords=" +
                            product.upc + "\n";
                }

                // A nonzero w_id adds a product link; without one, only a UPC entry gets a UPC
                // line instead.
                if (product.w_id != 0) {
                    body += getString(R.string.share_walmart_link) + " http://www.walmart.com/ip/" + product.w_id + "\n";
                } else if (!product.is_keyword_query) {
                    body += getString(R.string.share_upc_name) + " " + product.upc + "\n";
                }

                body += getString(R.string.share_foot_ad) + "\n";

                Intent shareIntent;
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                // The chooser lets the user pick the app that receives the plain-text subject and
                // body.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                return true;
        }
        // Menu items that are not handled above go to the default handling.
        return super.onContextItemSelected(item);
    }

    public void showEditDialog(int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_edit_product, null);
        builder.setView(dialogView);

        // The dialog edits the same Product object the list shows, so the change shows as soon as
        // the adapter is notified.
        Product p = (Product) getListAdapter().getItem(index);

        EditText edt = (EditText) dialogView.findViewById(R.id.edit_description);
        // The text box starts with the field that will be overwritten: the query text for keyword
        // entries and w_name for the others.
        if (p.is_keyword_query) {
            edt.setText(p.keyword_query);
        } else {
            edt.setText(p.w_name);
        }

        builder.setTitle(getString(R.string.edit_item_dialog_title));
        builder.setPositiveButton(getString(R.string.done), new EditItemOnClickListerner(p, edt, dbHelper_));
        // Cancel does nothing beyond closing the dialog, so the product and database are left
        // unchanged.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Applies the dialog's text to the product when the positive button is pressed, then saves it
     * and redraws the list.
     */
    class EditItemOnClickListerner implements DialogInterface.OnClickListener {

        private Product product_;
        private EditText edt_;

        public EditItemOnClickListerner(final Product product, final EditText edt, ProductReaderDbHelper dbHelper) {
            product_ = product;
            edt_ = edt;
            dbHelper_ = dbHelper;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only keyword entries pass their previous query as old_name; for other entries it
            // stays empty and only w_name changes.
            String old_name = "";
            if (product_.is_keyword_query) {
                old_name = product_.keyword_query;
                product_.keyword_query = edt_.getText().toString();
            } else {
                product_.w_name = edt_.getText().toString();
            }

            dbHelper_.updateProductName(product_, MyApplication.HISTORY_LIST,
                    old_name);
            adapter_.notifyDataSetChanged();
        }
    }

    /**
     * Builds one row per Product, using one layout for every row; the UPC section and the keyword
     * section are shown or hidden per entry.
     */
    protected class ProductsAdapter extends ArrayAdapter<Product> {
        LayoutInflater inflater;
        Fragment mContext;

        public ProductsAdapter(Fragment context, List<Product> products) {
            super(context.getActivity(), 0, products);
            mContext = context;
            inflater = LayoutInflater.from(context.getActivity());
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep whatever a previous product set, which is why each branch below
            // sets both the UPC and keyword visibility.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.product_item, null);

            Product product = getItem(position);
            if (product == null)
                return convertView;

            if (product.upc != null && !product.upc.isEmpty()) {
                ImageView img = (ImageView) convertView.findViewById(R.id.img_url);
                if (product.img_url != null && !product.img_url.isEmpty()) {
                    Bitmap b = app_.getImageCache().get(product.img_url);
                    if (b != null) {
                        img.setImageBitmap(b);
                    } else {

                        // The status map records per-URL download progress, shared across all rows
                        // showing the same image URL.
                        MyApplication.RetrievalStatus status =
                                app_.getRetrievalStatusMap().get(product.img_url);
                        // start a download unless one is running, finished, or retried too often
                        if (status == null || (!status.done_ && !status.retrieval_in_process_ &&
                                status.retry_ <= 3)) {
                            // Marking the URL as loading before the task starts stops later
                            // getView calls for the same URL from starting duplicate downloads.
                            app_.updateRetrievalStatusStartLoading(product.img_url);

                            Log.d("retrieving", product.img_url);
                            // This fragment is passed in and implements
                            // DownloadImageTask.LoadImage, the interface that onLoadImage belongs
                            // to.
                            DownloadImageTask task = new DownloadImageTask(mContext);
                            task.execute(product.img_url);
                        }
                        // The placeholder shows until onLoadImage caches the bitmap and triggers a
                        // redraw.
                        img.setImageResource(R.drawable.default_image);
                    }
                } else {
                    img.setImageResource(R.drawable.default_image);
                }

                String productName;
                // An empty or missing w_name shows the unknown-name text instead.
                if (product.w_name != null && !product.w_name.isEmpty()) {
                    productName = product.w_name;
                } else {
                    productName = getString(R.string.unknown_product_name);
                }
                TextView wName = (TextView) convertView.findViewById(R.id.w_name);
                wName.setText(productName);

                TextView upcView = (TextView) convertView.findViewById(R.id.upc);
                upcView.setText(product.upc);

                // make upc visible
                convertView.findViewById(R.id.upc_layout).setVisibility(View.VISIBLE);

                // make keywords invisible
                TextView keywordsView = (TextView) convertView.findViewById(R.id.keywords);
                keywordsView.setVisibility(View.GONE);

            } else if (product.is_keyword_query) {
                ImageView img = (ImageView) convertView.findViewById(R.id.img_url);
                // Keyword entries always show the fixed keyword-search icon and never start a
                // download.
                img.setImageResource(R.drawable.keyword_search_in_list);

                TextView keywordsView = (TextView) convertView.findViewById(R.id.keywords);
                keywordsView.setText(product.keyword_query);

                // make upc invisible
                convertView.findViewById(R.id.upc_layout).setVisibility(View.GONE);

                // make keywords visible
                keywordsView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type means any recycled row can be reused for any product, as getView
            // expects.
            return 1;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private MyApplication app_;
    /**
     * Null until onActivityCreated, so the methods that notify it depend on that callback having
     * run.
     */
    private ProductsAdapter adapter_;
    private List<Product> products_;
    private ProductReaderDbHelper dbHelper_;
    private String searchTerm_;


}
