/*
 * Shows secure card entry inside a dialog. A newInstance overload stores one request in the
 * fragment arguments under a key for its type. onCreate applies the dialog style, and onCreateView
 * inflates the layout and nests an SCEFragment built from that request in the sce_dialog container
 * through the child fragment manager. Subclasses can override inflateLayout and changeStyle to
 * supply their own layout and theme, but the layout must still contain the sce_dialog container.
 */
package com.alnolix.mpos.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SCEDialogFragment extends DialogFragment {

	/**
	 * onCreateView sets these from the arguments, filling only the field for the request type that
	 * was passed. None are filled when the view is recreated from saved state.
	 */
	public SCETransactionRequest transactionRequest;
	public SCECreditSaleTransactionRequest creditSaleTransactionRequest;
	public SCECreditAuthTransactionRequest creditAuthTransactionRequest;
	public SCECreditRefundTransactionRequest creditRefundTransactionRequest;

	/**
	 * The request goes in the arguments bundle rather than a field so it survives when the system
	 * recreates the fragment. A null request is rejected here, before the view is ever built.
	 */
	public static SCEDialogFragment newInstance(SCETransactionRequest transactionRequest){
		SCEDialogFragment fragment = new SCEDialogFragment();

		if (transactionRequest == null) {
			throw new IllegalArgumentException("Transaction request cannot be null");
		}

		Bundle arguments = new Bundle();
		arguments.putParcelable("ARGKEY_SCE_TRANSACTION_REQUEST", transactionRequest);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static SCEDialogFragment newInstance(SCECreditSaleTransactionRequest creditSaleTransactionRequest){
		SCEDialogFragment fragment = new SCEDialogFragment();

		if (creditSaleTransactionRequest == null) {
			throw new IllegalArgumentException("Transaction request cannot be null");
		}

		Bundle arguments = new Bundle();
		arguments.putParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST", creditSaleTransactionRequest);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static SCEDialogFragment newInstance(SCECreditAuthTransactionRequest creditAuthTransactionRequest){
		SCEDialogFragment fragment = new SCEDialogFragment();

		if (creditAuthTransactionRequest == null) {
			throw new IllegalArgumentException("Transaction request cannot be null");
		}

		Bundle arguments = new Bundle();
		arguments.putParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST", creditAuthTransactionRequest);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static SCEDialogFragment newInstance(SCECreditRefundTransactionRequest creditRefundTransactionRequest){
		SCEDialogFragment fragment = new SCEDialogFragment();

		if (creditRefundTransactionRequest == null) {
			throw new IllegalArgumentException("Transaction request cannot be null");
		}

		Bundle arguments = new Bundle();
		arguments.putParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST", creditRefundTransactionRequest);
		fragment.setArguments(arguments);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect before the dialog is created, so the style is applied here in
		// onCreate, ahead of onCreateDialog.
		changeStyle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View view = inflateLayout(inflater, container);
		// The child fragment manager ties the nested SCEFragment to this dialog, so it is
		// destroyed along with the dialog.
		FragmentManager fragmentManager = getChildFragmentManager();
		if (savedInstanceState == null) {
			// This check exists because inflateLayout can be overridden, and without the
			// sce_dialog container the replace below has nowhere to put the fragment.
			if (view.findViewById(R.id.sce_dialog) == null) {
				throw new IllegalArgumentException("Layout must include com.alnolix.mpos.sdk.R.layout.dialog_fragment_sce");
			}
			SCEFragment fragment = null;
			// Arguments must come from a newInstance overload, because on a fragment constructed
			// directly getArguments() returns null and containsKey throws NullPointerException.
			// Keys are checked in the order generic, sale, auth, refund.
			if (getArguments().containsKey("ARGKEY_SCE_TRANSACTION_REQUEST")) {
				transactionRequest = getArguments().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(transactionRequest);
			} else if (getArguments().containsKey("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST")) {
				creditSaleTransactionRequest = getArguments().getParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditSaleTransactionRequest);
			} else if (getArguments().containsKey("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST")){
				creditAuthTransactionRequest = getArguments().getParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditAuthTransactionRequest);
			} else if (getArguments().containsKey("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST")){
				creditRefundTransactionRequest = getArguments().getParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditRefundTransactionRequest);
			} else {
				throw new IllegalArgumentException("Transaction request cannot be null");
			}
			if (fragment != null) {
				// Place the secure card entry fragment into the dialog container
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sce_dialog, fragment, null);
				transaction.commit();
			}
		}
		return view;
	}

	/**
	 * Override this method to inflate your layout. The default implementation inflates
	 * R.layout.dialog_fragment_sce, which must contain the sce_dialog container.
	 *
	 * @param inflater inflater to inflate the layout
	 * @param container parent view group
	 *
	 * @return the inflated view
	 */
	public View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_fragment_sce, container, false);
	}

	/**
	 * Override this method if you want to set the style of your dialog.
	 *
	 * @see #setStyle(int, int)
	 */
	public void changeStyle() {
		// The first argument is the integer dialog style and the second is the sce_dialog_theme
		// theme. An override replaces this call entirely, so it must call setStyle itself if it
		// wants any style.
		setStyle(1, R.style.sce_dialog_theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Passes straight through to DialogFragment, which builds the dialog using the style set
		// in changeStyle.
		return super.onCreateDialog(savedInstanceState);
	}
}
