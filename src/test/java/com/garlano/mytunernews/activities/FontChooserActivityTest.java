/*
 * Walks through the station chooser as a user would. The user opens it from the "+" cell, filters
 * with the search field, and checks or unchecks rows, then goes back to the grid. The string
 * host.shoot returns is compared by its tail to pin down which labels are shown at each step.
 */
package com.garlano.mytunernews.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.garlano.mytunernews.News;
import com.garlano.mytunernews.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The "+" cell opens the station chooser; checks add and remove favourites; the grid shows them on return. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontChooserActivityTest {

    @Test
    public void stationsCheckedAndUncheckedInTheChooserChangeTheGrid() {
        Host host = new Host("choose-stations");
        News.start(host);
        News.text(host.current().getWindow().getDecorView(), "+").performClick();
        host.run(300);
        assertTrue(host.current() instanceof FontChooserActivity);
        // Without a filter, the list shows each country header followed by its stations.
        assertTrue(host.shoot().endsWith("Portugal | United Kingdom | United States | Pacific Pop FM | Golden Gate Rock | Empire News Radio |"));

        View root = host.current().getWindow().getDecorView();
        News.find(root, EditText.class).setText("jazz");
        host.run(300);
        // Typing "jazz" leaves only the two jazz stations under their countries.
        assertTrue(host.shoot().endsWith("Portugal | Porto Jazz | United Kingdom | London Jazz Live |"));
        CheckedTextView londonJazz = (CheckedTextView) News.text(root, "London Jazz Live");
        londonJazz.performClick();
        // performClick toggles the checked state at once, without running the host.
        assertTrue(londonJazz.isChecked());

        // With the filter cleared, Pacific Pop FM is already checked because it is on the grid, so
        // the click removes it.
        News.find(root, EditText.class).setText("");
        host.run(300);
        CheckedTextView pacificPop = (CheckedTextView) News.text(root, "Pacific Pop FM");
        assertTrue(pacificPop.isChecked());
        pacificPop.performClick();
        host.shoot();

        // Going back returns to the grid, which now has London Jazz Live and no longer has Pacific
        // Pop FM.
        host.current().onBackPressed();
        host.run(300);
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.shoot().endsWith("Golden Gate Rock | Empire News Radio | London Jazz Live | + | 00:00 | 00:00 |"));
        // The search is limited to the main container.
        assertEquals(null, News.text(host.current().findViewById(R.id.cr_main_container), "Pacific Pop FM"));
    }
}
