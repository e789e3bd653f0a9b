/*
 * Serves as the TV entry screen. On creation it sets its layout, asks the location manager for an
 * update and, when the launching intent carries a podcast id, loads that podcast and opens a
 * navigation grid for it. It reports lifecycle events to the shared ad manager, holds a service
 * binding from onCreate until onDestroy, and builds recommendations only on Android TV. The search
 * key opens the search activity.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.tv.model.RecommendationFactory;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

public class TVActivity extends Activity implements ServiceConnection {

    static {
        // Allow vector drawables to be loaded from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // A token connected to this activity as soon as it is launched
    private Utils.ServiceToken mServiceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        //Manage location
        MytunerLocationManager.triggerLocationUpdate(this);

        //Open podcast if requested by intent
        long podcastId = getIntent() != null ? getIntent().getLongExtra("intent_podcast_id", -1L) : -1L;
        // -1 marks a missing extra or a missing intent, so a normal launch skips this block, and
        // any other id is looked up in the database.
        if(podcastId != -1L){
            Podcast podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);
            PodcastEpisodeEntity entity = new PodcastEpisodeEntity();
            // Only the podcast is given as a filter and the first argument is left null, and the
            // entity is then handed to the grid as a serializable extra.
            entity.setFilters(null, podcast);

            Intent intent = new Intent(this, TVNavigationGridActivity.class);
            intent.putExtra(TVNavigationGridActivity.EXTRA_NAV_ENTITY, entity);
            startActivity(intent);
        }

        //Ad manager: onCreate
        AdManager.getInstance().onCreate(this, -1);

        //Bind to service
        if(mServiceToken != null) {
            // Releases any earlier token before binding again so two bindings are not held at
            // once; on a fresh instance the field is null and this is skipped.
            Utils.unbindFromService(mServiceToken);
        }
        // This activity acts as the ServiceConnection, and the token is kept so onDestroy can
        // release this same binding.
        mServiceToken = Utils.bindToService(this, this);

        //Make recommendations
        makeRecommendations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);

        //Ad manager: onDestroy
        AdManager.getInstance().onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Ad manager: onStart
        AdManager.getInstance().onStart(this, -1);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Ad manager: onStop
        AdManager.getInstance().onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, false);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }

    // Creates recommendations when running on Android TV
    private void makeRecommendations() {
        if(MyApplication.getInstance().isAndroidTV()) {
            RecommendationFactory.makeRecommendations(this);
        }
    }
}
