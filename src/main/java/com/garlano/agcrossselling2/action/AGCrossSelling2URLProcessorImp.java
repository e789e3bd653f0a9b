/*
 * Opens the URL with a view intent from the context manager's context. The new-task flag lets a
 * non-activity context start the activity. Any failure, such as no matching app or an unset
 * context, is logged and never thrown.
 */
package com.garlano.agcrossselling2.action;

import android.content.Intent;
import android.net.Uri;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

/**
 * Opens the URL in the app that handles it (browser, store...).
 */
public class AGCrossSelling2URLProcessorImp implements AGCrossSelling2URLProcessor {

	@Override
	public void openURL(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().startActivity(intent);
		} catch (Exception e) {
			AGCrossSelling2Logger.logException(e);
		}
	}
}
