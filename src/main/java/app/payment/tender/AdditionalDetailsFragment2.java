/*
 * Collects notes, an invoice id, a custom reference and a show-on-receipt choice for a payment,
 * and hands them to a host listener as one FieldRule. Callers build the starting state with
 * createArguments. onCreateView must run before onActivityCreated, which fills the views it found
 * from the saved state or the arguments. One TextWatcher per input keeps a validity flag, colours
 * that input's labels and enables the confirm button from all three flags together. onClick
 * reports cancel, confirm or a barcode request to the listener, and onSaveInstanceState writes
 * back the same keys that onActivityCreated reads.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.payment.FieldRule;
import device.pairing.PairedDeviceStore;
import app.device.InteractionWatcher;
import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.ReaderEventListener;
import app.reader.ui.ResultCallback;
import app.reader.ui.TextLengthWatcher;
import app.reader.ui.ThrottledClickListener;

public final class AdditionalDetailsFragment2 extends BaseFragment implements View.OnClickListener, ResultCallback {

	/**
	 * Callbacks the host gets; onAttach takes it from the parent fragment when that fragment
	 * implements it, otherwise from the context.
	 */
	public interface AdditionalDetailsListener extends ReaderEventListener {
		void onUserInteraction();

		void onConfirm(FieldRule fieldRule);

		void onCancel();

		void hideKeyboard();
	}

	public View actionBar;
	public View rightButton;
	public View addInfoOnReceiptArea;

	public EditText notesInput;
	public TextView notesRequirement;
	public TextView purchaseNotesRequirement;
	public EditText invoiceIdInput;
	public TextView invoiceRequirement;
	public TextView invoiceNumberRequirement;
	public CompoundButton showOnReceiptToggle;
	public TextView customReferenceRequirement;
	public TextView customReferenceRequiredLabel;
	public EditText customReferenceInput;

	/**
	 * Set in onAttach and cleared in onDetach, so it is null outside that span.
	 */
	public AdditionalDetailsListener listener;

	public boolean purchaseNotesRequired;
	public boolean invoiceNumberRequired;
	public boolean showNotesOnReceiptRequired;
	public boolean includeActionBar;
	/**
	 * Written by the three watchers; the right action bar button is enabled only when notesValid,
	 * invoiceIdValid and customReferenceValid are all true.
	 */
	public boolean notesValid;
	public boolean invoiceIdValid;
	public boolean customReferenceRequired;
	public boolean customReferenceValid;
	/**
	 * Set when the barcode button is pressed and cleared in onResult; it is saved and restored, so
	 * a recreated fragment repeats the onReaderRemoved call.
	 */
	public boolean barcodeScanRequested;

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);

		FieldRule fieldRule = null;
		// On first creation there is no saved state, so the arguments from createArguments are
		// read with the same keys.
		if( savedInstanceState == null ) {
			savedInstanceState = getArguments();
		}

		if( savedInstanceState != null ) {
			fieldRule = (FieldRule)savedInstanceState.getSerializable(SAVEKEY_ADDITIONAL_TRANSACTION_INFO);
			purchaseNotesRequired = savedInstanceState.getBoolean(SAVEKEY_PURCHASE_NOTES_REQUIRED);
			invoiceNumberRequired = savedInstanceState.getBoolean(SAVEKEY_INVOICE_NUMBER_REQUIRED);
			showNotesOnReceiptRequired = savedInstanceState.getBoolean(SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED);
			includeActionBar = savedInstanceState.getBoolean(SAVE_KEY_INCLUDE_ACTION_BAR);
			customReferenceRequired = savedInstanceState.getBoolean(SAVEKEY_CUSTOM_REFERENCE_REQUIRED);
			barcodeScanRequested = savedInstanceState.getBoolean(SAVEKEY_BARCODE_SCAN_REQUESTED);
		}

		// Without earlier info, notes, invoice id and custom reference start out valid. Otherwise
		// the setText calls below run the watchers, which set the flags and colours.
		if( fieldRule == null ) {
			notesValid = true;
			invoiceIdValid = true;
			customReferenceValid = true;
		}

		// Fields are carried in FieldRule as code for notes, label for invoice id, hint for custom
		// reference and required for the toggle, matching the constructor order in collectInfo.
		if( fieldRule != null ) {
			if( fieldRule.code != null ) {
				notesInput.setText(fieldRule.code);
			}
			if( fieldRule.label != null ) {
				invoiceIdInput.setText(fieldRule.label);
			}
			if( fieldRule.hint != null ) {
				customReferenceInput.setText(fieldRule.hint);
			}
			showOnReceiptToggle.setChecked(fieldRule.required);
		}

		// INVISIBLE rather than GONE keeps each requirement label's space in the layout, so fields
		// do not shift.
		purchaseNotesRequirement.setVisibility(purchaseNotesRequired ? View.VISIBLE : View.INVISIBLE);
		invoiceNumberRequirement.setVisibility(invoiceNumberRequired ? View.VISIBLE : View.INVISIBLE);
		customReferenceRequiredLabel.setVisibility(customReferenceRequired ? View.VISIBLE : View.INVISIBLE);
		actionBar.setVisibility(includeActionBar ? View.VISIBLE : View.GONE);
		addInfoOnReceiptArea.setVisibility(View.VISIBLE);
		if( includeActionBar ) {
			BaseDialogFragment.setActionBarHeader(getView(), getString(R.string.paymentreview_dialog_addtransactioninfo_title), null);
		}

		// This runs after the restore above and so overrides the toggle value taken from
		// fieldRule. The checked-change listener is already set, so a setChecked that changes the
		// state also writes it to the preference; a forced true is stored there too.
		if( showNotesOnReceiptRequired ) {
			showOnReceiptToggle.setChecked(true);
			showOnReceiptToggle.setEnabled(false);
		} else {
			// The choice is kept in the signed-in merchant's preferences.
			String merchant = CommonUtils.checkNotNull(PairedDeviceStore.getString2("username", ""));
			showOnReceiptToggle.setChecked(CommonUtils.getBooleanPref(merchant, "DISPLAY_NOTES_ON_RECEIPT", false));
		}

		// A scan was pending before recreation, so the listener gets the same onReaderRemoved call
		// that onClick made.
		if( barcodeScanRequested ) {
			listener.onReaderRemoved(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.fragment_payment_additional_details_input, null, false);

		// One watcher is shared by all three inputs, so typing in any of them reports user
		// interaction to the listener when one is attached.
		TextWatcher listener = new InteractionWatcher(() -> {
            if(this.listener != null) {
                this.listener.onUserInteraction();
            }
        });

		notesRequirement = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_notes_requirement);

		notesInput = (EditText)view.findViewById(R.id.dialog_fragment_payment_additional_details_notes);
		notesInput.addTextChangedListener(listener);
		notesInput.addTextChangedListener(new NotesWatcher());
		// The watcher pairs the notes input with its character count view and a limit of 200;
		// invoice and custom reference below use 15 and 20.
		new TextLengthWatcher(
                notesInput,
                (TextView) view.findViewById(R.id.dialog_fragment_payment_additional_details_character_count_notes),
                200);

		invoiceRequirement = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_invoice_requirement);

		invoiceIdInput = (EditText)view.findViewById(R.id.dialog_fragment_payment_additional_details_invoice_id);
		invoiceIdInput.addTextChangedListener(listener);
		invoiceIdInput.addTextChangedListener(new InvoiceIdWatcher());
		new TextLengthWatcher(
                invoiceIdInput,
                (TextView) view.findViewById(R.id.dialog_fragment_payment_additional_details_character_count_invoice),
                15);

		showOnReceiptToggle = (CompoundButton)view.findViewById(R.id.dialog_fragment_payment_additional_details_add_info_on_receipt_toggle);
		showOnReceiptToggle.setContentDescription("dialog_fragment_payment_additional_details_add_info_on_receipt_toggle");
		// The handler is static and takes no fragment state; it only stores the new state as a
		// preference.
		showOnReceiptToggle.setOnCheckedChangeListener(AdditionalDetailsFragment2::onShowOnReceiptChanged);

		purchaseNotesRequirement = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_label_purchase_notes_required);
		invoiceNumberRequirement = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_label_invoice_number_required);

		customReferenceRequiredLabel = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_label_custom_reference_required);
		customReferenceRequirement = (TextView)view.findViewById(R.id.dialog_fragment_payment_additional_details_custom_reference_requirement);

		customReferenceInput = (EditText)view.findViewById(R.id.dialog_fragment_payment_additional_details_edittext_custom_reference);
		customReferenceInput.addTextChangedListener(listener);
		customReferenceInput.addTextChangedListener(new CustomReferenceWatcher());
		new TextLengthWatcher(
                customReferenceInput,
                (TextView) view.findViewById(R.id.dialog_fragment_payment_additional_details_character_count_custom_reference),
                20);

		View barcodeButton = view.findViewById(R.id.dialog_fragment_payment_additional_details_button_barcodesearch_custom_reference);
		// All three buttons route to onClick through ThrottledClickListener.wrap.
		barcodeButton.setOnClickListener(ThrottledClickListener.wrap(this));

		actionBar = view.findViewById(R.id.dialog_actionbar);
		View leftButton = view.findViewById(R.id.actionbar_button_left);
		leftButton.setOnClickListener(ThrottledClickListener.wrap(this));
		leftButton.setVisibility( View.VISIBLE);
		rightButton = view.findViewById(R.id.actionbar_button_right);
		rightButton.setOnClickListener(ThrottledClickListener.wrap(this));
		rightButton.setVisibility( View.VISIBLE);

		addInfoOnReceiptArea = view.findViewById(R.id.dialog_fragment_payment_additional_details_add_info_on_receipt_area);

		return( view );
	}

	private static final String SAVEKEY_ADDITIONAL_TRANSACTION_INFO = "SAVEKEY_ADDITIONAL_TRANSACTION_INFO";
	private static final String SAVEKEY_INVOICE_NUMBER_REQUIRED = "SAVEKEY_INVOICE_NUMBER_REQUIRED";
	private static final String SAVEKEY_PURCHASE_NOTES_REQUIRED = "SAVEKEY_PURCHASE_NOTES_REQUIRED";
	private static final String SAVEKEY_BARCODE_SCAN_REQUESTED = "SAVEKEY_BARCODE_SCAN_REQUESTED";
	private static final String SAVEKEY_CUSTOM_REFERENCE_REQUIRED = "SAVEKEY_CUSTOM_REFERENCE_REQUIRED";
	private static final String SAVE_KEY_INCLUDE_ACTION_BAR = "SAVE_KEY_INCLUDE_ACTION_BAR";
	private static final String SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED = "SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED";

	/**
	 * SAVE_KEY_INCLUDE_ACTION_BAR is not written here, so on first creation getBoolean returns
	 * false and the action bar is GONE. The scan flag starts false, and the info key is left out
	 * when info is null, which later reads back as null.
	 */
	public static Bundle createArguments(
			final FieldRule info,
			final boolean purchaseNotesRequired,
			final boolean invoiceNumberRequired,
			final boolean showNotesOnReceiptRequired,
			final boolean customReferenceRequired){
		Bundle args = new Bundle();

		args.putBoolean(SAVEKEY_PURCHASE_NOTES_REQUIRED, purchaseNotesRequired);
		args.putBoolean(SAVEKEY_INVOICE_NUMBER_REQUIRED, invoiceNumberRequired);
        args.putBoolean(SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED, showNotesOnReceiptRequired);
		args.putBoolean(SAVEKEY_CUSTOM_REFERENCE_REQUIRED, customReferenceRequired);
		args.putBoolean(SAVEKEY_BARCODE_SCAN_REQUESTED, false);
		if(info != null) {
            args.putSerializable(SAVEKEY_ADDITIONAL_TRANSACTION_INFO, info);
        }
		return args;
	}

	/**
	 * Returns null for a null bundle or when the info key is absent.
	 */
	public static FieldRule getInfoFromBundle(Bundle args) {
		if( args != null ) {
			return (FieldRule) args.getSerializable(SAVEKEY_ADDITIONAL_TRANSACTION_INFO);
		}
		return null;
	}

	/**
	 * The key is the username from PairedDeviceStore, with "" as the fallback, so each merchant
	 * keeps a separate DISPLAY_NOTES_ON_RECEIPT value.
	 */
	public static void onShowOnReceiptChanged(
			CompoundButton buttonView,
			boolean isChecked) {
		String merchant = CommonUtils.checkNotNull(PairedDeviceStore.getString2("username", ""));
		CommonUtils.putBooleanPref(merchant, "DISPLAY_NOTES_ON_RECEIPT", isChecked);
	}

	public class InvoiceIdWatcher implements TextWatcher {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * The input and invoiceRequirement show the error colour only for text that fails
		 * FieldRule.isAlphanumeric, while invoiceNumberRequirement also shows it for empty text.
		 * Example: clearing the field leaves invoiceIdValid as the result for empty text, but the
		 * required label turns to the error colour.
		 */
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			invoiceIdValid = FieldRule.isAlphanumeric(s);
			final int red = invoiceIdValid ? R.color.text_default : R.color.text_error;
			final int redRequirement = invoiceIdValid &&  !TextUtils.isEmpty(s) ? R.color.text_default : R.color.text_error;
			final int c = ContextCompat.getColor(getContext(), red);
			invoiceNumberRequirement.setTextColor(ContextCompat.getColor(getContext(), redRequirement));
			// The button state is recomputed only when this field's colour flips between default
			// and error, which happens exactly when its validity changes.
			if(c != invoiceRequirement.getCurrentTextColor()) {
				invoiceRequirement.setTextColor(c);
				invoiceIdInput.setTextColor(c);
				rightButton.setEnabled(invoiceIdValid && notesValid && customReferenceValid);
			}
		}

		@Override public void afterTextChanged(Editable s) {}
	}

	public class NotesWatcher implements TextWatcher {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * Same scheme as InvoiceIdWatcher, using FieldRule.isPrintable and the notes labels.
		 */
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			notesValid = FieldRule.isPrintable(s);
			final int red = notesValid ? R.color.text_default : R.color.text_error;
			final int redRequirement = notesValid &&  !TextUtils.isEmpty(s) ? R.color.text_default : R.color.text_error;
			final int c = ContextCompat.getColor(getContext(), red);
			purchaseNotesRequirement.setTextColor(ContextCompat.getColor(getContext(), redRequirement));
			if(c != notesRequirement.getCurrentTextColor()) {
				notesRequirement.setTextColor(c);
				notesInput.setTextColor(c);
				rightButton.setEnabled(invoiceIdValid && notesValid && customReferenceValid);
			}
		}

		@Override public void afterTextChanged(Editable s) {}
	}

	public class CustomReferenceWatcher implements TextWatcher {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * Same scheme again, using FieldRule.isHyphenAlnum; here the required label is
		 * customReferenceRequiredLabel.
		 */
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			customReferenceValid = FieldRule.isHyphenAlnum(s);
			final int red = customReferenceValid ? R.color.text_default : R.color.text_error;
			final int redRequirement = customReferenceValid && !TextUtils.isEmpty(s) ? R.color.text_default : R.color.text_error;
			final int c = ContextCompat.getColor(getContext(), red);
			customReferenceRequiredLabel.setTextColor(ContextCompat.getColor(getContext(), redRequirement));

			if(c != customReferenceRequirement.getCurrentTextColor()) {
				customReferenceRequirement.setTextColor(c);
				customReferenceInput.setTextColor(c);
				rightButton.setEnabled(invoiceIdValid && notesValid && customReferenceValid);
			}
		}

		@Override public void afterTextChanged(Editable s) {}
	}

	/**
	 * Ends a scan started from onClick. The listener always gets onReaderAdded; the text is
	 * replaced only on success with a non-null result, which then passes through the watchers like
	 * typed text.
	 */
	@Override public void onResult(boolean success, @Nullable String result) {
		barcodeScanRequested = false;
		listener.onReaderAdded(this);
		if(success && result != null) {
			customReferenceInput.setText(result);
		}
    }

	@Override
	public String getScreenTitle(Context context) {
		return context.getResources().getString(R.string.payment_addtransactioninfo_title);
	}

	/**
	 * Returns null when all three inputs are empty, so a toggle change alone yields no info.
	 * Example: notes "" and invoice "" with reference "A1" yields a FieldRule holding "", "", the
	 * toggle state and "A1".
	 */
	@Nullable
	public FieldRule collectInfo() {
		FieldRule fieldRule;
		String notes = notesInput.getText().toString();
		String invoiceId = invoiceIdInput.getText().toString();
		String customReference = customReferenceInput.getText().toString();
		if(TextUtils.isEmpty(notes) && TextUtils.isEmpty(invoiceId) && TextUtils.isEmpty(customReference)) {
			fieldRule = null;
		} else {
			fieldRule = new FieldRule(
					notes,
					invoiceId,
					showOnReceiptToggle.isChecked(),
					customReference);
		}
		return fieldRule;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object frames = context;
		if(getParentFragment() instanceof AdditionalDetailsListener) {
			frames = getParentFragment();
		} else if(!(context instanceof AdditionalDetailsListener)) {
			return;
		}
		listener = ((AdditionalDetailsListener) frames);
	}

	@Override
	public void onClick(View v) {
		final int id =  v.getId();
		if(listener != null) {
			if (R.id.actionbar_button_left == id) {
				listener.hideKeyboard();
				listener.onCancel();
			} else if (R.id.actionbar_button_right == id) {
				listener.hideKeyboard();
				listener.onConfirm(collectInfo());
			} else if (id == R.id.dialog_fragment_payment_additional_details_button_barcodesearch_custom_reference) {
				barcodeScanRequested = true;
				listener.onReaderRemoved(this);
				listener.onDisconnected();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(barcodeScanRequested) {
			listener.onReaderAdded(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVEKEY_ADDITIONAL_TRANSACTION_INFO, collectInfo());
		outState.putBoolean(SAVEKEY_PURCHASE_NOTES_REQUIRED, purchaseNotesRequired);
		outState.putBoolean(SAVEKEY_INVOICE_NUMBER_REQUIRED, invoiceNumberRequired);
		outState.putBoolean(SAVE_KEY_INCLUDE_ACTION_BAR, includeActionBar);
		outState.putBoolean(SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED, showNotesOnReceiptRequired);
		outState.putBoolean(SAVEKEY_CUSTOM_REFERENCE_REQUIRED, customReferenceRequired);
        outState.putBoolean(SAVEKEY_BARCODE_SCAN_REQUESTED, barcodeScanRequested);
	}
}
