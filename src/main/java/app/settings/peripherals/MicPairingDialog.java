/*
 * Dialog fragment serving as the PairingView for pairing a card reader through the audio jack. It
 * relays lifecycle and user events to a MicPairingPresenter and turns the presenter's requests
 * into alerts, permission prompts or activity launches. The presenter must be attached through
 * attachPresenter before onResume, onPause, onCancel or the settings button runs, since each of
 * them dereferences it. The host context must implement PairingDialogListener and is told when
 * pairing is cancelled. The record-audio permission round trip uses request code 408 in both
 * requestRecordPermission and onRequestPermissionsResult.
 */
package app.settings.peripherals;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.history.dialog.base.DialogDismisser;
import app.reader.ui.ThrottledClickListener;

public final class MicPairingDialog extends BaseDialogFragment implements PairingView {

    public MicPairingDialog.PairingDialogListener callback;

    public MicPairingPresenter presenter;

    public interface PairingDialogListener {
        void onPairingCancelled();
    }

    @Override
    public void showPermissionRequired() {
        // Neither back press nor an outside touch closes this alert, so the user has to choose one
        // of its two buttons.
        new AlertDialogRequest(
                getString(R.string.permissionrequired_title),
                getString(R.string.permissionrequired_message_microphone),
                " DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG")
                .setPositiveText(getString(R.string.permissionrequired_button_positive))
                .setNegativeText(getString(R.string.permissionrequired_button_negative))
                .setCancelableOnBackPress(false)
                .setCancelableOnTouch(false)
                .show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void dismissView() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that lacks the listener is rethrown with its description, so the mismatch
            // fails at attach time.
            callback = (MicPairingDialog.PairingDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "
                    + MicPairingDialog.PairingDialogListener.class);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Base cancel handling runs first, then the presenter is told that pairing was cancelled.
        presenter.onCancelPairing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater with no parent view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_bluetooth_reader_pair_rp450, null, false);
        if (view != null) {
            // Only the left action-bar button is shown; it asks the presenter to open settings and
            // is wrapped in ThrottledClickListener.
            View buttonLeft = view.findViewById(R.id.actionbar_button_left);
            buttonLeft.setOnClickListener(ThrottledClickListener.wrap(clickedView -> {
                presenter.onOpenSettings();
            }));
            buttonLeft.setVisibility(View.VISIBLE);
            view.findViewById(R.id.actionbar_button_right)
                    .setVisibility(View.INVISIBLE);
            setActionBarHeader(
                    view, getString(R.string.settings_bluetoothreaders_dialog_pairviaaudiojack_title), null);
            // An outside touch does not close the dialog, so that gesture never reaches onCancel.
            getDialog().setCanceledOnTouchOutside(false);
        }
        return view;
    }


    @Override
    public void attachPresenter(MicPairingPresenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Together with start in onResume, this ties the presenter's start/stop pairs to the
        // fragment being in the foreground.
        presenter.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes, or empty arrays (which the system sends when a request
        // is interrupted), are ignored.
        if (requestCode == 408 && permissions.length > 0 && grantResults.length > 0) {
            // Counts as granted only when the first entry is RECORD_AUDIO and its result is
            // PERMISSION_GRANTED; any other first entry or a denied result goes to
            // onPermissionDenied.
            boolean permissionGranted = permissions[0].equals(Manifest.permission.RECORD_AUDIO)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted){
                presenter.onPermissionGranted();
            } else {
                presenter.onPermissionDenied();
            }
        }
    }

    @Override
    public void showPairingConfirmation() {
        String dialogLabelTitle = getString(R.string.settings_rp450pairing_alert_audiojackcardreaderconfirmation_title);
        String dialogLabelMessage = getString(R.string.settings_rp450pairing_alert_audiojackcardreaderconfirmation_message);
        String okayBtnLabelTxt = getString(R.string.settings_rp450pairing_alert_audiojackcardreaderconfirmation_button_positive);
        String cancelBtnLabelTxt = getString(R.string.settings_rp450pairing_alert_audiojackcardreaderconfirmation_button_negative);

        // The tag is the same string that showAudioJackWarning passes to DialogDismisser, which
        // lets that method find and close this confirmation.
        AlertDialogRequest request =
                new AlertDialogRequest(dialogLabelTitle, dialogLabelMessage, "DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION")
                        .setPositiveText(okayBtnLabelTxt)
                        .setNegativeText(cancelBtnLabelTxt)
                        .setCancelableOnBackPress(false);
                        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void startIntent(Intent settingsIntent) {
        // Starts the intent the presenter built, from this fragment.
        startActivity(settingsIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a settings screen opened via
        // startIntent.
        presenter.start();
    }

    @Override
    public void showAudioJackWarning() {
        //check if message for audio jack still exists and then dismiss it
        DialogDismisser.dismissDialog("DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION",
                getActivity().getSupportFragmentManager());
    }

    @Override
    public void showPairingCancelled() {
        // Only notifies the host; this method does not dismiss the dialog.
        callback.onPairingCancelled();
    }

    @Override
    public void requestRecordPermission() {
        // Uses the fragment's own requestPermissions, so the result returns to this fragment's
        // onRequestPermissionsResult under code 408.
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }
                        , 408);
    }


}
