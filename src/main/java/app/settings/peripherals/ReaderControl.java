package app.settings.peripherals;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import app.reader.ui.StatefulPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter contract for LED-based pairing: the shown sequence is confirmed, the pairing cancelled or
 * restarted.
 */
public interface ReaderControl extends StatefulPresenter<LedPairingViewContract, ReaderStatusSource> {

	List<LedSequence> getLedSequences(ArrayList<String> messages);

	void confirmPairing();

	void cancelPairing();

	void restartPairing();
}
