/*
 * A dialog that hosts an AdditionalDetailsFragment2 to collect payment details and relays that
 * child's events to the host activity through PaymentDetailsListener. Confirming hands the entered
 * information to the host and then dismisses, while cancelling only dismisses. The listener is
 * held from onAttach to onDetach, so child events must arrive while the dialog is attached.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import app.data.payment.FieldRule;
import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ResultCallback;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PaymentDetailsDialogFragment extends BaseDialogFragment
    implements AdditionalDetailsFragment2.AdditionalDetailsListener {
  public PaymentDetailsListener listener;

  public interface PaymentDetailsListener extends BaseDialogFragment.DialogHost {
    void onDetailsSaved(FieldRule infoFromFragment);

    void onNotesAdded(ResultCallback callback);

    void onItemRemoved(ResultCallback callback);

    void onCancelled();
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_fragment_payment_additional_details, container, false);
    FragmentManager manager = getChildFragmentManager();
    // Runs only on first creation. After recreation the child fragment manager restores the child
    // itself, and onResume reapplies the dialog settings.
    if (savedInstanceState == null) {
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      FragmentTransaction transaction = manager.beginTransaction();
      final FieldRule bundle = AdditionalDetailsFragment2.getInfoFromBundle(getArguments());
      final Bundle args = getArguments();
      // Missing arguments mean the notes option is off.
      final boolean showNotes =
          args != null && args.getBoolean("SAVE_KEY_SHOW_NOTES_ON_RECEIPT_REQUIRED");
      Fragment fragment = new AdditionalDetailsFragment2();
      final Bundle arguments =
          AdditionalDetailsFragment2.createArguments(bundle, false, false, showNotes, false);
      arguments.putBoolean("SAVE_KEY_INCLUDE_ACTION_BAR", true);
      fragment.setArguments(arguments);
      transaction.replace(R.id.dialog_fragment_payment_additional_details_input_container, fragment, null);
      transaction.commit();
    }
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Checks the type before casting, so a wrong host fails with a message rather than a bare cast
    // error.
    if (!(context instanceof PaymentDetailsListener)) {
      throw new RuntimeException(context.toString() + " must implement Listener");
    }
    listener = (PaymentDetailsListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public void hideKeyboard() {
    super.hideKeyboard();
  }

  @Override
  public void onUserInteraction() {
    // Any interaction in the child resets the retries counter on the host's screen state to 0.
    listener.getScreenState().retries = 0;
  }

  @Override
  public void onConfirm(FieldRule information) {
    // The host receives the information before the dialog dismisses itself.
    listener.onDetailsSaved(information);
    dismiss();
  }

  @Override
  public void onCancel() {
    // Cancel dismisses without telling the host. onDisconnected does the opposite: it tells the
    // host and does not dismiss.
    dismiss();
  }

  @Override
  public void onReaderAdded(ResultCallback callback) {
    listener.onItemRemoved(callback);
  }

  @Override
  public void onReaderRemoved(ResultCallback callback) {
    listener.onNotesAdded(callback);
  }

  @Override
  public void onDisconnected() {
    listener.onCancelled();
  }
}
