/*
 * Builds a modal alert whose button row layout depends on which of three labels are set, and turns
 * clicks, showing and teardown into calls on the ShownEventBus singleton. newInstance packs every
 * option into the fragment arguments, and onCreateDialog reads them back to inflate the layout,
 * fill the title and message, and attach one listener per button. A button click dismisses the
 * dialog, notifies the StatusListener registered for this dialog's tag and records the button in
 * clickedButton. onDetach later passes the tag and that button to every ResultListener.
 * countShowingDialogs walks fragment managers to count the visible instances.
 */
package app.history.dialog.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

import app.device.ShownEventBus;
import app.money.imaging.Logger;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.ThrottledClickListener;

import java.util.List;

/**
 * Alert dialog built from a custom button-group layout; button clicks, showing and dismissal are
 * reported through {@link ShownEventBus}.
 */
public final class AlertDialogFragment extends BaseDialogFragment {
    /**
     * Log tag for the lifecycle and show messages below; the button and dismissal events log under
     * "e0" instead.
     */
    public static final String TAG4 = AlertDialogFragment.class.getSimpleName();

    /**
     * Set by onCreateDialog to the dialog it builds and returns; null until that call.
     */
    public Dialog dialog;

    /**
     * A static factory method to create the fragment based on the supplied paramaters
     *
     * @param tag identifies this dialog - used for events etc
     * @param title text for title (optional)
     * @param msg text for dialog msg (optional - hidden when empty)
     * @param positiveClickText text for positive option (may be null)
     * @param negativeClickText   text for negative option (may be null)
     * @param neutralClickText text for neutral option (may be null)
     * @param cancelableBack is back button cancel-able
     * @param cancelableTouch is touching outside the dialog cancel-able
     */
    public static AlertDialogFragment newInstance(String tag,
                                                  String title,
                                                  String msg,
                                                  String positiveClickText,
                                                  String negativeClickText,
                                                  final String neutralClickText,
                                                  boolean cancelableBack,
                                                  boolean cancelableTouch) {

        // Options go into the arguments Bundle rather than fields so they survive fragment
        // recreation; onCreateDialog reads them back under the same keys, and a null label there
        // means that button is absent.
        final Bundle arguments = new Bundle();
        final AlertDialogFragment frag = new AlertDialogFragment();

        arguments.putString("arg_tag", tag);
        arguments.putString("arg_title", title);
        arguments.putString("arg_message", msg);
        arguments.putString("arg_positiveClickText", positiveClickText);
        arguments.putString("arg_negativeClickText", negativeClickText);
        arguments.putString("arg_neutralClickText", neutralClickText);
        arguments.putBoolean("arg_cancelableBack", cancelableBack);
        arguments.putBoolean("arg_cancelableTouch", cancelableTouch);
        frag.setArguments(arguments);

        return frag;
    }

    /**
     * Records which button closed the dialog; Unknown remains when it is dismissed any other way,
     * such as back press or an outside touch, and that is then the value onDetach reports.
     */
    public enum ButtonType {
        Unknown, NegativeButton, NeutralButton, PositiveButton
    }

    public ButtonType clickedButton = ButtonType.Unknown;
    /**
     * Dialog tag copied from the arguments in onCreateDialog; it keys the StatusListener lookup
     * and travels with every event, and it stays null before that call.
     */
    public String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG4, "AlertDialogFragment::onCreate", Logger.LogLevel.DEBUG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.log(TAG4, "AlertDialogFragment::onCreateDialog", Logger.LogLevel.DEBUG);
        final Bundle arguments = getArguments();

        // Without arguments no dialog is created and null is returned, so the fragment has to be
        // built through newInstance.
        if (arguments == null) {
            return null;
        }

        // Use the Builder class for convenient dialog construction

        // first, what layout will be needed
        final String positiveClickText = arguments.getString("arg_positiveClickText");
        final String negativeClickText = arguments.getString("arg_negativeClickText");
        final String neutralClickText = arguments.getString("arg_neutralClickText");
        // Accepted label sets are: positive alone, negative and positive, all three, neutral
        // alone, and negative alone. No labels at all, negative and neutral without positive, or
        // positive and neutral without negative, throw.
        int layout;
        // For example, positive "OK" with negative "Cancel" and no neutral label takes the neg_pos
        // layout. Each layout must contain the button ids looked up below for the labels that are
        // set.
        if (positiveClickText != null) {
            if (negativeClickText != null) {
                if (neutralClickText != null) {
                    layout = R.layout.alert_buttongroup_neg_neut_pos;
                } else {
                    layout = R.layout.alert_buttongroup_neg_pos;
                }
            } else if (neutralClickText == null) {
                layout = R.layout.alert_buttongroup_pos;
            } else {
                throw new IllegalArgumentException("Bad combination of button labels");
            }
        } else if (negativeClickText == null && neutralClickText != null) {
            layout = R.layout.alert_buttongroup_neut;
        } else if (negativeClickText != null && neutralClickText == null) {
            layout = R.layout.alert_buttongroup_neg;
        } else {
            throw new IllegalArgumentException("Bad combination of button labels");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = getActivity().getLayoutInflater();
        // Inflated with no parent because the builder hosts the view.
        View builderView = factory.inflate(layout, null);

        builder.setView(builderView);

        dialog = builder.create();

        // Touch-outside follows its own flag. Back-press cancelation is set on both the dialog and
        // the fragment, because DialogFragment later pushes its own cancelable flag onto the
        // dialog and would otherwise replace this value.
        dialog.setCanceledOnTouchOutside(arguments.getBoolean("arg_cancelableTouch"));
        dialog.setCancelable(arguments.getBoolean("arg_cancelableBack"));

        setCancelable(arguments.getBoolean("arg_cancelableBack"));

        tag = arguments.getString("arg_tag");

        final TextView title = (TextView) builderView.findViewById(R.id.rpx5_fragment_alert_title);
        // A null title falls back to the platform's default alert title string.
        String titleText = arguments.getString("arg_title");
        if (titleText != null) {
            title.setText(titleText);
        } else {
            title.setText(android.R.string.dialog_alert_title);
        }

        final TextView message = (TextView) builderView.findViewById(R.id.rpx5_fragment_alert_message);
        String msg = arguments.getString("arg_message");
        // A null or empty message hides the message view. Only text that begins with "<html>" is
        // parsed as HTML, so markup without that prefix is shown literally.
        if (!TextUtils.isEmpty(msg)) {
            CharSequence charSequence = msg;
            if (msg.startsWith("<html>")) {
                charSequence = Html.fromHtml(msg);
            }
            message.setText(charSequence);
        } else {
            message.setVisibility(View.GONE);
        }

        /**
         * Set up the buttons
         */
        if (neutralClickText!=null){
            Button neuButton = (Button) builderView.findViewById(R.id.alert_button_neutral);
            neuButton.setText(neutralClickText);
            neuButton.setOnClickListener(ThrottledClickListener.wrap(new NeutralButtonListener()));
        }
        if (positiveClickText != null) {
            Button posButton = (Button) builderView.findViewById(R.id.alert_button_positive);
            posButton.setText(positiveClickText);
            posButton.setOnClickListener(ThrottledClickListener.wrap(new PositiveButtonListener()));
        }
        if (negativeClickText != null) {
            Button negButton = (Button) builderView.findViewById(R.id.alert_button_negative);
            negButton.setText(negativeClickText);
            negButton.setOnClickListener(ThrottledClickListener.wrap(new NegativeButtonListener()));
        }

        // The shown event is only posted for dialogs hosted by a BaseReaderActivity; elsewhere no
        // show listener is set.
        if (getActivity() instanceof BaseReaderActivity){
            dialog.setOnShowListener(this::onDialogShown);
        }
        return dialog;
    }

    /**
     * Invoked from the show listener; it posts the tag to ShownEventBus only while the fragment
     * still has an activity, and otherwise just logs the skip.
     */
    public void onDialogShown(DialogInterface dialogInterface) {
        Logger.LogLevel level = Logger.LogLevel.DEBUG;
        if (getActivity() != null) {
            Logger.log(TAG4, "calling onAlertDialogBeingShown for " + tag, level);

            ShownEventBus.INSTANCE.postShownEvent(tag);
        } else {
            Logger.log(TAG4, "dlg.onShow NOT calling onAlertDialogBeingShown for " + tag + " due to null activity", level);
        }
    }

    /**
     * Shared click handling runs in order: dismiss first, then look up and notify the
     * StatusListener registered under tag, then record the button type.
     */
    public abstract class ButtonListener implements View.OnClickListener{

        public void handleButton(final ButtonType buttonType){
            Logger.LogLevel level = Logger.LogLevel.DEBUG;
            dismiss();
            // Negative maps to onTagFound, positive to onTagLost and neutral to onTagError on the
            // same listener; when no listener is registered for the tag, only a log line is
            // written.
            if (buttonType==ButtonType.NegativeButton){

                ShownEventBus instance = ShownEventBus.INSTANCE;
                String tag1 = tag;
                ShownEventBus.StatusListener statusListener = instance.statusByTag.get(tag1);
                if (statusListener != null) {
                    Logger.log("e0", "postNegativeButtonClickEvent::" + tag1, level);
                    statusListener.onTagFound(tag1);
                } else {
                    Logger.log("e0", "No registered negative click event listener for " + tag1, level);
                }
            } else if (buttonType==ButtonType.PositiveButton){

                ShownEventBus instance = ShownEventBus.INSTANCE;
                String tag2 = tag;
                ShownEventBus.StatusListener statusListener = instance.statusByTag.get(tag2);
                if (statusListener != null) {
                    Logger.log("e0", "postPositiveButtonClickEvent::" + tag2, level);
                    statusListener.onTagLost(tag2);
                } else {
                    Logger.log("e0", "No registered positive click event listener for " + tag2, level);
                }
            } else if (buttonType==ButtonType.NeutralButton){

                ShownEventBus instance = ShownEventBus.INSTANCE;
                String tag3 = tag;
                ShownEventBus.StatusListener statusListener = instance.statusByTag.get(tag3);
                if (statusListener != null) {
                    Logger.log("e0", "postNeutralButtonClickEvent::" + tag3, level);
                    statusListener.onTagError(tag3);
                } else {
                    Logger.log("e0", "No registered negative click event listener for " + tag3, level);
                }
            }
            // dismiss() removes the fragment through a transaction that runs later, so this value
            // is already set when onDetach reports it.
            clickedButton = buttonType;
        }
    }

    /**
     * One subclass per button, each passing its fixed ButtonType to handleButton.
     */
    public final class PositiveButtonListener extends ButtonListener {

        @Override
        public void onClick(View v) {
            handleButton(ButtonType.PositiveButton);
        }
    }

    public final class NeutralButtonListener extends ButtonListener {
        @Override
        public void onClick(View v) {
            handleButton(ButtonType.NeutralButton);
        }
    }

    public final class NegativeButtonListener extends ButtonListener {

        @Override
        public void onClick(View v) {
            handleButton(ButtonType.NegativeButton);
        }
    }

    /**
     * Reports the dismissal to every registered ResultListener with the tag and clickedButton,
     * which is Unknown when no button was pressed; with no listener registered it only logs.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ShownEventBus data = ShownEventBus.INSTANCE;
        String dismissedTag = tag;
        ButtonType button = clickedButton;

        Logger.LogLevel level = Logger.LogLevel.DEBUG;
        if (data.resultListeners.size()>0){
            Logger.log("e0", "postDismissalEvent::" + dismissedTag + "::" + button, level);
            for (ShownEventBus.ResultListener l: data.resultListeners){
                l.onResult(dismissedTag, button);
            }

        } else{
            Logger.log("e0", "No registered dismissal event listener for " + dismissedTag, level);
        }
    }

    /**
     * This code attempts to reliably count the very flaky dialog hierarchy where each dialog can
     * potentially have children that are also visible
     * @param fragmentManager the fragment manager to begin search
     *
     */
    public static int countShowingDialogs(FragmentManager fragmentManager){
        // Counts the showing AlertDialogFragments in this manager and, recursively, those in the
        // child manager of each one that is showing; children of a hidden dialog are not searched.
        // Example: one showing dialog whose child manager holds another showing one gives 2.
        List<Fragment> fragments = fragmentManager.getFragments();
        int result = 0;
        if (fragments!=null){
            for (Fragment f: fragments){
                if (f instanceof AlertDialogFragment){
                    AlertDialogFragment dlg = (AlertDialogFragment)f;
                    Dialog d = dlg.getDialog();
                    if (d!=null && d.isShowing()){
                        result +=1;
                        result += countShowingDialogs(f.getChildFragmentManager());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears the dismiss message of a retained dialog so it is not dismissed when the view is destroyed
     */
    @Override
    public void onDestroyView() {
        // Applies only to retained instances, which AlertDialogRequest.show requests through
        // setRetainInstance(true).
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
