package app.history.dialog.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.main.PaymentApplication;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.roam.types.TenderType2;
import app.settings.flags.BoolOption;
import app.settings.flags.BooleanQuad;
import app.data.payment.TransactionRecord;
import app.terminal.config.TerminalConfig;

/**
 * Container fragment with a list of transactions and, on tablets, a single details view.
 *
 * The list of past transactions is rendered by the HistoryFragment class.
 * The detail of a selected transaction is rendered by the HistoryDetailsFragment.
 */

public final class HistoryFragment2 extends BaseFragment {

    public static final String TAG = HistoryFragment2.class.getSimpleName();

    /** Client that implements this screen. */
    public ScreenHost callbacks;

    /** Whether the layout has a details container (two-pane mode). */
    public boolean isTwoPane;

    /**
     * Checks if an selected transaction is allowed to display in the details view in current mode
     *
     * @param transaction the selected transaction
     * @return true if you can go to the details view
     */
    public static boolean canOpenDetail(final TransactionRecord transaction) {
        // Offline-stored records never open the detail view, even when approved; everything else
        // must be approved and be neither a refund nor a void.
        return !transaction.storedWhileOffline
                && transaction.isApproved() && !transaction.isRefundOrVoid();
    }

    /**
     * Checks if a particular transaction can be acted on (void or refund).
     *
     * A transaction stored while offline can only be acted on if it is a card transaction,
     * is not a refund or void, and the device configuration is enabled.
     * Any other transaction must be approved and not a refund or void.
     *
     * @param selectedTransaction the selected transaction
     * @return true if selected transaction can be acted
     */
    public static boolean isActionable(final TransactionRecord selectedTransaction) {
        // Offline-stored records skip the approval check. They qualify only as credit/debit or
        // gift, when not a refund or void, and when the device config is enabled.
        if (selectedTransaction.storedWhileOffline) {
            boolean canDo = false;
            if (TenderType2.isCreditDebitOrGift(selectedTransaction.getPaymentMethod())) {
                final boolean isRefundOrVoid = selectedTransaction.isRefundOrVoid();
                canDo = !isRefundOrVoid
                        && PaymentApplication.instance.sdk.serviceManager.getMerchantConfig().deviceConfig.enabled;
            }
            return canDo;
        }

        // Online records must be approved and must not themselves be a refund or void.
        return selectedTransaction.isApproved()
                && !selectedTransaction.isRefundOrVoid();
    }

    /**
     * Checks if the refund option is enabled and the transaction can be shown in the details view.
     *
     * @param transaction the selected transaction
     * @return true if you can go to the details view with refund rights
     */
    public static boolean canOpenDetailWithRights(final TransactionRecord transaction) {
        // Only the second value of the refund button quad gates this; first and third are not
        // consulted here.
        final BooleanQuad refundButton
                = PaymentApplication.instance.sdk.serviceManager.getMerchantConfig().getRefundButton();
        return refundButton.second && canOpenDetail(transaction);
    }

    /**
     * Checks if a particular transaction can be voided.
     * <p>
     * You can void a transaction according to the rules below:
     * 1.You can perform void on any enabled device
     * 2.You can only void a Credit/Debit or gift transaction
     * 3. You can only void an actionable transaction.
     *
     * @param selectedTransaction the selected transaction
     * @return true if selected transaction can be voided
     */
    public static boolean canVoidTransaction(final TransactionRecord selectedTransaction) {

        // Only Credit, Debit and GiftCard can be voided; every other payment method leaves this false.
        boolean isVoidTransType =  false;
        switch (selectedTransaction.getPaymentMethod()) {
            case Credit: case Debit:
            case GiftCard:
                isVoidTransType = true;
                break;
        }

        final TerminalConfig configManager
                = PaymentApplication.instance.sdk.serviceManager.getMerchantConfig();

        // With no terminal config, no VOID_BUTTON option or no refund button, nothing can be
        // voided.
        if (configManager != null) {
            // The VOID_BUTTON option must be stored as a BoolOption, or this cast throws
            // ClassCastException.
            final BoolOption configs
                    = (BoolOption) configManager.configs.get(TerminalConfig.ConfigKey.VOID_BUTTON);
            final BooleanQuad refundButton = configManager.getRefundButton();

            if (configs != null && refundButton != null) {
                // Offline-stored: any one of the void option or the three refund values is enough,
                // but the device config must also be enabled.
                if (selectedTransaction.storedWhileOffline) {
                    return (configs.enabled
                            || refundButton.first
                            || refundButton.third
                            || refundButton.second)
                            && configManager.deviceConfig.enabled
                            && isVoidTransType
                            && isActionable(selectedTransaction);

                } else {
                    // Online: the void option must be on and the third refund value off; the
                    // device config is not checked on this path.
                    return configs.enabled
                            && !refundButton.third
                            && isVoidTransType
                            && isActionable(selectedTransaction);
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ScreenHost; otherwise attaching fails with a
            // message naming the context.
            callbacks = (ScreenHost) context;
        }
        catch (final ClassCastException cce) {
            throw new ClassCastException(context + " must implement " + ScreenHost.class);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        Logger.log(TAG, "onCreateView", Logger.LogLevel.DEBUG);

        final View view
                = inflater.inflate(R.layout.fragment_history, container, false);

        // Two-pane mode follows the layout resource that was inflated: it is on only when that
        // layout has a detail container.
        isTwoPane = view.findViewById(R.id.fragment_history_detail_container) != null;

        HistoryFragment primaryFragment;

        // The list fragment is added only on first creation. After a restore the child fragment
        // manager has already recreated it, so it is looked up instead of being added a second
        // time.
        if (savedInstanceState == null) {
            primaryFragment = new HistoryFragment();
            showChildFragment(R.id.fragment_history_list_container,
                    primaryFragment,
                    false);
        }
        else {
            primaryFragment = getListFragment();
        }

        // If the container Activity is in 2-pane mode, the fragment for the details view
        // is still part of the layout. Pass a flag to indicate that it is in the active
        // mode so that the fragment can enable itself.

        primaryFragment.active = isTwoPane;

        return view;
    }

    /**
     * Returns the {@link HistoryDetailsFragment} in this layout.
     * It could be in the primary container, or the secondary one on tablets.
     */
    public HistoryDetailsFragment getDetailFragment() {

        final FragmentManager fragMgr;
        final int layoutRes;

        // detail fragment is in this hosted fragment's child fragment manager in 2-pane UI.
        // But it is in the Activity's fragment manager if in single-container UI mode.

        if (isTwoPane) {
            fragMgr = getChildFragmentManager();
            layoutRes = R.id.fragment_history_detail_container;
        }
        else {
            fragMgr = getActivity().getSupportFragmentManager();
            layoutRes = R.id.fragment_history_list_container;
        }

        final Fragment detailsFragment = fragMgr.findFragmentById(layoutRes);

        // Anything other than a HistoryDetailsFragment in that container yields null.
        if (detailsFragment != null && detailsFragment instanceof HistoryDetailsFragment) {
            return (HistoryDetailsFragment) detailsFragment;
        }
        return null;
    }

    /**
     * Returns the list {@link HistoryFragment} in this container.
     * The list is in the ChildFragmentManager of this container {@link Fragment}.
     */
    public HistoryFragment getListFragment() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment listFragment = fm.findFragmentById(R.id.fragment_history_list_container);

        // Returns null before the list has been added, or when the container holds another
        // fragment type.
        if (listFragment != null && listFragment instanceof HistoryFragment) {
            return (HistoryFragment) listFragment;
        }

        return null;
    }

    /**
     * Removes the detail page if it is in the tablet view.
     */
    public void removeDetailsPage() {

        Logger.log(TAG, "removeDetailsPage", Logger.LogLevel.DEBUG);

        // only if this fragment container has a second fragment
        if (isTwoPane) {
            // In single-pane mode nothing is removed here, because the details page lives in the
            // activity's fragment manager there.
            final HistoryDetailsFragment detailFragment = getDetailFragment();

            if (detailFragment != null) {
                final FragmentManager fm = getChildFragmentManager();

                final FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(detailFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public String getScreenTitle(final Context context) {
        return context.getString(R.string.history_title);
    }

    @Override
    public boolean shouldHideToolbar() {
        // In single-pane mode every call resets the list selection to INVALID_POSITION. The method
        // always returns false, so the toolbar is never hidden.
        if (!isTwoPane) {
            Logger.log(TAG, "detailFragmentFinished", Logger.LogLevel.DEBUG);

            // Clear the selection in the list.
            final HistoryFragment listFragment = getListFragment();
            if (listFragment != null) {
                listFragment.selectItem(ListView.INVALID_POSITION);
            }
        }

        return false;
    }
}
