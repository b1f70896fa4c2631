/*
 * Runs a two-request password change inside a dialog. savePassword refuses demo users and offline
 * logins; otherwise it shows progress, marks the host loading and asks for merchant info.
 * MerchantInfoCallback then sends the old and new passwords through the gateway when
 * CommonUtils.isDf39Zero accepts that response, and ChangePasswordCallback maps the final DF39
 * code to the success layout, an inline error or the host's generic handling. Both callbacks are
 * created in onCreateView and registered only between onResume and onPause. The hosting context
 * must be a DialogHost, and every text edit revalidates the three inputs to enable or disable
 * saving.
 */
package app.settings.peripherals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.InteractionWatcher;
import app.payment.RouterCallback;
import app.payment.SessionManager;
import app.payment2.UserGateway;
import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.Logger;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.RoamAction;
import payment.device.ReaderOption;
import app.roam.types.ServerRequest;
import payment.callback.DialogCallback;

import java.util.Map;

public final class ChangePasswordDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher {
    public View leftButton;
    public View rightButton;
    public TextView headerText;
    public TextView messageText;
    public EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    public TextView errorText;
    public View defaultLayout, successLayout;
    /**
     * Builds the pattern ^[^\s]{8,64}$, which String.matches applies to the whole input, so "abc
     * defgh" fails and so does a 65-character string; the minimum 8 is also written into the
     * dialog message and into isValidPassword, so all three must change together.
     */
    public static final String PASSWORD_PATTERN = String.format("^[^\\s]{%d,64}$",
            8); // 8 to 64 characters, no whitespace
    /**
     * Set in onAttach from the hosting context; used for the demo and offline checks, progress,
     * loading state and the retry counter.
     */
    public DialogHost host;
    public MerchantInfoCallback merchantInfoCallback;
    public ChangePasswordCallback changePasswordCallback;
    public Drawable errorDrawable, defaultDrawable;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root_ = getActivity().getLayoutInflater().inflate(
                R.layout.dialogfragment_settings_security_changepassword, null);
        if (null != root_) {
            // Keeps an outside touch from dismissing the dialog; the left and success buttons
            // dismiss it through onClick.
            getDialog().setCanceledOnTouchOutside(false);
            errorDrawable = getResources().getDrawable(R.drawable.security_password_error);
            defaultDrawable = getResources().getDrawable(R.drawable.security_password_default);
            leftButton = root_.findViewById(R.id.actionbar_button_left);
            leftButton.setOnClickListener(ThrottledClickListener.wrap(this));
            leftButton.setVisibility(View.VISIBLE);
            rightButton = root_.findViewById(R.id.actionbar_button_right);
            rightButton.setOnClickListener(ThrottledClickListener.wrap(this));
            rightButton.setVisibility(View.VISIBLE);
            // Save stays disabled until validateInputs sees a complete, matching set of inputs.
            rightButton.setEnabled(false);
            headerText = (TextView) root_.findViewById(R.id.actionbar_text_header);
            BaseDialogFragment.setActionBarHeader(
                    root_, getString(R.string.settings_security_dialog_changepassword_title), null);
            messageText = (TextView) root_.findViewById(
                    R.id.settings_security_dialog_changepassword_message);
            messageText.setText(String.format(getString(
                    R.string.settings_security_dialog_changepassword_message),
                    8));
            defaultLayout = root_.findViewById(R.id.settings_security_dialog_changepassword_layout_default);
            successLayout = root_.findViewById(R.id.settings_security_dialog_changepassword_layout_success);
            errorText = (TextView) root_.findViewById(R.id.settings_security_dialog_changepassword_error);
            final Button successButton = root_.findViewById(
                    R.id.settings_security_dialog_changepassword_success_button);
            successButton.setText(R.string.common_button_ok);
            successButton.setOnClickListener(ThrottledClickListener.wrap(this));
            oldPasswordInput = (EditText) root_.findViewById(R.id.settings_security_dialog_changepassword_old);
            newPasswordInput = (EditText) root_.findViewById(R.id.settings_security_dialog_changepassword_new);
            confirmPasswordInput = (EditText) root_.findViewById(
                            R.id.settings_security_dialog_changepassword_reenter);
            // This dialog's afterTextChanged runs validateInputs on each edit of any of the three
            // fields.
            oldPasswordInput.addTextChangedListener(this);
            newPasswordInput.addTextChangedListener(this);
            confirmPasswordInput.addTextChangedListener(this);
            oldPasswordInput.setTypeface(Typeface.DEFAULT);
            newPasswordInput.setTypeface(Typeface.DEFAULT);
            confirmPasswordInput.setTypeface(Typeface.DEFAULT);
            // A second watcher on the same fields, built with resetIdleTimer as its action.
            final TextWatcher passwordWatcher = new InteractionWatcher(this::resetIdleTimer);
            oldPasswordInput.addTextChangedListener(passwordWatcher);
            newPasswordInput.addTextChangedListener(passwordWatcher);
            confirmPasswordInput.addTextChangedListener(passwordWatcher);
            // Done on the confirmation field saves only when validateInputs passes, the same
            // condition that enables the right button; returning false leaves the action
            // unconsumed so the default handling still runs.
            confirmPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE && validateInputs()) {
                    savePassword();
                }
                return false;
            });
            final Activity activity = getActivity();
            // The activity must be a BaseReaderActivity, in addition to the DialogHost check in onAttach.
            if (!(activity instanceof BaseReaderActivity)) {
                throw new ClassCastException(
                        "Calling activity must be of type " + BaseReaderActivity.class.getSimpleName());
            }
            // Created here, while onResume registers them, so onResume depends on onCreateView
            // having produced the view.
            merchantInfoCallback = new MerchantInfoCallback();
            changePasswordCallback = new ChangePasswordCallback();
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return root_;
    }

    /**
     * Hides the keyboard for every click before acting; the left action-bar button and the success
     * screen's OK button both close the dialog, and the right button starts the save.
     */
    @Override public void onClick(View clicked) {
        hideKeyboard();
        if (R.id.actionbar_button_left  == clicked .getId() ||
            R.id.settings_security_dialog_changepassword_success_button == clicked.getId()) {
                dismiss();
        }
        else if (R.id.actionbar_button_right == clicked.getId()) { savePassword();
        }
    }

    /**
     * Checks run in order: a demo user gets the inline error and an offline login gets the host's
     * notice, neither contacting the server. Otherwise only the merchant-info request is sent
     * here; the password request follows in MerchantInfoCallback, and loading stays set until one
     * of the two callbacks clears it.
     */
    public final void
    savePassword() {
        if (host.isDemoUser()) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.settings_security_dialog_changepassword_notfordemouser_message));
        } else if (getAccount().offlineLogin) {
            host.showOfflineNotice();
        } else {
            hideKeyboard();
            host.showProgress(getString(
                    R.string.settings_security_dialog_changepassword_progress_saving));
            host.setLoading(true);
            getAccount().fetchMerchantInfo();
        }
    }

    /**
     * Registers both callbacks by request type each time the dialog resumes; onPause removes them
     * by the same types, so the two lists must stay in step.
     */
    @Override public void onResume() {
        super.onResume();
        getAccount().registerEventHandler(ServerRequest.ChangePassword, changePasswordCallback);
        getAccount().registerEventHandler(ServerRequest.GetMerchantInfo, merchantInfoCallback);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        /* no callback for this */
    }

    @Override
    public void beforeTextChanged(
            final CharSequence text, final int start, final int count, final int after) {
        /* no callback for this */
    }

    @Override
    public void afterTextChanged(final Editable editable) { validateInputs(); }

    /**
     * Zeroes the retry counter in the host's screen state; reached through the InteractionWatcher
     * attached in onCreateView.
     */
    public void resetIdleTimer () {
        host.getScreenState().retries = 0;
    }

    /**
     * Returns whether save may proceed: the old password is non-empty, the new one passes
     * isValidPassword, and the confirmation passes it too and equals the new one. A field shows
     * the error drawable only when it is non-empty and failing; an empty field keeps the default
     * drawable. For example old "x", new "abcdefgh", confirm "abcdefgh" enables save, while
     * confirm "abcdefgx" marks the confirm field and disables save.
     */
    public final boolean validateInputs(){
        final int oldLen = oldPasswordInput.getText().toString().length();
        final boolean oldComplete = oldLen > 0;
        final boolean isNewVal = isValidPassword(newPasswordInput.getText().toString());
        if (!isNewVal&&(newPasswordInput.getText().toString().length()>0))
            newPasswordInput.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
        else
        newPasswordInput.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);

        final boolean matched = isValidPassword(confirmPasswordInput.getText().toString())
                && confirmPasswordInput.getText().toString().equals(newPasswordInput.getText().toString());
        if (!matched&&(confirmPasswordInput.getText().toString().length()>0))
            confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
        else
            confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
        final boolean enable = oldComplete && isNewVal && matched;
        rightButton.setEnabled(enable);
        // Any edit hides an earlier server or demo-user message.
        errorText.setVisibility(View.INVISIBLE);
        return enable;
    }

    /**
     * Requires at least 8 characters and a whole-string match of PASSWORD_PATTERN, so "abcdefg"
     * fails on length and "abcd efgh" on the space.
     */
    public final boolean isValidPassword (final String password) {
        return (password.length() >= 8)
                && (password.matches(PASSWORD_PATTERN));
    }

    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        // The hosting context must implement DialogHost; otherwise the cast failure is rethrown
        // with the context named in the message.
        try { host = (DialogHost) context; }
        catch (final ClassCastException exception) {
            throw new ClassCastException(
                    context + " must implement " + DialogHost.class); } }

    @Override public void onPause() {
        super.onPause();
    getAccount().unregisterEventHandler(ServerRequest.ChangePassword);
    getAccount().unregisterEventHandler(ServerRequest.GetMerchantInfo); }

    /**
     * Handles the final password response. Loading is cleared and all three fields are emptied for
     * every response, before any error text is shown, because emptying them runs validateInputs,
     * which hides the error text.
     */
    public class ChangePasswordCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(final Map<String, String> response) {
            Logger.debugMap(ChangePasswordCallback.class.getName(), response);
            host.setLoading(false);
            oldPasswordInput.setText("");
            newPasswordInput.setText("");
            confirmPasswordInput.setText("");

            final Map<String, String> mapResponse = response;
            // Codes other than the four handled below, including a missing DF39, hide progress,
            // dismiss the dialog and pass the whole response to the host.
            final String code = mapResponse.get("DF39");
            if (null != code && code.equals("0000")) {
                final String messageType = mapResponse.get("DF48");
                // The success layout replaces the form only when DF48 also equals the
                // ChangePassword action name; the left and right buttons are hidden, leaving the
                // success layout's OK button to close the dialog.
                if (messageType.equals(RoamAction.ChangePassword.toString())) {
                    host.hideProgress();
                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    defaultLayout.setVisibility(View.INVISIBLE);
                    successLayout.setVisibility(View.VISIBLE);
                    headerText .setText(R.string.settings_security_dialog_changepassword_success);
                }
            } else if (null != code && code.equals("2100")) {
                host.hideProgress();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(
                        R.string.settings_security_dialog_changepassword_incorrect_current_password));
            } else if (null != code && code.equals("4138")) {
                host.hideProgress();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.settings_security_dialog_changepassword_settingsamepassword_message));
            } else if (null != code && code.equals("4133")) {
                host.hideProgress();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.settings_security_dialog_changepassword_settinginvalidnewpassword_message));
            } else {
                host.hideProgress();
                dismiss();
                host.handleResponse(response);
            }
        }
    }

    /**
     * Second step of savePassword: on an accepted merchant-info response it reads both password
     * fields at that moment and sends them through the gateway cast to UserGateway, with a
     * RouterCallback for ServerRequest.ChangePassword, the type ChangePasswordCallback is
     * registered under. Loading stays set on this path.
     */
    public final class MerchantInfoCallback extends DialogCallback<String, String> {
        @Override public void onResponse(final Map<String, String> response) {
            if (CommonUtils.isDf39Zero(response)) {
                final SessionManager client = getAccount();
                final String oldPassword = oldPasswordInput.getText().toString();
                final String newPassword = newPasswordInput.getText().toString();
                Logger.log("j", "ChangePassword", Logger.LogLevel.VERBOSE);
                final ReaderOption gateway = client.gateway;
                final RouterCallback<String, String> callback =
                        new RouterCallback<>(client, ServerRequest.ChangePassword);
                ((UserGateway) gateway).changePassword2(callback, oldPassword, newPassword); }
            else {
                // Any other merchant-info response ends the flow: loading and progress are
                // cleared, the dialog closes and the host handles the response.
                host.setLoading(false);
                host.hideProgress();
                dismiss();
                host.handleResponse(response); } } }
}
