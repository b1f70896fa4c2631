/*
 * Runs secure card entry as a standalone activity. A caller builds the launch intent with a
 * createIntent overload. onCreate reads the request back from the matching extra key and places an
 * SCEFragment built from it into the sce_activity container. done puts the response into a result
 * intent and finishes, so the caller receives result code PAYMENT_RESULT with the
 * PAYMENT_RESPONSE_CODE and PAYMENT_RESPONSE extras.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class SCEActivity extends AppCompatActivity implements TransactionCallback {

	public final static int SECURE_CARD_ENTRY_CODE = 1;
	public static final int PAYMENT_RESULT = 99;
	public static final String PAYMENT_RESPONSE = "PAYMENT_RESPONSE";
	public static final String PAYMENT_RESPONSE_CODE = "PAYMENT_RESPONSE_CODE";
	/**
	 * onCreate fills only the field that matches the extra key it finds, and the others stay null.
	 * All four stay null when the activity is recreated from saved state, because onCreate does
	 * not read the intent then.
	 */
	public SCETransactionRequest transactionRequest;
	public SCECreditSaleTransactionRequest creditSaleTransactionRequest;
	public SCECreditAuthTransactionRequest creditAuthTransactionRequest;
	public SCECreditRefundTransactionRequest creditRefundTransactionRequest;

	/**
	 * Each overload stores its request under its own extra key, and onCreate uses that key to
	 * decide which request type to read back, so the key strings must stay identical in both
	 * places.
	 */
	public static Intent createIntent(Context context, SCETransactionRequest request) {
		Intent intent = new Intent(context, SCEActivity.class);
		intent.putExtra("ARGKEY_SCE_TRANSACTION_REQUEST", request);
		return intent;
	}

	public static Intent createIntent(Context context, SCECreditSaleTransactionRequest request) {
		Intent intent = new Intent(context, SCEActivity.class);
		intent.putExtra("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST", request);
		return intent;
	}

	public static Intent createIntent(Context context, SCECreditAuthTransactionRequest request) {
		Intent intent = new Intent(context, SCEActivity.class);
		intent.putExtra("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST", request);
		return intent;
	}

	public static Intent createIntent(Context context, SCECreditRefundTransactionRequest request) {
		Intent intent = new Intent(context, SCEActivity.class);
		intent.putExtra("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST", request);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sce);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// On recreation the fragment manager restores the fragment added earlier, so a new one is
		// added only on first creation.
		if (savedInstanceState == null) {
			SCEFragment fragment = null;
			// Keys are checked in the order generic, sale, auth, refund, so the first match wins
			// if an intent carries several. An intent with none of them throws.
			if (getIntent().hasExtra("ARGKEY_SCE_TRANSACTION_REQUEST")){
				transactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(transactionRequest);
			} else if (getIntent().hasExtra("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST")){
				creditSaleTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditSaleTransactionRequest);
			} else if (getIntent().hasExtra("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST")){
				creditAuthTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditAuthTransactionRequest);
			} else if (getIntent().hasExtra("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST")){
				creditRefundTransactionRequest = getIntent().getExtras().getParcelable("ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST");
				fragment = SCEFragment.newInstance(creditRefundTransactionRequest);
			} else {
				throw new IllegalArgumentException("Key missing");
			}
			if (fragment != null) {
				// Place the secure card entry fragment into the activity container
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sce_activity, fragment, null);
				transaction.commit();
			}
		}
	}

	@Override
	public void updateProgress(Integer progress, String message) {
	}

	@Override
	public void done(Integer responseCode, TransactionResponse response) {
		// The response is cast to Parcelable to fit in the extras, so the TransactionResponse
		// given here must be Parcelable or the cast throws ClassCastException. The result code is
		// PAYMENT_RESULT, so callers match onActivityResult against that value rather than
		// RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra(PAYMENT_RESPONSE_CODE, responseCode);
		intent.putExtra(PAYMENT_RESPONSE, (Parcelable) response);
		setResult(PAYMENT_RESULT, intent);
		finish();
	}

	@Override
	public void applicationSelection(List<ApplicationIdentifier> applicationIds, ApplicationSelectionCallback applicationSelectionCallback) {
	}
}
