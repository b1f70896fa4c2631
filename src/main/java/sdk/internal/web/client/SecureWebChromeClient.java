package sdk.internal.web.client;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the secure card entry page; the page needs no dialogs or windows of its own.
 */
public class SecureWebChromeClient extends WebChromeClient {
}
