/*
 * Lets the user choose and confirm a new password, then submits it in two server steps. On each
 * edit, afterTextChanged validates both fields, sets their icons, enables the confirm field once
 * the new password is valid, and enables continue once both fields match. Continue first requests
 * merchant info. PasswordSetCallback handles that response and sends the first-login setup with
 * the password. FirstLoginCallback handles the setup response and reports CHANGED to the host.
 * Both callbacks are registered with the event router in onResume and removed in onPause, so a
 * reply arriving while paused reaches neither callback.
 */
package app.firsttimesetup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.ResourceUtils;
import app.main.PaymentApplication;
import app.money.imaging.Logger;
import app.payment.EventRouter;
import payment.callback.DialogCallback;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.DisplayMessage;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.util.StringUtils;

import java.util.Map;

/**
 * Password setup fragment.
 */
public final class PasswordSetupFragment extends BaseFragment implements View.OnClickListener,
        TextWatcher {

    /** Enumerates password setup results.
     *
     */
    public enum PasswordSetupResult {
        CHANGED, CANCELLED, NOT_NEEDED
    }

    // containing activity interface contract
    /** Required functionality expected from the containing activity.
     *
     */
    public interface PasswordSetupListener {
        /** Reports the result of the password setup to the containing activity.
         *
         * @param result
         * 		the password setup result
         */
        void onPasswordResult(PasswordSetupResult result);
        void hideProgress();
        void showProgress(String message);
    }

    //static
    public static final String PASSWORD_PATTERN = String.format("^[^\\s]{%d,64}$", 8);

    //data
    public FirstLoginCallback firstLoginCallback;
    /**
     * Created with the fragment and kept for its lifetime, while firstLoginCallback is created in
     * onCreate. Both are registered in onResume under different request types.
     */
    public final PasswordSetCallback passwordSetCallback = new PasswordSetCallback();
    /**
     * Cast from the context in onAttach and cleared in onDetach.
     */
    public PasswordSetupListener listener;

    //ui elements
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public TextView passwordLabel;
    public Button continueButton;
    /**
     * Both icons are loaded once in onCreate and reused on every text change.
     */
    public Drawable errorIcon;
    public Drawable defaultIcon;

    @Override
    public void afterTextChanged(Editable s) {
        //enable
        boolean isPasswordValid = false;

        // Example: "abcdefgh" passes, "abc" is too short, and "abcd efgh" fails because it
        // contains a space.
        if(isPasswordValid(newPasswordField.getText().toString())) {
            isPasswordValid = true;
        }

        // enable the confirm field if the new password passes
        confirmPasswordField.setEnabled(isPasswordValid);

        // The new password gets the default icon when it is valid, when it is empty, or when it
        // contains only letters and digits. So "abc" keeps the default icon while still being too
        // short, and "abc!" or "ab c" switch it to the error icon.
        final Drawable passwordIcon;

        // reset the security icon state to a non error appearance
        if(isPasswordValid(newPasswordField.getText().toString())
                || (newPasswordField.getText().toString().length() <= 0)
                || newPasswordField.getText().toString().matches("^[a-zA-Z0-9]+$")) {
            passwordIcon = defaultIcon;
        } else {
            passwordIcon = errorIcon;
        }

        newPasswordField.setCompoundDrawablesWithIntrinsicBounds(
                passwordIcon, null, null, null);

        boolean isMatch = false;

        // A match needs the confirm text to be a valid password on its own and to equal the new
        // password exactly.
        if (isPasswordValid(confirmPasswordField.getText().toString())
                && confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
            isMatch = true;
        }

        final Drawable confirmPasswordIcon;

        // An empty confirm field keeps the default icon, so the error icon appears only once
        // something mismatching has been typed.
        if(isMatch || (confirmPasswordField.getText().toString().length() <= 0)) {
            confirmPasswordIcon = defaultIcon;
        } else {
            confirmPasswordIcon = errorIcon;
        }

        confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(
                confirmPasswordIcon, null, null, null);

        // will only enable if both password and confirm password match
        if(isPasswordValid && isMatch) {
            // isPasswordValid is reused here as the combined result: valid and matching.
            isPasswordValid = true;
        } else {
            isPasswordValid = false;
        }

        // Because the confirm field is disabled whenever the new password is invalid, continue can
        // only be enabled after both fields agree.
        continueButton.setEnabled(isPasswordValid);
    }

    @Override
    public void onClick(View view) {
        hideKeyboard();

        switch(view.getId()) {
            case R.id.firsttimesetup_button_cancel:
                listener.onPasswordResult(PasswordSetupResult.CANCELLED);
            break;

            case R.id.firsttimesetup_button_continue:
                listener.showProgress(getString(R.string.common_progress_generic));
                // the first login setup is sent once the merchant info has been received
                getReaderSettings().fetchMerchantInfo();
            break;
        }
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.firsttimesetup_password_title);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //not used
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //enforce that activities that use this fragment will implement the
        //required communication contract
        try {
            // A host that does not implement PasswordSetupListener fails here with a
            // ClassCastException naming the context.
            this.listener = (PasswordSetupListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder()
                    , " must implement ", PasswordSetupListener.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstLoginCallback = new FirstLoginCallback();
        // Loaded once so afterTextChanged can swap icons without fetching resources on each
        // keystroke.
        errorIcon = getResources().getDrawable(R.drawable.security_password_error);
        defaultIcon = getResources().getDrawable(R.drawable.security_password_default);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //create the view
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_firsttimesetup_password, null, false);
        if(view != null) {

            //initialize control functionality
            newPasswordField = (EditText) view.findViewById(
                    R.id.firsttimesetup_password_newpassword);
            confirmPasswordField = (EditText) view.findViewById(
                    R.id.firsttimesetup_password_confirmpassword);

            newPasswordField.addTextChangedListener(this);
            confirmPasswordField.addTextChangedListener(this);

            // The confirm field starts disabled; afterTextChanged enables it once the new password
            // passes validation.
            newPasswordField.setEnabled(true);
            confirmPasswordField.setEnabled(false);

            // The label is formatted with 8, the same minimum length that PASSWORD_PATTERN and
            // isPasswordValid enforce.
            passwordLabel = (TextView) view.findViewById(
                    R.id.firsttimesetup_password_label_enterpassword);
            // Update the label to reflect the minimum password length
            passwordLabel.setText(String.format(getString(R.string.firsttimesetup_password_label_enterpassword)
                    , 8));

            //set continue button
            continueButton = (Button) view.findViewById(R.id.firsttimesetup_button_continue);
            continueButton.setOnClickListener(ThrottledClickListener.wrap(this));
            continueButton.setText(R.string.firsttimesetup_password_button_continue);
            // Stays disabled until afterTextChanged finds a valid, matching pair.
            continueButton.setEnabled(false);

            //set cancel button
            Button cancelButton = (Button) view.findViewById(R.id.firsttimesetup_button_cancel);
            cancelButton.setOnClickListener(ThrottledClickListener.wrap(this));
            cancelButton.setText(R.string.firsttimesetup_password_button_cancel);
            cancelButton.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        //always unregister event handlers
        final EventRouter eventRouter = getReaderSettings();
        // Both handlers are removed together so that neither step of the two-step submission runs
        // while the fragment is paused.
        eventRouter.unregisterEventHandler(ServerRequest.FirstLoginSetup);
        eventRouter.unregisterEventHandler(ServerRequest.GetMerchantInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        //always register event handlers
        final EventRouter eventRouter = getReaderSettings();
        // FirstLoginSetup responses go to firstLoginCallback, and GetMerchantInfo responses go to
        // passwordSetCallback, which starts the second step.
        eventRouter.registerEventHandler(ServerRequest.FirstLoginSetup, firstLoginCallback);
        eventRouter.registerEventHandler(ServerRequest.GetMerchantInfo, passwordSetCallback);
    }

    /**
     * Determine if the password is valid: 8 to 64 characters without whitespace.
     * @param password
     * the password to check
     * @return true if the password is valid
     */
    public final boolean isPasswordValid(final String password) {
        // The pattern allows 8 to 64 non-whitespace characters from start to end. A 65-character
        // string fails, and so does any string containing a space, tab or newline.
        return (password.length()) >= 8 && password.matches(PASSWORD_PATTERN);
    }

    /**
     * Handles the response to the first login setup request.
     */
    public final class FirstLoginCallback extends DialogCallback<String, String> {
        /**
         * Card errors on the setup request are ignored, and the progress indicator stays as it is.
         */
        @Override
        public void onCardError(DisplayMessage displayMessage, String groupId) { }

        @Override
        public void onResponse(Map<String, String> resultData) {
            Logger.logMap(PaymentApplication.instance.appName,
                    FirstLoginCallback.class.getName(), resultData, Logger.LogLevel.DEBUG);

            // Progress is hidden first, on success and on failure alike.
            listener.hideProgress();

            // check if there were errors
            if (((resultData.get("DF5C") == null) && CommonUtils.isDf39Zero(resultData))) {
                // CHANGED is reported only when DF48 names the FirstLoginSetup action.
                if (resultData.get("DF48").equals(RoamAction.FirstLoginSetup.toString())) {
                    listener.onPasswordResult(PasswordSetupResult.CHANGED);
                }
            } else {
                // The DF39 code drives the dialog title, the message and the dialog key. The title
                // falls back to the system error string.
                listener.hideProgress();

                // handle the error
                final String code = resultData.get("DF39");
                showMessageDialog(
                        ResourceUtils.getResponseCodeTitle(getActivity(), code,
                                R.string.common_dialog_systemerror_title),
                        ResourceUtils.getResponseCodeMessage(getActivity(), code),
                        mapErrorToDialogKey(code));
            }
        }
    }

    /**
     * Handles the merchant info response and then sends the first login setup with the new password.
     */
    public class PasswordSetCallback extends DialogCallback<String, String> {

        @Override
        public void onResponse(Map<String, String> resultData) {

            // DF39 carries the response code. Only the exact string "0000" is treated as success
            // here.
            final String errorCode = resultData.get("DF39");

            // The confirm field's text is sent. It equals the new password, because continue is
            // enabled only when the two fields match. Only the first of the six arguments is
            // filled.
            if (errorCode.equals("0000")) {
                // send the first login setup with the new password
                getReaderSettings().firstLoginSetup(confirmPasswordField.getText()
                                .toString(),
                        null, null, null, null, null);
            }
            else {

                // On failure, the setup request is never sent and the progress started in onClick
                // is hidden here.
                listener.hideProgress();

                // handle the error
                final String code = resultData.get("DF39");
                showMessageDialog(
                        ResourceUtils.getResponseCodeTitle(getActivity(), code,
                                R.string.common_dialog_systemerror_title),
                        ResourceUtils.getResponseCodeMessage(getActivity(), code),
                        mapErrorToDialogKey(code));
            }
        }
    }
}
