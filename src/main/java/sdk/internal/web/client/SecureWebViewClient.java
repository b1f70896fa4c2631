package sdk.internal.web.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolix.mpos.sdk.SCEFragment;

/**
 * Shows the secure card entry page once it has loaded, in place of the progress view.
 */
public class SecureWebViewClient extends WebViewClient {
    public final SCEFragment fragment;

    public SecureWebViewClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.pageLoaded = true;
        fragment.showWebView();
    }
}
