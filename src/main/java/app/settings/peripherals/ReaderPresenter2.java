/*
 * Presenter contract for connecting a reader: reader status callbacks, microphone permission
 * results, connect lifecycle steps and a chosen ReaderModel, with LocationPermissionState kept for
 * a ReaderView.
 */
package app.settings.peripherals;

import app.reader.ui.StatefulPresenter;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderModel;

public interface ReaderPresenter2 extends StatefulPresenter<ReaderView, LocationPermissionState> {

	void onReaderMissing();

	void onReaderReady();

	void onReaderStatus(DeviceInfo info);

	  void onMicrophonePermissionGranted();

	void onMicrophonePermissionDenied();

	void onReconnect();

	void onStartConnect();

	void onStopConnect();

	void onResumeConnect();

	void handleReaderEvent(ReaderModel readerModel);

	void onSettingsOpened();
}
