/*
 * Shows the list of paired card readers and acts as the view for a reader-settings presenter. Most
 * display callbacks from the presenter go straight to the hosting activity through
 * ManageReadersListener, and taps on list rows go back to the presenter as positions. onAttach
 * must set the listener before any callback runs, and attachPresenter must run before onResume,
 * because onResume calls presenter.start() and onPause calls presenter.stop(). Forgetting a reader
 * removes it from PairedReaderRegistry and clears whatever the navigator still holds for it: the
 * saved address, auto connect, and the current and connected reader.
 */
package app.settings.peripherals;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.PairedReaderRegistry;
import app.history.dialog.base.AlertDialogRequest;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.PairedReaderAdapter3;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;
import app.roam.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays three roles: the presenter's view, the list's item-click listener and the per-row action
 * listener handed to PairedReaderAdapter3.
 */
public final class ManageReadersFragment extends BaseFragment
    implements ReaderSettingsPresenter, AdapterView.OnItemClickListener, PairedReaderAdapter3.ReaderActionListener
{
    public static final String TAG = ManageReadersFragment.class.getSimpleName();

    public ListView knownReadersList;
    /**
     * Starts as an empty list so that setupReaderList in onCreateView has something to bind before
     * the presenter sends data; showReaders then replaces the reference rather than filling this
     * list.
     */
    public List<DeviceInfo> readers = new ArrayList<DeviceInfo>();
    public PairedReaderAdapter3 readersAdapter;
    public ReaderSettingsView presenter;
    public View newConnectionButton;
    public ManageReadersListener listener;
    public TextView knownReadersLabel;
    public LinearLayout knownReadersLayout;
    public Button swapButton;

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.settings_managereaders_title);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement ManageReadersListener is rejected here at attach
            // time, rather than failing later on the first forwarded call.
            listener = (ManageReadersListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity + " must implement " + ManageReadersListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a parent and not attached; the fragment manager adds the returned view
        // to the container itself.
        final View contentView = layoutInflater.inflate(R.layout.fragment_settings_managereaders,
            null, false);

        if (contentView != null) {
            newConnectionButton = contentView.findViewById(R.id.settings_managereaders_button_newconnection);
            knownReadersLayout = contentView.findViewById(R.id.managereaders_layout_knownreaders);
            knownReadersLabel = contentView.findViewById(R.id.managereaders_label_knownreaders);
            knownReadersList = contentView.findViewById(R.id.managereaders_list_knownreaders);
            swapButton = contentView.findViewById(R.id.settings_managereaders_button_swapwithselectconnection);
            // ORs in the underline flag so the button text is underlined while its other paint
            // flags stay set.
            swapButton.setPaintFlags(swapButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Binds the adapter now, while readers is still the initial empty list, so the list
            // view has an adapter before any data arrives.
            setupReaderList();
        }
        return contentView;

    }

    @Override
    public void attachPresenter(ReaderSettingsView viewPresenter) {
        presenter = (ReaderSettingsView) viewPresenter;
    }

    @Override
    public void showLoading() {
        listener.showLoading();
    }

    @Override
    public void showConnecting() {
        listener.showConnecting();
    }

    @Override
    public void showConnected() {
        listener.showConnected();
    }

    @Override
    public void clearReaders() {
        listener.clearReaders();
    }

    @Override
    public void showEmptyState() {
        listener.showEmptyState();
    }

    @Override
    public void showReaderCount(int numReaders) {
        knownReadersLabel.setText(numReaders);
    }

    @Override
    public void showReaderName(String readerName) {
        listener.showReaderName(readerName);
    }

    @Override
    public void onReaderSelected() {
        // The dialog is identified by a fixed tag, and both back and outside-touch cancelling are
        // turned off, so the only way out is the positive button.
        AlertDialogRequest alertRequest = new AlertDialogRequest(
            getString(R.string.settings_managereaders_dialog_connectaudiojackreaderviabluetooth_title),
                getString(R.string.settings_managereaders_dialog_connectaudiojackreaderviabluetooth_message),
                "DIALOG_CONNECT_AUDIOJACK_READER_VIA_BLUETOOTH"
            );
        alertRequest.positiveText = getString(R.string.settings_managereaders_dialog_connectaudiojackreaderviabluetooth_button);
        alertRequest.useTransaction = false;
        alertRequest.cancelableBack = false;
        alertRequest.cancelableTouch = false;
        alertRequest.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onRefreshRequested() {
        // A refresh request hides the swap button.
        swapButton.setVisibility(View.GONE);
    }

    @Override
    public void onDisconnectClicked() {
        // A disconnect click hides the new-connection button.
        newConnectionButton.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        listener.hideLoading();
    }

    @Override
    public void showReaderError() {
        // Only asks the adapter to redraw its rows from the list it already holds; no message is
        // shown.
        readersAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for a null device. With a null label only the registry entry is removed.
     * Otherwise it also clears any navigator state that still points at this reader.
     */
    public void forgetBluetoothReader(DeviceInfo deviceInfo)
    {
        if(deviceInfo != null)
        {
            Logger.log(TAG, "removeBluetoothReaderFromPersistedPairedReaderList: " + deviceInfo, Logger.LogLevel.DEBUG);

            //remove the device from persistence
            PairedReaderRegistry.INSTANCE.removeReader(deviceInfo);
            // The label is what gets compared with the navigator's saved address and with the
            // current reader's label below.
            final String address = deviceInfo.label;
            if(address != null)
            {
                // Forgetting the reader whose address is saved also turns off auto connect, so it
                // is not reconnected to on its own.
                if(address.equals(listener.getNavigator().address))
                {
                    //clear the address
                    listener.getNavigator().address = null;
                    //disable auto connect
                    listener.getNavigator().autoConnectEnabled = false;
                }
                // Read after the address was cleared; the current reader is separate state and may
                // still be this device.
                DeviceInfo selectedReaderDeviceInfo = listener.getNavigator().getCurrentReader();
                DeviceInfo forgetDeviceInfo = deviceInfo;
                if(DeviceInfo.isConnectedTo(selectedReaderDeviceInfo, forgetDeviceInfo))
                {
                    String forgetMessage = String.format("Manually forgotten, releasing reader with device type::%s and communication type::%s"
                                , deviceInfo.provider, deviceInfo.region);
                    CommonUtils.logLatency(forgetMessage);

                    // Passes releaseReader as the callback, so the navigator's connected reader is
                    // cleared through it.
                    getAppConfig().releaseReader(this::releaseReader);
                }
                // Cleared whether or not the reader was connected, as long as its label matches
                // the one being forgotten.
                if(selectedReaderDeviceInfo != null && address.equals(selectedReaderDeviceInfo.label))
                {
                    //clear the current reader
                    listener.getNavigator().setCurrentReader(null);
                }
            }
        }
    }

    /**
     * Callback for the release in forgetBluetoothReader; it only clears the connected reader and
     * leaves the current reader alone.
     */
    public void releaseReader()
    {
        //clear the connected reader
        listener.getNavigator().setConnectedReader(null);
    }

    @Override
    public void showReaders(List<DeviceInfo> readers) {
        // Takes the presenter's list as is; setupReaderList then builds a new adapter over it, and
        // the notify goes to that new adapter.
        this.readers = readers;
        setupReaderList();
        readersAdapter.notifyDataSetChanged();
    }

    public void showReaderInfo(DeviceInfo deviceInfo) {
        ReaderInfoDialogFragment readerInfoDialogFragment = new ReaderInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGKEY_READER", deviceInfo);
        readerInfoDialogFragment.setArguments(bundle);
        readerInfoDialogFragment.show(getActivity().getSupportFragmentManager(), "DIALOG_READER_INFO");
    }

    /**
     * Needs knownReadersList from onCreateView. Each call makes a fresh adapter over the current
     * readers reference and sets this fragment as the item-click listener again.
     */
    public final void setupReaderList() {
        readersAdapter = new PairedReaderAdapter3(getActivity(), readers, this);
        knownReadersList.setAdapter(readersAdapter);
        knownReadersList.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onViewResumed() {
        knownReadersLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewPaused() { knownReadersLayout.setVisibility(View.GONE); }

    @Override
    public void showRetryPrompt() {
        // Wires the new-connection button to ask the presenter for its no-readers state; the
        // throttle wrapper guards against rapid repeated taps.
        newConnectionButton.setOnClickListener(ThrottledClickListener.wrap(v -> presenter.showNoReaders()));
    }

    @Override
    public void onRetryClicked() {
        // Wires the swap button to ask the presenter for a reader refresh.
        swapButton.setOnClickListener(ThrottledClickListener.wrap(v -> presenter.requestReaderRefresh()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position is an index into the list the adapter was built over, which is the list
        // the presenter last passed to showReaders.
        presenter.selectReaderAt(position);
    }

    /**
     * The host activity implements this interface; the fragment forwards loading, connection,
     * empty-state and reader-name display to it, and reaches the navigator through the inherited
     * ScreenHost.
     */
    public interface ManageReadersListener extends BaseFragment.ScreenHost
    {
        void showLoading();

        void showConnecting();

        void showConnected();

        void clearReaders();

        void showReaderName(String readerName);

        void showEmptyState();

        void hideLoading();
    }
}
