/*
 * Shows the additional-details step of a payment: a cart or totals summary on top, an input child
 * fragment below, and a done button that validates the entry. The host activity, as DetailsHost,
 * supplies the reader mode and the transaction's capture flags used to set up the input fragment,
 * and it receives the results. validateInputs reads the entered FieldRule from the input fragment
 * and checks its code, label and hint values. Accepted input goes to the host through
 * onDetailsConfirmed, and a done press then also calls onDetailsDone. Validation needs both
 * listener and inputFragment, so it only works after onAttach and onActivityCreated have run.
 */
package app.payment.tender;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import app.data.payment.FieldRule;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

public class AdditionalDetailsFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = AdditionalDetailsFragment.class.getSimpleName();

    /**
     * Host set in onAttach and cleared in onDetach; onActivityCreated and validateInputs
     * dereference it, so they must run while the fragment is attached.
     */
    public DetailsHost listener;

    /**
     * Assigned in onActivityCreated, either from the child manager or newly built; validateInputs
     * reads the entered values from it and cannot run while it is still null.
     */
    public AdditionalDetailsFragment2 inputFragment;

    public Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
        // Needed so onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_payment_additional_details, container, false);

        this.doneButton = view.findViewById(R.id.additional_details_done);
        doneButton.setOnClickListener(ThrottledClickListener.wrap(this));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated", Logger.LogLevel.DEBUG);

        View view = getView();
        if (null != view)
        {
            // The summary container exists only in some layouts; without it no summary child is
            // added.
            if (null != view.findViewById(R.id.fragment_payment_additional_details_cart_items_container))
            {
                BaseFragment topFragment;
                // Landscape shows the full cart item list, and portrait shows a totals view built
                // with both newInstance flags false.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    topFragment = new CartItemsFragment();
                }
                else
                {
                    topFragment = TotalItemsFragment.newInstance(false, false);
                }

                showChildFragment(R.id.fragment_payment_additional_details_cart_items_container, topFragment, false);
            }

            // After recreation the child manager has already restored the input fragment into its
            // container, and reusing it keeps the entered values instead of building a blank one.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_payment_additional_details_input_container);
            AdditionalDetailsFragment2 inputFragment;
            if (fragment instanceof AdditionalDetailsFragment2)
            {
                inputFragment = (AdditionalDetailsFragment2)fragment;
            }
            else
            {
                // A new input fragment is configured from the reader connection's mode and from
                // which capture fields the transaction shows; the receipt flag comes from a
                // boolean resource, not from the transaction.
                FieldRule fieldRule = listener.getReaderConnection().mode;
                boolean notesRequired = listener.getTransaction().getCapturePurchaseNotes().visible;
                boolean invoiceNumberRequired = listener.getTransaction().getCaptureInvoiceNumber().visible;
                boolean notesAndInvoiceOnReceipt = getResources().getBoolean(R.bool.show_notes_invoice_on_receipt_is_required);
                boolean customReferenceRequired = listener.getTransaction().getCaptureCustomReference().visible;
                inputFragment = new AdditionalDetailsFragment2();
                Bundle args = AdditionalDetailsFragment2.createArguments(fieldRule
                        , notesRequired
                        , invoiceNumberRequired
                        , notesAndInvoiceOnReceipt
                        , customReferenceRequired);
                inputFragment.setArguments(args);
            }
            this.inputFragment = inputFragment;

            // Only the first creation adds the input fragment; on recreation the restored child is
            // already in its container, and adding it again would place a second one there.
            if (null == savedInstanceState)
            {
                showChildFragment(R.id.fragment_payment_additional_details_input_container, this.inputFragment, false);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement DetailsHost; any other context fails at attach time with a
        // RuntimeException.
        if (context instanceof DetailsHost)
        {
            this.listener = (DetailsHost) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Calls made after detaching see a null listener.
        this.listener = null;
    }

    @Override
    public String getScreenTitle(Context context)
    {
        return context.getResources().getString(R.string.payment_addtransactioninfo_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar home button acts like the system back button, and the event is
                // consumed.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (R.id.additional_details_done == v.getId())
        {
            // Passing true shows a dialog for each failed check; on success validateInputs has
            // already called onDetailsConfirmed, so the host gets the details before
            // onDetailsDone.
            boolean submit = validateInputs(true);
            if (submit)
            {
                hideKeyboard();
                listener.onDetailsDone();
            }
        }
    }

    @Override
    public boolean shouldHideToolbar()
    {
        // Leaving the screen validates without dialogs, which may still pass the entered details
        // to the host. Back is never taken here.
        hideKeyboard();
        // The result of validateInputs is ignored here, and this method always returns false.
        validateInputs(false);
        return false;
    }

    /**
     * Checks three values in a fixed order: purchase notes as code, invoice number as label and
     * custom reference as hint. It returns true when the host was given the details. An empty
     * value fails only when the transaction shows that field, and a non-empty value must pass its
     * FieldRule check. Each failed check clears submit without stopping, so with showErrorDialog
     * true a single call may request up to three dialogs.
     */
    public final boolean validateInputs(boolean showErrorDialog)
    {
        boolean submit = true;

        // A null result counts as all three fields empty in every check below.
        FieldRule fieldRule = inputFragment.collectInfo();

        //Purchase notes validation
        if (null == fieldRule || TextUtils.isEmpty(fieldRule.code))
        {
            // The capture setting's visible flag is what makes the field required here.
            if (true == listener.getTransaction().getCapturePurchaseNotes().visible)
            {
                //Code entry is required but was not entered. Show error message.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_purchasenotes_validation_required_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_purchasenotes_validation_error_message)
                            , "general_error");
                }
            }
        }
        else
        {
            //A code was entered. Test if it meets printability requirements
            if (!FieldRule.isPrintable(fieldRule.code))
            {
                //Code is not printable. Show error that it needs to be re-entered.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_purchasenotes_validation_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_purchasenotes_validation_error_message)
                            , "general_error");
                }

            }
        }

        //Invoice Number Validation
        if (null == fieldRule || TextUtils.isEmpty(fieldRule.label))
        {
            if (true == listener.getTransaction().getCaptureInvoiceNumber().visible)
            {
                //Invoice number entry is required but was not entered. Show error message.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_invoicenumber_validation_required_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_invoicenumber_validation_error_message)
                            , "general_error");
                }
            }
        }
        else
        {
            //An invoice number was entered. Test if it meets requirements
            if (!FieldRule.isAlphanumeric(fieldRule.label))
            {
                //Invoice Number is not valid. Show error that it needs to be re-entered.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_invoicenumber_validation_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_invoicenumber_validation_error_message)
                            , "general_error");
                }

            }
        }


        //Custom Reference Validation
        if (null == fieldRule || TextUtils.isEmpty(fieldRule.hint))
        {
            if (true == listener.getTransaction().getCaptureCustomReference().visible)
            {
                //Custom reference is required but left empty. Show error message.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_custom_reference_validation_required_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_custom_reference_validation_error_message)
                            , "general_error");
                }
            }
        }
        else
        {
            // Custom references use isHyphenAlnum, a different rule from the isAlphanumeric check
            // on invoice numbers.
            if (!FieldRule.isHyphenAlnum(fieldRule.hint))
            {
                //Custom reference is not valid. Show error that it needs to be re-entered.
                submit = false;

                if (showErrorDialog)
                {
                    showMessageDialog(getContext().getResources().getString(R.string.payment_addtransactioninfo_custom_reference_validation_error_title)
                            , getContext().getResources().getString(R.string.payment_addtransactioninfo_custom_reference_validation_error_message)
                            , "general_error");
                }
            }
        }


        //Proceed if valid or not complete
        if (submit || (!showErrorDialog && (null == fieldRule || (TextUtils.isEmpty(fieldRule.code) && TextUtils.isEmpty(fieldRule.label) && TextUtils.isEmpty(fieldRule.hint))))) {
            listener.onDetailsConfirmed(fieldRule);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * onDetailsConfirmed gets the collected FieldRule, which can be null or empty after silent
     * validation; onDetailsDone follows only a done press that passed validation.
     * getReaderConnection and getTransaction come from ScreenHost or its supertypes.
     */
    public interface DetailsHost extends ScreenHost
    {
        void onDetailsDone();
        void onDetailsConfirmed(FieldRule fieldRule);
    }
}
