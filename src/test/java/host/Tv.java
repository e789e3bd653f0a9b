package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device as an Android TV (run with a "-television" qualifier): it has the leanback feature,
 * its home screen starts the leanback launcher, and the remote selects what is on screen.
 */
public final class Tv {

    /**
     * What the player has played since the start, one title per play-state event that found it
     * playing. The stand-in streams last seconds, so a test looks here rather than at the state.
     */
    public static final List<String> played = new ArrayList<>();

    private Tv() {
    }

    /** Starts the app from the leanback launcher and waits for the TV browse rows. */
    public static Host start(String name) {
        Host host = device(name);
        host.start(host.app().getPackageManager().getLeanbackLaunchIntentForPackage(host.app().getPackageName()));
        // The rows follow the location, which the app asks the server for as it starts.
        host.runUntil(10000, () -> host.current() instanceof TVActivity && MytunerLocationManager.getLatitude() != null);
        host.run(500);
        return host;
    }

    /** The television, with the app installed and nothing on screen yet. */
    public static Host device(String name) {
        Host host = new Host(name);
        played.clear();
        EventsHelper.registerReceiver(host.app(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MediaService.sService != null && MediaService.sService.isPlaying()) {
                    played.add(MediaService.sService.getCurrentPlayable().getTitle(context).toString());
                }
            }
        }, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        return host;
    }

    /**
     * Moves to the card or list entry showing the text (on the browse screen, down to its row)
     * and presses select.
     */
    public static void select(Host host, String text) {
        View root = host.current().getWindow().getDecorView();
        BrowseFragment browse = browse(host.current());
        if (find(root, text) == null && browse != null) {
            for (int i = 0; i < browse.getAdapter().size(); i++) {
                if (titles(host.app(), ((ListRow) browse.getAdapter().get(i)).getAdapter()).contains(text)) {
                    browse.setSelectedPosition(i, false);
                    host.run(200);
                    break;
                }
            }
        }
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError(text + " is not on " + host.shoot());
        }
        view.performClick();
        host.run(500);
    }

    /** The rows of the browse or search screen, one line each: "Header: title, title". */
    public static String rows(Host host) {
        Activity activity = host.current();
        BrowseFragment browse = browse(activity);
        ObjectAdapter rows = browse != null ? browse.getAdapter()
                : ((SearchFragment.SearchResultProvider) activity.getFragmentManager()
                        .findFragmentById(R.id.search_fragment)).getResultsAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            text.append(row.getHeaderItem().getName()).append(": ")
                    .append(titles(activity, row.getAdapter())).append('\n');
        }
        return text.toString();
    }

    /** The titles of the cards on screen, in order. */
    public static String cards(Host host) {
        StringBuilder text = new StringBuilder();
        cards(host.current().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static BrowseFragment browse(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.browse_fragment);
        return fragment instanceof BrowseFragment ? (BrowseFragment) fragment : null;
    }

    private static String titles(Context context, ObjectAdapter items) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            text.append(i > 0 ? ", " : "").append(item instanceof NavigationEntityItem
                    ? ((NavigationEntityItem) item).getTitle(context) : String.valueOf(item));
        }
        return text.toString();
    }

    private static void cards(View view, StringBuilder text) {
        if (view instanceof ImageCardView) {
            text.append(((ImageCardView) view).getTitleText()).append(" / ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A card with the title, or the nearest clickable view around a text showing it. */
    private static View find(View view, String text) {
        if (view instanceof ImageCardView && text.contentEquals(((ImageCardView) view).getTitleText())) {
            return view;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View clickable = view;
            while (clickable != null && !clickable.hasOnClickListeners()) {
                clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
            }
            return clickable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
