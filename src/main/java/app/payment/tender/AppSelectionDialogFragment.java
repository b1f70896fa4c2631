/*
 * Shows a non-cancelable dialog listing card application identifiers and reports the user's choice
 * to the host activity. The list comes from the fragment arguments on first creation and is
 * written to saved state, so it survives recreation. Picking a row wraps its label in a
 * CancelInput, reports it, then dismisses with a card-inserted message. The cancel button reports
 * cancellation and dismisses with a cancel-transaction message. The host must implement
 * AidSelectionListener, or attaching fails.
 */
package app.payment.tender;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.main.PaymentApplication;
import payment.callback.InputOptions.CancelInput;
import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.BaseDialogFragment;

import java.util.ArrayList;

public class AppSelectionDialogFragment extends BaseDialogFragment
    implements View.OnClickListener
{
    public ArrayList<String> aidList;
    public AidSelectionListener listener;
    public ArrayAdapter<String> adapter;

    /** Callbacks to the host activity for the AID selection. */
    public interface AidSelectionListener
    {
	void	onAidSelected(CancelInput aid);
	void	onCancelled();
	void	onMessage(String message);
    }

    @Override public void
    onAttach(Context context)
    {
        super.onAttach(context);
	
	try
	{
	    // The host context must implement the listener; otherwise the cast failure is rethrown
	    // with a message naming the required interface.
	    listener = (AidSelectionListener) context;
	}
	catch (ClassCastException ignored)
	{
	    throw new ClassCastException(
	    	context + " must implement " + AidSelectionListener.class.getSimpleName());
	}
    }


    @Override public void
    onPause()
    {
        super.onPause();

        // Dismisses when the screen is left for good, but not during a configuration change such
        // as rotation, so the recreated dialog can restore its list from saved state.
        if (!getActivity().isChangingConfigurations())
	{
	   dismiss();
	}
    }


    @Override public View
    onCreateView(
	LayoutInflater	 inflater,
	ViewGroup	 container,
	Bundle		savedInstanceState)
    {
	FragmentActivity activity = getActivity();
	LayoutInflater layoutInflater = activity.getLayoutInflater();
	int layoutId = R.layout.dialog_fragment_application_selection;
	ViewGroup root = container;
	boolean attachToRoot = false;
	View view = layoutInflater.inflate(layoutId, root, attachToRoot);

	// On first creation the list is read from the arguments the caller set under ARGKEY_AIDLIST;
	// on recreation it is read from the bundle written in onSaveInstanceState.
	aidList = ((savedInstanceState == null) ?
		   getArguments().getStringArrayList("ARGKEY_AIDLIST"):
		   savedInstanceState.getStringArrayList("SAVEKEY_AIDLIST"));

        if (view != null)
	{
	    // Set dialog header text
	    int headerId = R.id.actionbar_text_header;
	    View headerV = view.findViewById(headerId);
	    TextView labelV = (TextView) headerV;
	    labelV.setText(R.string.component_progress_selectapplication);
	    labelV.setVisibility(View.VISIBLE);

	    int listId = R.id.newsale_applicationselection_dialog_aid_list;
	    View selectionV = view.findViewById(listId);
	    ListView selectionLV = (ListView) selectionV;
	    int resourceId = R.layout.listitem_newsale_aid;
	    int textViewId = R.id.label;
	    FragmentActivity aidActivity = getActivity();
	    ArrayList<String> aidList = this.aidList;
	    adapter =
		new ArrayAdapter<>(aidActivity, resourceId, textViewId, aidList);
	    selectionLV.setAdapter(this.adapter);
	    // The click position indexes the adapter, so it maps straight to the identifier string
	    // shown in that row.
	    selectionLV.setOnItemClickListener((parent, view1, noPos, rowId) ->
	    {
		int index = noPos;
		final String label = this.adapter.getItem(index);
		CancelInput selection = new CancelInput(label);
		listener.onAidSelected(selection);
		final int mid = R.string.common_progress_card_inserted;
		String message = getString(mid);
		finishWithMessage(message);
	    });

	    int buttonId = R.id.newsale_applicationselection_dialog_button_cancel;
	    View buttonV = view.findViewById(buttonId);
	    View.OnClickListener cl = ThrottledClickListener.wrap(this);
	    buttonV.setOnClickListener(cl);
        }

	// Setting for dialogs
	Dialog dialog = getDialog();
	// Neither outside touches nor the back key close the dialog, so it ends only through a row
	// choice or the cancel button.
	dialog.setCanceledOnTouchOutside(false);
	setCancelable(false);

	return (view);
    }

    @Override public void onClick(View view)
    {
	int viewId = view.getId();
	if (viewId == R.id.newsale_applicationselection_dialog_button_cancel)
	{
	    CommonUtils.logLatency("Application selection cancelled, aborting transaction");

	    listener.onCancelled();

	    final int mid = R.string.common_progress_canceltransaction;
	    String message = getString(mid);
	    finishWithMessage(message);
	}
    }

    /**
     * Used by both the selection path and the cancel path: it dismisses first, then hands the
     * message to the listener.
     */
    public final void
    finishWithMessage(String message)
    {
	dismiss();
	listener.onMessage(message);
    }


    @Override public void
    onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);

	outState.putStringArrayList("SAVEKEY_AIDLIST", aidList);
    }
}
