package app.firsttimesetup;

import com.allavik.roampayx.library.ui.login.LoginActivity;

import app.data.payment.ChangeResult;
import payment.callback.DialogCallback;

import java.util.Map;

/**
 * Reports a changed setup result to the LoginActivity when a response arrives.
 */
public class LoginActivityCallback extends DialogCallback<String, String> {

    public final LoginActivity activity;

    public LoginActivityCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Map<String, String> resultData) {
        // Any reply reports CHANGED, errors included. resultData is not read.
        activity.onSecurityResult(ChangeResult.CHANGED);
    }
}
