/*
 * Lists selectable peripherals in a dialog, building the list from peripheralType: 0 shows the
 * supported card readers from ReaderRegistry, and 1 shows printer entries built from resource
 * string arrays. The type is passed to the constructor and saved to and restored from instance
 * state, so it survives recreation. While the reader list is started, the host's navigator ignores
 * the audio jack, and it leaves that mode on stop. The class is abstract and registers itself as
 * the list's item click listener, so subclasses decide what a tap does.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allavik.player.android.threex.R;

import app.device.ReaderRegistry;
import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.PeripheralEntry;
import app.reader.ui.PeripheralSelectionAdapter;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderModel;
import app.device.ResourceUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PeripheralSelectionDialog extends BaseDialogFragment
        implements android.view.View.OnClickListener, AdapterView.OnItemClickListener
{
    /** 用于保存外设类型的键 */
    private static final String SAVEKEY_PERIPHERAL_TYPE = "SAVEKEY_PERIPHERAL_TYPE";
    /** 外設類型：0 為讀卡機，1 為印表機 */
    public int peripheralType;
    /** 表格視圖，用於排列顕示所有可用的儀表與印表機 */
    public ListView listView;
    /** 在托管活动上咨询的侦听器接口。 */
    public PeripheralSelectionListener listener;
    
    /**
     * Empty interface: the host only needs ScreenHost, whose navigator onStart and onStop use.
     */
    public interface PeripheralSelectionListener extends BaseFragment.ScreenHost {}
    
    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        try
        {
            // A host that does not implement the listener makes attach fail with a
            // ClassCastException naming the context and the interface.
            listener = (PeripheralSelectionListener) context;
        }
        catch (ClassCastException exception)
        {
            throw new ClassCastException(StringUtils.buildMessage(context,
                                                             new StringBuilder(), " must implement ", PeripheralSelectionListener.class));
        }
    }

    @Override
    public void onClick(final View view)
    {
        // Only the left action-bar button is handled here, and it closes the dialog.
        if (R.id.actionbar_button_left == view.getId())
            dismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the saved type replaces the value given to the constructor; on first
        // creation the constructor value stands.
        if (savedInstanceState != null)
            peripheralType = savedInstanceState.getInt(SAVEKEY_PERIPHERAL_TYPE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View v = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fragment_peripheral_selection, container, false);
        getDialog().setCanceledOnTouchOutside(false); // this prevents the window from
        // being closed, however, if the user hits ANDROID BACK, the fragment will be
        // closed
        View view = v.findViewById(R.id.actionbar_button_left);
        view.setOnClickListener(ThrottledClickListener.wrap(this));
        view.setVisibility(View.VISIBLE);
        view = v.findViewById(R.id.actionbar_button_right);
        // The right action-bar button is hidden but keeps its space.
        view.setVisibility(View.INVISIBLE);
        PeripheralSelectionAdapter adapter = null;

        // Any type other than 0 or 1 sets no header and leaves adapter null, so the list shows no
        // entries.
        if (peripheralType == 0)
        {
            setActionBarHeader(v,
                               getString(R.string.settings_bluetoothreaders_dialog_selection_title),
                               null);
            Context context = getActivity();
            List<PeripheralEntry> data = ReaderRegistry.getSupportedReaders();
            adapter = new PeripheralSelectionAdapter(context, data);
        }
        else if(peripheralType == 1)
        {
            setActionBarHeader(v,
                               getString(R.string.settings_receiptprinters_dialog_selection_title),
                               null);
            Context context = getActivity();
            List<PeripheralEntry> data = new ArrayList<>();
            // Each manufacturer name is parsed with PrinterManufacturer.fromString; only one
            // manufacturer constant gets model names from a second array, and every other
            // manufacturer gets an empty array and adds nothing. For example, two manufacturer
            // strings, with the matching one having three models, give three entries.
            String[] manufactureStrings = ResourceUtils   //支援的印表機廠商字串
                    .getStringArrayById(R.array.supported_bluetooth_printer_manufacturers);

            for (String str : manufactureStrings)
            {
                PrinterManufacturer manufacture = PrinterManufacturer.fromString(str);
                String[] bixolonModelStrings = manufacture == PrinterManufacturer.Bixolon? ResourceUtils.getStringArrayById(R.array.supported_bixolon_model_names) : new String[0];

                for (String model : bixolonModelStrings)
                {
                    ReaderModel readerModel = ReaderModel.UNKNOWN;
                    String tmpStr = manufacture.toString();
                    // Each entry carries type 1, an UNKNOWN reader model, the manufacturer and its
                    // name, and one model name.
                    PeripheralEntry peripheralEntry = new PeripheralEntry(1, readerModel, manufacture, tmpStr, model);
                    data.add(peripheralEntry);
                }
            }
            adapter = new PeripheralSelectionAdapter(context, data);
        }

        listView = (ListView) v.findViewById(R.id.dialog_fragment_peripheral_selection_list);
        listView.setAdapter(adapter);
        // Taps go to onItemClick, which the concrete subclass supplies.
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the type lets onCreate rebuild the same list after the fragment is recreated.
        outState.putInt(SAVEKEY_PERIPHERAL_TYPE, peripheralType);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Only the reader list puts the navigator into ignoring the audio jack, and onStop leaves
        // that mode, so the flag is set only while this dialog is started.
        if (peripheralType == 0)
            listener.getNavigator().ignoringAudioJack = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (peripheralType == 0)
            listener.getNavigator().exitAudioJackIgnoreMode();
    }

    public PeripheralSelectionDialog(final int peripheralType)
    {
        super();
        this.peripheralType = peripheralType;
    }
}
