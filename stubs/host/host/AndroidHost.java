/*
 * Stand-in for the part of Android that Robolectric leaves to the caller: it creates the SDK's
 * MainService once, hands it the intents that the app started it with, answers binds with its
 * binder, and runs the main looper, as the system would between the app's calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralnevan.android.sdk.MainService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<MainService> serviceController;

    /**
     * Robolectric registers the manifest's receivers by their actions only; their filters that
     * name a data scheme (notif://, package:) are registered here, as Android matches them.
     */
    public AndroidHost() {
        try {
            for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS).receivers) {
                ComponentName name = new ComponentName(app, receiver.name);
                for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name)) {
                    if (filter.countDataSchemes() > 0) {
                        app.registerReceiver(new DataSchemeReceiver(receiver.name), filter);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands a broadcast that matched by data scheme to a new instance of the manifest's receiver.
     * Its own class keeps explicit intents for that receiver from reaching it a second time.
     */
    private static final class DataSchemeReceiver extends BroadcastReceiver {
        private final String receiverName;

        DataSchemeReceiver(String receiverName) {
            this.receiverName = receiverName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ((BroadcastReceiver) Class.forName(receiverName).newInstance()).onReceive(context, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The service as Android runs it: created on first use, bindable from then on. */
    public MainService service() {
        if (serviceController == null) {
            serviceController = Robolectric.buildService(MainService.class).create();
            // Android passes the bind's intent to onBind; here it is called once, with null.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                    new ComponentName(app, MainService.class), serviceController.get().onBind(null));
        }
        return serviceController.get();
    }

    /** Ends the service as Android does when the app's process goes. */
    public void shutDown() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /** Delivers the started intents and runs the main looper once. */
    public void step() {
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            if (intent.getComponent() != null && MainService.class.getName().equals(intent.getComponent().getClassName())) {
                // Android gives each start a startId counting up from 1; here it is always 0, and
                // intents for other services are dropped.
                service().onStartCommand(intent, 0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds; false if it did not within the time. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            step();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
