package app.settings.peripherals;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import app.reader.ui.StatefulPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter contract for LED-based pairing, told about reader connection, disconnection and
 * errors.
 */
public interface ReaderControl extends StatefulPresenter<LedPairingViewContract, ReaderStatusSource> {

	List<LedSequence> getLedSequences(ArrayList<String> messages);

	void onConnected();

	void onDisconnected();

	void onError();
}
