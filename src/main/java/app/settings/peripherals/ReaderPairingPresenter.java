/*
 * Drives LED pairing of a card reader between a LedPairingViewContract and the reader manager and
 * peripheral settings held by a ConnectionHolder. attachView links view and presenter both ways;
 * start registers one ResponseCallback for both pairing events and, on a first start, installs the
 * LED pairing handler and asks the view to load sequences, while stop unregisters both events.
 * User actions send Confirm, Restart or Cancel prompts, and the callback routes each response by
 * its DF39 code. The pairingRequested flag, saved through getState and restored in onStateChanged,
 * keeps a recreated screen from restarting pairing.
 */
package app.settings.peripherals;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import app.common.util.CommonUtils;
import app.device.AnalyticsTracker;
import app.device.PairedReaderRegistry;
import app.money.imaging.Logger;
import app.payment.DeviceConfig;
import app.payment2.IngenicoReaderAdapter;
import app.roam.types.ServerRequest;
import app.roam.types.UserPromptResponse;
import payment.callback.DialogCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ReaderPairingPresenter implements ReaderControl {

    public ReaderPairingPresenter (final ConnectionHolder connectablePairingState) {
        pairingContext = connectablePairingState;
        responseCallback = new ResponseCallback();
    }

    @Override public void attachView(final LedPairingViewContract view) {
        pairingView = view;
        pairingView.attachPresenter(this);
    }

    /**
     * A null state keeps the current flag, so a fresh presenter stays false.
     */
    @Override public void onStateChanged(final LedPairingViewContract view, final ReaderStatusSource pairingState) {
        if (null != pairingState) {
            pairingRequested = pairingState.isPairingRequested();
        }
    }

    /**
     * Returns a new snapshot each call; later changes to the flag are not reflected in it.
     */
    @Override public ReaderStatusSource getState() {
        return new PairingStateImpl(pairingRequested);
    }

    /**
     * Registers handlers on every call, which stop must undo. If peripheral settings have no
     * current reader, the dialog is closed and an error shown even when pairing was already under
     * way, since resetPairing clears the flag.
     */
    @Override public void start() {
        final ServerRequest card = ServerRequest.RequestLedPairing,
            cof = ServerRequest.ConfirmLedPairing;
        pairingView.hideProgress();
        pairingView.hideLeftAction();
        pairingView.hideRightAction();
        pairingView.bindConfirmButton();
        pairingView.bindCancelButton();
        pairingView.bindRestartButton();
        pairingContext.readerManager.registerEventHandler(card, responseCallback);
        pairingContext.readerManager.registerEventHandler(cof, responseCallback);
        // For example a new presenter has the flag false, so it sets it, casts the device manager
        // to IngenicoReaderAdapter and installs a handler for ConfirmLedPairing; a screen restored
        // with true skips this.
        if (!pairingRequested) {
            pairingRequested = true;
            final DeviceConfig client = pairingContext.readerManager;
            final IngenicoReaderAdapter gateway = (IngenicoReaderAdapter) client.deviceManager;
            gateway.updateLedPairingHandler(new DeviceConfig.LedPairingCallback2(client, cof));
            pairingView.loadSequences();
        }
        if (null == pairingContext.peripheralSettings.getCurrentReader()) {
            resetPairing();
            pairingView.showError();
        }
    }

    @Override public void stop() {
        pairingContext.readerManager.unregisterEventHandler(ServerRequest.RequestLedPairing);
        pairingContext.readerManager.unregisterEventHandler(ServerRequest.ConfirmLedPairing);
    }

    @Override public List<LedSequence> getLedSequences(final ArrayList<String> colors) {
        return CommonUtils.toLedSequences(colors);
    }

    /**
     * The flag stays set until the completion response clears it, so start() does not begin
     * another pairing meanwhile.
     */
    @Override public void confirmPairing() {
        pairingView.showPairingProgress();
        pairingContext.readerManager.requestLedPairing(UserPromptResponse.Confirm, false);
        pairingRequested = true;
    }

    /**
     * Leaves pairingRequested untouched, unlike confirm and cancel.
     */
    @Override public void restartPairing() {
        pairingView.requestRestart();
        pairingContext.readerManager.requestLedPairing(UserPromptResponse.Restart, false);
    }

    /**
     * Sends Cancel with the second argument true, unlike confirm and restart, then clears local
     * state before dropping the current reader and leaving the LED mode.
     */
    @Override public void cancelPairing() {
        pairingContext.readerManager.requestLedPairing(UserPromptResponse.Cancel, true);
        pairingRequested = false;
        resetPairing();
        pairingContext.peripheralSettings.currentReader = null;
        pairingContext.readerManager.exitPairViaBluetoothLedMode();
    }

    /**
     * Shared by start, cancelPairing and the non-5050 responses: clears the flag, then hides
     * progress and closes the dialog.
     */
    public final void resetPairing() {
        pairingRequested = false;
        pairingView.hideProgress();
        pairingView.closeDialog();
    }

    public boolean pairingRequested;
    public final ConnectionHolder pairingContext;
    public LedPairingViewContract pairingView;
    public final ResponseCallback responseCallback;

    /**
     * Hides progress for every response, then branches on DF39; a missing code matches no branch
     * and takes the unknown-code path.
     */
    public class ResponseCallback extends DialogCallback<String, String> {
        @Override public void onResponse(final Map<String, String> response) {
            final String code = response.get("DF39");

            pairingView.hideProgress();
            if ("5050".equals(code)) {
                // removeNonLedEntries edits the response map in place before its remaining values
                // become the sequence list for the view.
                CommonUtils.removeNonLedEntries(response);
                final ArrayList<String> sequence = new ArrayList<>(response.values());
                final List<LedSequence> display = CommonUtils.toLedSequences(sequence);
                pairingView.showSequences(display);
            }
            else if ("5051".equals(code)) {
                Logger.log("i2", "ReaderPairingSucceeded", Logger.LogLevel.DEBUG);
                CommonUtils.logLatency("Card reader LED pairing completed");
                AnalyticsTracker.INSTANCE.logPairing(Boolean.TRUE);
                // The reader is recorded with the manager's address only when a current reader is
                // set; the view then gets showProgress after resetPairing has closed its dialog.
                final String address = pairingContext.readerManager.getReaderAddress();
                if (null != pairingContext.peripheralSettings.getCurrentReader()) {
                    PairedReaderRegistry.INSTANCE.initialiseWithKey(pairingContext.peripheralSettings.getCurrentReader(), address);
                }
                resetPairing();
                pairingContext.readerManager.exitPairViaBluetoothLedMode();
                pairingView.showProgress();
            }
            else {
                if ("5053".equals(code)) {
                    Logger.log("i2", "ReaderPairingNotSupported", Logger.LogLevel.DEBUG);
                }
                else if ("5052".equals(code)) {
                    AnalyticsTracker.INSTANCE.logPairing(Boolean.FALSE);
                    Logger.log("i2", "ReaderPairingFailed", Logger.LogLevel.DEBUG);
                    pairingView.showError();
                }
                else if ("5054".equals(code)) {
                    Logger.log("i2", "ReaderPairingCancelled", Logger.LogLevel.DEBUG);
                } else {
                    Logger.log("i2", "*** unknown response code", Logger.LogLevel.DEBUG);
                }
                // Every code other than 5050 and 5051 ends here, with local state reset, the
                // current reader cleared and LED mode left; only 5052 logs a failed pairing to
                // analytics and shows an error.
                resetPairing();
                pairingContext.peripheralSettings.currentReader = null;
                pairingContext.readerManager.exitPairViaBluetoothLedMode();
            }
        }
    }
}
