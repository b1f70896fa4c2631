/*
 * Shows a non-cancellable dialog that asks for a password and passes the trimmed entry to the
 * hosting activity, which must implement PasswordListener. It keeps SessionManager.dialogState in
 * step: both show overloads set Showing before showing, and dismiss sets NotNeeded. The positive
 * button does not dismiss the dialog itself.
 */
package app.firsttimesetup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.device.AnalyticsTracker;
import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.BaseDialogFragment;

import androidx.fragment.app.FragmentManager;

/**
 * Prompts for a password to be processed by the {@link PasswordListener} interface.
 */
public final class OnlineLoginDialog extends BaseDialogFragment implements View.OnClickListener {

  public interface PasswordListener {
    void onPasswordSubmitted(String password);
  }


  public PasswordListener listener;

  public EditText passwordField;


  /**
   * Stored in SessionManager.dialogState; this dialog writes only Showing and NotNeeded.
   */
  public enum DialogState {
    NotNeeded, Needed, Showing
  }

  /**
   * Negative records the analytics event with true and dismisses; positive records false and
   * passes the trimmed password, or an empty string when the field has no text.
   */
  @Override
  public void onClick(View v) {
    hideKeyboard();
    int id = v.getId();
    if (id == R.id.alert_button_negative) {
      AnalyticsTracker.INSTANCE.logNetworkGained(true);
      SessionManager.getInstance().dialogState = DialogState.NotNeeded;
      dismiss();
    } else if (id == R.id.alert_button_positive) {
      AnalyticsTracker.INSTANCE.logNetworkGained(false);
      Editable password = passwordField.getText();
      listener.onPasswordSubmitted(password != null ? password.toString().trim() : "");
    }
  }


  @Override
  public void setDialogTheme() {

  }


  /**
   * Inflates with the activity's inflater instead of the one passed in. Back and outside touches
   * cannot cancel, so the user can close it only through its buttons, and the keyboard starts
   * hidden.
   */
  @Override
  public View onCreateView(LayoutInflater nativeInflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_fragment_online_login, container, false);

    setCancelable(false);
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    if (view != null) {
      setHeaderText(view, R.string.connectiongained_alert_title, null);
      passwordField = (EditText)view.findViewById(R.id.password);
      TextView okButton = (TextView)view.findViewById(R.id.alert_button_positive);
      okButton.setText(R.string.connectiongained_alert_button_positive);
      okButton.setOnClickListener(ThrottledClickListener.wrap(this));
      TextView cancelButton = (TextView)view.findViewById(R.id.alert_button_negative);
      cancelButton.setText(R.string.connectiongained_alert_button_negative);
      cancelButton.setOnClickListener(ThrottledClickListener.wrap(this));
    }

    return view;
  }


  @Override
  public void show(FragmentManager manager, String tag) {
    SessionManager.getInstance().dialogState = DialogState.Showing;
    super.show(manager, tag);
  }


  /**
   * Also reached when showing through a transaction, so the state is set on both paths.
   */
  @Override
  public int show(androidx.fragment.app.FragmentTransaction transaction, String tag) {
    SessionManager.getInstance().dialogState = DialogState.Showing;
    return super.show(transaction, tag);
  }


  /**
   * Resetting here covers the negative button and any caller that dismisses the dialog.
   */
  @Override
  public void dismiss() {
    hideKeyboard();
    SessionManager.getInstance().dialogState = DialogState.NotNeeded;
    super.dismiss();
  }


  /**
   * Fails fast with a ClassCastException naming the context when the host does not implement
   * PasswordListener.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      listener = (PasswordListener)context;
    } catch (ClassCastException cce) {
      throw new ClassCastException(context + " must implement " + PasswordListener.class);
    }
  }


  /**
   * Window features must be requested before content is set, so the title bar is removed as the
   * dialog is created.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

}
