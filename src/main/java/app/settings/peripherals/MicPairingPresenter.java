/*
 * Presenter contract for audio-jack pairing that keeps MicPermissionState for a PairingView and
 * takes a ReaderPresenter2 through setReaderListener.
 */
package app.settings.peripherals;

import app.reader.ui.StatefulPresenter;

public interface MicPairingPresenter extends StatefulPresenter<PairingView, MicPermissionState> {
    void onOpenSettings();

    void onPermissionGranted();

    void onPermissionDenied();

    void onCancelPairing();

    void setReaderListener(ReaderPresenter2 pairingPresenter);
}
