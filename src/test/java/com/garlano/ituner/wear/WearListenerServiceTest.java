/*
 * Checks that a station with no logo on the server still reaches the watch: its now-playing data
 * item carries the title and playing state but no image asset. The test starts the app, waits for
 * the main screen and points station 3's image URL at an address with no image. It then taps the
 * station by its label and connects a Wearable client. Finally it polls the CURRENT_METADATA data
 * item until this station is published as playing, and checks that the item has no image. The tap
 * helper searches the view tree depth first for the label.
 */
package com.garlano.ituner.wear;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytunernews.activities.MainActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearListenerServiceTest {

    /**
     * Prefix of the metadata keys; the title, playing and image keys are built by appending a
     * suffix to it.
     */
    private static final String METADATA = "com.garlano.mytunerwear.extra.metadata.";

    @Test
    public void nowPlayingReachesTheWatchForAStationWithoutALogo() {
        Host host = new Host("wear-no-logo");
        host.launch();
        // Waits up to 10000 ms for MainActivity to be in front, so the station label exists before
        // the tap below.
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        // The server has no logo for this station.
        GDAORadioDao radios = MyApplication.getInstance().getDaoSession().getGDAORadioDao();
        GDAORadio radio = radios.load(3L);
        radio.setImage_url("http://127.0.0.1:18080/no-logo.png");
        // The row must be written back before the tap, so the station that starts playing carries
        // the logo URL with no image.
        radios.update(radio);

        assertTrue(tap(host.current().getWindow().getDecorView(), "Empire News Radio"));
        GoogleApiClient client = new GoogleApiClient.Builder(host.app()).addApi(Wearable.API).build();
        // The data API calls below need a connected client; blockingConnect returns only once the
        // connection attempt ends.
        client.blockingConnect();
        // Polls for up to 15 seconds. Until the service publishes this station, the item may be
        // null or may still hold older metadata, and the playing value must reach 2.
        host.runUntil(15000, () -> {
            DataItem item = Wearable.DataApi.getDataItem(client,
                    Utils.getUriForDataItem(client, "/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/")).await().getDataItem();
            DataMap now = item == null ? null : DataMapItem.fromDataItem(item).getDataMap();
            return now != null && "Empire News Radio".equals(now.getString(METADATA + "title")) && now.getInt(METADATA + "playing") == 2;
        });
        // Reads the item again because the one found inside the polling lambda is not visible
        // here.
        DataItem item = Wearable.DataApi.getDataItem(client,
                Utils.getUriForDataItem(client, "/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/")).await().getDataItem();
        assertNull(DataMapItem.fromDataItem(item).getDataMap().getAsset(METADATA + "image"));
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; the first match in child
     * order is clicked and ends the search.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The label itself may not be clickable, so the click goes to its nearest clickable
            // ancestor.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            // The result of performClick becomes the result of the whole search.
            return view.performClick();
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and
        // returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
