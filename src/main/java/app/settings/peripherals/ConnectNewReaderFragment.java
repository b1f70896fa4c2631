/*
 * Shows the screen for connecting a new card reader and carries out, on screen, each display
 * request that ReaderPresenter2 makes through the ReaderView interface. The presenter runs between
 * onResume and onPause. It calls back into the fragment to open pairing dialogs, request
 * permissions, hide buttons or wire their clicks, and forwards other events to the host activity's
 * Callback. Many dialogs are shown under their class's simple name as a tag, and the boolean query
 * methods later close or look up dialogs by that same tag. Permission answers come back through
 * onRequestPermissionsResult and are passed on to the presenter.
 */
package app.settings.peripherals;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.DialogDismisser;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.ReaderConnectionState;

import java.util.ArrayList;

/**
 * Screen that lists the ways to connect a new reader and acts as the view for ReaderPresenter2.
 * The host activity must implement Callback, and the presenter must be set through attachPresenter
 * before the fragment resumes.
 */
public final class ConnectNewReaderFragment extends BaseFragment implements ReaderView {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the two permission requests
     * apart: 412 goes with ACCESS_COARSE_LOCATION in showResume, and 408 goes with RECORD_AUDIO in
     * showCompleted.
     */
    private static final int REQUEST_PERMISSION_AUDIOJACK_BT_LEGACY = 412;
    private static final int REQUEST_PERMISSION_AUDIOJACK_BT_6_0 = 408;
    /**
     * Set in onAttach from the host context; methods that forward events to the host use it.
     */
    public ConnectNewReaderFragment.Callback callback;
    /**
     * The four views are found in onCreateView, so the presenter methods that hide them or set
     * their listeners can run only after the view exists.
     */
    public Button swapButton;
    public View bluetoothButton;
    public View audioJackButton;
    public View usbButton;
    /**
     * Set by attachPresenter; onResume, onPause and the click listeners dereference it without a
     * null check.
     */
    public ReaderPresenter2 presenter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in, and returns null
        // when the fragment has no activity, in which case no view fields are set.
        final View contentView;

        final Activity activity = getActivity();
        if (activity == null) {
            contentView = null;
        } else {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            contentView = activity.getLayoutInflater().inflate(R.layout.fragment_settings_connectnewreader, container, false);
            if (contentView != null) {
                bluetoothButton = contentView.findViewById(R.id.settings_connectnewreader_button_bluetooth);
                usbButton = contentView.findViewById(R.id.settings_connectnewreader_button_usb);
                audioJackButton = contentView.findViewById(R.id.settings_connectnewreader_button_audiojack);

                swapButton = (Button) contentView.findViewById(R.id.settings_connectnewreader_button_swapwithmanagereaders);
                // ORing in UNDERLINE_TEXT_FLAG keeps the text's existing paint flags and adds the
                // underline.
                swapButton.setPaintFlags(swapButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // make sure context implements callback
        try {
            // The cast fails at attach time for a host that does not implement Callback, and the
            // exception is rethrown with a message naming both the context and the interface.
            callback = (ConnectNewReaderFragment.Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + ConnectNewReaderFragment.Callback.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with presenter.start in onResume, so the presenter is active only while the
        // fragment is resumed.
        presenter.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and first result are checked. Empty arrays count as a denial.
        // For example, code 408 with [RECORD_AUDIO] and [PERMISSION_GRANTED] calls
        // onMicrophonePermissionGranted, and the same code with a denied result calls
        // onMicrophonePermissionDenied. Other request codes are ignored.
        if (requestCode == REQUEST_PERMISSION_AUDIOJACK_BT_6_0) {

            if (permissions.length > 0 && grantResults.length > 0
                    && (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /// success
                presenter.onMicrophonePermissionGranted();
            } else {
                // fail
                presenter.onMicrophonePermissionDenied();
            }

        } else if (requestCode == REQUEST_PERMISSION_AUDIOJACK_BT_LEGACY) {

            // The location request from showResume maps to onReaderReady when granted and to
            // onReconnect otherwise.
            if (permissions.length > 0 && grantResults.length > 0
                    && (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /// success
                presenter.onReaderReady();
            } else {
                // fail
                presenter.onReconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Throws NullPointerException if attachPresenter has not run yet.
        presenter.start();
    }

    @Override
    public void startActivityFor(Intent audiojackIntent) {
        startActivity(audiojackIntent);
    }

    @Override
    public void clearResults() {
        // Shown under its class's simple name, the same tag that isUsbSupported passes to
        // DialogDismisser.
        Rp45btPairDialogFragment pairDialogFragment = new Rp45btPairDialogFragment();
        pairDialogFragment.show(getActivity().getSupportFragmentManager(), Rp45btPairDialogFragment.class.getSimpleName());
    }

    @Override
    public void dismissDialog() {
        final AudioJackReaderDialogFragment dialog = new AudioJackReaderDialogFragment();
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_CONNECT_READER_VIA_AJ");
    }

    @Override
    public void finish() {
        // hideProgress and showProgress are not declared in Callback, so they come from
        // BaseFragment.ScreenHost, which Callback extends.
        callback.hideProgress();
    }

    @Override
    public void hideLoading() {
        // GONE removes the button from layout. No method here makes any of the hidden buttons
        // visible again.
        bluetoothButton.setVisibility(View.GONE);

    }

    @Override
    public boolean isBluetoothOn() {
        // Returns DialogDismisser's result for the tag that showHelp uses. isReady,
        // isUsbConnected, isUsbSupported and hasPermission follow the same pattern with the tags
        // used by showProgress, showMoby5500Pairing, clearResults and showPermissionGranted.
        return ((DialogDismisser.dismissDialog(Moby3000PairFragment.class.getSimpleName(), getActivity().getSupportFragmentManager())));
    }

    @Override
    public boolean isReady() {
        return ((DialogDismisser.dismissDialog(Moby8500PairingConfig.class.getSimpleName(), getActivity().getSupportFragmentManager())));
    }

    @Override
    public boolean isScanning() {
        // Unlike the methods around it, this only looks up the tag that showUsbPermission uses;
        // nothing is dismissed.
        return getActivity().getSupportFragmentManager().findFragmentByTag(MicPairingDialog.class.getSimpleName()) != null;
    }

    @Override
    public boolean isUsbConnected() {
        return ((DialogDismisser.dismissDialog(Moby5500PairFragment.class.getSimpleName(), getActivity().getSupportFragmentManager())));
    }

    @Override
    public boolean isUsbSupported() {
        return ((DialogDismisser.dismissDialog(Rp45btPairDialogFragment.class.getSimpleName(), getActivity().getSupportFragmentManager())));
    }

    @Override
    public boolean hasPermission() {
        return ((DialogDismisser.dismissDialog(PairSucceededDialogFragment.class.getSimpleName(), getActivity().getSupportFragmentManager())));
    }

    @Override
    public void restartScan() {
        UsbReaderDialog dialog = new UsbReaderDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_CONNECT_READER_VIA_USB");
    }

    @Override
    public void setListener(final ReaderConnectionState state) {
        callback.onStateChanged(state);
    }

    @Override
    public void showBusy() {
        BluetoothPairingDialog dialog = new BluetoothPairingDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_CONNECT_READER_VIA_BT");
    }

    @Override
    public void showCancelled() {

        // The only method here that checks isAdded; the other dialog methods call getActivity()
        // directly, so the presenter must call them while the fragment is attached.
        if (isAdded()) {
            Class managefragment = ManageReadersFragment.class;
            callback.openFragment(managefragment);
        }
    }

    @Override
    public void showCompleted() {
        // The user's answer arrives in onRequestPermissionsResult under
        // REQUEST_PERMISSION_AUDIOJACK_BT_6_0.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIOJACK_BT_6_0);
    }

    @Override
    public void showConnecting() {

        // The third argument is the identifier string, in the same form as the strings other
        // methods pass to DialogDismisser.
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackinvalidreader_title),
                getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackinvalidreader_message),
                "DIALOG_READER_INVALID"
        );
        request.positiveText = getString(R.string.common_button_ok);
        request.useTransaction = false;
        request.cancelableTouch = false;

        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showDevices(final ArrayList<String> devices) {

        final LedPairingConfirmationDialog ledFragment = new LedPairingConfirmationDialog();
        final Bundle arguments = new Bundle();
        // Passing the list through arguments keeps it in the fragment's saved state, so it
        // survives the dialog being re-created.
        arguments.putStringArrayList("ARGKEY_SEQUENCES", devices);
        ledFragment.setArguments(arguments);

        // The dialog is tagged with its class's simple name.
        ledFragment.show(getActivity().getSupportFragmentManager(), LedPairingConfirmationDialog.class.getSimpleName());
    }

    @Override
    public void showDisconnected() {

        // The two permission dialogs can be closed by neither back nor an outside touch, so the
        // user must pick the positive or negative button.
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.permissionrequired_title),
                getString(R.string.permissionrequired_message_locationforbluetoothhardwareid),
                "DIALOG_PERMISSION_REQUIRED_LOCATION_FOR_NEW_CONNECTION_DIALOG"
        );
        request.positiveText = getString(R.string.permissionrequired_button_positive);
        request.negativeText = getString(R.string.permissionrequired_button_negative);
        request.cancelableBack = false;
        request.cancelableTouch = false;

        request.show(getActivity().getSupportFragmentManager());

    }

    @Override
    public void showEmpty() {
        callback.onEmpty();
    }

    @Override
    public void showError() {
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.permissionrequired_title),
                getString(R.string.permissionrequired_message_microphone),
                "DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG"
        );
        request.positiveText = getString(R.string.permissionrequired_button_positive);
        request.negativeText = getString(R.string.permissionrequired_button_negative);
        request.cancelableBack = false;
        request.cancelableTouch = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showFailed() {
        // Closes the dialog opened by showMessage, which uses this same identifier; the return
        // value is discarded.
        DialogDismisser.dismissDialog("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION", getActivity().getSupportFragmentManager());
    }

    @Override
    public void showHelp() {
        Moby3000PairFragment pairFragment = new Moby3000PairFragment();
        pairFragment.show(getActivity().getSupportFragmentManager(), Moby3000PairFragment.class.getSimpleName());

    }

    @Override
    public void showMoby5500Pairing() {
        Moby5500PairFragment pairFragment = new Moby5500PairFragment();
        pairFragment.show(getActivity().getSupportFragmentManager(), Moby5500PairFragment.class.getSimpleName());
    }

    @Override
    public void showIdle() {
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.common_alert_audiojackcardreaderconfirmation_title),
                getString(R.string.common_alert_audiojackcardreaderconfirmation_message),
                "DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG"
        );
        request.positiveText = getString(R.string.common_alert_audiojackcardreaderconfirmation_button_positive);
        request.negativeText = getString(R.string.common_alert_audiojackcardreaderconfirmation_button_negative);
        request.useTransaction = false;
        request.cancelableTouch = false;
        request.cancelableBack = false;
        request.show(getActivity().getSupportFragmentManager());

    }

    @Override
    public void showLocationHint() {
        // Until the presenter calls this, the Bluetooth button has no click handler. Each call
        // replaces the previous listener, and the other listener-wiring methods below follow the
        // same pattern.
        bluetoothButton.setOnClickListener(ThrottledClickListener.wrap(view -> presenter.onReaderMissing()));
    }

    @Override
    public void showMessage(final String readerName) {
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackconfirmation_title),
                String.format(getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackconfirmation_message), readerName),
                "DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION"
        );
        request.negativeText = getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackconfirmation_button_cancel);
        request.positiveText = getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojackconfirmation_button_pair);
        request.useTransaction = false;
        request.cancelableTouch = false;

        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showNoDevice() {
        callback.showProgress(getString(R.string.settings_bluetoothreaders_progress_pairing));
    }

    @Override
    public void showPermissionGranted() {
        PairSucceededDialogFragment granted = new PairSucceededDialogFragment();
        granted.show(getActivity().getSupportFragmentManager(), PairSucceededDialogFragment.class.getSimpleName());
    }

    @Override
    public void showProgress() {
        Moby8500PairingConfig pairFragment = new Moby8500PairingConfig();
        pairFragment.show(getActivity().getSupportFragmentManager(), Moby8500PairingConfig.class.getSimpleName());
    }

    @Override
    public void showReadyState() {
        final AlertDialogRequest request = new AlertDialogRequest(
                getString(R.string.settings_connectnewreader_dialog_bluetoothdisabled_title),
                getString(R.string.settings_connectnewreader_dialog_bluetoothdisabled_message),
                "DIALOG_ENABLE_BLUETOOTH"
        );
        request.positiveText = getString(R.string.settings_connectnewreader_dialog_bluetoothdisabled_button_positive);
        request.negativeText = getString(R.string.settings_connectnewreader_dialog_bluetoothdisabled_button_negative);
        request.useTransaction = false;
        request.cancelableTouch = false;
        request.cancelableBack = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showReconnecting() {
        usbButton.setOnClickListener(ThrottledClickListener.wrap(view -> presenter.onStartConnect()));
    }

    @Override
    public void showRetry() {
        Rp750xPairDialogFragment retry = new Rp750xPairDialogFragment();
        retry.show(getActivity().getSupportFragmentManager(), Rp750xPairDialogFragment.class.getSimpleName());
    }

    @Override
    public void showResume() {
        // The result arrives in onRequestPermissionsResult under
        // REQUEST_PERMISSION_AUDIOJACK_BT_LEGACY.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_AUDIOJACK_BT_LEGACY);
    }

    @Override
    public void showScanStarted() {
        swapButton.setVisibility(View.GONE);
    }

    @Override
    public void showScanTimeout() {
        swapButton.setOnClickListener(ThrottledClickListener.wrap(view -> presenter.onResumeConnect()));
    }

    @Override
    public void showSettings() {
        audioJackButton.setOnClickListener(ThrottledClickListener.wrap(view -> presenter.onSettingsOpened()));
    }

    @Override
    public void showSuccess() {
        callback.onSuccess();
    }

    @Override
    public void showTimeout() {
        callback.showProgress(getString(R.string.settings_bluetoothreaders_progress_cancelling));
    }

    @Override
    public void showWarning() {
        callback.onWarning();
    }

    @Override
    public void hideWarning() {
        callback.onWarningHidden();
    }

    @Override
    public void requestPermission() {
        callback.onRequestPermission();
    }

    @Override
    public String getScreenTitle(final Context context) {
        // Uses only the given context, so the title can be read without the fragment being
        // attached.
        return context.getString(R.string.settings_connectnewreader_title);
    }

    @Override
    public void attachPresenter(final ReaderPresenter2 presenter) {
        // Must run before onResume, since onResume calls presenter.start.
        this.presenter = presenter;
    }

    @Override
    public void startScan() {
        usbButton.setVisibility(View.GONE);
    }

    @Override
    public void stopScan() {
        audioJackButton.setVisibility(View.GONE);
    }

    @Override
    public void showUsbPermission() {
        MicPairingDialog pairFragment = new MicPairingDialog();
        pairFragment.show(getActivity().getSupportFragmentManager(), MicPairingDialog.class.getSimpleName());
    }

    /**
     * Host-side hooks that the view methods forward to. The host activity must implement this
     * interface, as onAttach enforces.
     */
    public interface Callback extends BaseFragment.ScreenHost {

        void onEmpty();

        void onStateChanged(ReaderConnectionState state);

        void openFragment(Class managereadersfragment);

        void onSuccess();

        void onWarning();

        void onWarningHidden();

        void onRequestPermission();
    }
}
