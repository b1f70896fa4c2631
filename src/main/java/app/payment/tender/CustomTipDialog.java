/*
 * Shows a dialog for entering a custom tip and passes its input to an attached CardEntryView
 * presenter. onCreateView inflates the layout, sets up the two header buttons and keeps the amount
 * labels, edit field and flipper in fields. The setters fill those views, so they work only after
 * onCreateView. attachPresenter must run before onResume, because onResume calls the presenter
 * without a null check.
 */
package app.payment.tender;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;

/**
 * Custom tip dialog.
 *
 *
 * @see BaseDialogFragment
 * @see CustomTipView
 */
public final class CustomTipDialog extends BaseDialogFragment implements View.OnClickListener, CustomTipView
{
    /**
     * Set only through attachPresenter; onResume, onClick and the back-press handler call it
     * without a null check.
     */
    public CardEntryView presenter;

    /**
     * The view fields stay null until onCreateView finds them in the inflated layout.
     */
    public TextView amountBeforeTip;
    public EditText amountEdit;
    public ViewFlipper flipper;
    public TextView tipText;
    public TextView amountAfterTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates with the activity's inflater rather than the one passed in, and with
        // attachToRoot false, so the view is returned unattached.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_custom_tip, container, false);

        // A touch outside cannot close the dialog, so it closes only through back press or the
        // header buttons.
        getDialog().setCanceledOnTouchOutside(false);

        if (view != null)
        {
            View leftActionButton = view.findViewById(R.id.actionbar_button_left);
            // Both header buttons share this dialog as their listener, and onClick tells them
            // apart by view id.
            leftActionButton.setOnClickListener(ThrottledClickListener.wrap(this));
            leftActionButton.setVisibility(View.VISIBLE);
            setHeaderText(
                view,
                R.string.paymenttip_dialog_customtip_title,
                null);

            View rightActionButton = view.findViewById(R.id.actionbar_button_right);
            rightActionButton.setOnClickListener(ThrottledClickListener.wrap(this));
            rightActionButton.setVisibility(View.VISIBLE);
            amountBeforeTip = (TextView)view.findViewById(R.id.textView_amount_before_tip);
            amountEdit = (EditText)view.findViewById(R.id.dialog_fragment_custom_tip_amount_edit_text);
            flipper = (ViewFlipper)view.findViewById(R.id.flipper);
            tipText = (TextView)view.findViewById(R.id.textView_tip);
            amountAfterTip = (TextView)view.findViewById(R.id.textView_amount_after_tip);
        }

        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The anonymous Dialog subclass runs the normal back handling first, then clears the
        // presenter's input, matching what the left button does.
        return new Dialog(getActivity(), getTheme())
        {
            @Override
            public void onBackPressed()
            {
                super.onBackPressed();

                presenter.clearInput();
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The entry views are bound again on every resume, before start is called.
        presenter.bindEntryViews(amountEdit, flipper);
        presenter.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (presenter != null)
        {
            // focusEntry runs before stop; the null check lets the dialog stop even if no
            // presenter was ever attached.
            presenter.focusEntry(amountEdit);
            presenter.stop();
        }
    }

    @Override
    public void attachPresenter(CardEntryView p)
    {
        presenter = p;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.actionbar_button_left:
                presenter.clearInput();
                break;
            case R.id.actionbar_button_right:
                presenter.showEntryScreen();
                break;
            default:
                // Unknown ids return here, so they neither hide the keyboard nor dismiss the
                // dialog.
                return;
        }

        // Both known buttons end here, so either choice hides the keyboard and closes the dialog.
        hideKeyboard();
        dismiss();
    }

    @Override
    public void setAmountBeforeTip(String text)
    {
        amountBeforeTip.setText(text);
    }

    @Override
    public void setCustomAmount(String text)
    {
        amountEdit.setText(text);
    }

    @Override
    public void setTipText(String text)
    {
        tipText.setText(text);
    }

    @Override
    public void setAmountAfterTip(String text)
    {
        amountAfterTip.setText(text);
    }

    @Override
    public void setFixedLabel(String label, boolean isFixed)
    {
        // The label is set whichever child is shown; isFixed true shows child 0, and false shows
        // child 1.
        final TextView fixedLabel = (TextView) flipper.findViewById(R.id.fixed);
        fixedLabel.setText(label);
        flipper.setDisplayedChild(isFixed?0:1);
    }

}
