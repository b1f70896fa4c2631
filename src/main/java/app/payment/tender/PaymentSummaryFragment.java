/*
 * Shows the result screen after a payment: a header and icon for stored, processed, receipt-sent,
 * approved or declined outcomes, the amount, and a button that starts the next sale. Its
 * SummaryState is Java-serialized into a Bundle byte array, first into the fragment arguments by
 * newInstance and later into the saved instance state. onCreateView restores it from whichever
 * Bundle applies before reading it. The hosting activity must implement PaymentSummaryListener,
 * which is captured in onAttach, dropped in onDetach, and supplies the session, reader connection
 * and payment-in-progress answers the layout depends on.
 */
package app.payment.tender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.money.imaging.Logger;
import app.payment.SessionManager;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class PaymentSummaryFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = PaymentSummaryFragment.class.getSimpleName();

	public PaymentSummaryListener listener;

	public interface PaymentSummaryListener extends ScreenHost {
		void startNewSale(String ref);

		SessionManager getUserSession();
	}

	/**
	 * Holds the reference, the amount and the outcome flags; it is non-null once restoreState has
	 * run, which onCreateView does before any read.
	 */
	public SummaryState state;

	public PaymentSummaryFragment() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state is stored under the SignatureFragment class name, the same key that
		// newInstance writes and restoreState reads, so all three must change together.
		SummaryState.saveState(state, outState, SignatureFragment.class.getName());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		@SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.fragment_payment_summary, null, false);

		// A fresh fragment reads the arguments written by newInstance; after recreation, the saved
		// instance state filled by onSaveInstanceState takes over.
		if (savedInstanceState == null) {
			restoreState(getArguments());
		} else {
			restoreState(savedInstanceState);
		}

		int iconResource;
		int headerTextResource;

		// The header is chosen by first match: an offline login wins over a refund, and a refund
		// wins over a sent receipt. Only when none of these hold does the approved flag pick
		// success or failure. For example, approved=false with receiptSent=true still shows the
		// receipt-sent header with the complete icon.
		boolean logout = listener.getUserSession().offlineLogin;

		if (logout) {
			headerTextResource = R.string.paymentsummary_label_stored;
			iconResource = R.drawable.paymentcomplete;
		} else if (listener.getReaderConnection().refund) {
			headerTextResource = R.string.paymentsummary_label_processed;
			iconResource = R.drawable.paymentcomplete;
		} else if (state.receiptSent) {
			headerTextResource = R.string.paymentsummary_label_receiptsent;
			iconResource = R.drawable.paymentcomplete;
		} else {
			iconResource = state.approved ? R.drawable.transaction_retrieval_success_tablet : R.drawable.transaction_retrieval_fail_tablet;
			headerTextResource = state.approved ? R.string.paymentsummary_label_approved : R.string.paymentsummary_label_declined;
		}

		((TextView) view.findViewById(R.id.fragment_summary_header_text_view)).setText(headerTextResource);
		((ImageView) view.findViewById(R.id.fragment_summary_result_icon)).setImageResource(iconResource);

		// An approved result shows the amount in its own view. A declined result folds the amount
		// into a formatted sentence instead, and the amount view keeps the visibility the layout
		// gives it.
		if (state.approved) {
			((TextView) view.findViewById(R.id.fragment_summary_subheader_text_view)).setText(getString(R.string.paymentsummary_label_amountapproved));
			TextView amount = (TextView) view.findViewById(R.id.fragment_summary_amount_text_view);
			amount.setVisibility(View.VISIBLE);
			amount.setText(state.amount);
		} else {
			// The declined string is a format pattern that takes the amount as its argument; the
			// emphasis target is a second string that must appear verbatim in the result.
			final String message = String.format(getString(R.string.paymentsummary_label_amountdeclined), state.amount);
			final String target = getString(R.string.paymentsummary_label_amountdeclined_substringtoemphasize);

			// emphasize the configured substring of the message

			int amountStartIndex = message.indexOf(target);

			// indexOf returns -1 when the target text is absent; the subheader text is then not
			// set here, and no span is applied.
			if (amountStartIndex != -1) {
				Spannable spinnableMessage = new SpannableString(message);
				TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(getActivity(), R.style.fragment_summary_emphasis_text_view);
				// The span covers exactly the target text: a target found at index 10 with length
				// 6 styles characters 10 to 15, and the exclusive bounds keep text inserted at
				// either edge unstyled.
				spinnableMessage.setSpan(textAppearanceSpan, amountStartIndex, amountStartIndex + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) view.findViewById(R.id.fragment_summary_subheader_text_view)).setText(spinnableMessage, TextView.BufferType.SPANNABLE);
			}
		}

		// The return-device-to-merchant notice appears only for declined results.
		view.findViewById(R.id.fragment_summary_returndevicetomerchant_text_view).setVisibility(state.approved ? View.GONE : View.VISIBLE);

		Button button = view.findViewById(R.id.fragment_summary_newsale_button);
		button.setOnClickListener(ThrottledClickListener.wrap(this));

		// A payment in progress relabels the button to continue; otherwise valid transaction data
		// relabels it for the quick flow; with neither, the layout's own label stays. Whatever the
		// label, a click calls startNewSale with the stored reference.
		if (listener.isPaymentInProgress()) {
			button.setText(R.string.paymentsummary_button_continue);
		} else if (listener.getReaderConnection().transactionData.checkValid()) {
			button.setText(R.string.paymentsummary_button_quickflow);
		}

		view.setFocusableInTouchMode(true);

		return view;
	}

	@Override
	public String getScreenTitle(Context context) {
		// A single space serves as the title, and shouldHideToolbar asks for the toolbar to be
		// hidden.
		return " ";
	}

	@Override
	public boolean shouldHideToolbar() {
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Logger.log(TAG, "onDetach", Logger.LogLevel.DEBUG);

		// Cleared so the fragment holds no reference to a detached activity; onCreateView and
		// onClick dereference it without a check, so they rely on the fragment being attached.
		listener = null;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// The cast fails for hosts that do not implement the listener; the exception is
			// rethrown with a message naming the host class and the interface.
			listener = (PaymentSummaryListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + PaymentSummaryListener.class.getSimpleName());
		}
	}

	/**
	 * A null bundle leaves the current state untouched, and an empty SummaryState (null strings,
	 * false flags) is the fallback when nothing was set. A non-null bundle without the key makes
	 * getState throw.
	 */
	public final void restoreState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			state = SummaryState.getState(savedInstanceState, SignatureFragment.class.getName());
		}

		if (state == null) {
			state = new SummaryState();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_summary_newsale_button) {
			listener.startNewSale(state.reference);
		}
	}

	/**
	 * Builds the fragment with its state already serialized into the arguments, so the values
	 * survive even if the system recreates the fragment before it is shown.
	 */
	public static PaymentSummaryFragment newInstance(String ref, String amount, boolean approved, boolean sendingReceipt) {
		PaymentSummaryFragment fragment = new PaymentSummaryFragment();
		Bundle args = new Bundle();

		SummaryState.saveState(new SummaryState(ref, amount, approved, sendingReceipt), args, SignatureFragment.class.getName());

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Serializable, so the whole object can go into a Bundle as one byte array; its fields are
	 * public and the fragment reads them directly.
	 */
	public static class SummaryState implements Serializable {
		public String reference;
		public String amount;
		public boolean approved;
		public boolean receiptSent;

		public SummaryState() {
			super();
		}

		/**
		 * Deserializes the byte array stored under id. Any failure, including a missing entry or
		 * an object of another class, is rethrown unchecked.
		 */
		private static SummaryState getState(Bundle outState, String id) {
			byte[] bytes = outState.getByteArray(id);

			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				ObjectInputStream oos = new ObjectInputStream(bis);
				SummaryState result = (SummaryState) oos.readObject();
				oos.close();
				return result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public SummaryState(String reference, String amount, boolean approved, boolean receiptSent) {
			super();
			this.reference = reference;
			this.amount = amount;
			this.approved = approved;
			this.receiptSent = receiptSent;
		}

		private static void saveState(SummaryState state, Bundle outState, String id) {
			try {
				// Writes the object with Java serialization into a growable buffer, where 64 bytes
				// is only the initial size. Closing the stream before toByteArray flushes its
				// buffered bytes.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(state);
				oos.close();
				outState.putByteArray(id, bos.toByteArray());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
