/*
 * Builds a WebView in code, gives HelpWebViewClient control of its links before any page is
 * loaded, and then shows the help.html page bundled in the app's assets.
 */
package uk.ac.draviren.iGeology3D;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from the assets. HelpWebViewClient decides where its links open.
 */
public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView helpView = new WebView(this);
        helpView.setWebViewClient(new HelpWebViewClient(this));
        setContentView(helpView);
        helpView.loadUrl("file:///android_asset/help.html");
    }
}
