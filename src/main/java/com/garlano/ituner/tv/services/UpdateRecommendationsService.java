package com.garlano.ituner.tv.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.garlano.ituner.tv.model.RecommendationFactory;

/**
 * Refreshes the Android TV home-screen recommendations; started by the alarm BootupReceiver sets.
 * The work (database, server, images) runs on the service's worker thread.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = "UpdateRecommendations";

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Updating recommendations");
        RecommendationFactory.makeRecommendations(this);
    }
}
