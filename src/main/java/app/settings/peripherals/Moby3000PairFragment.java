/*
 * Pairing dialog for the MOBY3000 model. It reports that model as its reader type and builds its
 * view through the base class's createPairingView with its own resources.
 */
package app.settings.peripherals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.roam.types.ReaderModel;

/** Dialog for pairing a MOBY3000 reader. */
public final class Moby3000PairFragment extends BasePairDialogFragment {

  @Override public ReaderModel readerType() {
    return ReaderModel.MOBY3000;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // Arguments are the layout, title string, list id and empty-view id, in that order.
    return createPairingView(R.layout.dialog_fragment_bluetooth_reader_pair_moby3000,
        R.string.settings_bluetoothreaders_dialog_pair_moby3000_title,
        R.id.settings_bluetoothreaders_dialog_pair_moby3000_list,
        R.id.settings_bluetoothreaders_dialog_pair_moby3000_list_emptyview);
  }
}
