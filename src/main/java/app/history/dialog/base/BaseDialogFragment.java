/*
 * Shared base for the app's dialog fragments. It applies the dialog style in onCreate and wraps
 * both show overloads so that IllegalStateException is logged instead of thrown. It also offers
 * helpers for child fragment transactions, action bar headers and the services held by
 * PaymentApplication.instance.sdk. DialogHost is the contract a host activity must meet for
 * subclasses that cast their context to it, and onResume reports the fragment to a host
 * implementing FragmentCallback.
 */
package app.history.dialog.base;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.main.PaymentApplication;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.CardReader;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.reader.ui.BluetoothReaderState;
import app.reader.ui.FragmentCallback;
import app.reader.ui.SessionState;
import app.roam.model.ReaderDevice;
import app.terminal.config.TerminalConfig;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Base class to avoid repetitive code in dialogs.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    public static final String TAG = BaseDialogFragment.class.getName();


    /**
     * Implemented by the activity. DiscountDialogFragment and TaxDialogFragment cast their context
     * to it in onAttach and call getScreenState on it for each input change.
     */
    public interface DialogHost {
        BluetoothReaderState getNavigator();

        SessionState getScreenState();

        void resetSession();

        void handleResponse(Map<String, String> action);

        void showProgress(String msg);

        void hideProgress();

        void setLoading(boolean loadingFlag);

        boolean isEditable();

        void updateItem(final ReaderDevice device, boolean showMenu);

        /** True when the signed-in account is the demo account. */
        boolean isDemoUser();

        /** Tells the user that the action needs a connection and the session is offline. */
        void showOfflineNotice();
    }

    /**
     * Replaces the child fragment in the given container; the animations are only set when all
     * four ids are non-negative.
     */
    public void addFragment(int containerViewId, Fragment f, boolean addToBackStack, int enterAnimId, int exitAnimId, int popEnterAnimId, int popExitAnimId, boolean executeImmediately) {

        // The class name serves only as the back stack entry name; the fragment itself is added
        // with a null tag, so findFragmentByTag cannot find it by this name.
        String tag = f.getClass().getName();
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        if (enterAnimId >= 0 && exitAnimId >= 0 && popEnterAnimId >= 0 && popExitAnimId >= 0) {
            transaction.setCustomAnimations(enterAnimId, exitAnimId, popEnterAnimId, popExitAnimId);
        }

        transaction.replace(containerViewId, f, null);

        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        // commit throws IllegalStateException once the state is saved. executeImmediately makes
        // the replacement take effect before this method returns.
        transaction.commit();

        if (executeImmediately) {
            childFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Each accessor reads PaymentApplication.instance.sdk on every call, so the application
     * instance and its sdk must already be set up.
     */
    public DeviceConfig getSettingsService() {
        return PaymentApplication.instance.sdk.deviceConfig;
    }

    public CardReader getPreferences() {
        return PaymentApplication.instance.sdk.cardReader;
    }

    public TransactionManager2 getStorage() {
        return PaymentApplication.instance.sdk.transactionManager;
    }

    public SessionManager getAccount() {
        return PaymentApplication.instance.sdk.userSession;
    }

    /**
     * Merchant configuration from the user session; getDecimalFormat and the subclasses' currency
     * data are derived from it.
     */
    public TerminalConfig getNumberFormatConfig() {
        return PaymentApplication.instance.sdk.userSession.getMerchantConfig();
    }


    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException e) {
            Logger.log(TAG, "Prevents IllegalStateException during show(): " + e.getMessage(), Logger.LogLevel.DEBUG);
            return -1;
        }
    }

    public void hideKeyboard() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            CommonUtils.hideKeyboard(dialog.getContext(), dialog.getCurrentFocus());
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            super.show(fragmentManager, tag);
        } catch (IllegalStateException e) {
            Logger.log(TAG, "Prevents IllegalStateException during show(): " + e.getMessage(), Logger.LogLevel.DEBUG);
        }
    }

    /**
     * Set the header text of the dialog's action bar and show it
     */
    public static void setActionBarHeader(View view, String headerText, String systemTestLabel) {
        TextView textView = (TextView) view.findViewById(R.id.actionbar_text_header);
        textView.setText(headerText);
        textView.setVisibility(View.VISIBLE);
        // The content description is only replaced when a label is given.
        if (systemTestLabel != null) {
            textView.setContentDescription(systemTestLabel);
        }
    }


    public DecimalFormat getDecimalFormat() {
        return CurrencyUtils.formatterFor(getNumberFormatConfig());
    }

    public void setHeaderText(View view, int stringResourceId, String contentDescription) {
        String headerText = getString(stringResourceId);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int density = metrics.densityDpi;
        // Example: a screen 1080 pixels wide at 560 dpi exceeds DENSITY_XXHIGH (480) and counts as
        // wide, so "Dis-\ncount" becomes "Discount". Line breaks without a hyphen are kept.
        boolean wide = width >= 800 && density > DisplayMetrics.DENSITY_XXHIGH;

        // On wide, high-density screens, just zap the line breaks
        if (wide) {
            headerText = headerText.replace("-\n", "");
        }

        setActionBarHeader(view, headerText, contentDescription);
    }

    /**
     * setStyle only affects a dialog not yet created, which is why onCreate calls this before
     * onCreateDialog runs.
     */
    public void setDialogTheme() {
        setStyle(STYLE_NO_TITLE,
                R.style.rpx5_dialog_theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        return d;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host is told again each time the dialog returns to the
        // foreground.
        if (getActivity() instanceof FragmentCallback) {
            ((FragmentCallback) getActivity()).onFragmentReady(this);
        }
    }
}
