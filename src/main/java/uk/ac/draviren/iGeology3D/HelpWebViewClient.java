/*
 * Keeps help-page links inside the WebView. The exception is mailto: links, which open a chooser
 * for a send intent addressed to the link's target.
 */
package uk.ac.draviren.iGeology3D;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Webview class used by HelpActivity to determine whether to use the browser when following links
final class HelpWebViewClient extends WebViewClient {
    
    // Constructors
    HelpWebViewClient(HelpActivity activity)
    {
        this.activity = activity;
    }
    
    // Methods
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url.startsWith("mailto:")) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // substring(7) drops the seven characters of "mailto:". Anything that follows the
            // address, such as a query part, stays in the string.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.substring(7) });
            activity.startActivity(Intent.createChooser(emailIntent, "Select your E-Mail application. >" + url.substring(7)));
        }
        else
            view.loadUrl(url);
        // Returning true stops the WebView from handling the URL itself. Other links are loaded
        // into the same view by the loadUrl call.
        return true;
    }
    
    // Variables
    final HelpActivity activity;
}
