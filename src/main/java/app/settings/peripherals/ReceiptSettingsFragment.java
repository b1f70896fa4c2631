/*
 * Shows the receipt settings screen: an edit row for receipt details and a toggle for geolocation
 * on receipts, both driven by flags of the current transaction's configuration. onCreateView hides
 * or wires each row from its flag. The toggle writes back into the same ToggleFlag through
 * onCheckedChanged only when that flag is enabled and editable. Tapping the edit row opens a
 * merchant info dialog, or resets the session through the host when the login was offline.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.settings.flags.variant.ToggleFlag;
import app.settings.flags.variant.ValueFlag;
import app.terminal.config.TerminalConfig;

public final class ReceiptSettingsFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * 在托管活动上咨询的侦听器接口。
     */
    public BaseFragment.ScreenHost listener;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        try
        {
            // The host must implement ScreenHost; otherwise attach fails with a message naming
            // both the host class and the interface.
            listener = (BaseFragment.ScreenHost) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(
                    context.getClass().getSimpleName() + " must implement " +
                            BaseFragment.ScreenHost.class.getSimpleName());
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        final ToggleFlag f = getCurrentTransaction().getCollectGeoLocation();

        // The checked state is stored in enabled3 only when the flag is both enabled and editable;
        // otherwise the change is not written back.
        if (f.enabled && f.editable)
            f.enabled3 = isChecked;
    }

    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();

        if (R.id.rpx5_settings_receipt_row_edit == id)
        {
            // Logged in offline, the session is reset instead of opening the edit dialog.
            if (getReaderSettings().offlineLogin)
                listener.resetSession();
            else
                new MerchantInfoDialogFragment().show(getActivity().getSupportFragmentManager(), "edit_receipt");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_settings_receipt, null, false);

        if (view != null)
        {
            final View editRow = view.findViewById(R.id.rpx5_settings_receipt_row_edit);
            // The edit row is clickable only when the EDIT_EMAIL_RECEIPT flag is enabled;
            // otherwise it is removed from the layout.
            final ValueFlag editFlag = (ValueFlag) getCurrentTransaction().configs.get(
                    TerminalConfig.ConfigKey.EDIT_EMAIL_RECEIPT);

            if (editFlag.enabled)
                editRow.setOnClickListener(ThrottledClickListener.wrap(this));
            else
                editRow.setVisibility(View.GONE);

            final CompoundButton geoOnReceipt =
                    (CompoundButton) view.findViewById(
                            R.id.rpx5_settings_receipt_toggle_geolocationonreceipt);
            final ToggleFlag flag = getCurrentTransaction().getCollectGeoLocation();
            // The initial check state comes from isEnabled(), before inclusive or discounted are
            // considered.
            geoOnReceipt.setChecked(flag.isEnabled());

            // A non-inclusive flag hides the whole geolocation row, and an inclusive but
            // non-editable flag shows the toggle disabled.
            if (flag.inclusive)
            {
                if (!flag.editable)
                    geoOnReceipt.setEnabled(false);
                else
                    geoOnReceipt.setOnCheckedChangeListener(this);

                // A discounted flag forces the toggle on. When the flag is editable the listener
                // is already attached, so this can call onCheckedChanged and write true back into
                // enabled3 if the state actually changes.
                final boolean discounted = flag.discounted;
                if (discounted)
                    geoOnReceipt.setChecked(discounted);
            }
            else
                view.findViewById(R.id.rpx5_settings_receipt_row_geolocationonreceipt)
                    .setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public String getScreenTitle(final Context context)
    {
        return context.getString(R.string.settings_receipt_title);
    }
}
