/*
 * Shows an HTML in-app message in a dialog and reports to the delegate which identifier ended it.
 * execute posts the dialog build to the main looper, where the web view loads either a URL or
 * inline HTML and asks shouldStartLoadingURL about each navigation. Links whose host starts with
 * "agcs2." go to the URL processor and, through the AGCS2 queue, to
 * didClickOnButtonWithIdentifier, while cancelling the dialog or failing to build it reports
 * dismissIdentifier instead. currentWebDialog is the state these paths share; once it is cleared,
 * a later link tap returns without reporting.
 */
package com.garlano.agcrossselling2.action;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.R;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

import java.net.URI;
import java.util.AbstractMap;

public class AGCrossSelling2ActionWeb extends AGCrossSelling2Action implements AGCrossSelling2ActionWebView.Delegate {

	/**
	 * At most one of htmlContent and htmlContentURL is set, and inline content wins when both
	 * settings keys are present.
	 */
	private String htmlContent, htmlContentURL, dismissIdentifier;
	private Dialog currentWebDialog;
	private AGCrossSelling2URLProcessor urlProcessor;
	
	public static AGCrossSelling2ActionWeb actionWithSettingsAndDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
		return new AGCrossSelling2ActionWeb(settings, delegate);
	}
	
	public AGCrossSelling2ActionWeb(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
		super(settings);
		type								= AGCrossSelling2ActionType.AGCrossSelling2ActionTypeHTML;
		this.delegate						= delegate;
		// Looked up once here and used to open every intercepted "agcs2." link.
		this.urlProcessor					= (AGCrossSelling2URLProcessor)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
		
		if (settings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT))
			htmlContent 					= (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT);
		else if (settings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT_URL))
			htmlContentURL 					= (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT_URL);
				
		// This identifier is reported whenever the dialog is cancelled; a link tap reports only
		// the link identifier.
		if (settings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_DISMISS_IDENTIFIER))	
			dismissIdentifier				= (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_DISMISS_IDENTIFIER);
		else
			dismissIdentifier				= "dismiss";
	}
	
	/**
	 * Returns the display size in pixels for the current orientation, using getSize on API 13 and
	 * later and the older getWidth/getHeight before that.
	 */
	@SuppressLint("NewApi")
	private Point getScreenSizeWithOrientation() {
		Display display = ((WindowManager)AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
			display.getSize(size);
		else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}
	
	
	@Override
	public void execute() {
		super.execute();
		ShowWebView();
	}
	
	private void ShowWebView() {
		// Views and dialogs must be created on the UI thread, so the whole build is posted to the
		// main looper regardless of which thread called execute.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				try {
			    	Point size = getScreenSizeWithOrientation();
			    	// The dialog takes 90% of the width and 80% of the height, so a 1080x1920
			    	// screen gives 972x1536, truncated by the int casts.
			    	size.x = (int)(size.x * 0.90);
			    	size.y = (int)(size.y * 0.80);
			    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT);
			    	Context currentContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
			    	
			    	// root layout and close button
			    	LayoutInflater inflater = LayoutInflater.from(currentContext);
			    	View rootView = inflater.inflate(R.layout.action_webview, null);
			    	rootView.setLayoutParams(params);
			    	
			    	ImageView closeImageView = (ImageView)rootView.findViewById(R.id.close_button);
			    	closeImageView.setClickable(true);
			    	closeImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
				    		dismissDialog();
						}
					});
			    	
			    	// dialog
			        Dialog webViewDialog = new Dialog(currentContext);
			        // Stored before the dialog is shown so the close button and link taps can
			        // reach it.
			        currentWebDialog = webViewDialog;
			        
			        // webview
					AGCrossSelling2ActionWebView webView = new AGCrossSelling2ActionWebView(currentContext, AGCrossSelling2ActionWeb.this);
					
					// add webview to its placeholder layout
					ViewGroup webviewPlaceholderLayout = (ViewGroup)rootView.findViewById(R.id.webview_container);
					webviewPlaceholderLayout.addView(webView);
					
					// configure webview
					webView.setBackgroundColor(Color.WHITE);
					LinearLayout.LayoutParams webviewLayoutParams = new LinearLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT, AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT);
					webView.setLayoutParams(webviewLayoutParams);
					webView.setClickable(true);
                    // A URL takes precedence; otherwise the inline HTML is loaded with a null base
                    // URL, so relative links in it have no page to resolve against.
                    if(AGCrossSelling2ActionWeb.this.htmlContentURL != null) {
                        webView.loadUrl(AGCrossSelling2ActionWeb.this.htmlContentURL);
                    }else{
                        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
                    }
					
					// show dialog
					webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        webViewDialog.setContentView(rootView, new ViewGroup.LayoutParams(size.x, size.y));
			        webViewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			        webViewDialog.setCancelable(true);
			        webViewDialog.setCanceledOnTouchOutside(true);
			        // The cancel listener covers the close button, the back key and outside
			        // touches, and moves the report onto the AGCS2 queue.
			        webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
								@Override
								public void run() {
									didDismissWebview();
								}
							});
							
						}
					});
					webViewDialog.show();	    	
			    } catch (Exception e) {
			    	// A failure while building the dialog still reports the dismiss identifier, so
			    	// the delegate is told the action finished.
			    	AGCrossSelling2Logger.logException(e);
			    	AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
			    		@Override
			    		public void run() {
			    			didDismissWebview();
			    		}
			    	});
			    }
			}
		});
	}
	
	/**
	 * Reports dismissIdentifier without checking currentWebDialog.
	 */
	void didDismissWebview() {
		delegate.actionfinishedWithButtonIdentifier(this, dismissIdentifier);
		this.currentWebDialog = null;
	}
	
	/**
	 * Cancel fires the cancel listener, which queues didDismissWebview. That later callback
	 * reports the dismiss identifier.
	 */
	void dismissDialog() {
		Dialog dialog = currentWebDialog;
		if (dialog != null)
			dialog.cancel();
		// The cancel listener has already queued didDismissWebview, which runs later and reports
		// dismissal.
		this.currentWebDialog = null;
	}
	
	/**
	 * The delegate gets only the tapped identifier; the dialog is dismissed without firing the
	 * cancel listener.
	 */
	void didClickOnButtonWithIdentifier(String identifier) {
		Dialog dialog = currentWebDialog;
		// Cleared before dismissing, so a second tap finds null and returns, and the identifier is
		// reported at most once per dialog.
		this.currentWebDialog = null;
		if (dialog == null)
			return;
		dialog.dismiss();
		delegate.actionfinishedWithButtonIdentifier(this, identifier);
	}

	@Override
	public boolean shouldStartLoadingURL(URI url) {
		boolean handlingUrl 			= false;
		if (url.getHost() != null && url.getHost().startsWith("agcs2.")) {
			String urlString 			= url.toString().replace("agcs2.", "");
			final String buttonIdentifier 	= urlString;
			
			if (urlString == null || urlString.equals(""))
				urlString = "/";
			
			final String finalUrlString = urlString;
			
			if (buttonIdentifier != null)
				AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
					@Override
					public void run() {
						didClickOnButtonWithIdentifier(buttonIdentifier);
					}
				});
			
			urlProcessor.openURL(finalUrlString);
			handlingUrl 				= true;
		}
		return handlingUrl;
	}
}
