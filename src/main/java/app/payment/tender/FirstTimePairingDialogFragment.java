/*
 * Shows a one-time hint about pairing a Bluetooth reader and sets the navigator's pairingHintShown
 * flag when it starts. The user can simply close it, or close it and store
 * LEARNED_BLUETOOTH_PAIRING as true. The host activity must implement DialogHost, which is checked
 * in onAttach.
 */
package app.payment.tender;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.BaseDialogFragment;

public final class FirstTimePairingDialogFragment extends BaseDialogFragment
    implements View.OnClickListener
{
    public DialogHost host;

    // View.OnClickListener API

    @Override public void
    onClick(View view)
    {
	int id = view.getId();
	final int noId = R.id.firsttimebluetoothpairing_button_dontshowagain;
	int id2 = R.id.actionbar_button_left;
	// The don't-show-again button migrates preferences and stores the learned flag before
	// dismissing; the left action bar button only dismisses.
	if (noId == id)
	{
	    CommonUtils.migratePreferences(CommonUtils.unusedString);
	    final String pName = CommonUtils.unusedString;
	    final String pKey = "LEARNED_BLUETOOTH_PAIRING";
	    CommonUtils.putBooleanPref(pName, pKey, true);
	    dismiss();
	}
	else if (id == id2)
	{
	    dismiss();
	}
    }

    // DialogFragment API

    @Override public View
    onCreateView(
	LayoutInflater	 inflater,
	ViewGroup	 container,
	Bundle		 savedInstanceState)
    {
	Activity activity = getActivity();
	LayoutInflater layoutInflater = activity.getLayoutInflater();
	int layoutId =
	    R.layout.dialog_fragment_bluetooth_reader_firsttime_pairing;
	View view = layoutInflater.inflate(layoutId, null, false);
	Dialog dialog = getDialog();
	// Outside touches do not close the dialog; the back key still can, since setCancelable is left
	// unchanged.
	dialog.setCanceledOnTouchOutside(false);
	if (view != null)
	{
	    View leftButton = view.findViewById(R.id.actionbar_button_left);
	    View.OnClickListener cl = ThrottledClickListener.wrap(this);
	    leftButton.setOnClickListener(cl);
	    leftButton.setVisibility(View.VISIBLE);

	    final int titleId = R.string.firsttimebluetoothpairing_dialog_title;
	    setHeaderText(view, titleId, null);

	    View rightButton = view.findViewById(R.id.actionbar_button_right);
	    // INVISIBLE hides the right button while it still takes its layout space.
	    rightButton.setVisibility(View.INVISIBLE);

	    String noteText =
		getString(R.string.firsttimebluetoothpairing_dialog_note);
	    // An empty note string removes the note label entirely, so no blank line is left.
	    if (TextUtils.isEmpty(noteText))
	    {
		final int noteLabelId =
		    R.id.firsttimebluetoothpairing_label_note;
		View labelV = view.findViewById(noteLabelId);
		labelV.setVisibility(View.GONE);
	    }

	    final int noId = R.id.firsttimebluetoothpairing_button_dontshowagain;
	    View noButton = view.findViewById(noId);
	    View.OnClickListener cl2 = ThrottledClickListener.wrap(this);
	    noButton.setOnClickListener(cl2);
	}

	return (view);
    }

    // Fragment API

    @Override public void
    onStart()
    {
	super.onStart();

	// host is set in onAttach, which runs before onStart, so it is available here.
	host.getNavigator().pairingHintShown = true;
    }

    @Override public void
    onAttach(Context context)
    {
	super.onAttach(context);

	try
	{
	    host = (DialogHost) context;
	}
	catch (ClassCastException e)
	{
	    throw new ClassCastException(
		context + " must implement " + DialogHost.class.getSimpleName());
	}
    }


}
