/*
 * Loads the URL from the EXTRA_EXTERNAL_URL extra in a full-screen WebView with JavaScript
 * enabled.
 */
package pl.velvitro.zalukaj_beta;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a site outside the app's domain, given in extra EXTRA_EXTERNAL_URL.
 */
public class ExternalwebviewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("EXTRA_EXTERNAL_URL"));
    }
}
