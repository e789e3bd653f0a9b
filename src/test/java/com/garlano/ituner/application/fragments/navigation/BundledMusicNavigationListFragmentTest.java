/*
 * Tests the offline songs screen of a music flavour: a bundled song plays until the free preview
 * limit, a storage permission request that ends with no results shows an overlay, and an empty
 * music asset folder starts the expansion download. openOfflineSongs puts a music codename into
 * the package meta-data and reinitialises AppSettingsManager, then grants the given permissions.
 * It starts the splash and taps "Offline songs" in the drawer. tap searches the view tree for a
 * text and clicks either the list row or the clickable view that holds it. The third test swaps
 * the AssetManager shadow so assets/music lists as empty, and turns on real bound services only
 * for the length of its body.
 */
package com.garlano.ituner.application.fragments.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.ituner.data.expansion.DownloaderService;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundledMusicNavigationListFragmentTest {

    /**
     * A music-app flavour (its manifest names a music codename), started from its launcher, the
     * library's splash; the drawer's "Offline songs" (option 6) shows the bundled songs.
     */
    private static Activity openOfflineSongs(Host host, String... granted) {
        // The meta-data is changed before init is called, so the init that follows can pick up the
        // music codename before the splash starts.
        shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName())
                .applicationInfo.metaData.putString("com.garlano.app_def_codename", "classical");
        AppSettingsManager.getInstance().init(host.app());
        // Only the listed permissions are granted; the permission test leaves out both storage
        // permissions.
        shadowOf(host.app()).grantPermissions(granted);
        host.start(new Intent(host.app(), SplashActivity.class));
        host.runUntil(10000, () -> host.current() instanceof DrawerMainActivity);
        // tap returns false when no view shows the text, which fails the assertion.
        assertTrue(tap(host.current().getWindow().getDecorView(), "Offline songs"));
        host.run(1000);
        return host.current();
    }

    /**
     * The full set granted by the tests that expect the screen to load normally.
     */
    private static final String[] LOCATION_AND_STORAGE = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Taps the text: a row of a list, or else the clickable view that holds it. */
    private static boolean tap(View view, String text) {
        // contentEquals compares against the view's CharSequence text, so spanned text matches
        // too; the whole text must match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs until it reaches a clickable view or a direct child of a list, whichever
            // comes first.
            while (!view.isClickable() && !(view.getParent() instanceof AbsListView)) {
                view = (View) view.getParent();
            }
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                // performItemClick with the row's adapter position and id is what fires the list's
                // item-click listener.
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            return view.performClick();
        }
        // Depth-first through the children in order; the first match stops the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String playing(Host host) {
        // getTitle takes a context; String.valueOf turns the CharSequence into a String for the
        // equality checks.
        return String.valueOf(MediaService.sService.getCurrentPlayable().getTitle(host.app()));
    }

    @Test
    public void offlineSongPlaysAndANonFreeOneStopsAtTheLimit() {
        Host host = new Host("bundled-music");
        Activity screen = openOfflineSongs(host, LOCATION_AND_STORAGE);
        assertTrue(host.shoot(), tap(screen.getWindow().getDecorView(), "Clair de Lune"));
        host.runUntil(10000, () -> MediaService.sService.isPlaying() && "Clair de Lune".equals(playing(host)));

        // The user drags the song's progress bar to 0:29; the free preview ends at 0:30.
        SeekBar progress = (SeekBar) screen.findViewById(R.id.sb_playable_progress);
        host.runUntil(5000, () -> progress.getMax() > 0 && progress.getWidth() > 0);
        // x = left padding + track width × 29000 / max, with max in milliseconds; e.g. 16 px
        // padding on each side, width 532 and max 180000 give a 500 px track, 500 × 29000 / 180000
        // ≈ 80.6, so x ≈ 96.6.
        float x = progress.getPaddingLeft() + (progress.getWidth() - progress.getPaddingLeft() - progress.getPaddingRight()) * 29000f / progress.getMax();
        long now = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP at the same point, at mid height and at the same time form a touch
        // that the SeekBar treats as a user seek.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            progress.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, progress.getHeight() / 2f, 0));
        }
        // After the preview ends at 0:30, the next song is expected to play; the wait allows up to
        // 20 s.
        host.runUntil(20000, () -> "Gymnopédie No. 1".equals(playing(host)));
        assertEquals(host.app().getString(R.string.TRANS_OFFLINE_SONGS_LIMIT_REACHED), ShadowToast.getTextOfLatestToast());
        host.shoot();
    }

    @Test
    public void aDismissedStoragePermissionRequestShowsTheRetryOverlay() {
        Host host = new Host("bundled-music-permission");
        // Location is granted but storage is not, so opening the screen makes a storage request.
        Activity screen = openOfflineSongs(host, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The user dismisses the system's permission dialog: the request ends with no results.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // Empty permission and result arrays are what a dismissed system dialog delivers; the
        // request code comes from Robolectric's record of the last request, so the screen matches
        // it to its own request.
        host.run(200);

        String shown = host.shoot();
        assertTrue(shown, shown.contains("You need to allow Radio News to access the storage"));
    }

    /** The music flavours that ship their songs in the expansion file rather than in assets/music. */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class ShadowAssetsWithoutSongs extends ShadowArscAssetManager14 {
        /**
         * nativeList lists an asset directory; "music" returns an empty array, so the flavour
         * looks as if it has no bundled songs, and every other path keeps the real listing.
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            return "music".equals(path) ? new String[0] : ShadowArscAssetManager14.nativeList(ptr, path);
        }
    }

    @Test
    @Config(shadows = ShadowAssetsWithoutSongs.class)
    public void withoutTheSongsTheExpansionDownloadStartsAndTheLicenceCheckRefusesIt() {
        Host host = new Host("bundled-music-expansion");
        // The screen binds the downloader service; Robolectric runs bound services for real.
        System.setProperty("robolectric.bindRealServices", "true");
        // The property is cleared in finally, so later tests in the same JVM go back to
        // Robolectric's default for bound services.
        try {
            Activity screen = openOfflineSongs(host, LOCATION_AND_STORAGE);
            DownloaderService started = host.service(DownloaderService.class);
            // The service must exist and have stopped itself.
            assertTrue("the download did not start", started != null && shadowOf(started).isStoppedBySelf());

            assertTrue(tap(screen.getWindow().getDecorView(), "Download"));
            host.run(1000);
            String shown = host.shoot();
            assertTrue(shown, shown.contains("You need to download the song pack | Download"));
            // Start visible and stop gone means no download is running after the refusal.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.btn_stop).getVisibility());
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}
