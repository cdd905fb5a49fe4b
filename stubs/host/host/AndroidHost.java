/*
 * Stand-in for the part of Android that Robolectric leaves to the caller: it creates the SDK's
 * MainService once, hands it the intents that the app started it with, answers binds with its
 * binder, and runs the main looper, as the system would between the app's calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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
    private ServiceController<MainService> service;

    /** The service as Android runs it: created on first use, bindable from then on. */
    public MainService service() {
        if (service == null) {
            service = Robolectric.buildService(MainService.class).create();
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                    service.get().onBind(null));
        }
        return service.get();
    }

    /** Delivers the started intents and runs the main looper once. */
    public void step() {
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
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
