/*
 * Card-payment screen showing the total, an animated next-action prompt, entry-mode indicators and
 * status icons, driven by a ConfirmationView presenter through the CardTenderView methods. The
 * presenter is set by attachPresenter, started in onResume and stopped in onPause, so it must be
 * attached before the fragment resumes. View references are looked up in onActivityCreated, so the
 * indicator methods work only after that. Cancel, notify and abortability requests are forwarded
 * to the host activity, which must implement CardTenderListener. Card prompts appear as
 * non-cancelable alert dialogs tagged by kind, and application selection opens an
 * AppSelectionDialogFragment.
 */
package app.payment.tender;

import android.app.Activity;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.AlertDialogFragment;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.DialogDismisser;
import app.money.imaging.Logger;
import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ViewPresenter;

import java.util.ArrayList;

public final class CardTenderFragment extends BaseTenderFragment2
        implements CardTenderView
{
    public static final String logTag = CardTenderFragment.class.getSimpleName();


    /**
     * Same object as the inherited presenter field, kept with its ConfirmationView type for start,
     * stop and back handling.
     */
    public ConfirmationView presenter4;
    public Animation pulseAnimation;

    public TextView totalLabel;
    public TextView nextActionLabel;
    public View swipeIndicator;
    public View insertIndicator;
    public View tapIndicator;
    public ImageView disconnectedIcon;
    public View removeCardIcon;
    public View chipDisabledLayout;
    public View warningLayout;
    public TextView warningLabel;
    public View offlineLayout;

    /**
     * Host callbacks, set in onAttach and cleared in onDetach; the forwarding methods must not be
     * called after detach, when this is null.
     */
    public CardTenderListener listener5;

    public interface CardTenderListener
	extends BaseTenderFragment2.TenderFragmentListener
    {
	void	cancelTransaction();
	void	notifyTransaction(String title, String message);
	void	notifyChipEnabled(boolean chipEnabled);
	boolean	isAbortable();
    }


    /** Fragment API **/
    @Override public void
    onAttach(Context context)
    {
        super.onAttach(context);
        Logger.log(logTag, "onAttach", Logger.LogLevel.DEBUG);
        try
	{
            // A host that does not implement CardTenderListener makes attaching fail with a
            // message naming the interface.
            listener5 = (CardTenderListener) context;
        }
	catch (ClassCastException ignored)
	{
            throw new ClassCastException(
		context + " must implement " + CardTenderListener.class.getSimpleName());
        }
    }

    /** Fragment API **/
    @Override public void
    onCreate(Bundle savedInstanceState)
    {
        Logger.log(logTag, "onCreate", Logger.LogLevel.DEBUG);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /** Fragment API **/
    @Override public View
    onCreateView(
	LayoutInflater	 inflater,
	ViewGroup	 container,
	Bundle		 savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.log(logTag, "onCreateView", Logger.LogLevel.DEBUG);

	Activity activity = getActivity();
	LayoutInflater layoutInflater = activity.getLayoutInflater();

        int resId = R.layout.fragment_payment_tender_card;
	// Inflated without a parent; the fragment framework attaches the returned view to the
	// container itself.
	ViewGroup root = null;
	boolean attachToRoot = false;
        View view =
	    layoutInflater.inflate(resId, root, attachToRoot);

	return (view);
    }

    /** Fragment API **/
    @Override public void
    onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

	View view = getView();
	if (view != null)
	{
	    // The cart items container may be absent from the inflated layout, so the totals fragment
	    // is added only when the container is found.
	    if (view.findViewById(R.id.fragment_payment_tender_card_cart_items_container) != null)
	    {
		showChildFragment(
		    R.id.fragment_payment_tender_card_cart_items_container,
		    TotalItemsFragment.newInstance(true, true), false);
	    }

	    Activity activity = getActivity();
	    // Loaded once and reused by showNextAction and animateNextAction.
	    pulseAnimation = AnimationUtils.loadAnimation(activity, R.anim.pulse);

	    nextActionLabel = view.findViewById(R.id.fragment_payment_card_label_next_action);
	    swipeIndicator = view.findViewById(R.id.image_pos_swipe);
	    insertIndicator = view.findViewById(R.id.image_pos_insert);
	    tapIndicator = view.findViewById(R.id.image_pos_tap);

	    disconnectedIcon = view.findViewById(R.id.image_disconnected_reader);
	    removeCardIcon = view.findViewById(R.id.image_remove_card);
	    chipDisabledLayout = view.findViewById(R.id.fragment_payment_card_layout_emvchiptxnsdisabled);
	    warningLayout = view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning);
	    warningLabel = view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning_label);
	    offlineLayout = view.findViewById(R.id.fragment_payment_card_layout_inofflinemode);

	    totalLabel = (TextView) view.findViewById(R.id.textview_total);
	}
    }

    /** Fragment API **/
    @Override public void
    onResume()
    {
	super.onResume();

	Logger.log(logTag, "onResume", Logger.LogLevel.DEBUG);

	ConfirmationView cvPresenter = presenter4;
	// Starts the presenter only while the screen is in the foreground; onPause stops it again, so
	// presenter4 must already be attached here.
	cvPresenter.start();
    }

    /** Fragment API **/
    @Override public void
    onPause()
    {
	super.onPause();

	Logger.log(logTag, "onPause", Logger.LogLevel.DEBUG);

	ConfirmationView cvPresenter = presenter4;
	cvPresenter.stop();
    }

    /** Fragment API **/
    @Override public void
    onDetach()
    {
	super.onDetach();

	Logger.log(logTag, "onDetach", Logger.LogLevel.DEBUG);

	listener5 = null;
    }

    @Override public String
    getScreenTitle(Context context)
    {
	String Result = context.getString(R.string.paymentinputcard_title);
	return (Result);
    }

    @Override public boolean
    shouldHideToolbar()
    {
	ConfirmationView pp4 = presenter4;
	// The answer is whatever the presenter's onBack returns.
	boolean Result = pp4.onBack();
	return (Result);
    }

    @Override public boolean
    isConfigChangeInProgress()
    {
	boolean Result = super.isConfigChangeInProgress();
	return (Result);
    }

    @Override public void
    attachPresenter(CheckoutView presenter)
    {
	// Both overloads cast to ConfirmationView, so passing any other presenter throws
	// ClassCastException. The same object fills both the base presenter field and presenter4.
	ConfirmationView cp = (ConfirmationView) presenter;

	this.presenter = cp;
	this.presenter4 = cp;
    }

    @Override public void
    attachPresenter(ViewPresenter presenter)
    {
	ConfirmationView cp = (ConfirmationView) presenter;

	this.presenter = cp;
	this.presenter4 = cp;
    }

    // PaymentTipView API

    @Override public void
    setTotal(String amount)
    {
	TextView totalLabel = this.totalLabel;
	totalLabel.setText(amount);
    }

    @Override public void
    setDisconnectedVisible(boolean visible)
    {
	// GONE rather than INVISIBLE, so the hidden icon takes no layout space.
	int vizConstant = visible?View.VISIBLE:View.GONE;
	disconnectedIcon.setVisibility(vizConstant);
    }

    @Override public void
    showRemoveCardIndicator()
    {
	removeCardIcon.setVisibility(View.VISIBLE);
    }

    @Override public void
    showNextAction(String text)
    {
	TextView labelV = nextActionLabel;
	labelV.setText(text);

	// Starting the animation again after each text change makes every new prompt pulse from the
	// beginning.
	Animation animation = pulseAnimation;
	labelV.startAnimation(animation);
    }

    @Override public void
    animateNextAction()
    {
	TextView labelV = nextActionLabel;
	Animation animation = pulseAnimation;
	labelV.startAnimation(animation);
    }

    @Override public void
    stopNextAnimation()
    {
	nextActionLabel.clearAnimation();
    }

    @Override public boolean
    hasCardResultDialog()
    {
	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentManager dialogFM = fm;
	// Looks up the dialog tagged dialog_result in the activity's fragment manager and assumes it
	// is a ResultDialogFragment. It counts only when its arguments carry cookie 5; a dialog with
	// cookie 3, or no dialog at all, gives false.
	Fragment dialogF = dialogFM.findFragmentByTag("dialog_result");
	ResultDialogFragment dialogIF = (ResultDialogFragment) dialogF;
	boolean Result = false;
	if (dialogF != null)
	{
	    Bundle args = dialogIF.getArguments();
	    final int expectedCookie = 5;
	    if (expectedCookie == args.getInt("ARGKEY_COOKIE"))
	    {
		Result = true;
	    }
	}
	return (Result);
    }

    @Override public void
    showOfflineIndicator()
    {
	offlineLayout.setVisibility(View.VISIBLE);
    }

    @Override public void
    showChipDisabledIndicator()
    {
	chipDisabledLayout.setVisibility(View.VISIBLE);
    }

    @Override public void
    showUseCardDialog()
    {
	String title = getString(R.string.component_progress_usecard_title);
	String text = getString(R.string.component_progress_usecard);
	String tag = "DIALOG_CARD_SWIPE";

	// Each card prompt is an alert with only an OK button that neither back nor outside touches
	// can dismiss; its tag lets it be found and dismissed later.
	AlertDialogRequest request = new AlertDialogRequest(title, text, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	request.show(fm);
    }

    @Override public void
    showReswipeDialog(String message)
    {
	String title = getString(R.string.component_progress_reswipecard_title);
	String tag = "DIALOG_CARD_RESWIPE";

	AlertDialogRequest request = new AlertDialogRequest(title, message, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	request.show(fm);
    }

    @Override public void
    showInsertCardDialog()
    {
	String text = getString(R.string.component_progress_insertcard_title);
	String text2 = getString(R.string.component_progress_insertcard);
	String tag = "DIALOG_CARD_INSERT";

	AlertDialogRequest request = new AlertDialogRequest(text, text2, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	request.show(fm);
    }

    @Override public void
    showKeepCardInsertedDialog()
    {
	String title = getString(R.string.component_progress_keepcardinserted_title);
	String text = getString(R.string.component_progress_keepcardinserted);
	// Uses the same tag as showRemoveCardDialog, so the two dialogs cannot be told apart by tag.
	String tag = "DIALOG_CARD_REINSERT";

	AlertDialogRequest request = new AlertDialogRequest(title, text, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;
				     
	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentManager fragmentManager = fm;
	request.show(fragmentManager);
    }

    @Override public void
    showCardErrorDialog()
    {
	// Reuses the remove-card title and text, but under its own tag, DIALOG_CARD_ERROR.
	String title = getString(R.string.component_progress_removecard_title);
	String text = getString(R.string.component_progress_removecard);
	String tag = "DIALOG_CARD_ERROR";

	AlertDialogRequest request = new AlertDialogRequest(title, text, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	FragmentManager fragmentManager = fm;
	request.show(fragmentManager);
    }

    @Override public void
    showRemoveCardDialog()
    {
	String title = getString(R.string.component_progress_removecard_title);
	String text = getString(R.string.component_progress_removecard);
	String tag = "DIALOG_CARD_REINSERT";

	AlertDialogRequest request = new AlertDialogRequest(title, text, tag);
	request.positiveText = getString(R.string.common_button_ok);
	request.cancelableBack = false;
	request.cancelableTouch = false;

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	request.show(fm);
    }

    @Override public void
    cancelTransaction()
    {
	listener5.cancelTransaction();
    }

    @Override public void
    notifyTransaction(String transType, String amount)
    {
	listener5.notifyTransaction(transType, amount);
    }

    @Override public void
    notifyChipEnabled(boolean enabled)
    {
	listener5.notifyChipEnabled(enabled);
    }
    
    @Override public void
    showReaderImage(int id)
    {
	disconnectedIcon.setImageResource(id);
    }


    @Override public void
    showAppSelection(DialogCallback.DialogChoice applications)
    {
	final String dialogTag = "DIALOG_APP_SELECTION";

	AppSelectionDialogFragment dialogF =
	    new AppSelectionDialogFragment();

	Bundle args = new Bundle();
	// The choice is cast to InputOptions.ListInput and its items are copied into an ArrayList, the
	// type a Bundle string-list entry takes. The key matches the one AppSelectionDialogFragment
	// reads on first creation.
	ArrayList<String> al =
	    new ArrayList<>(((InputOptions.ListInput) applications).items);
	args.putStringArrayList("ARGKEY_AIDLIST", al);
	dialogF.setArguments(args);

	FragmentActivity activity = getActivity();
	FragmentManager fm = activity.getSupportFragmentManager();
	dialogF.show(fm, dialogTag);
    }

    @Override public void
    updateIndicators(
	boolean showSwipe,
	boolean showInsert,
	boolean showTap)
    {
	// Each indicator is set on its own, so any mix of swipe, insert and tap can be shown.
	swipeIndicator.setVisibility(showSwipe?View.VISIBLE:View.GONE);
	insertIndicator.setVisibility(showInsert?View.VISIBLE:View.GONE);
	tapIndicator.setVisibility(showTap?View.VISIBLE:View.GONE);
    }

    @Override public boolean
    isAbortable()
    {
	boolean Result = listener5.isAbortable();
	return (Result);
    }

    @Override public void
    hideAllIndicators()
    {
	// Hides every indicator and status icon, but leaves the warning layout and the next-action
	// label as they are.
	swipeIndicator.setVisibility(View.GONE);
	insertIndicator.setVisibility(View.GONE);
	tapIndicator.setVisibility(View.GONE);

	disconnectedIcon.setVisibility(View.GONE);
	removeCardIcon.setVisibility(View.GONE);
	chipDisabledLayout.setVisibility(View.GONE);
	offlineLayout.setVisibility(View.GONE);
    }

    @Override public void
    showWarning(int wonProcessReason)
    {
	// The argument is a string resource ID, so setText resolves it to text rather than showing the
	// number.
	warningLabel.setText(wonProcessReason);
	warningLayout.setVisibility(View.VISIBLE);
    }

    @Override public void
    showCardSwipeDialog()
    {
	// Dismisses the dialog tagged DIALOG_CARD_SWIPE, the tag showUseCardDialog uses.
	FragmentManager fm = getActivity().getSupportFragmentManager();
	DialogDismisser.dismissDialog("DIALOG_CARD_SWIPE", fm);
    }

    @Override public void
    showReinsertDialog()
    {
	// Dismisses by the DIALOG_CARD_REINSERT tag, which both showKeepCardInsertedDialog and
	// showRemoveCardDialog use.
	FragmentManager fm = getActivity().getSupportFragmentManager();
	DialogDismisser.dismissDialog("DIALOG_CARD_REINSERT", fm);
    }

    @Override public int
    countDialogs()
    {
	FragmentManager fm = getActivity().getSupportFragmentManager();
	// Counts the alert dialogs showing in the activity's fragment manager.
	int Result = AlertDialogFragment.countShowingDialogs(fm);
	return (Result);
    }
}
