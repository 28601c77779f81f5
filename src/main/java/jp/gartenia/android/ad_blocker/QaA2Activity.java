/*
 * Shows a help page: onCreate inflates the layout, wires the back arrow to finish, and loads the
 * page into the WebView.
 */
package jp.gartenia.android.ad_blocker;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Q&A page in a WebView, with a back arrow, like PrivacyActivityNew.
 */
public class QaA2Activity extends AppCompatActivity {

    public WebView webView;
    public ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_a2_activity);

        webView = findViewById(R.id.webview);

        backButton = findViewById(R.id.arrow_back);

        backButton.setOnClickListener(v -> finishWithDelay(v));

        try {
            // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
            // another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("https://app-vendor.example/qa.php");
        } catch (Exception e) {
            e.getStackTrace();

        }

    }

    private void finishWithDelay(View v) {

        // A zero delay still defers finish until the click handler has returned, to a later pass
        // of the main looper.
        new Handler().postDelayed(this::finish, 0);

    }

}
