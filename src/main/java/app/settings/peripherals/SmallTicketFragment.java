/*
 * Dialog for two small-ticket limit rows, swiped/keyed and contactless, each backed by a flags
 * object in a TicketLimits value. onCreateView restores that value from saved state if present,
 * else from the arguments, then binds each row's toggle to its flags, and toggling writes the
 * enabled flag straight into those objects. The right button passes both objects to the hosting
 * SmallTicketListener and closes; the left closes without notifying it. The value travels between
 * bundles as Java-serialized bytes keyed by the class name.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.LeveledFlags;
import app.settings.flags.variant.TimedFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SmallTicketFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        try { listener = (SmallTicketListener)context; }
        catch (final ClassCastException exception) {
            throw new ClassCastException(context + " must implement " + SmallTicketListener.class); } }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root_ = inflater.inflate(R.layout.dialogfragment_settings_small_ticket, null, false);
        getDialog().setCanceledOnTouchOutside(false);
        // Saved state wins over arguments, so toggles changed before a recreation survive it.
        if (null != savedInstanceState) {
            restoreTickets(savedInstanceState);
        } else {
            restoreTickets(getArguments());
        }
        if (null != root_) {
            final View leftButton = root_.findViewById(R.id.actionbar_button_left);
            leftButton.setOnClickListener(ThrottledClickListener.wrap(this));
            leftButton.setVisibility(View.VISIBLE);
            setHeaderText(root_, R.string.settings_smallticket_header, null);
            final View rightButton =root_.findViewById(R.id.actionbar_button_right);
            rightButton.setOnClickListener(ThrottledClickListener.wrap(this));
            rightButton.setVisibility(View.VISIBLE);

            final TextView swipedKeyedTitle = root_.findViewById(R.id.title_small_ticket_swiped_keyed);
            final CompoundButton swipedKeyedToggle = root_.findViewById(R.id.toggle_smallticket_swiped_keyed);
            // Each row title is a string resource filled with the limit's level through
            // getDecimalFormat.
            swipedKeyedTitle.setText(String.format(
                    getString(R.string.settings_smallticket_row_swipedkeyed),
                    getDecimalFormat().format(tickets.swipedKeyedLimit.level)));
            bindRow(tickets.swipedKeyedLimit, root_, swipedKeyedToggle,
                    R.id.headerandrow_small_ticket_swiped_keyed);

            final TextView swipedTitle = root_.findViewById(R.id.title_small_ticket_swiped_contactless);
            final CompoundButton swipedToggle = root_.findViewById(R.id.toggle_smallticket_contactless);
            swipedTitle.setText(String.format(
                    getString(R.string.settings_smallticket_row_contactless),
                    getDecimalFormat().format(tickets.contactlessLimit.level)));
            bindRow(tickets.contactlessLimit, root_, swipedToggle,
                    R.id.headerandrow_small_ticket_contactless);
        }
        return root_;
    }

    /**
     * Rows whose flags are not inclusive are hidden entirely. For inclusive rows the toggle first
     * shows enabled2; setChecked runs before the listener is attached, so the initial value is not
     * written back. A non-editable row keeps its toggle disabled.
     */
    public final void bindRow(final LeveledFlags flags, final View view,
                         final CompoundButton toggle, final int containerId) {
        if (flags.inclusive) {
            toggle.setChecked(flags.enabled2);
            if (flags.editable) {
                toggle.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> applyToggle(flags,
                                buttonView, isChecked));
            } else {
                toggle.setEnabled(false);
            }
        } else {
            final View container = view.findViewById(containerId);
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Rechecks editable, so a call for a non-editable flags object changes nothing.
     */
    public static void applyToggle(final LeveledFlags flags,
                                    final CompoundButton buttonView, final boolean isChecked) {
        if (flags.editable) {
            flags.enabled2 = isChecked;
        }
    }

    /**
     * The left button discards the edits: the flags objects were deserialized or created for this
     * fragment, so the listener never receives them.
     */
    @Override public void onClick(final View clicked) {
        final int buttonId = clicked.getId();
        if (R.id.actionbar_button_left == buttonId) {
            dismiss();
        } else if (R.id.actionbar_button_right == buttonId) {
            listener.onLimitsChanged(tickets.swipedKeyedLimit, tickets.contactlessLimit);
            dismiss();
        }
    }

    /**
     * Serializes the whole TicketLimits, so TimedFlags and CountedFlags must be serializable; any
     * failure is rethrown unchecked. The 64-byte starting buffer grows as needed.
     */
    @Override public void onSaveInstanceState(final Bundle instance) {
        super.onSaveInstanceState(instance);
        final String key = SmallTicketFragment.class.getName();
        final TicketLimits value = this.tickets;
        try {
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(64);
            final ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(value); objectOut.close();
            instance.putByteArray(key, byteOut.toByteArray());
        } catch (final Exception exception) { throw new RuntimeException(exception); }
    }

    /**
     * A non-null bundle must hold the byte array under the class-name key; a missing entry makes
     * the stream constructor throw, wrapped in a RuntimeException. With a null bundle an existing
     * value is kept, and if there is none an empty TicketLimits with null flags is created.
     */
    public final void restoreTickets(final Bundle bundle) {
        if (null != bundle) {
            final String key = SmallTicketFragment.class.getName();
            final Serializable restored;
            try {
                final byte[] byteBuf = bundle.getByteArray(key);
                final ByteArrayInputStream byteIn = new ByteArrayInputStream(byteBuf);
                final ObjectInputStream objectIn = new ObjectInputStream(byteIn);
                restored = (Serializable)objectIn.readObject();
                objectIn.close();
            } catch (final Exception exception) { throw new RuntimeException(exception); }
            this.tickets = (TicketLimits)restored;
        }
        if (null == this.tickets) {
            this.tickets = new TicketLimits();
        }
    }

    public TicketLimits tickets;
    public SmallTicketListener listener;

    /**
     * General limit.
     */
    public static class TicketLimits implements java.io.Serializable {
        public TicketLimits () { }
        /**
         * Both flags objects are stored as given; the no-argument constructor leaves them null.
         */
        public TicketLimits (final TimedFlags swipedKeyedLimit,
                final CountedFlags contactlessLimit) {
            this.swipedKeyedLimit = swipedKeyedLimit;
            this.contactlessLimit = contactlessLimit; }
        public TimedFlags swipedKeyedLimit;
        public CountedFlags contactlessLimit;
    }

    /**
     * Implemented by the hosting context, as onAttach checks; receives the edited flags objects
     * when the right button is pressed.
     */
    public interface SmallTicketListener {
        void onLimitsChanged(TimedFlags swipedKeyedLimit, CountedFlags contactlessLimit);
    }

}
