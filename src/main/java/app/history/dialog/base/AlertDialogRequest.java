/*
 * Collects the options for one alert and shows it as an AlertDialogFragment under the request's
 * tag. show first asks DialogDismisser to dismiss by that tag. When the tag is one of the known
 * tags, it also dismisses every dialog found under the full tag set. It then builds a retained
 * fragment and either shows it directly or adds it in a transaction.
 */
package app.history.dialog.base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.money.imaging.Logger;
import app.main.PaymentApplication;

/**
 * A request to show an {@link AlertDialogFragment} - title, message and tag are supplied in the
 * constructor, the button texts and flags are set on the fields.
 *
 */
public final class AlertDialogRequest {
    public final String title;
    public final String message;
    public final String tag;
    public String positiveText;
    public String negativeText;
    /**
     * Set directly, because no chaining setter exists for it; null means no neutral button.
     */
    public String neutralText;
    public boolean useTransaction = true; // uses dialog.show() if false
    public boolean cancelableTouch = true;
    public boolean cancelableBack = true;


    public void show(FragmentManager fm) {

        DialogDismisser.dismissDialog(tag, fm);
        String dismissed = tag;
        Logger.LogLevel level = Logger.LogLevel.DEBUG;

        if (dismissed != null) {
            Logger.log("j", "showing dialog: " + dismissed, level);
            // Each fragment found under one of these tags must be a DialogFragment, or the cast
            // throws; dismissAllowingStateLoss lets this run even after the host state has been
            // saved.
            if (DialogDismisser.knownDialogTags.contains(dismissed)) {
                for (String t : DialogDismisser.allDialogTags) {
                    Fragment f = fm.findFragmentByTag(t);
                    if (f != null) {
                        Logger.log("j", "dismissing dialog: " + t, level);
                        DialogFragment df = (DialogFragment) f;
                        df.dismissAllowingStateLoss();
                    }
                }
            }
        }

        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(tag, title, message, positiveText, negativeText,neutralText, cancelableBack, cancelableTouch);
        // Retained across activity recreation; AlertDialogFragment.onDestroyView then keeps the
        // dialog from being dismissed along with the old view.
        dialog.setRetainInstance(true);
        // The direct path goes through BaseDialogFragment.show, which swallows
        // IllegalStateException. The transaction path commits allowing state loss and logs any
        // exception instead of throwing it.
        if (!useTransaction) {
            dialog.show(fm, tag);
        } else {
            try {

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(dialog, tag);
                transaction.commitAllowingStateLoss();
            } catch (final Exception ex) {
                Logger.logException(PaymentApplication.instance.logTag, ex);
            }
        }
    }

    /**
     * All button labels start null, so at least one must be set before show, or onCreateDialog
     * rejects the combination.
     */
    public AlertDialogRequest(String title, String message, String tag) {
        this.title = title;
        this.message = message;
        this.tag = tag;
    }

    /** The setters below set the field of the same meaning and return this request for chaining. */
    public AlertDialogRequest setPositiveText(String text) {
        positiveText = text;
        return this;
    }

    public AlertDialogRequest setNegativeText(String text) {
        negativeText = text;
        return this;
    }

    public AlertDialogRequest setCancelableOnBackPress(boolean cancelable) {
        cancelableBack = cancelable;
        return this;
    }

    public AlertDialogRequest setCancelableOnTouch(boolean cancelable) {
        cancelableTouch = cancelable;
        return this;
    }

    public AlertDialogRequest setUseTransaction(boolean use) {
        useTransaction = use;
        return this;
    }
}
