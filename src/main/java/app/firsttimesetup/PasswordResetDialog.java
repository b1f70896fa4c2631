/*
 * Shows a dialog where the user enters a username to request a password reset, handing it to the
 * hosting activity through PasswordResetHandler. The right action-bar button is enabled only while
 * the field is non-empty, tracked by a TextWatcher attached in onResume and removed in onPause.
 * Pressing it checks handler.isConnected() and either submits the trimmed name or shows the
 * offline error. isUsernameValid survives recreation through saved state and decides whether the
 * invalid-username error appears when the view is built.
 */
package app.firsttimesetup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.BaseDialogFragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.ClearableEditText;

public final class PasswordResetDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher {

  private static final String SAVEKEY_ISUSERNAMEVALID = "SAVEKEY_ISUSERNAMEVALID";

  /**
   * Bound in onCreateView; showError and the watcher methods need them set.
   */
  public ClearableEditText usernameField;
  public View okButton;
  public TextView errorText;
  public PasswordResetHandler handler;
  /**
   * When false, onCreateView shows the invalid-username error; the value is saved and restored
   * across recreation.
   */
  public boolean isUsernameValid = true;

  public interface PasswordResetHandler {

    boolean isConnected();

    void resetPassword(String username);
  }


  /**
   * Hides the error text for 0, otherwise shows the given string resource.
   */
  public final void showError(int resId) {
    // INVISIBLE rather than GONE keeps the error's space in the layout, so showing it does not
    // shift other views.
    if (resId == 0) {
      errorText.setVisibility(View.INVISIBLE);
    } else {
      errorText.setVisibility(View.VISIBLE);
      errorText.setText(resId);
    }
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      handler = (PasswordResetHandler)context;
    } catch (ClassCastException cce) {
      // Fails fast when the host does not implement PasswordResetHandler.
      throw new ClassCastException(context.toString() + " must implement LoginResetHandler");
    }
  }


  @Override
  public void afterTextChanged(Editable s) {
    // Any edit sets the button from whether text is present and clears an earlier error, such as
    // the offline message.
    okButton.setEnabled(usernameField.length() > 0);
    showError(0);
  }


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }


  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }


  /**
   * Left dismisses. Right, when connected, clears any error and sends the trimmed name, e.g. "
   * abc " as "abc"; when offline it shows the offline error and the dialog stays open.
   */
  @Override
  public void onClick(View v) {
    hideKeyboard();
    int id = v.getId();
    if (id == R.id.actionbar_button_left) {
      dismiss();
    } else if (id == R.id.actionbar_button_right) {
      Editable uname = usernameField.getText();
      if (uname != null) {
        if (handler.isConnected()) {
          showError(0);
          handler.resetPassword(uname.toString().trim());
        } else {
          showError(R.string.notavailableoffline_alert_message);
        }
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      isUsernameValid = savedInstanceState.getBoolean(SAVEKEY_ISUSERNAMEVALID);
    }
  }


  @Override
  public View onCreateView(LayoutInflater nativeInflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.fragment_login_passwordreset, container, false);

    // Only outside touches are blocked here; setCancelable is left unchanged.
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    if (view != null) {
      usernameField = (ClearableEditText)view.findViewById(R.id.rpx5_fragment_login_passwordreset_edittext_username);
      View backButton = view.findViewById(R.id.actionbar_button_left);
      backButton.setOnClickListener(ThrottledClickListener.wrap(this));
      backButton.setVisibility(View.VISIBLE);
      okButton = view.findViewById(R.id.actionbar_button_right);
      okButton.setOnClickListener(ThrottledClickListener.wrap(this));
      okButton.setVisibility(View.VISIBLE);

      setHeaderText(view, R.string.login_dialog_passwordreset_title, null);
      TextView messageText = (TextView)view.findViewById(R.id.rpx5_fragment_alert_message);
      messageText.setText(R.string.login_dialog_passwordreset_message);

      errorText = (TextView)view.findViewById(R.id.rpx5_fragment_login_passwordreset_text_error);
      showError(isUsernameValid ? 0 : R.string.login_dialog_passwordreset_invalid_username);

      // Sets the first button state, since the watcher reacts only to later edits.
      okButton.setEnabled(usernameField.length() > 0);
    }

    return view;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }


  @Override
  public void onPause() {
    // Detached here and re-attached in onResume, so repeated resumes do not add the watcher twice.
    super.onPause();
    usernameField.removeTextChangedListener(this);
  }


  @Override
  public void onResume() {
    super.onResume();
    usernameField.addTextChangedListener(this);
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(SAVEKEY_ISUSERNAMEVALID, isUsernameValid);
  }

}
