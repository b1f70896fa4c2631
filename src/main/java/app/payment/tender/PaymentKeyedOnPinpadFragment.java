/*
 * Shows the screen for a payment keyed on the pinpad and acts as the view that a
 * PaymentDetailsPresenter drives. The host context supplies a PaymentTenderListener on attach,
 * view references are looked up in onActivityCreated, and the presenter arrives through
 * attachPresenter and is started in onResume and stopped in onPause. Presenter callbacks either
 * toggle the looked-up views, show alert dialogs through the activity's fragment manager, or
 * forward to the listener. The view fields stay null until onActivityCreated finds a root view,
 * and presenter stays null until attachPresenter runs, so both must happen before resume and
 * before any callback.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ViewPresenter;
import app.history.dialog.base.AlertDialogFragment;
import app.history.dialog.base.AlertDialogRequest;
import app.money.imaging.Logger;

/**
 * The {@link androidx.fragment.app.Fragment} shown while a payment is keyed in on the pinpad.
 * <p>
 * Classes that use this fragment should implement {@link PaymentTenderListener}.
 */
public final class PaymentKeyedOnPinpadFragment extends BaseTenderFragment2
        implements PaymentScreenView {

    public static final String TAG = PaymentKeyedOnPinpadFragment.class.getSimpleName();

    /**
     * Set from the host context in onAttach and cleared in onDetach, so the methods that forward
     * to it only work while the fragment is attached.
     */
    public PaymentTenderListener listener;
    public TextView nextActionLabel;
    public TextView totalText;
    public ImageView readerImage;
    public View manualEntryView;
    public View wontBeProcessedView;
    public TextView wontBeProcessedLabel;
    public View offlineModeLayout;

    /**
     * Loaded in onActivityCreated; showProcessing starts it on the next-action label and
     * hideProgress2 clears it from that label.
     */
    public Animation pulseAnimation;
    /**
     * Both attachPresenter overloads also assign the superclass presenter field, so this field and
     * the superclass field refer to the same object.
     */
    public PaymentDetailsPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.log(TAG, "onCreateView", Logger.LogLevel.DEBUG);
        // Inflates with no parent and attachToRoot false, so the view is not added to container
        // here; the fragment framework adds the returned view itself.
        return getActivity().getLayoutInflater().inflate(
                R.layout.fragment_payment_tender_keyed_on_pinpad, null, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG, "onAttach", Logger.LogLevel.DEBUG);

        // A host that does not implement the interface fails at attach time with a message naming
        // the context, rather than later inside a callback.
        try {
            listener = (PaymentTenderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "
                    + PaymentTenderListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG, "onDetach", Logger.LogLevel.DEBUG);
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If onCreateView produced no view, getView is null and every view field below stays null.
        View rootView = getView();
        if (rootView != null) {
            View containerView =
                    rootView.findViewById(R.id.fragment_payment_tender_card_cart_items_container);
            // Cart items are shown only when the inflated layout contains this container, so
            // layouts without it skip the child fragment.
            boolean shouldShowCartItems = containerView != null;

            if (shouldShowCartItems) {
                TotalItemsFragment totalItemsFragment = TotalItemsFragment.newInstance(
                        true,
                        true);
                showChildFragment(
                        R.id.fragment_payment_tender_card_cart_items_container,
                        totalItemsFragment,
                        false);
            }

            // All view lookups below are unguarded; an id missing from the layout leaves its field
            // null.
            pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
            nextActionLabel = ((TextView) rootView.findViewById(R.id.fragment_payment_card_label_next_action));
            manualEntryView = rootView.findViewById(R.id.image_manual_entry_pinpan);
            readerImage = rootView.findViewById(R.id.image_disconnected_reader);
            wontBeProcessedView = rootView.findViewById(R.id.paymentinput_txn_wont_be_processed_warning);
            wontBeProcessedLabel = ((TextView) rootView.findViewById(R.id.paymentinput_txn_wont_be_processed_warning_label));
            offlineModeLayout = rootView.findViewById(R.id.fragment_payment_card_layout_inofflinemode);
            totalText = (TextView) rootView.findViewById(R.id.textview_total);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.log(TAG, "onPause", Logger.LogLevel.DEBUG);

        // Relies on attachPresenter having run first; pause and resume bracket the period in which
        // the presenter is active.
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.log(TAG, "onResume", Logger.LogLevel.DEBUG);

        presenter.start();
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.paymentinputkeyedonpinpad_title);
    }

    @Override
    public boolean shouldHideToolbar() {
        return presenter.onBackPressed();
    }

    @Override
    public void setPromptState(int imageRes) {
        readerImage.setImageResource(imageRes);
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        readerImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getPromptCount() {
        return AlertDialogFragment.countShowingDialogs(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showPinPrompt() {
        String title = getString(R.string.paymentinputkeyedonpinpad_alert_chooseanothertendertype_title);
        String message = getString(R.string.paymentinputkeyedonpinpad_alert_chooseanothertendertype_message);
        String positiveButtonText = getString(R.string.paymentinputkeyedonpinpad_alert_chooseanothertendertype_positivebutton);
        // The tag string identifies this dialog in the fragment manager; with cancelableBack
        // false, the back button does not dismiss it.
        AlertDialogRequest request = new AlertDialogRequest(title, message, "DIALOG_CHOOSE_ANOTHER_TENDER_TYPE");
        request.positiveText = positiveButtonText;
        request.cancelableBack = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showBatteryTips(String message) {
        AlertDialogRequest request = new AlertDialogRequest(getString(R.string.paymentinputkeyedonpinpad_dialog_readertimeoutbatteryoptimizationtips_title),
                message, "battery_optimization_tips");
        request.positiveText = getString(R.string.common_button_ok);
        request.cancelableBack = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public boolean isReady() {
        // Readiness is whatever the host reports as abortable.
        return listener.isAbortable();
    }

    @Override
    public void showTipPrompt() {
        // Hides the manual-entry image, the reader image and the offline-mode layout together;
        // showSuccess and clearEntry each make one of them visible again.
        manualEntryView.setVisibility(View.GONE);
        readerImage.setVisibility(View.GONE);
        offlineModeLayout.setVisibility(View.GONE);
    }

    @Override
    public void showProcessing() {
        nextActionLabel.startAnimation(pulseAnimation);
    }

    @Override
    public void hideProgress2() {
        nextActionLabel.clearAnimation();
    }

    @Override
    public boolean isConfigChangeInProgress() {
        return super.isConfigChangeInProgress();
    }

    @Override
    public void showMessage5(String message) {
        totalText.setText(message);
    }

    @Override
    public void showError(String message) {
        nextActionLabel.setText(message);
    }

    @Override
    public void showDialog(String title, String message) {
        listener.notifyTransaction(title, message);
    }

    @Override
    public void dismissDialog() {
        listener.onCancelTender();
    }

    @Override
    public void showSuccess() {
        manualEntryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearEntry() {
        offlineModeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        listener.notifyChipEnabled(cancelable);
    }

    @Override
    public void showCount(int count) {
        wontBeProcessedLabel.setText(count);
        // This is the only place in this class that changes the warning view's visibility, so once
        // shown it stays visible here.
        wontBeProcessedView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isSignatureRequired() {
        // Looks up the result dialog by its tag; when no such dialog is present, the answer is
        // false.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog_result");
        if (fragment == null) {
            return false;
        }
        ResultDialogFragment dialogFragment = (ResultDialogFragment) fragment;
        // True only when the dialog's ARGKEY_COOKIE argument equals 5; a missing key reads as 0
        // and so gives false.
        return 5 == dialogFragment.getArguments().getInt("ARGKEY_COOKIE");
    }

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface PaymentTenderListener extends BaseTenderFragment2.TenderFragmentListener {

        boolean isAbortable();

        /**
         * showDialog passes its title and message in that order, so the first parameter receives
         * the title.
         */
        void notifyTransaction(String message, String buttonText);

        void onCancelTender();

        /**
         * Receives setCancelable's flag unchanged.
         */
        void notifyChipEnabled(boolean cancel);
    }

    @Override
    public void attachPresenter(CheckoutView tenderPresenter) {
        // A presenter of any other type throws ClassCastException here, before either field is
        // assigned.
        PaymentDetailsPresenter detailsPresenter = (PaymentDetailsPresenter) tenderPresenter;
        super.presenter = detailsPresenter;
        presenter = detailsPresenter;
    }

    @Override
    public void attachPresenter(ViewPresenter viewPresenter) {
        // Same as the other overload, for presenters passed as a ViewPresenter.
        PaymentDetailsPresenter detailsPresenter = (PaymentDetailsPresenter) viewPresenter;
        super.presenter = detailsPresenter;
        presenter = detailsPresenter;
    }
}
