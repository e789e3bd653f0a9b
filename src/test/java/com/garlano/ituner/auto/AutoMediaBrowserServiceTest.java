/*
 * Starts the phone app, builds AutoMediaBrowserService by hand and registers its binder so
 * MediaBrowserCompat.connect reaches it, then maps the car uid to the car package. connect poses
 * as a caller by overriding the context's package and the binder's calling uid, children
 * subscribes and waits for one load, titles turns items into a comparable string, and session
 * reads the framework session's callback binder by reflection so transport commands can be sent as
 * the car. Each test must call startPhoneAndCarService first, because the host and service fields
 * are only set there.
 */
package com.garlano.ituner.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import standin.StandInServer;

/**
 * The car host binds AutoMediaBrowserService with a media browser as Android Auto does,
 * browses its tree and drives its media session.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaBrowserServiceTest {

    /**
     * The package the service must accept as the car host; CAR_UID is paired with it through
     * setPackagesForUid, so the caller's uid maps back to this package.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    private static final int CAR_UID = 10123;

    private Host host;
    private AutoMediaBrowserService service;

    /** The network is up before the app starts, so its IP geolocation (near me) is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void theCarBrowsesPlaysSkipsSearchesAndFavourites() throws Exception {
        startPhoneAndCarService();
        MediaBrowserCompat car = connect(CAR, CAR_UID);
        assertTrue(car.isConnected());
        List<MediaBrowserCompat.MediaItem> root = children(car, car.getRoot());
        // Later lookups index into this order: 0 is Favorites, 1 Recents, 2 Top stations, 3 Near
        // me, 4 Podcasts.
        assertEquals("[Favorites, Recents, Top stations, Near me, Podcasts]", titles(root));
        List<MediaBrowserCompat.MediaItem> favourites = children(car, root.get(0).getMediaId());
        assertEquals("[Empire News Radio, Golden Gate Rock, Pacific Pop FM]", titles(favourites));
        // Recents is empty before anything has played; it is checked again after playback below.
        assertEquals("[]", titles(children(car, root.get(1).getMediaId())));
        // top of the state the phone is in (California, from its IP geolocation), and the closest
        assertEquals("[Pacific Pop FM, Golden Gate Rock]", titles(children(car, root.get(2).getMediaId())));
        // Only the first Near me item is checked.
        assertTrue(titles(children(car, root.get(3).getMediaId())).startsWith("[Pacific Pop FM"));

        ISessionCallback session = session();
        MediaBrowserCompat.MediaItem first = favourites.get(0);
        // After the caller package come pid 0 and the car uid, so the callback sees the car as the
        // caller; the item's extras go along with the play request.
        session.onPlayFromMediaId(CAR, 0, CAR_UID, first.getMediaId(), first.getDescription().getExtras());
        waitPlaying("Empire News Radio");
        // From the first favourite, onNext moves to the next one in the Favorites list and
        // onPrevious moves back.
        session.onNext(CAR, 0, CAR_UID);
        waitPlaying("Golden Gate Rock");
        session.onPrevious(CAR, 0, CAR_UID);
        waitPlaying("Empire News Radio");
        // Played in the order Empire, Golden Gate, Empire, Recents lists each station once, with
        // the one played last first.
        assertEquals("[Empire News Radio, Golden Gate Rock]", titles(children(car, root.get(1).getMediaId())));

        // The current station, Empire News Radio, was a favourite, so the favourite action removes
        // it: Favorites goes from three items to two.
        session.onCustomAction(CAR, 0, CAR_UID, "com.garlano.ituner.CUSTOM_ACTION_FAVORITE", null);
        host.run(500);
        assertFalse(UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(),
                MediaService.sService.getCurrentPlayable()));
        assertEquals("[Golden Gate Rock, Pacific Pop FM]", titles(children(car, root.get(0).getMediaId())));

        // The query is matched to a station's name, here Golden Gate Rock.
        session.onPlayFromSearch(CAR, 0, CAR_UID, "golden gate", null);
        waitPlaying("Golden Gate Rock");

        List<MediaBrowserCompat.MediaItem> podcasts = children(car, root.get(4).getMediaId());
        assertEquals("[Morning Brief, Tech Talk Weekly]", titles(podcasts));
        List<MediaBrowserCompat.MediaItem> episodes = children(car, podcasts.get(0).getMediaId());
        assertTrue(episodes.size() > 1);
        MediaBrowserCompat.MediaItem second = episodes.get(1);
        // episodes.size() > 1 guarantees an index 1 to play and an index 0 for onPrevious to step
        // back to.
        session.onPlayFromMediaId(CAR, 0, CAR_UID, second.getMediaId(), second.getDescription().getExtras());
        waitPlaying(second.getDescription().getTitle().toString());
        assertTrue(MediaService.sService.getCurrentPlayable() instanceof PodcastEpisode);
        session.onPrevious(CAR, 0, CAR_UID);
        waitPlaying(episodes.get(0).getDescription().getTitle().toString());
    }

    @Test
    public void onlyTheCarHostMayBrowse() {
        startPhoneAndCarService();
        // uid 10200 now maps to a package other than the car's, so its connection is expected to
        // fail while the car's still succeeds.
        shadowOf(host.app().getPackageManager()).setPackagesForUid(10200, "com.example.stranger");
        assertFalse(connect("com.example.stranger", 10200).isConnected());
        assertTrue(connect(CAR, CAR_UID).isConnected());
    }

    private void startPhoneAndCarService() {
        host = new Host("auto");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        Intent intent = new Intent("android.media.browse.MediaBrowserService")
                .setClass(host.app(), AutoMediaBrowserService.class);
        // The service is created outside any binding; its onBind result is registered so
        // bindService for this intent hands that binder to the browser.
        service = Robolectric.buildService(AutoMediaBrowserService.class, intent).create().get();
        shadowOf(host.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(host.app(), AutoMediaBrowserService.class), service.onBind(intent));
        shadowOf(host.app().getPackageManager()).setPackagesForUid(CAR_UID, CAR);
    }

    /** An app with this package and uid connects its media browser; false when refused. */
    private MediaBrowserCompat connect(final String pkg, int uid) {
        // Overriding only getPackageName makes the browser present pkg as its package while
        // everything else comes from the app context.
        Context app = new ContextWrapper(host.app()) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
        // A one-element array lets the anonymous callback set the flag; success and failure both
        // end the wait, and the caller reads isConnected to tell them apart.
        final boolean[] answered = new boolean[1];
        MediaBrowserCompat browser = new MediaBrowserCompat(app,
                new ComponentName(host.app(), AutoMediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        answered[0] = true;
                    }

                    @Override
                    public void onConnectionFailed() {
                        answered[0] = true;
                    }
                }, null);
        // The uid is set only while the connect request is handled, and reset afterwards so later
        // binder calls don't carry it.
        ShadowBinder.setCallingUid(uid);
        browser.connect();
        host.runUntil(5000, () -> answered[0]);
        ShadowBinder.reset();
        return browser;
    }

    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        final boolean[] loaded = new boolean[1];
        // Collects the first children load for this parent; unsubscribing afterwards lets a later
        // call for the same parent subscribe again from scratch.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        host.runUntil(10000, () -> loaded[0]);
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * Joins the titles through List.toString, so two items come out as "[Favorites, Recents]", the
     * form the assertions compare against.
     */
    private static String titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles.toString();
    }

    private void waitPlaying(final String title) {
        // Both must hold: the service is playing and the current playable's title matches, so the
        // wait ends only once the requested item is the one playing.
        host.runUntil(10000, () -> MediaService.sService.isPlaying()
                && title.equals(MediaService.sService.getCurrentPlayable().getTitle(host.app()).toString()));
    }

    /**
     * The car's transport controls reach the session through the system's session service, which
     * calls the session's callback binder; Robolectric has no such service, so the test plays it.
     */
    private ISessionCallback session() throws Exception {
        // mMediaSession is the service's compat session; its framework MediaSession keeps in
        // mCbStub the callback binder that the system's session service would call. If either
        // field name changes, getDeclaredField throws NoSuchFieldException.
        Field compat = AutoMediaBrowserService.class.getDeclaredField("mMediaSession");
        compat.setAccessible(true);
        Field callback = MediaSession.class.getDeclaredField("mCbStub");
        callback.setAccessible(true);
        return (ISessionCallback) callback.get(((MediaSessionCompat) compat.get(service)).getMediaSession());
    }
}
