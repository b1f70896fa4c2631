/*
 * Shows a saved printer's model name and battery level and lets the user forget the printer
 * through a two-step confirmation. The printer comes from the "ARGKEY_PRINTER" argument, and the
 * host activity, cast in onAttach, receives the outcome. onResume registers a BatteryLevelCallback
 * for the battery request, and when printing is possible it sets a RouterCallback for that request
 * on the reader session; onPause unregisters the handler. The callback turns the reported value
 * into a percentage or a not-available text through showStatus. The confirming flag chooses
 * between the forget button and the confirm panel and is kept across recreation.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.Logger;
import app.payment.CardReader;
import app.payment.RouterCallback;
import payment.callback.DialogCallback;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.ReaderDevice;
import app.roam.types.ServerRequest;

import java.util.Map;

public final class PrinterInfoDialog extends BaseDialogFragment implements View.OnClickListener
{
	/** class name used for logging */
	public static final String TAG = PrinterInfoDialog.class.getSimpleName();
	/** key for saving the confirmation state */
	private static final String SAVEKEY_CONFIRMING = "SAVEKEY_CONFIRMING";
	/** interface for communicating with the hosting activity */
	public PrinterInfoListener listener;
	/** the printer the user selected */
	public ReaderDevice printer;
	/** true if the user pushed the button to delete the saved printer */
	public boolean confirming;
	/** true if the fragment is recreated after being destroyed by the OS */
	public boolean restoredFromState;
	/** reference to the progress bar view, to hide it after the callback */
	public View batteryProgress;
	/** reference to the text view displaying the battery level */
	public TextView batteryText;
	/** reference to the text view displaying the printer model name */
	public TextView modelNameText;
	/** reference to the view for the initial "forget printer" button */
	public View forgetButton;
	/** reference to the view with confirmation buttons for deleting the saved printer */
	public View confirmPanel;
	/** callback type receiving the result of the battery level request */
	public BatteryLevelCallback batteryCallback;

	/**
	 * Listener interface a parent activity must implement to be notified about certain
	 * events.
	 */
	public interface PrinterInfoListener extends BaseFragment.ScreenHost
	{
		/** called after the user unlinked the previously selected printer */
		void onForgetCompleted();
	}
	
	/**
	 * Receives the response map of the battery request and turns its "BatteryLevel" value into
	 * label text.
	 */
	public class BatteryLevelCallback extends DialogCallback<String, String>
	{
		@Override
		public void onResponse(Map<String, String> data)
		{
			final String rawLevel = data.get("BatteryLevel");
			// -1 marks an unknown level. It stays when parsing fails, including on a null value,
			// and it lies outside the 0 to 100 range checked below.
			int level = -1;

			try
			{
				level = Integer.parseInt(rawLevel);
			}
			catch (Exception e)
			{
				Logger.log(TAG, "Unknown battery level: " + rawLevel,
				         Logger.LogLevel.DEBUG);
			}

			// Only 0 to 100 counts as valid: "57" gives "57%", while "120", "-5" or non-numeric
			// text give the not-available label.
			String s = level >= 0 && level <= 100 ? String.format("%d%%", level) :
					getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable);
			showStatus(s);
		}
	}

	//	******************************* BaseDialogFragment ******************************* //

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		try
		{
			// The host must implement PrinterInfoListener; otherwise attach fails with a
			// ClassCastException naming the activity class.
			listener = (PrinterInfoListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(
					"Activity " + context.getClass().getSimpleName() +
							" must implement interface " + "Listener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// One callback is created per fragment instance and registered again on each resume.
		batteryCallback = new BatteryLevelCallback();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the confirming flag is saved; the printer is read again from the arguments on
		// recreation.
		outState.putBoolean(SAVEKEY_CONFIRMING, confirming);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_fragment_bluetooth_printer_info, container, false);
		getDialog().setCanceledOnTouchOutside(false);
		View view = v.findViewById(R.id.actionbar_button_left);
		view.setOnClickListener(ThrottledClickListener.wrap(this));
		view.setVisibility(View.VISIBLE);
		view = v.findViewById(R.id.actionbar_button_right);
		view.setVisibility(View.INVISIBLE);
		final Bundle arguments = getArguments();
		// The header shows the manufacturer of the same serialized printer that is stored in the
		// printer field below.
		setActionBarHeader(v, ((ReaderDevice) arguments.getSerializable(
				"ARGKEY_PRINTER")).manufacturer.toString(),
		                   null);
		// Taps on the dialog body reach onClick, where they leave confirm mode.
		view = v.findViewById(R.id.settings_bluetoothprinters_dialog_info);
		view.setOnClickListener(ThrottledClickListener.wrap(this));
		forgetButton = v.findViewById(
				R.id.settings_bluetoothprinters_dialog_info_button_forget);
		forgetButton.setOnClickListener(ThrottledClickListener.wrap(this));
		confirmPanel = v.findViewById(
				R.id.settings_bluetoothprinters_dialog_info_button_confirm);
		confirmPanel.setOnClickListener(ThrottledClickListener.wrap(this));
		batteryProgress = v.findViewById(
				R.id.settings_bluetoothprinters_dialog_info_progress_battery);
		batteryText = ((TextView) v.findViewById(
				R.id.settings_bluetoothprinters_dialog_info_value_battery));
		modelNameText = ((TextView) v.findViewById(
				R.id.settings_bluetoothprinters_dialog_info_value_modelname));
		printer = (ReaderDevice) arguments.getSerializable(
				"ARGKEY_PRINTER");

		// restoredFromState is set only when the dialog is recreated from saved state; onResume
		// then skips the battery query and shows not available.
		if (savedInstanceState != null)
		{
			confirming = savedInstanceState.getBoolean(SAVEKEY_CONFIRMING);
			restoredFromState = true;
		}

		// Shows either the forget button or the confirm panel, never both, matching the saved or
		// default state.
		if (confirming)
		{
			forgetButton.setVisibility(View.GONE);
			confirmPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			confirmPanel.setVisibility(View.GONE);
			forgetButton.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		final ServerRequest request = ServerRequest.GetPrinterBatteryLevel;
		// The handler is registered on each resume and removed in onPause, so battery responses
		// are handled only while the dialog is in the foreground.
		getPreferences().registerEventHandler(request, batteryCallback);
		final CardReader preferences = getPreferences();
		final boolean connected = preferences.canPrint();
		final String model = printer.manufacturer + " " + printer.modelName;
		modelNameText.setText(model);
		modelNameText.setVisibility(View.VISIBLE);

		// check battery level
		if (!connected || restoredFromState)
			showStatus(getString(
					R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
		else
		{
			// Any exception while routing the request replaces the progress indicator with the
			// not-available text.
			try
			{
				CardReader p = getPreferences();

				// canPrint is checked again on a fresh getPreferences() result before
				// readerSession is used.
				if (p.canPrint())
					p.readerSession.setCallback(new RouterCallback<String, String>(p, request));
			}
			catch (Exception e)
			{
				showStatus(getString(
						R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
			}
		}
	}
	
	/**
	 * Sets and shows the battery text and hides the progress indicator; every battery outcome ends
	 * here.
	 */
	public final void showStatus(String s)
	{
		batteryText.setText(s);
		batteryText.setVisibility(View.VISIBLE);
		batteryProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removes the battery handler registered in onResume.
		getPreferences().unregisterEventHandler(ServerRequest.GetPrinterBatteryLevel);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onClick(final View view)
	{
		final int id = view.getId();

		if (R.id.actionbar_button_left == id)
			dismiss();
		else if (R.id.settings_bluetoothprinters_dialog_info_button_forget == id)
		{
			// First step of forgetting: swaps the forget button for the confirm panel and sets
			// confirming so the step survives recreation.
			forgetButton.setVisibility(View.GONE);
			confirmPanel.setVisibility(View.VISIBLE);
			confirming = true;
		}
		else if (R.id.settings_bluetoothprinters_dialog_info_button_confirm == id)
		{
			// Confirming passes the printer to the host through onReaderPaired, closes the dialog
			// and then calls onForgetCompleted.
			listener.onReaderPaired(printer);
			dismiss();
			listener.onForgetCompleted();
		}
		else
		{
			// A tap on the body while confirming cancels the forget step and brings the forget
			// button back; otherwise the tap does nothing.
			if (R.id.settings_bluetoothprinters_dialog_info == id)
			{
				if (confirming)
				{
					confirming = false;
					confirmPanel.setVisibility(View.GONE);
					forgetButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
