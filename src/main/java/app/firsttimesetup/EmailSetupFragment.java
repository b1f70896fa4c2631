/*
 * Collects an email address and submits it as part of the first-login setup request. The continue
 * button is enabled only while the validator accepts the typed text. A tap on continue shows
 * progress and sends the request with the email as its only non-null argument. The response
 * reaches EmailResponseCallback only while the fragment is resumed, because the callback is
 * registered in onResume and removed in onPause. Outcomes go to the host activity through the
 * listener that onAttach casts from the context.
 */
package app.firsttimesetup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.CharSequenceValidator;
import app.device.ResourceUtils;
import app.money.imaging.Logger;
import payment.callback.DialogCallback;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.DisplayMessage;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.util.StringUtils;

import java.util.Map;

/**
 * Email setup fragment.
 */
public final class EmailSetupFragment extends BaseFragment implements View.OnClickListener,
        TextWatcher {

    /** Enumerates email setup results.
     *
     */
    public static enum EmailSetupResult {
        /**
         * This fragment reports CHANGED after a successful setup response and CANCELLED from the
         * cancel button.
         */
        CHANGED, CANCELLED, NOT_NEEDED
    }

    // containing activity interface contract
    /** Required functionality expected from the containing activity.
     *
     */
    public interface EmailSetupListener {
        /** Reports the result of the email setup to the containing activity.
         *
         * @param result
         * 		the email setup result
         */
        void onSetupResult(EmailSetupResult result);

        void hideProgress();

        void showProgress(String message);
    }

    //data
    public CharSequenceValidator emailValidator = new CharSequenceValidator();
    /**
     * Created in onCreate and handed to the event router on every onResume under
     * ServerRequest.FirstLoginSetup.
     */
    public EmailResponseCallback responseCallback;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    public EmailSetupListener listener;

    //ui elements
    public EditText emailField;
    public Button continueButton;

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before routing, whichever button was tapped.
        hideKeyboard();

        switch(view.getId()) {
            case R.id.firsttimesetup_button_cancel:
                listener.onSetupResult(EmailSetupResult.CANCELLED);
            break;

            case R.id.firsttimesetup_button_continue:
                // The progress shown here is hidden again in EmailResponseCallback.onResponse.
                listener.showProgress(getString(R.string.common_progress_generic));
                // The email goes in the sixth argument and the other five are null. The password
                // and security question screens fill other slots of the same call.
                getReaderSettings().firstLoginSetup(null, null, null, null, null,
                        emailField.getText().toString());
            break;
        }
    }

    @Override
    public String getScreenTitle(Context context) { return context.getString(R.string.firsttimesetup_email_title); }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //enforce that activities that use this fragment will implement the
        //required communication contract
        try {
            // The cast makes attaching to a host that lacks the contract fail at once, with a
            // message built from the context and the interface name.
            this.listener = (EmailSetupListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder()
                    , " must implement ", EmailSetupListener.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        responseCallback = new EmailResponseCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //create the view
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_firsttimesetup_email, null, false);
        // The layout is inflated without a parent, so the container argument is not used.
        if(view != null) {
            //initialize control functionality
            emailField = (EditText) view.findViewById(
                    R.id.firsttimesetup_email_enteremail);
            // This fragment is the watcher, so each edit calls afterTextChanged and re-checks the
            // button state.
            emailField.addTextChangedListener(this);

            //set continue button
            continueButton = (Button) view.findViewById(R.id.firsttimesetup_button_continue);
            continueButton.setOnClickListener(ThrottledClickListener.wrap(this));
            continueButton.setText(R.string.firsttimesetup_email_button_continue);
            // Starts disabled; only afterTextChanged can enable it, once the text is valid.
            continueButton.setEnabled(false);

            //set cancel button
            Button cancelButton = (Button) view.findViewById(R.id.firsttimesetup_button_cancel);
            cancelButton.setOnClickListener(ThrottledClickListener.wrap(this));
            cancelButton.setText(R.string.firsttimesetup_email_button_cancel);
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
        getReaderSettings().unregisterEventHandler(ServerRequest.FirstLoginSetup);
    }

    @Override
    public void onResume() {
        super.onResume();
        //always register event handlers
        getReaderSettings().registerEventHandler(ServerRequest.FirstLoginSetup
                , responseCallback);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        //enable only for valid input
        continueButton.setEnabled(emailValidator.isValid(editable));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //not used
    }

    /**
     * Handles the response to the first login setup request.
     */
    public class EmailResponseCallback extends DialogCallback<String, String> {

        @Override
        public void onResponse(Map<String, String> resultData) {
            Logger.debugMap(EmailResponseCallback.class.getName(), resultData);

            // Progress is hidden on success and on failure alike.
            listener.hideProgress();

            // check if there were errors
            if( ((resultData.get("DF5C") == null) && CommonUtils.isDf39Zero(resultData)) ) {
                // Reached only when DF5C is absent and CommonUtils.isDf39Zero accepts the map.
                // CHANGED is reported only if DF48 names the FirstLoginSetup action; any other
                // successful action leaves the screen as it is.
                if(RoamAction.FirstLoginSetup.toString().equals(resultData.get("DF48"))) {
                    listener.onSetupResult(EmailSetupResult.CHANGED);
                }
            } else {
                listener.hideProgress();

                // handle the error
                final String code = resultData.get("DF39");
                // The title falls back to the generic system error string when the DF39 code has
                // no title of its own. The dialog key comes from mapErrorToDialogKey for the same
                // code.
                showMessageDialog(
                        ResourceUtils.getResponseCodeTitle(getActivity(), code,
                                R.string.common_dialog_systemerror_title),
                        ResourceUtils.getResponseCodeMessage(getActivity(), code),
                        mapErrorToDialogKey(code));
            }
        }

        @Override
        public void onCardError(DisplayMessage displayMessage, String groupId) {
            // The groupId is passed on as the progress message for the host to display.
            listener.showProgress(groupId);
        }
    }
}
