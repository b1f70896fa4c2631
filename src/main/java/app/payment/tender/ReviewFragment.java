/*
 * Shows the review summary of a sale: custom reference, invoice id and total rows stay as laid out
 * until the presenter fills and reveals them through the ReviewView methods. Button taps go to the
 * ReceiptContract presenter, and the on...Requested callbacks forward to the ReviewHost activity.
 * The presenter arrives from outside through attachPresenter and must be set before the fragment
 * resumes, since onResume starts it and the button lambdas read the field at click time; onPause
 * stops it.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

public final class ReviewFragment extends BaseFragment implements ReviewView {

    /**
     * Set in onAttach from the hosting context; the request callbacks and shouldHideToolbar
     * forward to it.
     */
    public ReviewHost host;
    public ReceiptContract presenter;

    public View customRefRow;
    public TextView customRefLabel;
    public TextView customRefValue;

    public View invoiceRow;
    public TextView invoiceLabel;
    public TextView invoiceValue;

    public View totalRow;
    public TextView totalLabel;
    public TextView totalValue;

    public View errorText;
    public View newSaleButton;
    public View rescanButton;
    public View nextButton;

    @Override
    public void attachPresenter(final ReceiptContract presenter) {
        this.presenter = presenter;
    }

    // callbacks

    @Override
    public void onNewSaleRequested() {
        host.onNewSale();
    }

    @Override
    public void showInvoiceId(String name, String value) {
        // The row is revealed on the first call; later calls only update the texts.
        invoiceRow.setVisibility(View.VISIBLE);
        invoiceValue.setText(value);
        invoiceLabel.setText(name);
    }

    @Override
    public void onRescanRequested() {
        host.onRescan();
    }

    @Override
    public void onNextRequested() {
        host.onNext();
    }

    @Override
    public void showActionButtons() {
        // Swaps the forward path for recovery: new sale and rescan appear with the error text, and
        // the next button is removed from the layout with GONE.
        newSaleButton.setVisibility(View.VISIBLE);
        // These taps go to the presenter rather than straight to the host.
        newSaleButton.setOnClickListener(ThrottledClickListener.wrap(v -> presenter.onDone()));

        rescanButton.setVisibility(View.VISIBLE);
        rescanButton.setOnClickListener(ThrottledClickListener.wrap(v -> presenter.onRescan()));

        errorText.setVisibility(View.VISIBLE);

        nextButton.setVisibility(View.GONE);
    }

    // lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting context must implement ReviewHost; any other context fails at once with a
        // message naming the required interface.
        try {
            host = (ReviewHost)context;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + ReviewHost.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedState)
    {
        final View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_quickflow_review, container, false);

        customRefRow = root.findViewById(R.id.quickflow_summary_section_row_customref);
        customRefLabel = (TextView)root.findViewById(R.id.quickflow_summary_section_label_customref);
        customRefValue = (TextView)root.findViewById(R.id.quickflow_summary_section_value_customref);

        invoiceRow = root.findViewById(R.id.quickflow_summary_section_row_invoiceid);
        invoiceLabel = (TextView)root.findViewById(R.id.quickflow_summary_section_label_invoiceid);
        invoiceValue = (TextView)root.findViewById(R.id.quickflow_summary_section_value_invoiceid);

        totalRow = root.findViewById(R.id.quickflow_summary_section_row_total);
        totalLabel = (TextView)root.findViewById(R.id.quickflow_summary_section_label_total);
        totalValue = (TextView)root.findViewById(R.id.quickflow_summary_section_value_total);

        errorText = root.findViewById(R.id.quickflow_review_error_text);

        newSaleButton = root.findViewById(R.id.quickflow_review_button_newsale);
        rescanButton = root.findViewById(R.id.quickflow_review_button_rescan);

        nextButton = root.findViewById(R.id.quickflow_review_button_next);
        // Only the next button is wired here; the new sale and rescan buttons get listeners when
        // showActionButtons reveals them.
        nextButton.setOnClickListener(ThrottledClickListener.wrap(v -> presenter.onNext()));

        return root;
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getResources().getString(R.string.quickflow_review_title);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The toolbar's home item acts like the system back press.
        if (menuItem.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();

            return true;
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean shouldHideToolbar() {
        // Notifies the host of a back step as a side effect and never asks for the toolbar to be
        // hidden.
        host.onBack();

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter runs only while the fragment is in the foreground: stopped here, started
        // again in onResume.
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void showCustomRef(String name, String value) {
        customRefRow.setVisibility(View.VISIBLE);
        customRefLabel.setText(name);
        customRefValue.setText(value);
    }

    @Override
    public void showTotal(final String name, final String value) {
        totalRow.setVisibility(View.VISIBLE);
        totalValue.setText(value);
        totalLabel.setText(name);
    }

    public interface ReviewHost {
        void onNewSale();

        void onNext();

        void onBack();

        void onRescan();
    }
}
