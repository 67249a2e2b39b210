/*
 * Shows a web address, a local or remote HTML file, or a PDF in a WebView that fills the window,
 * with a menu for back, forward, reload, sharing and opening in a browser. The three static
 * builders write the bundle keys that onCreate reads, and onCreate picks how to load the address
 * from the is_pdf and html flags. The anonymous WebViewClient sets pageLoading, which the reload
 * item uses to choose between stopping and reloading. Pause, resume and destroy are passed on to
 * the WebView.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.utils.LinkHandlingWebViewClient;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
    private WebView webView;
    private boolean allowExternal;
    private boolean allowShare;
    /**
     * When true, onCreateOptionsMenu adds no items, and non-http addresses are loaded as file
     * paths.
     */
    private boolean isHtml = false;
    /**
     * The address from the extras; sharing sends this one, while the browser item uses the page
     * the WebView currently shows.
     */
    private String url = null;
    /**
     * Set true when a page starts and false when onPageFinished sees an uninterrupted load; it
     * turns the reload item into a stop item.
     */
    private boolean pageLoading;
    private boolean isPdf;

    /**
     * Plain-address mode: html and is_pdf are not written, so onCreate reads them as false and the
     * full menu is shown.
     */
    public static Bundle buildArguments(
            String url,
            boolean allowExternal,
            boolean allowShare) {
        Bundle webActivityBundle = new Bundle();
        webActivityBundle.putString("url", url);
        webActivityBundle.putBoolean("allow_external", allowExternal);
        webActivityBundle.putBoolean("allow_share", allowShare);

        return webActivityBundle;
    }

    /**
     * Writes html as true and both external and share as false, so the activity shows no menu
     * items for this bundle.
     */
    public static Bundle buildHtmlArguments(
            String htmlPath,
            boolean allowExternal,
            boolean allowShare,
            boolean isHtml) {
        Bundle webActivityBundle = new Bundle();
        webActivityBundle.putString("url", htmlPath);
        webActivityBundle.putBoolean("allow_external", false);
        webActivityBundle.putBoolean("allow_share", false);
        webActivityBundle.putBoolean("html", true);

        return webActivityBundle;
    }

    /**
     * Sets html as well as is_pdf; onCreate checks isPdf first, so html here only suppresses the
     * menu.
     */
    public static Bundle buildPdfArguments(
            String pdfPath,
            boolean allowExternal,
            boolean allowShare,
            boolean isHtml,
            boolean isPdf) {
        Bundle webActivityBundle = new Bundle();
        webActivityBundle.putString("url", pdfPath);
        webActivityBundle.putBoolean("allow_external", allowExternal);
        webActivityBundle.putBoolean("allow_share", false);
        webActivityBundle.putBoolean("html", true);
        webActivityBundle.putBoolean("is_pdf", true);

        return webActivityBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before setContentView so the layout inflates with this
        // theme.
        setTheme(android.R.style.Theme_DeviceDefault);
        setTitle(null);

        this.setFinishOnTouchOutside(true);
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        //TODO: null check here
        String urlString = bundle.getString("url");

        allowExternal = bundle.getBoolean("allow_external");
        allowShare = bundle.getBoolean("allow_share");
        isHtml = bundle.getBoolean("html");

        url = urlString;

        // Without the key, isPdf keeps its default of false.
        if (intent.hasExtra("is_pdf")) {
            isPdf = bundle.getBoolean("is_pdf");
        }

        setContentView(AppResources.Layouts.webview_dialog);

        webView = (WebView) findViewById(AppResources.Ids.webview_dialog_webview);
        final ProgressBar progressBar = (ProgressBar) findViewById(AppResources.Ids.webview_dialog_loading_progress);

        LinkHandlingWebViewClient webClient = new LinkHandlingWebViewClient(this, 0) {
            private static final int PS_LOADING = 1;
            private static final int PS_OVERRIDE = 2;

            // Starts at 0, which matches neither constant, until the first onPageStarted.
            private int pageState;

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageState = PS_LOADING;

                pageLoading = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // A link handled during a load switches the state, so the matching onPageFinished
                // leaves the progress bar and pageLoading unchanged until another page starts.
                pageState = PS_OVERRIDE;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Hide the progress bar only when a started load finishes without an override
                if (pageState == PS_LOADING) {
                    progressBar.setVisibility(View.GONE);
                    pageLoading = false;
                }
            }
        };

        webView.setWebViewClient(webClient);

        // When a page asks for a custom view, the activity closes and hands the starting address
        // to another app through ACTION_VIEW.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                finish();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
            }
        };

        webView.setWebChromeClient(webChromeClient);

        WebSettings webSettings = webView.getSettings();

        /**
         * Setting `loadWithOverviewMode` and `useWideViewPort` to `true`
         * causes a web view to set its desired zoom level to be as far out
         * as possible.
         *
         * This has no effect if the HTML content has viewport information,
         * such as a <meta name="viewport"> tag, but it does apply to
         * non-optimized HTML content (ads, PDFs via
         * http://docs.google.com/viewer, etc.).
         */
        final boolean overrideZoom =
                getResources().getBoolean(AppResources.Bools.override_zoom_in_web_activity);

        // Read from a boolean resource, so each app build can choose whether web content starts
        // fully zoomed out.
        if (overrideZoom) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        // Load the initial URL
        if (isPdf) {
            // The PDF address is appended to the viewer's query string as given.
            webView.loadUrl("http://docs.google.com/viewer?url=" + urlString);
        }
        else if (isHtml) {
            if (URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString) ) {
                webView.loadUrl(urlString);
            }
            else {
                webView.loadUrl("file://" + urlString);
            }
        }
        else {
            webView.loadUrl(urlString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done on every start, after the content view exists, so the window fills the screen
        // rather than wrapping its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called after super.onDestroy, as the last use of the WebView.
        webView.destroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In HTML mode the menu stays empty, but the method still returns true.
        if (!isHtml) {
            getMenuInflater().inflate(AppResources.Menus.base_web_menu, menu);

            final MenuItem backItem = menu.findItem(AppResources.Ids.web_menu_back_item);
            final MenuItem forwardItem = menu.findItem(AppResources.Ids.web_menu_forward_item);
            final MenuItem reloadItem = menu.findItem(AppResources.Ids.web_menu_reload_item);


            // The external and share items are shown only when allowed; otherwise they keep
            // whatever state the menu resource gives them.
            if (allowExternal) {
                final MenuItem item = menu.findItem(AppResources.Ids.web_menu_external_browser_item);

                if (item != null) {
                    item.setEnabled(true);
                    item.setVisible(true);
                }
            }

            if (allowShare) {
                final MenuItem item = menu.findItem(AppResources.Ids.web_menu_share_item);

                if (item != null) {
                    item.setEnabled(true);
                    item.setVisible(true);
                }
            }

            if (backItem != null) {
                backItem.setEnabled(true);
            }

            if (forwardItem != null) {
                forwardItem.setEnabled(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens whatever page is currently shown, which may differ from the starting address after
        // navigation.
        if (item.getItemId() == AppResources.Ids.web_menu_external_browser_item && webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
            startActivity(intent);
        }

        if (item.getItemId() == AppResources.Ids.web_menu_share_item && url != null && !TextUtils.isEmpty(url) && url.length() > 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sendIntent, "Share URL using..."));
        }

        if (item.getItemId() == AppResources.Ids.web_menu_back_item) {
            webView.goBack();
        }

        if (item.getItemId() == AppResources.Ids.web_menu_forward_item) {
            webView.goForward();
        }

        // While a load is in progress the same item stops it; otherwise it reloads the current
        // page.
        if (item.getItemId() == AppResources.Ids.web_menu_reload_item) {
            if (pageLoading) {
                webView.stopLoading();
            }
            else {
                webView.reload();
            }
        }

        // Each branch falls through to here, so the result is always the superclass's.
        return super.onOptionsItemSelected(item);
    }
}
