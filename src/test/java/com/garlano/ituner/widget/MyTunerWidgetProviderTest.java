/*
 * Drives a home-screen widget through Robolectric's app widget shadow, with the HomeScreenWidgets
 * shadow installed. The test checks the empty state first, then starts the news app and plays a
 * station through the News helpers. It then compares the widget's title, subtitle and artwork with
 * the song the media service reports. Views are fetched again with getViewFor on every check
 * rather than kept from one read. Playback state is read from the static MediaService instance.
 */
package com.garlano.ituner.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytunernews.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import host.HomeScreenWidgets;
import host.Host;

/** The home-screen widget shows what plays with its artwork, its button toggles play, a tap opens the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreenWidgets.class)
public class MyTunerWidgetProviderTest {

    @Test
    public void theWidgetShowsTheSongItsButtonTogglesPlayAndATapOpensTheApp() {
        Host host = new Host("widget");
        // The shadow offers createWidget and getViewFor, which the real AppWidgetManager does not.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app()));
        // Binds a new widget with widget_layout to the provider; later calls address the widget by
        // the returned id.
        int widget = widgets.createWidget(MyTunerWidgetProvider.class, R.layout.widget_layout);
        // Before anything plays, the subtitle shows the empty-state text.
        assertEquals("Nothing to play right now", text(widgets.getViewFor(widget), R.id.tv_subtitle));
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        // News.play has already waited for the playing state, so the static service reference is
        // set by this point.
        MediaService service = MediaService.sService;

        // Waits up to 30 seconds. song stays null until metadata arrives, and the check passes
        // only when title and subtitle match its name and artist and the artwork is a bitmap 400
        // pixels wide.
        host.runUntil(30000, () -> {
            Music song = service.getCurrentMusic();
            Drawable artwork = ((ImageView) widgets.getViewFor(widget).findViewById(R.id.iv_artwork)).getDrawable();
            return song != null && song.getName().equals(text(widgets.getViewFor(widget), R.id.tv_title))
                    && song.getArtist().equals(text(widgets.getViewFor(widget), R.id.tv_subtitle))
                    && artwork instanceof BitmapDrawable && ((BitmapDrawable) artwork).getBitmap().getWidth() == 400;
        });
        // Once the song and artwork are shown, the loading spinner must be hidden.
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.pb_loading).getVisibility());
        host.shoot("Widget", widgets.getViewFor(widget), 320, 64);

        // The first click stops playback; the second starts it again, and the spinner must appear
        // before the service reports playing.
        widgets.getViewFor(widget).findViewById(R.id.btn_play_pause).performClick();
        host.runUntil(5000, service::isStoped);
        widgets.getViewFor(widget).findViewById(R.id.btn_play_pause).performClick();
        host.runUntil(5000, () -> widgets.getViewFor(widget).findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE);
        host.runUntil(20000, service::isPlaying);

        // A click on the widget's root view opens the app; one second is left for the activity to
        // come up.
        widgets.getViewFor(widget).performClick();
        host.run(1000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof DrawerMainActivity);
    }

    /**
     * Reads the text of the view with this id in the widget.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
