package app.settings.peripherals;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import app.common.util.CommonUtils;
import app.device.AnalyticsTracker;
import app.device.PairedReaderRegistry;
import app.gateway.ReaderGateway;
import app.money.imaging.Logger;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.roam.ReaderClient;
import app.roam.types.ServerRequest;
import app.roam.types.UserPromptResponse;
import payment.callback.DialogCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives LED pairing with a reader. pairingRequested ensures that start() begins a new pairing
 * only once per request, including across state restore.
 */
public final class ReaderPairingPresenter implements PairingPresenter {

    public ReaderPairingPresenter (final PairingContext connectablePairingState) {
        pairingContext = connectablePairingState;
        responseCallback = new ResponseCallback();
    }

    @Override public void attachView(final PresenterView view) {
        pairingView = (PairingView)view;
        pairingView.setPresenter(this);
    }

    /**
     * A null state leaves pairingRequested unchanged. A restored true value stops start() from
     * launching a second pairing after recreation.
     */
    @Override public void restoreState(final PresenterView view, final PresenterState state) {
        final PairingState pairingState = (PairingState)state;
        if (null != pairingState) {
            pairingRequested = pairingState.isPairingRequested();
        }
    }

    @Override public PresenterState getState() {
        return new PairingStateImpl(pairingRequested);
    }

    /**
     * Hides every pairing view first, then registers the single responseCallback for both request
     * and confirm responses.
     */
    @Override public void start() {
        final ServerRequest card = ServerRequest.RequestLedPairing,
            cof = ServerRequest.ConfirmLedPairing;
        pairingView.hideProgress();
        pairingView.hideLedSequence();
        pairingView.hideConfirmButton();
        pairingView.hideRestartButton();
        pairingView.hideSuccessMessage();
        pairingView.hideFailureMessage();
        pairingContext.readerClient.registerCallback(card, responseCallback);
        pairingContext.readerClient.registerCallback(cof, responseCallback);
        if (!pairingRequested) {
            pairingRequested = true;
            final ReaderClient client = pairingContext.readerClient;
            final ReaderGateway gateway = (ReaderGateway) client.gateway;
            // The pairing callback is tagged ConfirmLedPairing.
            gateway.startLedPairing(new ReaderClient.PairingCallback(client, cof));
            pairingView.showPairingInProgress();
        }
        // Runs after a possible startLedPairing call. With no selected reader, the flag is cleared
        // and failure is shown, so the next start() requests pairing again.
        if (null == pairingContext.readerSelection.getReader()) {
            resetPairing();
            pairingView.showPairingFailed();
        }
    }

    /**
     * Responses that arrive while stopped are not delivered here. pairingRequested stays as it
     * was, so start() does not restart a pairing in progress.
     */
    @Override public void stop() {
        pairingContext.readerClient.unregisterCallback(ServerRequest.RequestLedPairing);
        pairingContext.readerClient.unregisterCallback(ServerRequest.ConfirmLedPairing);
    }

    @Override public List<LedSequence> getLedSequences(final ArrayList<String> colors) {
        return CommonUtils.toLedSequences(colors);
    }

    /**
     * Clearing the flag lets the next start() begin a fresh pairing.
     */
    @Override public void confirmPairing() {
        pairingView.showConfirming();
        pairingContext.readerClient.sendPromptResponse(UserPromptResponse.Confirm, false);
        pairingRequested = false;
    }

    /**
     * The flag stays set, so a later start() does not issue another startLedPairing.
     */
    @Override public void restartPairing() {
        pairingView.showRestarting();
        pairingContext.readerClient.sendPromptResponse(UserPromptResponse.Restart, false);
    }

    /**
     * Clears the pending reader and ends the pairing session on the client.
     */
    @Override public void cancelPairing() {
        pairingContext.readerClient.sendPromptResponse(UserPromptResponse.Cancel, true);
        pairingRequested = false;
        resetPairing();
        pairingContext.readerSelection.pendingReader = null;
        pairingContext.readerClient.finishPairing();
    }

    public final void resetPairing() {
        pairingRequested = false;
        pairingView.hideProgress();
        pairingView.resetViews();
    }

    public boolean pairingRequested;
    public final PairingContext pairingContext;
    public PairingView pairingView;
    public final ResponseCallback responseCallback;

    /**
     * Single handler for both pairing request types, switching on the DF39 status code.
     */
    public class ResponseCallback extends DialogCallback<String, String> {
        @Override public void onResponse(final Map<String, String> response) {
            final String code = response.get("DF39");

            pairingView.hideProgress();
            if ("5050".equals(code)) {
                // After the status fields are stripped, the remaining map values are the LED
                // colours. Their order follows the map's iteration order.
                CommonUtils.stripStatusFields(response);
                final ArrayList<String> sequence = new ArrayList<>(response.values());
                final List<LedSequence> display = CommonUtils.toLedSequences(sequence);
                pairingView.showLedSequence(display);
            }
            else if ("5051".equals(code)) {
                Logger.log("i2", "ReaderPairingSucceeded", Logger.LogLevel.DEBUG);
                CommonUtils.logInfo("Card reader LED pairing completed");
                AnalyticsTracker.INSTANCE.registerPairing(Boolean.TRUE);
                final String address = pairingContext.readerClient.getReaderAddress();
                // The reader is recorded with its address only if it is still selected.
                if (null != pairingContext.readerSelection.getReader()) {
                    PairedReaderRegistry.INSTANCE.initialiseWithKey(pairingContext.readerSelection.getReader(), address);
                }
                resetPairing();
                pairingContext.readerClient.finishPairing();
                pairingView.showPairingSucceeded();
            }
            else {
                if ("5053".equals(code)) {
                    Logger.log("i2", "ReaderPairingNotSupported", Logger.LogLevel.DEBUG);
                }
                else if ("5052".equals(code)) {
                    AnalyticsTracker.INSTANCE.registerPairing(Boolean.FALSE);
                    Logger.log("i2", "ReaderPairingFailed", Logger.LogLevel.DEBUG);
                    pairingView.showPairingFailed();
                }
                else if ("5054".equals(code)) {
                    Logger.log("i2", "ReaderPairingCancelled", Logger.LogLevel.DEBUG);
                } else {
                    Logger.log("i2", "*** unknown response code", Logger.LogLevel.DEBUG);
                }
                resetPairing();
                pairingContext.readerSelection.pendingReader = null;
                pairingContext.readerClient.finishPairing();
            }
        }
    }
}
