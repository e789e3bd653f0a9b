package com.garlano.ituner.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dialog preference that shows a web page. The page is the XML attribute url (no namespace; a
 * string or a string resource).
 */
public class WebViewPreference extends DialogPreference {
    protected String mUrl;

    public WebViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int urlRes = attrs.getAttributeResourceValue(null, "url", 0);
        mUrl = urlRes != 0 ? context.getString(urlRes) : attrs.getAttributeValue(null, "url");
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        WebView webView = new WebView(getContext());
        // Links open inside the dialog
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);
        builder.setView(webView);
    }
}
