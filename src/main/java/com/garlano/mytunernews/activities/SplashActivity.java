/*
 * Shows a splash screen and opens MainActivity only once three conditions hold: a 3-second delay
 * has passed, the database initialization task has finished, and the activity is in the
 * foreground. The delay runnable and the AsyncTask each set their own flag and call
 * openMainActivity, and onResume calls it too, so whichever condition is met last makes the
 * switch. onPause clears the foreground flag, so a completion that arrives while paused waits for
 * the next onResume.
 */
package com.garlano.mytunernews.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.garlano.ituner.application.AppInitService;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytunernews.R;

import java.io.IOException;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    // Splash screen timer
    private static final int SPLASH_DELAY_TIME = 3000;

    /**
     * Created lazily in the first onStart and reused afterwards.
     */
    private Handler mHandler;
    private AsyncTask<Void, Void, Void> mAppInitAsyncTask;
    /**
     * The first two flags record the two completions. mShouldOpenMainActivity is true between
     * onResume and onPause. mFirstSplash stops the init task and service from starting again on
     * later onStart calls.
     */
    private boolean mHandlerFinished = false,
            mInitTaskFinished = false,
            mShouldOpenMainActivity = false,
            mFirstSplash = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //Will actually initialize the app
        mAppInitAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // An IOException is only printed; onPostExecute still runs, so the splash
                    // proceeds either way.
                    DatabaseManager.initializeDatabase(SplashActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mInitTaskFinished = true;
                openMainActivity(false);
            }
        };
    }

    /**
     * With force true both checks are skipped and MainActivity opens at once.
     */
    public void openMainActivity(boolean force) {
        if( ! force && ! mShouldOpenMainActivity ){
            Log.e(TAG, "mShouldOpenMainActivity");
            return;
        }
        //Return if either the handler hasn't finished or the app isn't initialized
        if( ! (mHandlerFinished && mInitTaskFinished ) && !force ){
            Log.e(TAG, "handler or task did not finish yet");
            return;
        }
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // finish removes the splash, so pressing back in MainActivity does not return here.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if( mHandler == null ){
            mHandler = new Handler();
        }
        // Each onStart posts another delayed runnable. None is removed in onStop, so one posted
        // earlier can still fire and set the flag.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "mHandlerFinished set to true");
                mHandlerFinished = true;
                openMainActivity(false);
            }
        }, SPLASH_DELAY_TIME);
        // An AsyncTask can be executed only once, so this guard also keeps execute from throwing
        // on a later onStart.
        if( mFirstSplash ){
            mAppInitAsyncTask.execute();
            startService(new Intent(this, AppInitService.class));
            mFirstSplash = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShouldOpenMainActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mShouldOpenMainActivity = true;
        openMainActivity(false);
    }
}
