package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The device, under Robolectric: starts the stand-in servers, launches the manifest's launcher,
 * then plays the host. It runs a service when it is started or bound (unbinding it when the last
 * client goes, destroying it once it stopped itself with no client bound to it), follows the activities
 * the app starts (stopping the one covered, bringing it back when the one on top finishes), fires
 * alarms that are due and idles the main looper, and writes a PNG and a line of text for each
 * screen it reaches into target/screens/.
 */
public class Host {

    private static final List<String> DANGEROUS_PERMISSIONS = Arrays.asList(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO", "android.permission.GET_ACCOUNTS", "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_PHONE_STATE", "android.permission.CAMERA", "android.permission.READ_CONTACTS");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities the app asked of other apps (choosers, mail, store, sign-in screens), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private final List<Intent> askedForResult = new ArrayList<>();
    /** Activities started for a result, with the activity that asked. */
    private final Map<Activity, Activity> askers = new HashMap<>();
    private final File screens;
    private int boundConnections;
    /** The service each client bound, by its connection. */
    private final Map<ServiceConnection, ComponentName> clients = new HashMap<>();
    private int shots;
    private Bitmap frame;

    /** The host of the test before, whose services end as its process would. */
    private static Host sPrevious;

    public Host(String name) {
        if (sPrevious != null) {
            for (ServiceController<? extends Service> controller : sPrevious.services.values()) {
                // The receivers it registered went with its run: they are registered again, for
                // nothing, so that its onDestroy, unregistering them, runs to its end.
                List<BroadcastReceiver> receivers = receiversOf(controller.get());
                for (BroadcastReceiver receiver : receivers) {
                    controller.get().registerReceiver(receiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                }
                try {
                    controller.destroy();
                } catch (RuntimeException e) {
                    // already ended
                }
                for (BroadcastReceiver receiver : receivers) {
                    try {
                        controller.get().unregisterReceiver(receiver);
                    } catch (IllegalArgumentException e) {
                        // onDestroy unregistered it
                    }
                }
            }
        }
        sPrevious = this;
        // A run is a new process: the components of an earlier run no longer get its local
        // broadcasts, and the events the earlier run still sends from its own threads don't reach
        // this one (they end with its process).
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(thread.getValue());
            if (stack.contains("EventsHelper") || (stack.equals("[]") && thread.getKey().getName().matches("Thread-\\d+"))) {
                try {
                    thread.getKey().join(2000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        LocalBroadcastManager earlier = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (earlier != null) {
            ReflectionHelpers.<Handler>getField(earlier, "mHandler").removeCallbacksAndMessages(null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StandInServer.start();
        // Robolectric keeps no note of the service a client binds, but looks up the bound intent's
        // connection data just after it adds the client: the host notes the pair there.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ServiceConnection> connections = ReflectionHelpers.getField(instrumentation, "boundServiceConnections");
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent",
                new HashMap<Intent.FilterComparison, Object>(ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent")) {
                    @Override
                    public Object getOrDefault(Object intent, Object data) {
                        clients.put(connections.get(connections.size() - 1), ((Intent.FilterComparison) intent).getIntent().getComponent());
                        return super.getOrDefault(intent, data);
                    }
                });
        // Installed, the app holds the permissions it asks for, except the dangerous ones the
        // user grants at run time; the device creates its content providers as its process starts.
        try {
            for (String permission : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!DANGEROUS_PERMISSIONS.contains(permission)) {
                    shadowApp.grantPermissions(permission);
                }
            }
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screens = new File("target/screens/" + name);
        screens.mkdirs();
    }

    private static List<BroadcastReceiver> receiversOf(Service service) {
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (Class<?> type = service.getClass(); type != Service.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (BroadcastReceiver.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    try {
                        if (field.get(service) != null) {
                            receivers.add((BroadcastReceiver) field.get(service));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return receivers;
    }

    public Application app() {
        return app;
    }

    /** Starts the launcher activity the manifest names, as the home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity it covers is paused, then stopped once the new one shows.
            ActivityController<? extends Activity> below = top();
            if (below != null) {
                below.pause();
            }
            Activity caller = current();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (caller != null && askedForResult.remove(intent)) {
                shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
                askers.put(controller.get(), caller);
            }
            controller.setup();
            activities.add(controller);
            if (below != null) {
                below.stop();
                stopped.add(below);
            }
            pump();
            shoot();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The topmost activity that is not finishing. */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    private ActivityController<? extends Activity> top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Lets time pass on the device, in steps, doing what the device does in each. */
    public void run(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
            frame();
            sleep();
        }
    }

    /**
     * Runs until the condition holds, or fails after the given time of the device, and a quarter of
     * it in real time, for the work that runs on real threads (network, players).
     */
    public void runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        for (long passed = 0; !condition.getAsBoolean(); passed += 100) {
            if (passed > millis && System.currentTimeMillis() - start > millis / 4) {
                throw new AssertionError("the device waited " + millis + " ms in vain");
            }
            run(100);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, type));
        return controller == null ? null : (T) controller.get();
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Services of other apps (asked for by action) are not the app's to run.
            if (intent.getComponent() != null) {
                startService(intent);
            }
        }
        int bound = shadowApp.getBoundServiceConnections().size();
        if (bound > boundConnections) {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.bind();
            }
        } else if (bound == 0 && boundConnections > 0) {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.unbind();
            }
        }
        boundConnections = bound;
        // A service that stopped itself, with no client bound to it, is destroyed.
        List<ComponentName> boundTo = new ArrayList<>();
        for (ServiceConnection client : shadowApp.getBoundServiceConnections()) {
            boundTo.add(clients.get(client));
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (!boundTo.contains(new ComponentName(app, controller.get().getClass())) && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            if (alarm.getTriggerAtMs() <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowActivity.IntentForResult asked;
        while (current() != null && (asked = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (asked.requestCode >= 0) {
                askedForResult.add(asked.intent);
            }
        }
        for (Intent started : startedActivities()) {
            intent = started;
            if (intent.getComponent() != null
                    && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
            } else {
                outside.add(intent);
            }
        }
        // An activity started for a result hands it to the one that asked as it finishes.
        for (Map.Entry<Activity, Activity> entry : new ArrayList<>(askers.entrySet())) {
            Activity done = entry.getKey();
            if (done.isFinishing()) {
                askers.remove(done);
                shadowOf(entry.getValue()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
        // A finished activity is destroyed, and the one it covered comes back.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
        ActivityController<? extends Activity> top = top();
        if (top != null && stopped.remove(top)) {
            top.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last look, oldest first (the shadow hands out the latest first). */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    private void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** Writes the current screen as target/screens/NAME/N-Activity.png and prints its text. */
    public String shoot() {
        Activity activity = current();
        if (activity == null) {
            return "";
        }
        View root = activity.getWindow().getDecorView();
        dropRemovedViews(root);
        return write(activity.getClass().getSimpleName(), root);
    }

    /**
     * Writes a view shown outside the app's windows (a home-screen widget, a notification), laid
     * out at WIDTH x HEIGHT, as shoot() writes a screen.
     */
    public String shoot(String what, View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return write(what, view);
    }

    private String write(String what, View root) {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        String name = (++shots) + "-" + what;
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String line = name + ": " + text.toString().trim();
        System.out.println("screen " + line);
        return line;
    }

    /** Draws a frame of the current screen, as the display does; scrolls and drawers settle in frames. */
    private void frame() {
        Activity activity = current();
        View root = activity != null ? activity.getWindow().getDecorView() : null;
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /**
     * Robolectric runs view animations on its own and clears them when they end, but leaves the
     * views a parent was animating out in its drawing list; the device drops them at that point.
     */
    private static void dropRemovedViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                dropRemovedViews(group.getChildAt(i));
            }
        }
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
