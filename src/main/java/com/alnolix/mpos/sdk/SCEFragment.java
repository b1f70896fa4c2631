/*
 * Shows a web page for SCE card entry inside a fragment and passes the card data the page submits
 * to the payment singleton for one of four request kinds. A newInstance overload stores the
 * request in the arguments bundle under a key for its kind. onCreateView reads the request back
 * from the arguments or from saved state and copies its amount, type and locale into fields
 * through applyRequest. It then sets up the WebView, exposes a WebAppInterface to page script as
 * "Android", and on first creation fetches the page HTML through NativeHelper before loading it.
 * Page script calls chargeNow, which registers the host's callback under a key reference id and
 * starts processing. onAttach must run first because it sets the callback every later step uses,
 * and onSaveInstanceState and onDetach together decide whether a teardown aborts or reports the
 * transaction.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import sdk.internal.web.client.SecureWebChromeClient;
import sdk.internal.web.client.SecureWebViewClient;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.jni.GetSecureCardEntryPageCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SCEFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SCEFragment extends Fragment {

    /**
     * Argument keys. Each newInstance overload sets exactly one of them, and onCreateView tests
     * them in this order.
     */
    private final static String ARGKEY_SCE_TRANSACTION_REQUEST = "ARGKEY_SCE_TRANSACTION_REQUEST";
    private final static String ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";
    private final static String ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";
    private final static String ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";

    /**
     * Keys written by onSaveInstanceState. onCreateView reads each one back whenever it gets a
     * non-null saved bundle.
     */
    private final static String SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE = "SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE";
    private final static String SAVEKEY_SCE_TRANSACTION_REQUEST = "SAVEKEY_SCE_TRANSACTION_REQUEST";
    private final static String SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";
    private final static String SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";
    private final static String SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";
    private final static String SAVEKEY_SCE_KEY_REF_ID = "SAVEKEY_SCE_KEY_REF_ID";
    private final static String SAVEKEY_IS_PAGE_LOADED = "SAVEKEY_IS_PAGE_LOADED";
    private final static String SAVEKEY_IS_PROGRESS_SHOWN = "SAVEKEY_IS_PROGRESS_SHOWN";
    private final static String SAVEKEY_PROGRESS_MESSAGE = "SAVEKEY_PROGRESS_MESSAGE";
    private final static String SAVEKEY_TRANSACTION_CAN_BE_ABORTED = "SAVEKEY_TRANSACTION_CAN_BE_ABORTED";

    /**
     * On the argument path at most one of these four requests is set. The others stay null and are
     * saved and restored as null.
     */
    public SCETransactionRequest transactionRequest;
    public SCECreditSaleTransactionRequest creditSaleRequest;
    public SCECreditAuthTransactionRequest creditAuthRequest;
    public SCECreditRefundTransactionRequest creditRefundRequest;
    /**
     * Set by page script through chargeNow and used to register the callback with the payment
     * object. onStart registers it again when the fragment restarts.
     */
    public String keyRefId;

    /**
     * Copied from the request by applyRequest. amount must be non-null before the page fetch or
     * onCreateView throws. locale is only set by credit sale and credit auth requests, and when it
     * is null an empty string is sent to the page fetch.
     */
    public TransactionType transactionType;
    public Amount amount;
    public Locale locale;

    /**
     * recreatedOnOrientationChange comes from saved state and is returned to page script;
     * destroyedOnOrientationChange is computed at save time and checked in onDetach.
     * transactionCanBeAborted turns true in chargeNow. pageLoaded decides whether onCreateView
     * fetches the page or only restores what was on screen.
     */
    public boolean recreatedOnOrientationChange;
    public boolean destroyedOnOrientationChange;
    public boolean transactionCanBeAborted;
    public boolean pageLoaded;
    public boolean progressShown;
    /**
     * progressShown and progressMessage record the last showProgress call so a recreated view can
     * show the same state again.
     */
    public String progressMessage;

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    public TransactionCallback callback;

    /**
     * These views are bound in onCreateView. showProgress and showWebView use them inside
     * UI-thread runnables, so those calls depend on the views being assigned first.
     */
    public WebView webView;
    public View progressView;
    public TextView progressMessageView;

    public SCEFragment() {
        // Required empty public constructor
    }

    /**
     * The checks run one after another rather than as else-if, so an object that is an instance of
     * several of these types ends with the values of the last matching block. Only the credit sale
     * and credit auth blocks set locale; the other two leave any earlier locale in place. A null
     * request changes nothing, which lets onCreateView pass all four restored fields even when
     * only one is non-null.
     */
    public final void applyRequest(Object request) {

        if (request == null)
            return;

        if (request instanceof SCETransactionRequest) {
            SCETransactionRequest saleRequest = (SCETransactionRequest) request;
            this.amount = saleRequest.getAmount();
            this.transactionType = saleRequest.getType();
        }
        if (request instanceof SCECreditSaleTransactionRequest) {
            SCECreditSaleTransactionRequest creditSaleRequest = (SCECreditSaleTransactionRequest) request;
            this.amount = creditSaleRequest.getAmount();
            this.transactionType = creditSaleRequest.getType();
            this.locale = creditSaleRequest.getLocale();
        }
        if (request instanceof SCECreditAuthTransactionRequest) {
            SCECreditAuthTransactionRequest creditAuthRequest = (SCECreditAuthTransactionRequest) request;
            this.amount = creditAuthRequest.getAmount();
            this.transactionType = creditAuthRequest.getType();
            this.locale = creditAuthRequest.getLocale();
        }
        if (request instanceof SCECreditRefundTransactionRequest) {
            SCECreditRefundTransactionRequest creditRefundRequest = (SCECreditRefundTransactionRequest) request;
            this.amount = creditRefundRequest.getAmount();
            this.transactionType = creditRefundRequest.getType();
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param request Transaction request.
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCETransactionRequest request) {
        // The fragment is built before the null check. A null request throws
        // IllegalArgumentException, so no fragment with empty arguments is returned.
        SCEFragment fragment = new SCEFragment();

        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        // The request is stored as a Parcelable in the arguments, so it survives when the system
        // recreates the fragment from those arguments.
        args.putParcelable(ARGKEY_SCE_TRANSACTION_REQUEST, request);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param creditSaleRequest Transaction request.
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditSaleTransactionRequest creditSaleRequest) {
        SCEFragment fragment = new SCEFragment();

        if (creditSaleRequest == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        // The key decides which request field onCreateView fills and which WebAppInterface
        // constructor it uses.
        args.putParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, creditSaleRequest);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param creditAuthRequest Transaction request.
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditAuthTransactionRequest creditAuthRequest) {
        SCEFragment fragment = new SCEFragment();

        if (creditAuthRequest == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();
        // Same pattern as the other overloads, using the auth key.
        args.putParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, creditAuthRequest);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param creditRefundRequest Transaction request.
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditRefundTransactionRequest creditRefundRequest) {
        SCEFragment fragment = new SCEFragment();

        if (creditRefundRequest == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }

        Bundle args = new Bundle();

        // Same pattern as the other overloads, using the refund key.
        args.putParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, creditRefundRequest);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The state fields are set right away on the calling thread, which may be a page-script thread
     * when the call comes from chargeNow. The view changes are posted to the UI thread. If no
     * activity is attached, only the fields change, and a recreated view can show them later.
     */
    public final void showProgress(String message) {

        progressShown = true;
        progressMessage = message;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null message shows the fallback text on screen, while progressMessage
                    // itself stays null.
                    progressMessageView.setText(message == null ? "Please Wait..." : message);
                    progressView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Clears progressShown so that a recreation after this shows the web view, not the progress
     * view.
     */
    public final void showWebView() {
        progressShown = false;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE rather than GONE keeps each view's layout space while they swap.
                    // The focus request lets the page's input fields take key input.
                    progressView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    webView.requestFocus();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement TransactionCallback, or attaching throws a
        // RuntimeException.
        if (context instanceof TransactionCallback) {
            callback = (TransactionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sce, container, false);

        // On a fresh start the flag stays false. After recreation it holds the value
        // onSaveInstanceState computed for the orientation change.
        if (savedInstanceState != null) {
            recreatedOnOrientationChange = savedInstanceState.getBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE);
        }

        progressView = v.findViewById(R.id.sce_progress_view);
        progressMessageView = (TextView) v.findViewById(R.id.tv_progress_msg);

        webView = (WebView) v.findViewById(R.id.wv_secure_card_entry);

        if (savedInstanceState == null) {
            // First creation relies on arguments set by a newInstance overload. The keys are
            // checked in the same fixed order as they are declared.
            if (getArguments().containsKey(ARGKEY_SCE_TRANSACTION_REQUEST)) {
                transactionRequest = getArguments().getParcelable(ARGKEY_SCE_TRANSACTION_REQUEST);
                applyRequest(transactionRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST)) {
                creditSaleRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
                applyRequest(creditSaleRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST)) {
                creditAuthRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
                applyRequest(creditAuthRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST)) {
                creditRefundRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
                applyRequest(creditRefundRequest);
            }
        } else {
            // Restores the WebView's saved state, which onSaveInstanceState wrote into the same
            // bundle.
            webView.restoreState(savedInstanceState);

            // All four keys are read back. The ones saved as null come back null, and applyRequest
            // ignores those.
            transactionRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST);
            applyRequest(transactionRequest);

            creditSaleRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
            applyRequest(creditSaleRequest);

            creditAuthRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
            applyRequest(creditAuthRequest);

            creditRefundRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
            applyRequest(creditRefundRequest);

            keyRefId = savedInstanceState.getString(SAVEKEY_SCE_KEY_REF_ID);
            pageLoaded = savedInstanceState.getBoolean(SAVEKEY_IS_PAGE_LOADED);
            progressShown = savedInstanceState.getBoolean(SAVEKEY_IS_PROGRESS_SHOWN);
            progressMessage = savedInstanceState.getString(SAVEKEY_PROGRESS_MESSAGE);
            transactionCanBeAborted = savedInstanceState.getBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED);
        }

        // JavaScript must be on for the page script and the "Android" bridge. DOM storage lets the
        // page keep its own data, and this cache mode prefers cached resources over the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The view client receives this fragment itself.
        webView.setWebViewClient(new SecureWebViewClient(this));
        webView.setWebChromeClient(new SecureWebChromeClient());

        // The first non-null request wins. The constructor that takes it sets the flag that
        // chargeNow branches on, and if every request is null no bridge is added.
        if(transactionRequest != null) {
            WebAppInterface webAppInterface = new WebAppInterface(transactionRequest);
            webView.addJavascriptInterface(webAppInterface, "Android");

        } else if(creditSaleRequest != null) {
            WebAppInterface webAppInterface = new WebAppInterface(creditSaleRequest);
            webView.addJavascriptInterface(webAppInterface, "Android");
        }else if(creditAuthRequest != null) {
            WebAppInterface webAppInterface = new WebAppInterface(creditAuthRequest);
            webView.addJavascriptInterface(webAppInterface, "Android");
        }else if(creditRefundRequest != null) {
            WebAppInterface webAppInterface = new WebAppInterface(creditRefundRequest);
            webView.addJavascriptInterface(webAppInterface, "Android");
        }

        // The page is fetched only while pageLoaded is false. Otherwise the saved progress flag
        // decides whether the progress view or the web view is shown again.
        if (!pageLoaded) {

            if (amount == null) {
                throw new IllegalArgumentException("Amount cannot be null");
            } else {
                // The progress view is shown before the asynchronous fetch, and the callback
                // receives progress code 1405 with no data.
                showProgress(getString(R.string.progress_fetching_secure_web_page));
                callback.updateProgress(1405, null);

                // Passes the request's type, total and locale text, along with fixed strings, to
                // the native helper. Its callback delivers either the page HTML with code 0 or a
                // non-zero code.
                NativeHelper.getSecureCardEntryPage(
                        "Android",
                        transactionType, "SecureCardEntry",
                        amount.getTotal(),
                        "Note",
                        locale != null ? locale.toString() : "",
                        new GetSecureCardEntryPageCallback() {
                            @Override
                            public void done(String result, Integer resultCode) {

                                // With code 0 the HTML is loaded against a base URL made by
                                // appending "/wsapi/Assets/" to the API key value, so a value "k"
                                // gives "k/wsapi/Assets/" and relative asset paths resolve under
                                // it.
                                if (resultCode == 0) {
                                    String apiKey = Ingenico.getInstance().getApiKey();
                                    String baseURL = apiKey + "/wsapi/Assets/";
                                    webView.loadDataWithBaseURL(baseURL, result, "text/html", "utf-8", "");
                                } else {
                                    // With any other code, that code goes straight to the callback
                                    // as the result with null data.
                                    if (callback != null) {
                                        callback.done(resultCode, null);
                                    }
                                }
                            }
                        }
                );
            }
        }else{
            // Reached after recreation once the page has loaded. It shows again whichever view was
            // visible when the state was saved.
            if(progressShown){
                showProgress(progressMessage);
            }else{
                showWebView();
            }
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Leave the transaction alone when the fragment is only being recreated for an orientation change.
        Log.wtf("SecureCardEntry", "onDetach::mDestroyedOnOrientationChange::" + destroyedOnOrientationChange);
        // When onSaveInstanceState flagged an orientation change, nothing is reported. Otherwise,
        // once chargeNow has sent card data the payment is aborted; before that, the callback
        // receives code 4945 with null data.
        if (!destroyedOnOrientationChange) {

            if (transactionCanBeAborted) {
                // Abort transaction after payment card details have been submitted.
                Ingenico.getInstance().payment().abortTransaction();
            } else {
                callback.done(4945, null);
            }
        }

        // Dropping the reference means the fragment no longer points at the detached activity.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // getChangingConfigurations returns a bit mask, and masking it leaves CONFIG_ORIENTATION
        // only when orientation is among the changes. A rotation that also changes screen size
        // gives true, while going to the background gives 0 and false. The value is stored under
        // the recreated key, so the next instance's shouldRestoreState reports it.
        destroyedOnOrientationChange = (ActivityInfo.CONFIG_ORIENTATION == (getActivity().getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION));
        outState.putBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE, destroyedOnOrientationChange);

        outState.putParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST, transactionRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, creditSaleRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, creditAuthRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, creditRefundRequest);
        outState.putString(SAVEKEY_SCE_KEY_REF_ID, keyRefId);
        outState.putBoolean(SAVEKEY_IS_PAGE_LOADED, pageLoaded);
        outState.putBoolean(SAVEKEY_IS_PROGRESS_SHOWN, progressShown);
        outState.putString(SAVEKEY_PROGRESS_MESSAGE, progressMessage);
        outState.putBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED, transactionCanBeAborted);

        // Written into the same bundle that onCreateView passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // keyRefId exists only after chargeNow. Registering again here binds the response to the
        // callback field, which holds whichever host attached most recently.
        if (keyRefId != null) {
            Ingenico.getInstance().payment().registerCallback(keyRefId, callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Bridge object exposed to page script. Each instance holds one request and at most one true
     * flag, and with no flag set chargeNow treats the request as a plain sale.
     */
    public class WebAppInterface{
        public SCETransactionRequest saleRequest;
        public SCECreditSaleTransactionRequest creditSaleRequest;
        public SCECreditAuthTransactionRequest creditAuthRequest;
        public SCECreditRefundTransactionRequest creditRefundRequest;
        public boolean isCreditSale=false;
        public boolean isCreditRefund=false;
        public boolean isCreditAuth=false;

        public WebAppInterface(SCETransactionRequest saleRequest) {
            this.saleRequest = saleRequest;
        }
        public WebAppInterface(SCECreditSaleTransactionRequest saleRequest) {
            this.creditSaleRequest = saleRequest;
            isCreditSale=true;
        }
        public WebAppInterface (SCECreditAuthTransactionRequest creditAuthRequest) {
            this.creditAuthRequest = creditAuthRequest;
            isCreditAuth=true;
        }
        public WebAppInterface (SCECreditRefundTransactionRequest creditRefundRequest) {
            this.creditRefundRequest = creditRefundRequest;
            isCreditRefund=true;
        }

        @JavascriptInterface
        public boolean shouldRestoreState() {
            Log.d("SecureCardEntry", "shouldRestoreState::" + recreatedOnOrientationChange);
            // Lets page script know that this view was recreated for an orientation change, so it
            // can restore its own state.
            return recreatedOnOrientationChange;
        }

        @JavascriptInterface
        public void showToast(String toast) {
        }

        @JavascriptInterface
        public void chargeNow(String secureCardData, String deviceMacID, String cardExpiryDate, String keyRefIdRef) {
            Log.d("SecureCardEntry", "Enter ChargeNow");
            // The abort flag is set first, so a detach from here on aborts the payment instead of
            // reporting a fixed code. keyRefId is stored for onStart to register again.
            transactionCanBeAborted = true;
            keyRefId = keyRefIdRef;
            showProgress(getString(R.string.progress_processing_secure_card_payment));

            // The callback is registered under the page's key id before processing starts, so the
            // response for this payment reaches the host.
            Ingenico.getInstance().payment().registerCallback(keyRefId, callback);
            Log.d("SecureCardEntry", "Registered for SCE response");
            // The flag set by the constructor picks the processing call. Each call passes the same
            // three card values the page supplied, together with the matching request.
            if(isCreditSale) {
                Log.d("SecureCardEntry", "Entered credit sale");
                Log.d("SecureCardEntry", "Amount Total in request::" + creditSaleRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryCreditSale(creditSaleRequest, secureCardData, deviceMacID, cardExpiryDate);
            } else if(isCreditAuth) {
                Log.d("SecureCardEntry", "Entered credit auth");
                Log.d("SecureCardEntry", "Amount Total in request::" + creditAuthRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryCreditAuth(creditAuthRequest, secureCardData, deviceMacID, cardExpiryDate);
            } else if(isCreditRefund) {
                Log.d("SecureCardEntry", "Entered credit refund");
                Log.d("SecureCardEntry", "Amount Total in request::" + creditRefundRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryCreditRefund(creditRefundRequest, secureCardData, deviceMacID, cardExpiryDate);
            } else {
                Log.d("SecureCardEntry", "Entered sale");
                Log.d("SecureCardEntry", "Amount Total in request::" + saleRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntry(saleRequest, secureCardData, deviceMacID, cardExpiryDate);
            }
        }
    }
}
