/*
 * Dialog for editing three tip percentages stored in a DimensionFlags object passed as the
 * ARGKEY_CONFIG argument; its width, height and depth fields hold the first, second and third
 * value. Each field formats its input through an AmountTextWatcher and also resets the host's
 * retry count on change through onInputChanged. The right button checks that all three parsed
 * values are positive; if not, it shows an alert and stays open. On success it writes the values
 * back into the config object and closes. The left button closes without saving.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.types.Scales;
import app.device.InteractionWatcher;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.CurrencyUtils;
import app.reader.ui.ThrottledClickListener;
import app.settings.flags.variant.DimensionFlags;

public final class TipConfigDialog extends BaseDialogFragment implements View.OnClickListener {

	public BaseDialogFragment.DialogHost host;

	public EditText tipAmount1Edit;
	public EditText tipAmount2Edit;
	public EditText tipAmount3Edit;
	public DimensionFlags config;

	/**
	 * Any edit in any of the three fields resets the host screen's idle count.
	 */
	public void onInputChanged() {
		host.getScreenState().retries = 0;
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the keyboard first; any other view id returns without dismissing.
		switch(v.getId()) {
			case R.id.actionbar_button_left:
				hideKeyboard();
				break;

			case R.id.actionbar_button_right:
				hideKeyboard();
				// All three values must be above zero. Stripped text that is empty or outside
				// the int range counts as zero.
				if (!(0 < parseAmount(tipAmount1Edit) && 0 < parseAmount(tipAmount2Edit) && 0 < parseAmount(tipAmount3Edit))) {
					String headline = getString(R.string.settings_transactions_dialog_configuretips_invalidinput_title);
					String body = getString(R.string.settings_transactions_dialog_configuretips_invalidinput_description);
					String button = getString(R.string.settings_transactions_dialog_configuretips_invalidinput_button);
					new AlertDialogRequest(headline, body, "DIALOG_INVALID_TIP_AMOUNT")
							.setPositiveText(button)
							.setCancelableOnBackPress(false)
							.show(getActivity().getSupportFragmentManager());
					// Returns before dismiss, so the user can correct the values in the still-open
					// dialog.
					return;
				}

				// Values are written only after all three pass the check, in field order to width,
				// height and depth.
				config.width = parseAmount(tipAmount1Edit);
				config.height = parseAmount(tipAmount2Edit);
				config.depth = parseAmount(tipAmount3Edit);

				break;

			default:
				return;
		}

		// Reached by both buttons: the left one closes without saving, the right one closes after
		// saving.
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialogfragment_settings_configure_tips, container, false);

		if(null != v) {
			final View buttonLeft = v.findViewById(R.id.actionbar_button_left);
			// Both buttons route to onClick through the throttled wrapper.
			buttonLeft.setOnClickListener(ThrottledClickListener.wrap(this));
			buttonLeft.setVisibility(View.VISIBLE);
			final View buttonRight = v.findViewById(R.id.actionbar_button_right);
			buttonRight.setOnClickListener(ThrottledClickListener.wrap(this));
			buttonRight.setVisibility(View.VISIBLE);

			setActionBarHeader(v, getString(R.string.settings_transactions_dialog_configuretips_title), null);
			getDialog().setCanceledOnTouchOutside(false);
			// Keeps the soft keyboard hidden when the dialog opens.
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			tipAmount1Edit = (EditText)v.findViewById(R.id.dialogfragment_settings_configuretips_amount1);
			tipAmount2Edit = (EditText)v.findViewById(R.id.dialogfragment_settings_configuretips_amount2);
			tipAmount3Edit = (EditText)v.findViewById(R.id.dialogfragment_settings_configuretips_amount3);

			// The watcher arguments differ only for the third field, which passes 4 where the
			// others pass 3.
			tipAmount1Edit.addTextChangedListener(new AmountTextWatcher(tipAmount1Edit, 2, Scales.percentScale, 3, CommonUtils.getPercentFormat()));
			tipAmount2Edit.addTextChangedListener(new AmountTextWatcher(tipAmount2Edit, 2, Scales.percentScale, 3, CommonUtils.getPercentFormat()));
			tipAmount3Edit.addTextChangedListener(new AmountTextWatcher(tipAmount3Edit, 2, Scales.percentScale, 4, CommonUtils.getPercentFormat()));

			// A single InteractionWatcher calls onInputChanged for edits in any of the three
			// fields.
			InteractionWatcher w = new InteractionWatcher(this::onInputChanged);

			tipAmount1Edit.addTextChangedListener(w);
			tipAmount2Edit.addTextChangedListener(w);
			tipAmount3Edit.addTextChangedListener(w);

			// Fills the fields only on a fresh creation, leaving recreated fields to their
			// restored text; because the watchers are already attached, this setText also fires
			// them.
			if (null == savedInstanceState) {
				tipAmount1Edit.setText(Integer.toString(config.width));
				tipAmount2Edit.setText(Integer.toString(config.height));
				tipAmount3Edit.setText(Integer.toString(config.depth));
			}
		}

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			this.host = (BaseDialogFragment.DialogHost)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement " + BaseDialogFragment.DialogHost.class);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so config is already set when the fields are filled
		// from it.
		config = (DimensionFlags)getArguments().getSerializable("ARGKEY_CONFIG");
	}

	/**
	 * Used both to validate and to store, so the value that was checked is the value that is
	 * saved.
	 */
	public final int parseAmount(EditText edit) {

		String v = CurrencyUtils.stripToNumber(edit.getText().toString());

		int r;
		try {
			r = Integer.parseInt(v);
		} catch (NumberFormatException e) {
			r = 0;
		}

		return r;
	}
}
