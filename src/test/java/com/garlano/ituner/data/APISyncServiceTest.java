/*
 * The first test seeds an account through otherDevice with one favourite, stores its token and the
 * last session's times in Preferences, then launches the app. It checks that APISyncService is
 * running, the favourite shows, a push token is saved with the app version, the session count
 * rises, usage events are cleared, and radio 9 arrives with the catalogue update. Once the service
 * has stopped, a second favourite added on the other device shows after startUpdateService. The
 * second test checks that OpenUDIDFuture gives the same id from get and from both timed gets.
 */
package com.garlano.ituner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.helpers.openudid.OpenUDIDFuture;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

import host.Host;

import static com.garlano.ituner.application.activities.LoginActivityTest.otherDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class APISyncServiceTest {

    @Test
    public void theAppsStartSyncsFavouritesRegistersForPushSendsStatisticsAndUpdatesTheCatalogue() throws Exception {
        Host host = new Host("sync");
        // Before: this device was logged in to an account that another device gave Rádio Tejo,
        // and the app was used once, two hours and more ago.
        String token = otherDevice("register", "{\"app_codename\":\"news\",\"email\":\"sync@radio.example\",\"password\":\"harbour1\"}")
                .get("user_token").getAsString();
        otherDevice("favorites/sync", "{\"app_codename\":\"news\",\"user_token\":\"" + token
                + "\",\"operations\":[{\"action\":\"add\",\"element\":{\"radio\":4}}]}");
        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, token);
        // now is in seconds: the last session started 10000 s (about 2 h 47 min) ago and the app
        // was left 9000 s (2.5 h) ago.
        long now = System.currentTimeMillis() / 1000;
        Preferences.setIntSetting(R.string.pref_key_other_sessions_count, 1);
        Preferences.setLongSetting(R.string.pref_key_other_started_last_session_at, now - 10000);
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, now - 9000);

        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        assertTrue(host.service(APISyncService.class) != null);

        // Right away: the account's favourites, a push token, the last session's statistics.
        host.runUntil(5000, () -> host.shoot().contains("Rádio Tejo"));
        host.runUntil(5000, () -> !Preferences.getPushToken().isEmpty());
        assertEquals(MyApplication.getInstance().getVersionCode(), Preferences.getIntSetting(R.string.pref_key_push_token_app_version, -1));
        // The stored count of 1 becomes 2 once this launch counts as a new session.
        assertEquals(2, Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0));
        // The wait ends when no usage events remain in the database.
        host.runUntil(5000, () -> AppUsageEvent.getAll(MyApplication.getInstance().getDaoSession()).isEmpty());

        // After 20 seconds, the catalogue update brings a new station; then the service ends.
        assertEquals(null, MyApplication.getInstance().getDaoSession().getGDAORadioDao().load(9L));
        // Up to 30000 leaves room for the 20-second delay before the catalogue update.
        host.runUntil(30000, () -> MyApplication.getInstance().getDaoSession().getGDAORadioDao().load(9L) != null);
        assertEquals("Atlantic Wave FM", MyApplication.getInstance().getDaoSession().getGDAORadioDao().load(9L).getName());
        // Ended, with no client bound to it, it is destroyed: the next start runs it again.
        host.runUntil(5000, () -> host.service(APISyncService.class) == null);
        otherDevice("favorites/sync", "{\"app_codename\":\"news\",\"user_token\":\"" + token
                + "\",\"operations\":[{\"action\":\"add\",\"element\":{\"radio\":5}}]}");
        MyApplication.getInstance().startUpdateService();
        host.runUntil(5000, () -> host.shoot().contains("Porto Jazz"));
    }

    @Test
    public void theDeviceIdIsReadAgainOnceItArrived() throws Exception {
        OpenUDIDFuture id = new OpenUDIDFuture(MyApplication.getInstance());
        String first = id.get();
        // Both timed gets return the value from the first call.
        assertEquals(first, id.get(5, TimeUnit.SECONDS));
        assertEquals(first, id.get(5, TimeUnit.SECONDS));
    }
}
