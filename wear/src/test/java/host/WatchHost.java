/*
 * Drives the watch app's activities and services in a Robolectric test, keeping one phone process
 * alive for the whole JVM. The constructor makes the screens folder and calls pairPhone, which
 * starts the phone once, gathers its output on a daemon thread into a shared list, and waits for
 * "phone ready". launch and start build an activity and then pump, which idles the main looper and
 * runs whatever services and activities the app started, so control returns only once the app
 * settles. runUntil, tap and back build on pump, while shoot and text read the topmost unfinished
 * activity's view tree.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The watch, under Robolectric, paired with a phone: the phone app runs in a process of its own
 * (the root build's host.PhoneForWatch) at the other end of the wearable link, as a paired phone
 * does. Like the phone's Host, it launches the manifest's launcher, follows the activities the app
 * starts, runs the services it starts and idles the main looper, its clock at the pace of the real
 * one the phone answers in; it writes a PNG and a line of text for each screen it reaches into
 * target/screens/watch/.
 */
public class WatchHost {

    /** One phone for the whole run; its output lines, as they come. */
    private static Process sPhone;
    /**
     * Copy-on-write because the reader thread appends while test threads scan by index and call
     * contains.
     */
    private static final List<String> sPhoneLines = new CopyOnWriteArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final File screens = new File("target/screens/watch");
    /**
     * Static so shot numbers keep rising across hosts in one run, giving each PNG a distinct
     * prefix such as 3-ListActivity.
     */
    private static int sShots;

    public WatchHost() {
        screens.mkdirs();
        pairPhone();
    }

    /**
     * Synchronized and static so hosts built at once start only one phone; later callers skip the
     * start and only wait for readiness.
     */
    private static synchronized void pairPhone() {
        if (sPhone == null) {
            try {
                // The port is passed to the phone as wearable.link.port so both ends use the same
                // one.
                int port = Wearable.listenForPeer();
                // Paths resolve against the parent of the working directory, taken as the root
                // module, which also becomes the phone's working directory.
                File root = new File("..").getCanonicalFile();
                // The watch's own test and main classes come first, then the root module's saved
                // test classpath; a missing classpath file raises IOException, turned below into
                // the build-the-root-module hint.
                String classpath = "target/test-classes" + File.pathSeparator + "target/classes" + File.pathSeparator
                        + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath())).trim();
                sPhone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.logging=stdout",
                        "-Dwearable.link.port=" + port, "-cp", classpath, "org.junit.runner.JUnitCore", "host.PhoneForWatch")
                        .directory(root).redirectErrorStream(true).start();
                // The hook destroys the phone when the JVM exits, since nothing else here stops
                // it.
                Runtime.getRuntime().addShutdownHook(new Thread(sPhone::destroy));
                // Reading without pause keeps the merged output pipe drained; every line is kept,
                // but only those starting "screen " or "phone " are echoed.
                Thread reader = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(sPhone.getInputStream()))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            sPhoneLines.add(line);
                            if (line.startsWith("screen ") || line.startsWith("phone ")) {
                                System.out.println("phone: " + line);
                            }
                        }
                    } catch (IOException e) {
                        // the phone has gone
                    }
                });
                // Daemon so a reader blocked in readLine does not keep the JVM alive.
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                throw new IllegalStateException("could not start the phone (build the root module first)", e);
            }
        }
        // Waits up to 180 seconds, polling every 100 ms; a dead process fails at once, with all
        // its output so far in the message.
        long deadline = System.currentTimeMillis() + 180000;
        while (!sPhoneLines.contains("phone ready")) {
            if (!sPhone.isAlive() || System.currentTimeMillis() > deadline) {
                throw new AssertionError("the phone did not come up:\n" + String.join("\n", sPhoneLines));
            }
            pause(100);
        }
    }

    /** Whether the phone has printed a line holding the text since the given line count. */
    public boolean phoneSaid(int since, String text) {
        // Counting from since lets a test take phoneLines() before an action and look only at what
        // followed it.
        for (int i = since; i < sPhoneLines.size(); i++) {
            if (sPhoneLines.get(i).contains(text)) {
                return true;
            }
        }
        return false;
    }

    public int phoneLines() {
        return sPhoneLines.size();
    }

    /** Starts the launcher activity the manifest names, as the watch's home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The class is loaded by name from the intent's component, so the intent must name one. setup
     * runs the activity through resume, and pump then follows anything it started, which may call
     * start again and push more controllers.
     */
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The topmost activity that is not finishing. */
    public Activity current() {
        // The list is kept oldest first, so scanning from the end finds the top; null when none
        // were started or all are finishing.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** The back button: finishes the current activity, and the one below resumes. */
    public void back() {
        current().finish();
        // Removes every finishing controller, not only the one just finished, driving each through
        // pause, stop and destroy.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
            }
        }
        // The last remaining controller is taken as the one below; with none left, this throws.
        activities.get(activities.size() - 1).restart().resume();
        pump();
    }

    /** Taps the view of the current screen that shows the text, scrolling its list to it. */
    public void tap(String text) {
        View root = current().getWindow().getDecorView();
        View view = find(root, text);
        RecyclerView list = findList(root);
        // Scrolls one position at a time from 0, pumping after each so the list binds new rows,
        // and stops as soon as the text appears; only the first RecyclerView found depth-first is
        // scrolled.
        for (int i = 0; view == null && list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            pump();
            view = find(root, text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + shoot());
        }
        // The matched text is often a plain TextView inside a clickable row, so it climbs to the
        // nearest clickable ancestor; with none, the topmost view reached gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        pump();
    }

    public void tap(int id) {
        // Throws NullPointerException when the current screen has no view with the id.
        current().findViewById(id).performClick();
        pump();
    }

    /** Runs until the condition holds, or fails after the given time. */
    public void runUntil(long millis, BooleanSupplier condition) {
        // Each round sleeps 20 ms of real time, then advances the looper's clock by the same 20
        // ms, so replies from the phone arrive at the pace the watch's timers expect. passed is
        // counted, not measured: with a 5000 ms limit it fails when passed reaches 5020, after 251
        // waits.
        for (long passed = 0; !condition.getAsBoolean(); passed += 20) {
            if (passed > millis) {
                throw new AssertionError("the watch waited " + millis + " ms in vain on " + shoot());
            }
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pump();
        }
    }

    /** Ends the run's activities, as leaving the app does. */
    public void close() {
        // Goes top down, skipping controllers back already destroyed; the final idle runs whatever
        // the destroy callbacks posted.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Services run before activities, each through a fresh controller, created and given start id
     * 1; a service started meanwhile is picked up by the same loop. The last idle runs work those
     * services and activities posted.
     */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the current screen shows. */
    public String text() {
        StringBuilder text = new StringBuilder();
        if (current() != null) {
            collectText(current().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Writes the current screen as target/screens/watch/N-Activity.png and prints its text. */
    public String shoot() {
        Activity activity = current();
        if (activity == null) {
            return "";
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        // Numbered before the size check, so a screen not yet laid out still uses a number but
        // writes no PNG.
        String name = (++sShots) + "-" + activity.getClass().getSimpleName();
        // A view not yet laid out has zero size, which Bitmap.createBitmap rejects.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Gives a line such as "2-ListActivity: Golden Gate Rock | Pacific Pop FM |", which tests
        // search for station names.
        String line = name + ": " + text.toString().trim();
        System.out.println("screen " + line);
        return line;
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Depth-first, returning the first visible TextView whose text equals the given one exactly; a
     * hidden view hides its whole subtree.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so they add no stray separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /**
     * The interrupt flag is restored so callers can see it; the wait just ends early.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
