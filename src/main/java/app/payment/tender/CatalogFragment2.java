/*
 * Shows the product catalog for a new sale as a searchable grid. The host activity must implement
 * CatalogHost, which onAttach checks. The grid's rows come from loader 205: afterTextChanged
 * restarts it with the search text, and onCreateLoader turns that text into a product cursor.
 * Tapping an item updates its cart quantity in a background task, unless the host reported a
 * barcode scanner as available at the last onResume; in that case item taps and the barcode button
 * open the scanner. barcodeScanRequested is set by the barcode button, survives recreation through
 * the saved-state bundle and is cleared in onResult.
 */
package app.payment.tender;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.allavik.player.android.threex.R;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.device.InteractionWatcher;
import app.common.util.CommonUtils;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ReaderEventListener;
import app.reader.ui.ResultCallback;
import app.reader.ui.ThrottledClickListener;

import app.util.StringUtils;

/**
 * A catalog page fragment for the new sale screen.
 */
public final class CatalogFragment2 extends BaseFragment implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ResultCallback {

    /** The Constant TAG. */
    public static final String TAG = CatalogFragment2.class.getSimpleName();

    /**
     * Created in onActivityCreated; the loader callbacks and onResume use it, so they rely on that
     * method having run.
     */
    public CartQuantityAdapter adapter;
    public CatalogHost host;
    /**
     * Read again from the host on every onResume.
     */
    public boolean scanning;
    /**
     * Restored in onCreate, which runs before onCreateView reads it.
     */
    public boolean barcodeScanRequested;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor1) {
        Cursor cursor = cursor1;
        // Hands the finished query's cursor to the grid adapter; onLoaderReset swaps in null.
        adapter.swapCursor(cursor);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int count, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int count, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each edit sends the text as "query" to loader id 205, and onCreateLoader reads that key. An empty
        // string is passed as is.
        String str = editable.toString();
        Bundle bundle = new Bundle();
        bundle.putString("query", str);
        LoaderManager.getInstance(this).restartLoader(205, bundle, this);
    }

    /**
     * Handles a tap on a catalog item: updates its cart quantity, or opens the
     * barcode scanner while scanning is available.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (scanning) {
            host.openBarcodeScanner();
        } else {
            CartQuantityAdapter adapter = this.adapter;
            // The holder is the tag set on the tapped cell; when there is no holder, the tap does
            // nothing.
            CartQuantityAdapter.CartBadgeHolder holder = (CartQuantityAdapter.CartBadgeHolder) view.getTag();
            if (adapter != null) {
                if (holder != null) {
                    CartQuantityAdapter.QuantityUpdateTask quantityUpdateTask = new CartQuantityAdapter.QuantityUpdateTask(adapter.resolver, holder, adapter.itemId);
                    quantityUpdateTask.execute(new Void[0]);
                }
                return;
            } else {
                throw null;
            }
        }
    }

    public void onSearchTextCleared() {
        // Given to the search box's InteractionWatcher; it resets the host screen state's retry
        // count to zero.
        host.getScreenState().retries = 0;
    }

    public interface CatalogHost extends BaseFragment.ScreenHost, ReaderEventListener {
        long getCatalogId();

        void openBarcodeScanner();

        void showError(String str);

        boolean isBarcodeAvailable();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG, "onAttach", Logger.LogLevel.DEBUG);
        try {
            // A host that does not implement CatalogHost fails at attach time with a message
            // naming the context and the interface.
            this.host = (CatalogHost) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", CatalogHost.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
        if (savedInstanceState != null) {
            this.barcodeScanRequested = CommonUtils.readBoolean(savedInstanceState, "SAVEKEY_BARCODE_SCAN_REQUESTED", this.barcodeScanRequested);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // initLoader passes null args, so the first load runs with a null query; later loads carry
        // the typed text.
        String string = args != null ? args.getString("query") : null;
        return CommonUtils.createProductCursorLoader(getActivity(),
                string,
                "LOWER(title), title, ABS(price) DESC");
    }

    @Override
    public void onResult(boolean success, String errorMessage) {
        // The flag is cleared before the host is notified. The message is shown only when success
        // is false and the message is non-null.
        barcodeScanRequested = false;
        // The host receives onReaderAdded after every result, whether it succeeded or failed.
        host.onReaderAdded(this);
        if (!success && errorMessage != null) {
            host.showError(errorMessage);
        }
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getResources().getString(R.string.cart_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        if (view != null) {
            EditText searchBox = view.findViewById(R.id.newsale_catalog_edittext_search);
            searchBox.addTextChangedListener(this);

            // Get a reference to the grid view fill the view adapter with it
            GridView grid = view.findViewById(R.id.newsale_catalog_grid);
            // The adapter starts with no cursor; rows appear once loader 205 finishes.
            this.adapter = new CartQuantityAdapter(getActivity(), null, this.host.getCatalogId(), 0);
            grid.setAdapter(this.adapter);
            grid.setOnItemClickListener(this::onItemClick);

            // The search box has two watchers: this fragment reloads results, and
            // InteractionWatcher is given onSearchTextCleared.
            searchBox.addTextChangedListener(new InteractionWatcher(this::onSearchTextCleared));

            // Initiate loading of the grid data by the cursor loader
            LoaderManager.getInstance(this).initLoader(205, null, this);

            View button = view.findViewById(R.id.newsale_catalog_button_barcodesearch);
            // Clicks on the barcode button go through ThrottledClickListener before reaching
            // onClick.
            button.setOnClickListener(ThrottledClickListener.wrap(this));
        }
    }

    @Override
    public void onClick(View view) {
        ReaderEventListener readerEventListener;

        if (scanning) {
            this.host.openBarcodeScanner();
        } else if (R.id.newsale_catalog_button_barcodesearch == view.getId() && (readerEventListener = this.host) != null) {
            barcodeScanRequested = true;
            readerEventListener.onReaderRemoved(this);
            this.host.onDisconnected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_new_sale_catalog, container, false);
        // After recreation with a request still pending, the host is told again that this reader
        // is removed.
        if (view != null && barcodeScanRequested) {
            host.onReaderRemoved(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.scanning = this.host.isBarcodeAvailable();
        // Redraws the grid after each resume.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putBoolean("SAVEKEY_BARCODE_SCAN_REQUESTED", this.barcodeScanRequested);
    }
}
