package com.garlano.agcrossselling2.action;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Web view of an in-app message; asks its delegate before following each link.
 */
public class AGCrossSelling2ActionWebView extends WebView {

	public interface Delegate {
		/**
		 * @return true when the delegate handled the URL and the web view must not load it
		 */
		boolean shouldStartLoadingURL(URI url);
	}

	public AGCrossSelling2ActionWebView(Context context, final Delegate delegate) {
		super(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					return delegate.shouldStartLoadingURL(new URI(url));
				} catch (URISyntaxException e) {
					return false;
				}
			}
		});
	}
}
