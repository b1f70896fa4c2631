/*
 * Closes dialogs that a FragmentManager holds, found by their fragment tags. dismissDialog looks
 * up and dismisses the dialog for one tag and reports whether it touched one. dismissUpdateDialogs
 * walks updateDialogTags in order through dismissDialog, while dismissSwiperErrors looks up two
 * fixed tags on its own. The tag lists are public static lists that callers read; allDialogTags
 * and knownDialogTags refer to the same list object, so a change through one shows in the other.
 */
package app.history.dialog.base;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.reader.ui.BluetoothConnectionIssueDialog;
import app.money.imaging.Logger;

import java.util.ArrayList;
import java.util.List;

public final class DialogDismisser {
    /**
     * Checked in insertion order by dismissUpdateDialogs, so REQUIRED is tried first, then
     * REQUIRED_MANUAL, OPTIONAL and OPTIONAL_MANUAL. All four tags also appear in allDialogTags.
     */
    public static final List<String> updateDialogTags;
    static {
        updateDialogTags = new ArrayList<String>() {
            {
               this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED");
               this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED_MANUAL");
               this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL");
               this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL_MANUAL");
            }
        };
    }


    public static final List<String> allDialogTags = new ArrayList<String>() {{
        this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_OPTIONAL");
        this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_REQUIRED");
        this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_OPTIONAL_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_REQUIRED_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_PAIR_FOR_OPTIONAL");
        this.add("DIALOG_UPDATE_FIRMWARE_PAIR_FOR_REQUIRED");
        this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL");
        this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED");
        this.add("DIALOG_UPDATE_FIRMWARE_NONE_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_UNKNOWN_MANUAL");
        this.add("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED");
        this.add("DIALOG_UPDATE_FIRMWARE_RESULT_FAILED_REQUIRED");
        this.add("DIALOG_UPDATE_FIRMWARE_RESULT_FAILED_OPTIONAL");
        this.add("DIALOG_UPDATE_FIRMWARE_AUTOCONNECTFAILED");
        this.add("DIALOG_UPDATE_FIRMWARE_UPDATELATERINSTRUCTIONS_PAIRED");
        this.add("battery_optimization_tips");
        this.add("DIALOG_READER_BLUETOOTH_FIRST_CONNECTION_ISSUE");
        this.add("DIALOG_READER_NOT_IDENTIFIABLE");
        this.add("DIALOG_READER_INVALID");
        this.add(BluetoothConnectionIssueDialog.TAG3);
    }};

    /**
     * Same list instance as allDialogTags, not a copy.
     */
    public static final List<String> knownDialogTags = allDialogTags;

    /**
     * Returns true when a DialogFragment with this tag was found and dismiss() was attempted, even
     * if dismiss() threw. Returns false when nothing was touched.
     */
    public static boolean dismissDialog(final String tag, final FragmentManager fragmentManager) {
        Logger.log("j", "Dismiss:" + tag, Logger.LogLevel.DEBUG);
        // The log text ties isStateSaved() to a saved state. In that case nothing is looked up or dismissed,
        // and false is returned.
        if (fragmentManager.isStateSaved()) {
            // A dismissal here would commit a fragment transaction after the state is saved, which
            // FragmentManager refuses with an exception.
            Logger.log("j", "    ignore since state already saved", Logger.LogLevel.DEBUG);
            return false;
        }

        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Covers both an absent tag, where the lookup gives null, and a fragment that is not a
        // DialogFragment; either case returns false.
        if (!(fragment instanceof DialogFragment)) {
            Logger.log("j", "    not found", Logger.LogLevel.DEBUG);
            return false;
        }

        Logger.log("j", "    dismissing", Logger.LogLevel.DEBUG);
        // Exceptions from dismiss() are only logged. The method still reports true, so
        // dismissUpdateDialogs stops at this tag.
        try {
            final DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        } catch (final Exception e) {
            Logger.log("j", "    exception: " + e.getMessage(), Logger.LogLevel.DEBUG);
        }

        return true;
    }

    // Stops after the first update dialog that could be dismissed.
    public static void dismissUpdateDialogs(final FragmentManager fragmentManager) {
        // Example: with the OPTIONAL and REQUIRED dialogs both shown, only REQUIRED is dismissed.
        // When state is saved every call returns false, so all four tags are tried and none is
        // dismissed.
        for (final String tag : updateDialogTags) {
            if (dismissDialog(tag, fragmentManager)) {
                break;
            }
        }
    }

    public static void dismissSwiperErrors(final FragmentManager fragmentManager) {
        // Both tags are handled independently, so two dialogs can be closed in one call. Each
        // found fragment is cast to AlertDialogFragment to reach dismiss().
        final Fragment swiperDialogFragment = fragmentManager.findFragmentByTag("swiper_error");
        if (swiperDialogFragment != null) {
            ((AlertDialogFragment) swiperDialogFragment).dismiss();
        }

        final Fragment swiperDecodeDialogFragment = fragmentManager.findFragmentByTag("swiper_decode_error");
        if (swiperDecodeDialogFragment != null) {
            ((AlertDialogFragment) swiperDecodeDialogFragment).dismiss();
        }
    }
}
