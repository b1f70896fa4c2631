/*
 * Tip entry screen that hosts a TipInputFragment in a child container and, when the layout has a
 * container for it, an order summary. Toolbar hiding is delegated to the tip fragment and stays
 * false until that fragment exists.
 */
package app.payment.tender;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

public final class PaymentTipFragment
    extends BaseTenderFragment2
{
    public TipInputFragment tipFragment;

    @Override public String
    getScreenTitle(Context context)
    {
	String Result = context.getString(R.string.paymenttip_title);
	return (Result);
    }

    @Override public boolean
    shouldHideToolbar()
    {
	TipInputFragment tf = tipFragment;
	boolean Result = ((tf != null) && tf.shouldHideToolbar());
	return (Result);
    }

    @Override public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override public View
    onCreateView(
	LayoutInflater	 inflater,
	ViewGroup	 container,
	Bundle		 savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

	Activity activity = getActivity();
	LayoutInflater layoutInflater = activity.getLayoutInflater();

        int resId = R.layout.fragment_payment_tip;
	ViewGroup root = null;
	boolean attachToRoot = false;
        View view = layoutInflater.inflate(resId, root, attachToRoot);

	return (view);
    }

    @Override public void
    onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

	View view = getView();
	if (view != null)
	{
	    TipInputFragment tipFrag = null;
	    FragmentManager cfm = getChildFragmentManager();
	    // After recreation the child fragment manager may already hold the restored tip fragment,
	    // so it is reused instead of a second one being created.
	    Fragment iFrag =
		cfm.findFragmentById(R.id.fragment_payment_tip_container);
	    if (iFrag instanceof TipInputFragment)
	    {
		tipFrag = (TipInputFragment) iFrag;
	    }
	    else
	    {
		tipFrag = new TipInputFragment();
	    }
	    tipFragment = tipFrag;

	    // The fragment is added only when the container is empty, so a restored fragment is not
	    // added twice.
	    if (iFrag == null)
	    {
		showChildFragment(
		    R.id.fragment_payment_tip_container,
		    tipFrag, false);
	    }

	    // The summary container may be absent from the inflated layout; the summary is shown
	    // without the cart items when it is present.
	    if (view.findViewById(R.id.fragment_payment_tip_order_summary_container) != null)
	    {
		showChildFragment(
		    R.id.fragment_payment_tip_order_summary_container,
		    TotalItemsFragment.newInstance(true, false),
		    false);
	    }
	}
    }
}
