package host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.garlano.mytunernews.activities.MainActivity;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone a watch is paired with, for the watch module's tests, which start it in a process of
 * its own (org.junit.runner.JUnitCore host.PhoneForWatch, with the setting wearable.link.port):
 * the phone app runs from its launcher, its wearable listener is bound as Play services binds it,
 * and the device serves the watch until the watch leaves the link. "phone ready" tells the watch
 * it can talk. Not a test of its own (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneForWatch {

    @Test
    public void serveTheWatch() {
        Host host = new Host("phone-for-watch");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);

        Application app = host.app();
        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
        ServiceInfo listener = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo;
        app.startService(new Intent(bind).setClassName(app, listener.name));
        host.runUntil(10000, PhoneForWatch::watchConnected);
        System.out.println("phone ready");

        host.runUntil(3600000, () -> !watchConnected());
    }

    private static boolean watchConnected() {
        return !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
    }
}
