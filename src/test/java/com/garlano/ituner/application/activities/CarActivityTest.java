package com.garlano.ituner.application.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.bosch.myspin.chinese.PinyinKeyboard;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.uielements.MySpinKeyboardBaseView;
import com.bosch.myspin.serversdk.uielements.MySpinKeyboardButton;
import com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.util.List;

import host.Host;
import host.Taps;

/**
 * With the head unit connected, the car screen's tabs list stations, favourites, recents,
 * podcasts and their episodes and play them; its player bar stops, plays and skips; the search
 * tab is typed on the car's keyboard, the Pinyin keyboard among them; unplugging hands back to
 * the phone screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {CarActivityTest.FrameworkTabHost.class, CarActivityTest.FrameworkTabSpec.class})
public class CarActivityTest {

    /** The framework's own tab host: Robolectric's shadow lays the tabs over the content, out of reach of taps. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    private Host host;

    @After
    public void unplug() {
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(false);
    }

    @Test
    public void theCarScreenPlaysFromItsTabsAndPlayerBar() {
        startOnTheHeadUnit("car");
        assertTrue(host.shoot().contains("Stations | Favorites | Recents | Podcasts | Search | Pacific Pop FM | Golden Gate Rock | Empire News Radio"));
        tap("Golden Gate Rock");
        waitPlaying("Golden Gate Rock");
        tap(R.id.ib_car_stop);
        host.runUntil(5000, () -> MediaService.sService.isStoped());
        tap(R.id.ib_car_play);
        waitPlaying("Golden Gate Rock");
        tap(R.id.ib_car_next);
        waitPlaying("Empire News Radio");
        tap(R.id.ib_car_previous);
        waitPlaying("Golden Gate Rock");

        // a station the user starred on the phone
        DaoSession session = MyApplication.getInstance().getDaoSession();
        UserSelectedEntity.createFavorite(host.app(), session, Radio.get(session, 1));
        tap("Favorites");
        tap("Pacific Pop FM");
        waitPlaying("Pacific Pop FM");
        tap("Recents");
        assertTrue(host.shoot().contains("Pacific Pop FM | Golden Gate Rock | Empire News Radio"));
        tap("Empire News Radio");
        waitPlaying("Empire News Radio");

        tap("Podcasts");
        tap("Morning Brief");
        host.runUntil(5000, () -> ((ListView) view(R.id.lv_episodes)).getCount() > 0);
        tap("Morning Brief #2");
        waitPlaying("Morning Brief #2");
        host.shoot();
    }

    @Test
    public void theCarKeyboardTypesASearchAndPinyin() throws Exception {
        startOnTheHeadUnit("car-keyboard");
        tap("Search");
        EditText field = (EditText) view(R.id.et_search);
        field.requestFocus();
        // the head unit shows the keyboard registered for the app's language when a field takes focus
        MySpinKeyboardBaseView keyboard = KeyboardRegister.getInstance().showKeyboard(field, 800, 480);
        assertTrue(keyboard instanceof PinyinKeyboard);

        press(keyboard, "\u4e2d/EN", "E", "m", "p", "i", "r", "e", "\u786e\u8ba4");
        host.runUntil(10000, () -> ((ListView) view(R.id.lv_search_results)).getCount() > 0);
        // a station and a podcast by it
        assertTrue(host.shoot().contains("Empire News Radio | Morning Brief"));
        tap("Empire News Radio");
        waitPlaying("Empire News Radio");

        field.setText("");
        keyboard = KeyboardRegister.getInstance().showKeyboard(field, 800, 480);
        press(keyboard, "\u4e2d/EN", "b", "e", "i", "j", "i", "n", "g");
        assertEquals("beijing", field.getText().toString());
        press(keyboard, "\u9009\u5b9a");
        assertEquals("\u5317\u4eac", field.getText().toString());
    }

    @Test
    public void unpluggingTheCarStopsPlaybackAndReturnsToThePhoneScreen() {
        startOnTheHeadUnit("car-unplug");
        tap("Golden Gate Rock");
        waitPlaying("Golden Gate Rock");
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(false);
        host.runUntil(5000, () -> host.current() instanceof DrawerMainActivity);
        assertTrue(MediaService.sService.isStoped());
    }

    /** The paid Radio Pro build (the car screen is for it) on a phone plugged into a car: its launcher opens the car screen. */
    private void startOnTheHeadUnit(String name) {
        host = new Host(name);
        Bundle metadata = shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName()).applicationInfo.metaData;
        metadata.putString(host.app().getString(R.string.manifest_key_app_def_codename), host.app().getString(R.string.manifest_key_version_google_pro));
        metadata.putBoolean(host.app().getString(R.string.manifest_key_app_def_free), false);
        AppSettingsManager.getInstance().init(host.app());
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(true);
        host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app(), SplashActivity.class));
        host.runUntil(10000, () -> host.current() instanceof CarActivity);
        // the car screen resumes the last station when the player is up by then; the driver acts once it plays
        host.runUntil(20000, () -> MediaService.sService != null && !MediaService.sService.isLoading());
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    private void tap(int id) {
        Taps.tap(view(id));
        host.run(500);
    }

    private void tap(String text) {
        Taps.tap(host.current(), text);
        host.run(500);
    }

    private void waitPlaying(String title) {
        host.runUntil(20000, () -> MediaService.sService.isPlaying()
                && title.equals(MediaService.sService.getCurrentPlayable().getTitle(host.app()).toString()));
    }

    /** Taps the keyboard's keys with these labels, one after the other. */
    @SuppressWarnings("unchecked")
    private void press(MySpinKeyboardBaseView keyboard, String... labels) throws Exception {
        Field buttons = MySpinKeyboardBaseView.class.getDeclaredField("mButtons");
        buttons.setAccessible(true);
        for (String label : labels) {
            Rect key = null;
            for (MySpinKeyboardButton button : (List<MySpinKeyboardButton>) buttons.get(keyboard)) {
                if (label.equals(button.getText())) {
                    key = button.getPosition();
                }
            }
            if (key == null) {
                fail("no key " + label);
            }
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, action, key.centerX(), key.centerY(), 0));
            }
            host.run(100);
        }
    }
}
