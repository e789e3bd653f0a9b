/*
 * Wraps the process-wide uncaught-exception handler: a crash is first sent to ErrorService as an
 * Intent extra, then handed on to the earlier handler.
 */
package com.garlano.itunerwear;

import android.app.Application;
import android.content.Intent;

public class WearApplication extends Application {
	
	private Thread.UncaughtExceptionHandler mDefaultUEH;
    private Thread.UncaughtExceptionHandler mWearUEH = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Intent i = new Intent(WearApplication.this, ErrorService.class);
            i.putExtra("wear_exception", ex);
            startService(i);
            mDefaultUEH.uncaughtException(thread, ex);
        }
    };
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be read before the replacement below, otherwise the wrapper would delegate to
		// itself.
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mWearUEH);
	}
}
