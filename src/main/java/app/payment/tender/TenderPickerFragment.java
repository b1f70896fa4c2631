/*
 * Shows the tender choices (card, keyed, cash and keyed on PIN pad) and turns a button tap into a
 * request to the presenter for tip input with the chosen TenderType2. render first hides and
 * disables all four buttons and messages. It then enables each one the options allow, and where
 * the options carry a message it shows that message and disables the button again. The activity
 * must implement TenderPickerHost, which receives the cancel, submit, active and selection
 * callbacks. The presenter is started and stopped with the fragment's resume and pause. An order
 * summary is added as a child fragment when the layout has a container for it.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;
import app.roam.types.TenderType2;

/**
 * A Fragment for choosing the tender type.
 */
public final class TenderPickerFragment extends BaseTenderFragment2 implements TipScreenView, View.OnClickListener {
    /**
     * Button for running card transaction.
     */
    public View cardButton;

    /**
     * Button for running keyed transaction.
     */
    public View keyedButton;

    /**
     * Button for running cash transaction.
     */
    public View cashButton;

    /**
     * Button for running keyed transaction on PIN pad.
     */
    public View keyedOnPinPadButton;

    /**
     * Message for text for card, if disabled.
     */
    public TextView cardMessage;

    /**
     * Message for text for keyed, if disabled.
     */
    public TextView keyedMessage;

    /**
     * Message for text for cash, if disabled.
     */
    public TextView cashMessage;

    /**
     * Message for text for keyed on PIN pad, if disabled.
     */
    public TextView keyedOnPinPadMessage;

    /**
     * The current screen host.
     */
    public TenderPickerHost host;

    /**
     * Bind to the PresenterView.
     */
    @Override
    public void attachPresenter(CheckoutView checkoutView) {
        // Both presenter fields get the same object. An argument that is not a ProcessingView
        // throws ClassCastException here.
        presenter = (ProcessingView) checkoutView;
        presenter3 = (ProcessingView) checkoutView;
    }

    /**
     * Bind to the PresenterView.
     */
    @Override
    public void attachPresenter(ViewPresenter presenter) {
        // Same as the overload above: both fields end up holding the one ProcessingView.
        this.presenter = (ProcessingView) presenter;
        this.presenter3 = (ProcessingView) presenter;
    }

    @Override
    public void onCancel2() {
        // host is set in onAttach and cleared in onDetach, so these forwards work only while the
        // fragment is attached.
        host.onCancel2();
    }

    @Override
    public boolean isActive2() {
        return host.isActive2();
    }

    @Override
    public void onSubmit() {
        host.onSubmit();
    }

    @Override
    public String getScreenTitle(final Context context) {
        return context.getResources().getString(R.string.paymentchoosetender_title);
    }

    @Override
    public void onTenderSelected(final TenderType2 tenderType) {
        host.onTenderSelected(tenderType);
    }

    @Override
    public boolean shouldHideToolbar() {
        // Back goes to the presenter, which takes it while part of the sale is paid.
        return presenter3.isComplete();
    }

    @Override
    public void onRequestOptions() {
        host.setRetryCount(136);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time, with a message naming the missing interface, if the activity
            // does not implement TenderPickerHost.
            host = (TenderPickerHost) context;
        } catch (final ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + TenderPickerHost.class.getSimpleName());
        }
    }

    @Override
    public void render(TipOptions options) {
        // Starting from everything hidden and disabled means any option left false keeps its
        // controls gone.
        cardButton.setEnabled(false);
        cardButton.setVisibility(View.GONE);
        cardMessage.setVisibility(View.GONE);

        keyedButton.setEnabled(false);
        keyedButton.setVisibility(View.GONE);
        keyedMessage.setVisibility(View.GONE);

        cashButton.setEnabled(false);
        cashButton.setVisibility(View.GONE);
        cashMessage.setVisibility(View.GONE);

        keyedOnPinPadButton.setEnabled(false);
        keyedOnPinPadButton.setVisibility(View.GONE);
        keyedOnPinPadMessage.setVisibility(View.GONE);

        if (options.cashEnabled) {
            cashButton.setEnabled(true);
            cashButton.setVisibility(View.VISIBLE);
            // INVISIBLE instead of GONE keeps the message's space in the layout while the button
            // can be used. Cash has no message case, so cashMessage is only ever GONE or
            // INVISIBLE.
            cashMessage.setVisibility(View.INVISIBLE);
        }

        if (options.cardEnabled) {
            cardButton.setEnabled(true);
            cardButton.setVisibility(View.VISIBLE);
            cardMessage.setVisibility(View.INVISIBLE);
        }

        // A message overrides enabling. If cardEnabled is true, the button stays visible but is
        // disabled. If cardEnabled is false, the button stays GONE and only the message shows.
        if (options.cardMessage != null) {
            cardButton.setEnabled(false);
            cardMessage.setVisibility(View.VISIBLE);
            cardMessage.setText(options.cardMessage);
        }

        if (options.keyedEnabled) {
            keyedButton.setEnabled(true);
            keyedButton.setVisibility(View.VISIBLE);
            keyedMessage.setVisibility(View.INVISIBLE);
        }

        if (options.keyedMessage != null) {
            keyedButton.setEnabled(false);
            keyedMessage.setVisibility(View.VISIBLE);
            keyedMessage.setText(options.keyedMessage);
        }

        if (options.keyedOnPinPadEnabled) {
            keyedOnPinPadButton.setEnabled(true);
            keyedOnPinPadButton.setVisibility(View.VISIBLE);
            keyedOnPinPadMessage.setVisibility(View.INVISIBLE);
        }

        if (options.keyedOnPinPadMessage != null) {
            keyedOnPinPadButton.setEnabled(false);
            keyedOnPinPadMessage.setVisibility(View.VISIBLE);
            keyedOnPinPadMessage.setText(options.keyedOnPinPadMessage);
        }
    }

    @Override
    public void onClick(View v) {
        // A view id that matches no case leaves result null, and the click is ignored.
        TenderType2 result = null;
        switch (v.getId()) {
            case R.id.choosetender_button_keyedonpinpad:
                result = TenderType2.KeyedOnPinPad;
                break;
            case R.id.choosetender_button_keyed:
                result = TenderType2.Keyed;
                break;
            case R.id.choosetender_button_cash:
                result = TenderType2.Cash;
                break;
            case R.id.choosetender_button_card:
                // The card button maps to TenderType2.Credit.
                result = TenderType2.Credit;
                break;
        }

        if (result != null) {
            // The choice goes to the presenter for tip input, not straight to
            // host.onTenderSelected.
            presenter3.showTipInput(result);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the container's layout params are not applied to the root.
        final View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_tender_picker, null, false);
        cardButton = root.findViewById(R.id.choosetender_button_card);
        // Every button is throttled and routed to onClick, which tells the buttons apart by id.
        cardButton.setOnClickListener(ThrottledClickListener.wrap(this));
        keyedButton = root.findViewById(R.id.choosetender_button_keyed);
        keyedButton.setOnClickListener(ThrottledClickListener.wrap(this));
        cashButton = root.findViewById(R.id.choosetender_button_cash);
        cashButton.setOnClickListener(ThrottledClickListener.wrap(this));
        keyedOnPinPadButton = root.findViewById(R.id.choosetender_button_keyedonpinpad);
        keyedOnPinPadButton.setOnClickListener(ThrottledClickListener.wrap(this));
        cardMessage = root.findViewById(R.id.choosetender_disabledmessage_card);
        keyedMessage = root.findViewById(R.id.choosetender_disabledmessage_keyed);
        cashMessage = root.findViewById(R.id.choosetender_disabledmessage_cash);
        keyedOnPinPadMessage = root.findViewById(R.id.choosetender_disabledmessage_keyedonpinpad);
        final View summaryContainer = root.findViewById(R.id.fragment_tender_picker_order_summary_container);
        // Layouts without the container skip the summary. The child fragment is built with the
        // summary on and the tip row off.
        if (summaryContainer != null) {
            final TotalItemsFragment fragment = TotalItemsFragment.newInstance(true, false);
            showChildFragment(R.id.fragment_tender_picker_order_summary_container, fragment, false);
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // presenter3 is stopped on pause and started on resume, so attachPresenter must have run
        // before the fragment first resumes.
        presenter3.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter3.start();
    }

    /**
     * Set together with presenter in both attachPresenter overloads, and used for the tip request,
     * the toolbar check and the start and stop calls.
     */
    public ProcessingView presenter3;

    /**
     * The contract the activity must meet. onAttach casts the context to it.
     */
    public interface TenderPickerHost extends BaseFragment.ScreenHost {
        void onTenderSelected(TenderType2 tenderType);

        void onCancel2();

        boolean isActive2();

        void onSubmit();
    }
}
