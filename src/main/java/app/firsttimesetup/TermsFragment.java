/*
 * Shows the terms and conditions text in a web view and, when launched from login, lets the user
 * accept or decline, reporting the choice to the host activity through TermsListener. The text is
 * read on a background task from a language-named asset, falling back to English, then loaded into
 * the web view. When the page finishes, the web view is shown, the progress view is hidden, and
 * the accept button is enabled a second later if it is visible. The LaunchType argument decides
 * whether the buttons appear, whether the home menu item is handled, and which title is returned.
 */
package app.firsttimesetup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.allavik.player.android.threex.R;

import androidx.appcompat.app.AppCompatActivity;

import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * User interface to review and accept Terms & Conditions.
 */

public final class TermsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = TermsFragment.class.getSimpleName();

    /**
     * UI entrypoint.
     */
    public enum LaunchType {
        /**
         * When launched from Settings.
         */
        SETTINGS,

        /**
         * When launched from Login process flow.
         */
        LOGIN
    }

    /**
     * Results from the Terms and Conditions screen.
     */
    public enum TermsResult {
        /**
         * Result is that Terms and Condition were accepted by user.
         */
        ACCEPTED,

        /**
         * Result is that Terms and Condition were already accepted by user in the past.
         */
        ALREADY_ACCEPTED,

        /**
         * Result is that Terms and Condition were not accepted by user.
         */
        REJECTED,

        /**
         * Result is that Terms and Condition do not need to be accepted.
         */
        NOT_NEEDED
    }

    /**
     * The client that implements this screen.
     */
    public TermsListener callbacks;

    /**
     * Accept starts disabled in onCreateView and is enabled only after the page has loaded, so it
     * cannot be pressed before the text is on screen.
     */
    public Button acceptButton;
    public Button declineButton;

    /**
     * Hidden and swapped for the web view once the page finishes loading.
     */
    public View progressView;
    public WebView webView;

    /**
     * Interface to be implemented by the parent activity that provides services for the fragment.
     */
    public interface TermsListener {
        void onTermsResult(TermsResult result);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host activity must implement TermsListener; otherwise attaching fails at once with a
        // ClassCastException naming the context.
        try {
            callbacks = (TermsListener) context;
        }
        catch (final ClassCastException cce) {
            throw new ClassCastException(context + " must implement " + TermsListener.class);
        }
    }

    /**
     * The arguments must be set before creation: getArguments() returns null when none were
     * supplied, and this lookup would then throw.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes Options menu if this fragment was launched from Settings menu
        if (LaunchType.SETTINGS.equals(getArguments().getSerializable("LaunchType"))) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflated through the activity's inflater with no parent; the returned root becomes the
        // fragment's view.
        final View view
                = getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_terms_and_conditions, null, false);

        if (view != null) {
            acceptButton = view.findViewById(R.id.fragment_terms_and_conditions_button_accept);
            final View bottomPadding = view.findViewById(R.id.fragment_terms_and_conditions_bottom_padding);
            declineButton = view.findViewById(R.id.fragment_terms_and_conditions_button_decline);
            progressView = view.findViewById(R.id.fragment_terms_and_conditions_progress);

            webView = view.findViewById(R.id.fragment_terms_and_conditions_webview_content);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // Posted to the view's queue so the visibility changes run after the current
                    // WebView callback returns.
                    view.post(() -> {
                        getWebView().setVisibility(View.VISIBLE);
                        getProgressView().setVisibility(View.GONE);
                        // In SETTINGS mode accept is GONE, so it is never enabled. In LOGIN mode
                        // it is enabled 1000 ms after load.
                        if (getAcceptButton().getVisibility() == View.VISIBLE) {
                            getWebView().postDelayed(() ->
                                    acceptButton.setEnabled(true),
                                    1000);
                        }
                    });
                }
                // Open http(s) links in an external app
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the web view from loading http and https links itself
                    // and hands them to another app via ACTION_VIEW. Any other scheme, or a null
                    // url, returns false and stays in the web view.
                    if (null != url && (url.startsWith("http://") || url.startsWith("https://"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }else {
                        return false;
                    }
                }
            });

            // Disabled before the text load starts; only the onPageFinished path above turns it
            // back on.
            acceptButton.setEnabled(false);
            // Reads the asset off the main thread. onPostExecute then runs on the main thread with
            // the text, or with an empty string if reading failed.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(final Void... args) {
                    InputStream terms = null;
                    BufferedReader textReader = null;
                    String result = "";
                    try {
                        try {
                            // The name comes from the default locale's language code; a French
                            // locale, for example, gives terms-fr.txt.
                            String fileName = String.format("terms-%1$s.txt",
                                    Locale.getDefault().getLanguage());

                            try {
                                terms = getActivity().getAssets().open(fileName);
                            } catch (final Exception ex) {
                                // If no asset exists for that language, terms-en.txt is opened
                                // instead. If that also fails, the exception reaches the outer
                                // catch.
                                fileName = String.format("terms-%1$s.txt", "en");
                                terms = getActivity().getAssets().open(fileName);
                            }
                            textReader = new BufferedReader(new InputStreamReader(terms));
                            String line;
                            final StringBuilder text = new StringBuilder();
                            // readLine drops line endings, so each line gets a newline appended to
                            // keep the text's line breaks.
                            while ((line = textReader.readLine()) != null) {
                                text.append(line).append('\n');
                            }
                            result = text.toString();
                        } catch (final Exception ex) {
                            // On any read failure the result stays the empty string, so the web
                            // view loads an empty page.
                            Logger.logException(TAG, ex);
                        }
                    } finally {
                        // Both the reader and the stream are closed separately, each guarded, so a
                        // failure closing one still lets the other close.
                        if (textReader != null) {
                            try {
                                textReader.close();
                            } catch (final Exception ex) {
                                Logger.logException(TAG, ex);
                            }
                        }
                        if (terms != null) {
                            try {
                                terms.close();
                            } catch (final Exception ex) {
                                Logger.logException(TAG, ex);
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final String result) {
                    // The text is loaded as HTML with no base URL. Finishing this load triggers
                    // onPageFinished, which reveals the page and enables accept.
                    webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                }
            }.execute();

            // A LaunchType must be present. A switch on a null enum value throws a
            // NullPointerException.
            final LaunchType launchType
                    = (LaunchType) getArguments().getSerializable("LaunchType");

            switch (launchType) {
                // SETTINGS mode is view-only: both buttons are removed and bottom padding is shown
                // in their place.
                default:
                case SETTINGS:
                    acceptButton.setVisibility(View.GONE);
                    declineButton.setVisibility(View.GONE);
                    bottomPadding.setVisibility(View.VISIBLE);
                    break;

                case LOGIN:
                    // Only LOGIN mode gets click listeners, so onClick runs only there.
                    acceptButton.setOnClickListener(ThrottledClickListener.wrap(this));
                    declineButton.setOnClickListener(ThrottledClickListener.wrap(this));
                    break;
            }
        }

        return view;
    }

    private View getProgressView() {
        return progressView;
    }

    private WebView getWebView() {
        return webView;
    }

    private Button getAcceptButton() {
        return acceptButton;
    }

    @Override
    public void onClick(final View view) {

        // Both listeners are cleared first, so at most one result is reported even if the other
        // button is pressed before the host reacts.
        acceptButton.setOnClickListener(null);
        declineButton.setOnClickListener(null);

        // Dispatch is by view id. Each branch disables the pressed button, then reports ACCEPTED
        // or REJECTED if a listener is attached.
        switch (view.getId()) {
            case R.id.fragment_terms_and_conditions_button_accept:
                acceptButton.setEnabled(false);
                if (callbacks != null) {
                    callbacks.onTermsResult(TermsResult.ACCEPTED);
                }
                break;

            case R.id.fragment_terms_and_conditions_button_decline:
                declineButton.setEnabled(false);
                if (callbacks != null) {
                    callbacks.onTermsResult(TermsResult.REJECTED);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Shows the support action bar again if hidden. Activities that are not AppCompatActivity
        // are skipped through the caught ClassCastException.
        super.onDestroyView();
        try {
            // Revert ActionBar
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null && !actionBar.isShowing()) {
                // Show the action bar again if it is hidden.
                actionBar.show();
            }

        }
        catch (final ClassCastException e) {
            // The Activity is not an AppCompatActivity.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is handled as back only in SETTINGS mode. In LOGIN mode the case has no
                // return and falls through to the default handling.
                if (LaunchType.SETTINGS.equals(getArguments().getSerializable("LaunchType"))) {
                    getActivity().onBackPressed();
                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getScreenTitle(final Context context) {
        // SETTINGS launches get the settings title; every other value, including null, gets the
        // first-time setup title.
        final LaunchType launchType
                = (LaunchType) getArguments().getSerializable("LaunchType");

        return context.getString(LaunchType.SETTINGS.equals(launchType)
                ? R.string.settings_termsandconditions_title
                : R.string.firsttimesetup_terms_title);
    }
}
