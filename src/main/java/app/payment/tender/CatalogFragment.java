/*
 * Lists catalog products in a grid backed by a cursor loader and filters them by the search box
 * text. Each text change restarts loader 201 with the text as its query and resets the screen
 * state's retry count, and each loaded cursor is swapped into the adapter. Tapping a product or
 * the add button passes an item id to the host through addItem. A barcode scan result searches for
 * the code, and barcodeScanRequested, kept across recreation, drives the reader-removed and
 * reader-added notices sent to the host.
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.allavik.player.android.threex.R;

import app.common.text.StringUtils;
import app.common.util.CommonUtils;
import app.device.InteractionWatcher;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ReaderEventListener;
import app.reader.ui.ResultCallback;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;

public final class CatalogFragment extends BaseFragment
		implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener
		, ResultCallback, LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String TAG = CatalogFragment.class.getSimpleName();

	public CatalogListener listener;
	public CatalogGridAdapter adapter;

	/**
	 * Saved in onSaveInstanceState and read back in onCreate; when it is set, onCreateView tells
	 * the host again that the reader was removed.
	 */
	public boolean barcodeScanRequested;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);

		if (savedInstanceState != null)
		{
			barcodeScanRequested = CommonUtils.readBoolean(savedInstanceState, "SAVEKEY_BARCODE_SCAN_REQUESTED", barcodeScanRequested);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_catalog, container, false);

		Logger.log(TAG, "onCreateView", Logger.LogLevel.DEBUG);

		if (barcodeScanRequested)
		{
			listener.onReaderRemoved(this);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view != null)
		{
			EditText searchEditText = view.findViewById(R.id.fragment_catalog_search_edittext);
			searchEditText.addTextChangedListener(this);

			GridView gridView = view.findViewById(R.id.fragment_catalog_gridview);
			// The adapter starts without a cursor; onLoadFinished supplies one.
			gridView.setAdapter(adapter = new CatalogGridAdapter(getActivity(), null, 0));
			gridView.setOnItemClickListener(ThrottledItemClickListener.wrap(this));

			searchEditText.addTextChangedListener(new InteractionWatcher(this::resetPagination));

			view.findViewById(R.id.fragment_catalog_add_button).setOnClickListener(ThrottledClickListener.wrap(this));

			// Loader 201 starts with no arguments, so onCreateLoader gets a null query.
			LoaderManager.getInstance(this).initLoader(201, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
	{
		String query = null;
		if (bundle != null)
		{
			query = bundle.getString("query");
		}

		// Rows sort by lower-cased title, then by exact title to order case variants, then by
		// absolute price, highest first.
		return CommonUtils.createProductCursorLoader(getActivity(), query, "LOWER(title), title, ABS(price) DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		this.adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the adapter's reference to the old cursor when the loader resets.
		this.adapter.swapCursor(null);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			this.listener = (CatalogListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(StringUtils.joinWithClass(context, new StringBuilder(), " must implement ", CatalogListener.class));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("SAVEKEY_BARCODE_SCAN_REQUESTED", barcodeScanRequested);
	}

	@Override
	public String getScreenTitle(Context context)
	{
		return context.getResources().getString(R.string.catalog_title);
	}

	@Override
	public void onClick(View v)
	{
		if (R.id.fragment_catalog_add_button == v.getId())
		{
			// -1: not an existing catalog item
			listener.addItem(-1L, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
	{
		// The id comes from the adapter at that position; false marks an existing catalog item,
		// unlike the add button.
		listener.addItem(adapter.getItemId(position), false);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		String query = s.toString();
		Bundle bundle = new Bundle();
		bundle.putString("query", query);

		// Restarting with the same id 201 replaces the running query with one for the new text.
		LoaderManager.getInstance(this).restartLoader(201, bundle, this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	public void resetPagination()
	{
		// Called through the InteractionWatcher on the search box; zeroes the retry count in the
		// host's shared screen state.
		listener.getScreenState().retries = 0;
	}

	@Override
	public void onResult(boolean success, String barcode)
	{
		// Any result first clears the flag and reports the reader as added. A successful scan with
		// a barcode then searches for it and sets the flag again, reporting the reader as removed
		// and disconnected.
		barcodeScanRequested = false;
		listener.onReaderAdded(this);

		if (success && barcode != null)
		{
			listener.search(barcode);

			barcodeScanRequested = true;
			listener.onReaderRemoved(this);
			listener.onDisconnected();
		}
	}

	public interface CatalogListener extends ScreenHost, ReaderEventListener
	{
		void addItem(long id, boolean isCustom);

		void search(String barcode);
	}

}
