// Stand-in for Android's part in started services (Robolectric only records a start): each start
// creates the service unless it runs, hands it the intent in onStartCommand, lists it in
// ActivityManager.getRunningServices while it runs, and destroys it after stopSelf.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StartedServices {
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static int startId;

    public static void reset() {
        RUNNING.clear();
    }

    /**
     * Runs the starts asked for so far; says whether there was one.
     */
    public static boolean run() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = false;
        // Services are started only when run is called, not at the moment startService is called.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                RUNNING.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // stopSelf is noticed only right after a start command; a service that stops itself
            // later stays listed until its next start. startCommand always gets flags 0.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                RUNNING.remove(name);
            }
            List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
            for (String running : RUNNING.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, running);
                services.add(info);
            }
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
        }
        return started;
    }
}
