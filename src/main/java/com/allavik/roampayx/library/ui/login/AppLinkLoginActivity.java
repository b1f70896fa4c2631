/*
 * Runs the login half of an app-link payment request: parseIntent validates the query parameters
 * in the launching URI, and onStart then either restarts the payment application and shows the
 * reader screens (reader-serial login strategy) or starts device attestation directly.
 * performLogin sends the auth token, adding the reader serial that setConnectionState captured. A
 * successful login with an allowed tender type launches AppLinkActivity with the amounts, and
 * finishWithResult relays its result to the caller. Error and cancel dialogs carry tags, and their
 * dismissal reaches onDialogResult through ShownEventBus, which maps each tag to a JSON result.
 */
package com.allavik.roampayx.library.ui.login;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;
import com.allavik.roampayx.library.ui.newsale.AppLinkActivity;

import app.main.PaymentApplication;
import app.data.types.JsonResponses;
import app.data.types.ReaderMode;
import app.data.types.Scales;
import app.data.payment.FieldRule;
import app.data.payment.PaymentAmounts;
import app.data.payment.PaymentTransaction;
import app.reader.ui.AppLinkBaseActivity;
import app.reader.ui.FragmentCallback;
import app.reader.ui.ViewPresenter;
import app.history.dialog.base.AlertDialogRequest;
import app.payment.tender.FragmentDescriptor;
import app.settings.peripherals.AudioJackReaderDialogFragment;
import app.settings.peripherals.BasePairDialogFragment;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.settings.peripherals.LedPairingConfirmationDialog;
import app.settings.peripherals.ManageReadersFragment;
import app.settings.peripherals.MicPairingDialog;
import app.settings.peripherals.PairSucceededDialogFragment;
import app.reader.ui.BaseFragment;
import app.settings.peripherals.PeripheralSelectionDialog;
import app.settings.peripherals.ReaderInfoDialogFragment;
import app.settings.peripherals.UsbReaderDialog;
import app.firsttimesetup.ApplinkDialogKeys;
import app.device.DecimalRange;
import app.device.PairedReaderRegistry;
import app.device.PercentUtils;
import app.device.ResourceUtils;
import app.device.SafetyNetAttestor;
import app.device.ShownEventBus;
import device.pairing.PairedDeviceStore;
import app.payment.SessionManager;
import payment.callback.DialogCallback;
import payment.callback.DoneCallback;
import app.terminal.config.TerminalConfig;
import app.roam.model.DeviceInfo;
import app.roam.model.ReaderDevice;
import payment.device.ReaderOption;
import app.payment2.IngenicoReaderAdapter;
import app.payment2.UserGateway;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import app.money.imaging.Logger;
import app.money.imaging.QueryStringParser;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppLinkLoginActivity extends AppLinkBaseActivity implements SafetyNetAttestor.LoginHost,
        ShownEventBus.StatusListener, FragmentCallback, BasePairDialogFragment.PairDialogListener,
        ManageReadersFragment.ManageReadersListener, ConnectNewReaderFragment.Callback,
        AudioJackReaderDialogFragment.ReaderConfirmListener, UsbReaderDialog.UsbDialogListener,
        MicPairingDialog.PairingDialogListener, PairSucceededDialogFragment.PairSucceededListener,
        LedPairingConfirmationDialog.LedPairingConfirmationListener,
        PeripheralSelectionDialog.PeripheralSelectionListener, ReaderInfoDialogFragment.ReaderInfoListener {
    public static final String TAG2 = AppLinkLoginActivity.class.getSimpleName();
    public static final String SERVER_URL;
    /**
     * Query parameters from the launching URI, keyed by lowercase names such as "amount", "tip",
     * "tax", "tendertype" and "authtoken"; filled by parseIntent and read again by onStart and
     * performLogin.
     */
    public Map<String, String> intentParams;
    /**
     * Set once AppLinkActivity has been launched; it stops setConnectionState from starting a
     * second login and makes isPaymentReady report false.
     */
    public boolean appLinkStarted;
    /**
     * Stays null until the first Connected state supplies one; while null, performLogin uses the
     * login call without a serial.
     */
    public String readerSerialNumber;
    /**
     * Set only when parseIntent finds no input errors, and cleared by onStart before it acts, so
     * the start-up sequence runs once per accepted intent.
     */
    public boolean pendingStart;
    public String loginStrategy;
    public ManageReadersFragment loginFragment;
    public ConnectNewReaderFragment startFragment;
    /**
     * Raised by abortWithCallback and saved in the bundle, so hasConnectedReader stays false after
     * re-creation.
     */
    public boolean preconditionError;

    static {
        // Runs when the class loads, before any instance exists, so the application is prepared
        // before onRestoreState or onStart uses it.
        PaymentApplication.instance.prepare();
        SERVER_URL = "https://server.example";
    }

    @Override
    public void dismissProgress() {
        hideProgress();
    }

    /**
     * Registers the Login response handler first and only then sends the credential request, so
     * the handler is in place before the request goes out.
     */
    public void performLogin(String username) {
        // Reader-serial logins have already restarted the application in onStart, so only the
        // other strategies restart it here.
        if (!ReaderMode.isReaderSerial(intentParams.get("loginstrategy"))) {
            PaymentApplication.instance.deactivate();

            PaymentApplication.instance.startUp(SERVER_URL, false);
        }
        SessionManager session = getUserSession();
        session.registerEventHandler(ServerRequest.Login, new DialogCallback<String, String>() {

            // Builds the sale from intentParams and hands it to AppLinkActivity. Missing or empty
            // tip and tax become "0", as does a missing amount, and the strings are parsed with
            // Double.parseDouble as they stand. Unlike parseIntent, no scaling by 100 is applied
            // here. For example amount "1999" with no tip gives 1999.0 and 0.0.
            public void startSaleActivity() {
                hideProgress();
                final AppLinkLoginActivity activity = AppLinkLoginActivity.this;
                final Map<String, String> params = activity.intentParams;
                final String tenderType1 = params.get("tendertype");
                final TenderType2 tender = tenderType1 != null ? TenderType2.fromString(tenderType1) : null;
                final String amount = params.get("amount") != null ? params.get("amount") : "0";
                final String tip = !TextUtils.isEmpty(params.get("tip")) ? params.get("tip") : "0";
                final String tax = !TextUtils.isEmpty(params.get("tax")) ? params.get("tax") : "0";

                final PaymentAmounts transaction = new PaymentAmounts(Double.parseDouble(amount),
                        Double.parseDouble(tip), Double.parseDouble(tax), tender,
                        new FieldRule(params.get("transactionnotes"), params.get("invoiceid"), true,
                                params.get("customreferencenumber")),
                        ReaderMode.isReaderSerial(activity.loginStrategy));

                final Intent intent = new Intent(activity, AppLinkActivity.class);
                intent.putExtra("INTENTEXTRA_APPLINKTRANSACTIONINFO", transaction);
                // Request code 1 is not checked: onActivityResult passes whatever comes back
                // straight to finishWithResult.
                activity.startActivityForResult(intent, 1);
                activity.appLinkStarted = true;
                // Zero animation ids make the switch to the sale screen show no transition.
                activity.overridePendingTransition(0, 0);
            }

            @Override
            public void onResponse(final Map<String, String> data) {
                // Only "0000" counts as success. Any other code, or a missing one (null), takes
                // the failure branch.
                final String responseCode = data.get("DF39");

                if ("0000".equals(responseCode)) {
                    // Login success.

                    // Device Integrity: Post-api calls.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppLinkLoginActivity.this) != 0) {
                        SafetyNetAttestor.markAttestationSkipped();
                    }

                    // The DF11 value of the response becomes the username of the first-time-setup
                    // session.
                    app.firsttimesetup.SessionManager.getInstance().setUsername(data.get("DF11"));

                    final String tenderType = intentParams.get("tendertype");
                    final TerminalConfig transaction = getTransaction();

                    boolean validTender = false;
                    if (tenderType == null) {
                        // No tender type specified. Any tender type is valid.
                        validTender = true;
                    } else {
                        final TenderType2 tender = TenderType2.fromString(
                                tenderType);
                        // A Keyed tender is judged by the locked flag of the manual card entry
                        // setting. Every other tender must appear in the configured tender list,
                        // so a tender that parsed to Unknown fails here.
                        if (tender == TenderType2.Keyed) {
                            validTender = transaction.getManualCardEntry().locked;
                        } else {
                            validTender = transaction.getTenderTypes().items
                                    .contains(tender);
                        }
                    }

                    if (validTender) {
                        // The login time is recorded before the cart is cleared and the sale
                        // begins.
                        PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
                        // Start Sale.
                        // Reset cart.

                        getContentResolver().delete(RoamPayProvider.CONTENT_URI_CART, "queryBy_all",
                                new String[]{Long.toString(1)});
                        // The response may arrive off the main thread, so the activity launch is
                        // posted to the UI thread.
                        runOnUiThread(this::startSaleActivity);
                    } else {
                        hideProgress();

                        // Add error dialog to alert user that the transaction has the wrong type.
                        final AlertDialogRequest dialogRequest = new AlertDialogRequest(
                                getString(R.string.applink_dialog_invalidtendertype_title),
                                getString(R.string.applink_dialog_invalidtendertype_message),
                                "DIALOG_APPLINK_LOGIN_INVALID_TENDER_TYPE");
                        dialogRequest.positiveText =
                                getString(R.string.applink_dialog_invalidtendertype_button);
                        // Back cannot dismiss this dialog. Its positive button reaches
                        // onDialogResult, which returns the invalid-tender result while the
                        // session is active.
                        dialogRequest.cancelableBack = false;
                        dialogRequest.show(getSupportFragmentManager());
                    }
                } else {
                    // Device Integrity: Login failed.
                    SafetyNetAttestor.clearAttestationPrefs();
                    // The reader is shut down and released first. The error dialog is shown only
                    // from the release callback, so it appears after the abort has set
                    // preconditionError.
                    abortLoginWithCallback(AppLinkLoginActivity.this,
                            () -> showErrorDialogFor(AppLinkLoginActivity.this,
                                    getString(R.string.applink_dialog_invalidlogin_title),
                                    "2100".equals(responseCode) ? getString(
                                            R.string.applink_dialog_invalidlogin_message_roamresponsecodeloginfailure) : ResourceUtils.getResponseCodeMessage(
                                            getApplicationContext(), responseCode),
                                    getString(R.string.applink_dialog_invalidlogin_button)));
                }
            }
        });

        // An empty or missing token aborts before any request is made. The Login handler
        // registered above then never fires for this attempt.
        final String authToken = intentParams.get("authtoken");
        if (authToken == null || authToken.length() == 0) {
            abortWithCallback(() -> showErrorDialog(
                    getString(R.string.applink_dialog_invalidlogin_title),
                    getString(R.string.applink_dialog_invalidlogin_message_emptyauthtoken),
                    getString(R.string.applink_dialog_invalidlogin_button)));
        } else {
            if (readerSerialNumber == null) {
                // loggedIn is cleared before the request so the session does not report a login
                // until ExternalLoginHandler processes the reply.
                session.loggedIn = false;
                ReaderOption gateway = session.gateway;
                SessionManager.ExternalLoginHandler handler = session.new ExternalLoginHandler(session);
                ((UserGateway) gateway).getLoginCredentialsWithSecurityToken(handler, authToken, username);
            } else {
                session.loggedIn = false;
                ReaderOption gateway = session.gateway;
                SessionManager.ExternalLoginHandler handler = session.new ExternalLoginHandler(session);
                ((UserGateway) gateway).getLoginCredentialsWithSecurityToken(handler,
                        authToken, username, readerSerialNumber);
            }
        }
    }

    /**
     * Every dialog shown here uses the PRECONDITIONS_NOT_MET tag and blocks both back and outside
     * touches, so only the button closes it. setConnectionState ignores reader changes while it is
     * showing, and dismissing it maps to a 4999 result when no session is active.
     */
    public final void showErrorDialog(final String title, final String message, final String button) {
        hideProgress();

        final AlertDialogRequest dialog = new AlertDialogRequest(title, message,
                "DIALOG_APPLINK_LOGIN_PRECONDITIONS_NOT_MET");
        dialog.positiveText = button;
        dialog.cancelableBack = false;
        dialog.cancelableTouch = false;
        dialog.show(getSupportFragmentManager());
    }

    public void showIntegrityFailedDialog() {
        showErrorDialog(getString(R.string.applink_dialog_integrityfailed_title),
                getString(R.string.applink_dialog_integrityfailed_message_genericintegrityfailed),
                getString(R.string.applink_dialog_integrityfailed_button));
    }

    /**
     * True only in the reader-serial strategy and only until an abort raises preconditionError.
     * For example, a reader-serial login that failed reports false.
     */
    public boolean hasConnectedReader() {
        return ReaderMode.isReaderSerial(loginStrategy) && !preconditionError;
    }

    /** The reader info dialog's forget. */
    @Override
    public void forgetReader(final DeviceInfo info) {
        onDeviceInfoChanged(info);
    }

    public void onDeviceInfoChanged(final DeviceInfo info) {
        // The count is read before forgetBluetoothReader runs. With exactly one paired reader, the
        // start fragment is shown in place of the reader list.
        if (((ArrayList<?>) PairedReaderRegistry.INSTANCE.getPairedReaders()).size() == 1) {
            showFragment(getStartFragment());
        }
        getLoginFragment().forgetBluetoothReader(info);
    }

    @Override
    public void setConnectionState(final ReaderConnectionState state) {
        // While the precondition dialog is present, connection changes are not passed on and
        // cannot start a login.
        if (getSupportFragmentManager().findFragmentByTag(
                "DIALOG_APPLINK_LOGIN_PRECONDITIONS_NOT_MET") == null) {
            super.setConnectionState(state);

            final boolean connected = ReaderConnectionState.Connected == state;
            // Login starts only on the first Connected: a null serial guards against repeat logins
            // on reconnect, and appLinkStarted guards against them after the sale starts. The
            // serial is captured first so performLogin uses the targeted login.
            // A reader counts as connected once it has told its serial number (at its setup).
            final String serial = ((IngenicoReaderAdapter) getTracker().deviceManager).serialNumber;
            if (connected && !appLinkStarted && readerSerialNumber == null && serial != null) {
                readerSerialNumber = serial;

                showProgress(getString(R.string.applink_progress_deviceverificationandlogin));
                SafetyNetAttestor.startAttestation(this, this);
            }
        }
    }

    @Override
    public void onRestoreState(final Bundle state) {
        Logger.debugWithTag(TAG2, "Create App Link Login Activity", Logger.LogLevel.DEBUG);
        app.common.util.CommonUtils.logLatency("Create App Link Login Activity");
        setContentView(R.layout.activity_app_link_login);
        setDrawerEnabled(false);
        setHomeButtonEnabled(false);
        // A null bundle means a fresh launch, so the intent is parsed. On re-creation only the
        // three saved fields come back, and pendingStart stays false, so onStart does not repeat
        // the start-up.
        if (state == null) {
            parseIntent(getIntent());
        } else {
            loginStrategy = state.getString("SAVEKEY_LOGIN_STRATEGY");
            readerSerialNumber = state.getString("SAVEKEY_READER_SERIAL_NUMBER");
            preconditionError = state.getBoolean(
                    "SAVEKEY_LOGIN_PRECONDITION_ERROR");
        }
    }

    public void onProgressHidden() {
        hideProgress();
    }

    public void onProgressError() {
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity directly. It only asks for
        // confirmation, and the dialog's tag is mapped to a result in onDialogResult.
        final String title = getString(R.string.applink_dialog_canceltransaction_title);
        final String message = getString(R.string.applink_dialog_canceltransaction_message);
        final String positiveText = getString(
                R.string.applink_dialog_canceltransaction_button_positive);
        final String negativeText = getString(
                R.string.applink_dialog_canceltransaction_button_negative);

        final AlertDialogRequest dialog = new AlertDialogRequest(title, message,
                "DIALOG_APPLINK_LOGIN_CONFIRM_CANCEL_TRANSACTION");
        dialog.positiveText = positiveText;
        dialog.negativeText = negativeText;
        dialog.cancelableBack = false;
        dialog.show(getSupportFragmentManager());
    }

    @Override
    public void onDestroy() {
        ((IngenicoReaderAdapter) getTracker().deviceManager).readerConnectedFlag = false;
        // If the activity gets interrupted while the progress dialog is showing, we want to make sure we dismiss the
        // dialog.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the status listener for each app-link dialog tag while it is
        // resumed. onStop removes the same tags, so dialog events are not delivered to a stopped
        // activity.
        for (String key : new ApplinkDialogKeys(this)) {
            ShownEventBus.INSTANCE.statusByTag.put(key, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before any work, so a later onStart (for example after returning
        // from another app) does not restart the application or attestation.
        if (pendingStart) {
            pendingStart = false;
            if (ReaderMode.isReaderSerial(intentParams.get("loginstrategy"))) {
                // Reader-serial mode restarts the application here, before the reader screens
                // appear, because the login waits for a reader connection.
                PaymentApplication.instance.deactivate();
                PaymentApplication.instance.startUp(SERVER_URL, false);
                ((IngenicoReaderAdapter) getTracker().deviceManager).readerConnectedFlag = true;

                // A reader is present if one is plugged into the audio jack or USB, or one is paired.
                final boolean connected = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()
                        || ((UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE)).getDeviceList().size() > 0
                        || ((ArrayList<?>) PairedReaderRegistry.INSTANCE.getPairedReaders()).size() > 0;
                // With a jack, USB or paired reader present, the reader list is shown; otherwise
                // the connect-new-reader screen is. noSave is true for this first screen.
                pushFragment(R.id.activity_main_container, connected ? getLoginFragment() : getStartFragment(), true);
            } else {
                // Verify the device and log in.
                showProgress(getString(R.string.applink_progress_deviceverificationandlogin));
                // No reader is needed for this strategy, so attestation starts at once with this
                // activity as its LoginHost.
                SafetyNetAttestor.startAttestation(this, this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onResume: the same set of tags is built again and each one is unregistered.
        for (String tag : new ApplinkDialogKeys(this)) {
            ShownEventBus.INSTANCE.statusByTag.remove(tag);
        }
    }

    @Override
    public void onTagFound(final String tag) {
    }

    @Override
    public void onTagError(final String tag) {
    }

    /** The positive button (ShownEventBus's onTagLost). */
    @Override
    public void onTagLost(final String tag) {
        onDialogResult(tag);
    }

    /**
     * With an active session, only the invalid-tender tag produces a result, and any other tag
     * just hides progress. Without a session, the tag is mapped to a wrapped JSON response, and
     * any tag that is not listed leaves the activity running.
     */
    public void onDialogResult(final String tag) {
        hideProgress();

        final app.firsttimesetup.SessionManager userSession = app.firsttimesetup.SessionManager.getInstance();
        if (userSession.active) {
            if ("DIALOG_APPLINK_LOGIN_INVALID_TENDER_TYPE".equals(tag)) {
                // The invalid-tender response is added to applinkJson before the result intent is
                // built, so buildResultIntent sees it.
                applinkJson.put(
                        JsonResponses.parseObject("{\"responseCode\":\"4993\",\"clerkDisplay\":\"Invalid Tender Type\"}"));
                finishWithResult(buildResultIntent(0));
            }
        } else {
            // Map the dismissed dialog to the result returned to the calling app.
            final String responseJson;
            switch (tag) {
                case "DIALOG_PERIPHERAL_BLUETOOTH_FORGET":
                    // Opens the system Bluetooth settings and returns without setting a result or
                    // finishing.
                    startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    return;
                case "DIALOG_APPLINK_LOGIN_PRECONDITIONS_NOT_MET":
                    responseJson = JsonResponses.wrapSingleResponse(
                            "{\"responseCode\":\"4999\",\"clerkDisplay\":\"Unknown Error\"}");
                    break;
                case "DIALOG_INVALID_SESSION":
                    responseJson = JsonResponses.wrapSingleResponse(
                            "{\"responseCode\":\"4995\",\"clerkDisplay\":\"Invalid or Expired Session\"}");
                    break;
                case "DIALOG_APPLINK_LOGIN_CONFIRM_CANCEL_TRANSACTION":
                    responseJson = JsonResponses.wrapSingleResponse(
                            "{\"responseCode\":\"4945\",\"clerkDisplay\":\"Transaction Cancelled by User\"}");
                    break;
                default:
                    return;
            }
            // Reached only for the three mapped tags. Each one ends the activity with RESULT_OK
            // and its JSON.
            returnResultJson(responseJson);
        }
    }

    @Override
    public void setStatusText(String statusText) {

    }

    public void updateScreenState() {

    }

    @Override
    public void setRetryCount(int retryCount) {

    }

    public void onInfoMessage(final String message) {
    }

    public void onErrorMessage(final String message) {
    }

    @Override
    public void onLogoutFinished(boolean successful) {
    }

    @Override
    public void onResponseComplete() {
        // Ends the activity with no result set here, through the overridden finish.
        finish();
    }

    public boolean isEmvRequired() {
        return false;
    }

    public boolean isSignatureRequired() {
        return false;
    }

    /**
     * The caller always receives RESULT_OK. Success or failure is carried only by the JSON extra.
     */
    public final void returnResultJson(final String responseJson) {
        final Intent intent = new Intent();
        intent.putExtra("INTENTEXTRA_APPLINKRESPONSEJSON", responseJson);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public String getSessionId() {
        return null;
    }

    /** The reader list's switch to the ways of connecting a new reader. */
    @Override
    public void showEmptyState() {
        showStartFragment();
    }

    public void showStartFragment() {
        showFragment(getStartFragment());
    }

    /**
     * The field is filled by onAttachFragment. Until a ConnectNewReaderFragment attaches, each
     * call returns a new, uncached instance.
     */
    public final ConnectNewReaderFragment getStartFragment() {
        ConnectNewReaderFragment fragment = startFragment;
        if (fragment == null) {
            fragment = new ConnectNewReaderFragment();
        }
        return fragment;
    }

    /**
     * Same pattern as getStartFragment: a fresh ManageReadersFragment is built on each call until
     * onAttachFragment stores one.
     */
    public final ManageReadersFragment getLoginFragment() {
        ManageReadersFragment fragment = loginFragment;
        if (fragment == null) {
            fragment = new ManageReadersFragment();
        }
        return fragment;
    }

    /** The switch back to the reader list. */
    @Override
    public void onEmpty() {
        showLoginFragment();
    }

    public void showLoginFragment() {
        showFragment(getLoginFragment());
    }

    public void resetToStart() {
        // Unlike showFragment, this neither pops the back stack nor updates the title, and it
        // passes noSave as true.
        pushFragment(R.id.activity_main_container, getStartFragment(),
                true);
    }

    public void loadScreenData() {
    }

    /**
     * Pops the current entry first so the new screen replaces it rather than stacking on top. The
     * title is taken from the incoming fragment before restoreActionBar applies it.
     */
    public final void showFragment(final BaseFragment fragment) {
        getSupportFragmentManager().popBackStack();
        actionBarTitle = fragment.getScreenTitle(this);

        restoreActionBar();
        pushFragment(R.id.activity_main_container, fragment, false);
    }

    @Override
    public void onFragmentReady(final Fragment fragment) {
        registerFragment(fragment);
    }

    public boolean hasCachedData() {
        return false;
    }

    /**
     * Runs every validation and collects one message line per failure into userBody, so the caller
     * sees all problems in a single dialog. pendingStart is set only when no line was added.
     */
    public final void parseIntent(final Intent intent) {
        final ReaderMode defaultStrategy = ReaderMode.Normal;

        final Uri uri = intent.getData();
        if (uri == null || uri.getLastPathSegment() == null) {
            // Invalid URI. Do not perform any validation or verification.
            showErrorDialog(getString(R.string.applink_dialog_invalidinputdata_title),
                    getString(R.string.applink_dialog_invalidinputdata_message_parsingfailed),
                    getString(R.string.applink_dialog_invalidinputdata_button));
        } else {
            // Only the last path segment is parsed as the query string. An empty result is treated
            // the same as a missing URI.
            intentParams = QueryStringParser.parse(uri.getLastPathSegment());

            if (intentParams.isEmpty()) {
                // Failed to parse uri.
                showErrorDialog(getString(R.string.applink_dialog_invalidinputdata_title),
                        getString(R.string.applink_dialog_invalidinputdata_message_parsingfailed),
                        getString(R.string.applink_dialog_invalidinputdata_button));
            } else {
                final Map<String, String> map = intentParams;
                final Resources resources1 = getResources();

                final String tenderType = map.get("tendertype");
                // "card" in any letter case is rewritten to the Credit tender before the tender
                // check below, so it passes TenderType2.fromString.
                if (tenderType != null && tenderType.equalsIgnoreCase("card")) {
                    map.put("tendertype", TenderType2.Credit.toString());
                }

                final StringBuilder userBody = new StringBuilder();

                // Check login strategy.
                final String strategyParam = intentParams.get("loginstrategy");
                // A missing strategy is allowed and defaulted later. A given value must be a
                // reader-serial strategy or match Normal, ignoring case.
                if (strategyParam != null && !ReaderMode.isReaderSerial(strategyParam)
                        && !defaultStrategy.toString().equalsIgnoreCase(strategyParam)) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_loginstrategy));
                    userBody.append("\n");
                }

                // Check amount.
                boolean hasValidAmount = false;
                final String amount = intentParams.get("amount");
                // The amount is required and must be digits only, read as cents. For example
                // "1999" gives 19.99. A digit string beyond int range makes Integer.valueOf throw,
                // which leaves subtotal null and the amount invalid.
                if ((amount != null) && amount.matches("\\d+")) {
                    final DecimalRange range = new DecimalRange();
                    BigDecimal subtotal;
                    try {
                        subtotal = new BigDecimal(Integer.valueOf(amount).intValue()).scaleByPowerOfTen(-2);
                    } catch (Exception e) {
                        subtotal = null;
                    }
                    // The subtotal must also fall inside the DecimalRange bounds.
                    hasValidAmount = subtotal != null && range.isWithinRange(subtotal);
                }
                if (!hasValidAmount) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_subtotal));
                    userBody.append("\n");
                }

                // Check tip.
                boolean hasValidTip = true;
                final String tipField = intentParams.get("tip");
                // Tip is optional and an empty value counts as valid. It is digits-only cents, so
                // "250" becomes 2.50, and it must not exceed Scales.hundredThousand. BigDecimal is
                // used here, so long digit strings don't overflow.
                if (tipField != null && tipField.length() != 0) {
                    BigDecimal tip = null;
                    if (tipField.matches("\\d*")) {
                        try {
                            tip = new BigDecimal(tipField).scaleByPowerOfTen(-2);
                        } catch (Exception e) {
                            tip = null;
                        }
                    }
                    // For example "250" gives 2.50, which passes when it compares at or below
                    // Scales.hundredThousand. Non-digit input leaves tip null and invalid.
                    hasValidTip = tip != null && tip.compareTo(Scales.hundredThousand) <= 0;
                }
                if (!hasValidTip) {
                    userBody.append(String.format(Locale.US,
                            resources1.getString(R.string.applink_dialog_invalidinputdata_message_tip),
                            10000000));
                    userBody.append("\n");
                }

                // Check tax.
                final int taxDecimals1 = resources1
                        .getInteger(R.integer.decimal_digits_allowed_tax);
                final String taxField = intentParams.get("tax");
                // The tax is a percentage with one to three integer digits and an optional
                // fraction of up to taxDecimals1 digits. If taxDecimals1 were 2, "8.25" would
                // match and "1000" or "8.255" would not. A matching value must also pass
                // PercentUtils.isValidPercent.
                final String regex = String
                        .format(Locale.US, "^\\d{1,3}(\\.\\d{1,%d})?$", taxDecimals1);
                if (taxField != null && taxField.length() != 0
                        && (!taxField.matches(regex) || !PercentUtils.isValidPercent(taxField))) {
                    userBody.append(String.format(Locale.US,
                            resources1.getString(R.string.applink_dialog_invalidinputdata_message_tax),
                            taxDecimals1));
                    userBody.append("\n");
                }

                // Check transaction notes.
                if (intentParams.get("transactionnotes") != null && !FieldRule
                        .isPrintable(intentParams.get("transactionnotes"))) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_transactionnotes));
                    userBody.append("\n");
                }

                // Check invoice ID.
                if (intentParams.get("invoiceid") != null && !FieldRule
                        .isAlphanumeric(intentParams.get("invoiceid"))) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_invoiceid));
                    userBody.append("\n");
                }

                // Check customer reference number.
                if (intentParams.get("customreferencenumber") != null && !FieldRule
                        .isHyphenAlnum(intentParams.get("customreferencenumber"))) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_customreference));
                    userBody.append("\n");
                }

                // Validate tender type.
                final String tenderTypeParam = intentParams.get("tendertype");
                // A tender that parses to Unknown is rejected here, after "card" has already been
                // rewritten.
                if (tenderTypeParam != null && TenderType2
                        .fromString(tenderTypeParam) == TenderType2.Unknown) {
                    userBody.append(resources1.getString(R.string.applink_dialog_invalidinputdata_message_tendertype));
                    userBody.append("\n");
                }

                final String alertBody = userBody.toString();
                if (TextUtils.isEmpty(alertBody)) {
                    // The default strategy is written back into intentParams so that onStart and
                    // performLogin, which read the map, see the same value as loginStrategy.
                    loginStrategy = intentParams.get("loginstrategy");
                    if (loginStrategy == null) {
                        loginStrategy = defaultStrategy.toString();
                        intentParams.put("loginstrategy", loginStrategy);
                    }

                    pendingStart = true;
                } else {
                    showErrorDialog(getString(R.string.applink_dialog_invalidinputdata_title),
                            alertBody, getString(R.string.applink_dialog_invalidinputdata_button));
                }
            }
        }
    }

    public int getTitleResource() {
        return 0;
    }

    public boolean isReaderAttached() {
        return false;
    }

    public int getReaderStatusCode() {
        return 0;
    }

    @Override
    public PaymentTransaction getReaderConnection() {
        return null;
    }

    @Override
    public PaymentTransaction getSale() {
        return null;
    }

    @Override
    public void showReaderScreen(Fragment screen) {
        // Every reader screen is assumed to be a BaseFragment; any other Fragment would fail this
        // cast.
        showFragment((BaseFragment) screen);
    }

    /** The sale's screens are AppLinkActivity's: this one shows the reader screens only. */
    @Override
    public ViewPresenter createTenderPresenter(Fragment fragment) {
        return null;
    }

    public boolean isTransactionActive() {
        return false;
    }

    @Override
    public void finish() {
        // From API 21 the task is removed as well, so the app-link screen does not remain in
        // recents after returning to the caller.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    public void onProgressCancelled() {
        hideProgress();
    }

    @Override
    public DecimalFormat getAmountFormat() {
        return null;
    }

    public boolean isCardReaderConnected() {
        return false;
    }

    public void stopAutoConnectionDiscovery() {

    }

    @Override
    public void updateReaderStatusIndicator() {
        super.updateReaderStatusIndicator();
    }

    /**
     * A non-empty JSON extra is returned as RESULT_OK. Otherwise a non-empty URI extra is opened
     * with a VIEW intent. A null result or one with no extras just finishes. In every case the
     * registry's cached paired-reader list is cleared first.
     */
    public final void finishWithResult(final Intent result) {
        if (result != null && result.getExtras() != null) {
            if (!TextUtils.isEmpty(result.getExtras().getString("INTENTEXTRA_APPLINKRESPONSEJSON"))) {
                final String responseJson = result.getExtras().getString(
                        "INTENTEXTRA_APPLINKRESPONSEJSON");
                final Intent intent = new Intent();
                intent.putExtra("INTENTEXTRA_APPLINKRESPONSEJSON", responseJson);
                setResult(Activity.RESULT_OK, intent);
            } else if (!TextUtils.isEmpty(result.getExtras().getString("INTENTEXTRA_APPLINKRESPONSEURI"))) {
                final Uri responseUri = Uri.parse(result.getExtras().getString("INTENTEXTRA_APPLINKRESPONSEURI"));
                final Intent loadUrlIntent = new Intent("android.intent.action.VIEW", responseUri);
                loadUrlIntent.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(loadUrlIntent);
            }
        }

        PairedReaderRegistry portal = PairedReaderRegistry.INSTANCE;
        // The cached list is cleared while holding the registry's own lock, the same object whose
        // getPairedReaders is read elsewhere here.
        synchronized (portal) {
            portal.pairedReaders = null;
        }

        finish();
    }

    /**
     * Static forwarders let the anonymous Login callback call into the activity through an
     * explicit reference.
     */
    public static void abortLoginWithCallback(AppLinkLoginActivity activity, DoneCallback callback) {
        activity.abortWithCallback(callback);
    }

    public static void showErrorDialogFor(AppLinkLoginActivity activity, String title, String message,
            String button) {
        activity.showErrorDialog(title, message, button);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public boolean isDeviceSelected() {
        return false;
    }

    public void onConnectNewReaderSelected() {
    }

    @Override
    public void updateItem(ReaderDevice readerDevice, boolean b) {

    }

    // Hand the transaction result back to the calling app.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from AppLinkActivity, including a null data intent, ends this activity as
        // well.
        finishWithResult(data);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Captures each screen as it attaches so getLoginFragment and getStartFragment return the
        // live instance from then on, including after re-creation.
        if (fragment instanceof ManageReadersFragment) {
            loginFragment = (ManageReadersFragment) fragment;
        } else if (fragment instanceof ConnectNewReaderFragment) {
            startFragment = (ConnectNewReaderFragment) fragment;
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new launch replaces intentParams. Its pendingStart takes effect at the next onStart.
        parseIntent(intent);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same three keys are read back in onRestoreState. intentParams and pendingStart are
        // not saved.
        outState.putString("SAVEKEY_LOGIN_STRATEGY", loginStrategy);
        outState.putString("SAVEKEY_READER_SERIAL_NUMBER", readerSerialNumber);
        outState.putBoolean("SAVEKEY_LOGIN_PRECONDITION_ERROR", preconditionError);
    }

    /**
     * preconditionError is set first, so hasConnectedReader reports false and the flag survives
     * re-creation. The callback runs once the reader is shut down and released.
     */
    public final void abortWithCallback(final DoneCallback callback) {
        preconditionError = true;
        refreshReaderState();

        getTracker().shutDown();
        getTracker().releaseReader(callback);
    }

    public void onProfilePushed() {
    }

    @Override
    public void pushFragment(int container, Fragment fragment, boolean noSave) {
        // Every push replaces the container's contents with all four animation ids set to 0, so no
        // transition is shown.
        replaceFragment(container, fragment, noSave, 0, 0, 0, 0);
    }

    public void onServiceMessage(final String message) {
    }

    @Override
    public boolean isPaymentInProgress() {
        return false;
    }

    public boolean isReaderReady() {
        return false;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    public boolean isPaymentReady() {
        // Stays true until the sale activity has been launched from a successful login.
        return !appLinkStarted;
    }

    public boolean isAppLink() {
        return true;
    }

    public void popFragmentsUntil(Class filter) {
    }

    @Override
    public List<FragmentDescriptor> getNavigationItems() {
        // A new empty list is returned on each call, so the navigation drawer stays empty.
        return new ArrayList<>();
    }
}
