/*
 * A list of dialog key strings for the app link login flow; the constructor fills it with six
 * fixed keys in a set order.
 */
package app.firsttimesetup;

import com.allavik.roampayx.library.ui.login.AppLinkLoginActivity;

import java.util.ArrayList;

/**
 * Dialog keys used by the app link login flow.
 */
public class ApplinkDialogKeys extends ArrayList<String> {
    public ApplinkDialogKeys(AppLinkLoginActivity activity) {
        add("DIALOG_APPLINK_LOGIN_PRECONDITIONS_NOT_MET");
        add("DIALOG_APPLINK_LOGIN_CONFIRM_CANCEL_TRANSACTION");
        add("DIALOG_APPLINK_LOGIN_INVALID_TENDER_TYPE");
        add("DIALOG_PERIPHERAL_BLUETOOTH_FORGET");
        add("session_expired");
        add("DIALOG_INVALID_SESSION");
    }
}
