/*
 * Dialog fragment that forwards each onDiscountChanged item to its host. onAttach casts the
 * attaching context to Listener and rethrows a ClassCastException that names the context and the
 * required interface.
 */
package app.settings.peripherals;

import android.content.Context;

import app.history.dialog.base.BaseDialogFragment;
import app.history.dialog.base.DiscountDialogFragment;
import app.settings.flags.variant.TaggedFlags;

public final class ReaderFragment extends DiscountDialogFragment {

    public Listener listener;

    @Override
    public void onDiscountChanged(TaggedFlags item) {
        // listener is set only in onAttach, so this relies on the fragment being attached first.
        listener.onItemSelected(item);
    }


    public interface Listener extends BaseDialogFragment.DialogHost {
        void onItemSelected(TaggedFlags item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + Listener.class);
        }
    }
}
