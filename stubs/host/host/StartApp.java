/*
 * The app's start in its host: Android's part, played by Robolectric and AndroidHost. It starts
 * the push server stand-in, launches the launcher activity, runs the SDK's service as Android
 * would, has the server push one notification, and prints what the app did. Run it with the
 * README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.TwistedLandsShadowTown.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    @Test
    public void start() throws Exception {
        String cpId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
                .getString("RALNEVAN_SDK_API_KEY");
        PushServer server = new PushServer(5222);
        server.addCpId(cpId);
        server.start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            final MainActivity activity = controller.get();
            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable text) {
                    System.out.println("unpack: " + text);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            controller.start().resume();
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return MainActivity.gameThread != null;
                }
            }, 20000);
            View gameView = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            System.out.println("game: " + gameView.getClass().getSimpleName() + " shown, game thread "
                    + MainActivity.gameThread.getState());
            long now = SystemClock.uptimeMillis();
            gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
            gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));

            final SharedPreferences prefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return prefs.getString("USER_KEY", null) != null;
                }
            }, 30000);
            String deviceId = app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).getString("DEVICE_ID", null);
            System.out.println("push server holds: cp id " + cpId + ", device " + deviceId + ", user key "
                    + server.getUserKey(cpId, deviceId) + "; the app saved cp id " + prefs.getString("REGISTERED_CP_ID", null));

            final String message = "<messageXml><notificationId>n-1</notificationId><cpId>" + cpId + "</cpId>"
                    + "<promotionSubject>Shadow Town news</promotionSubject>"
                    + "<promotionBody>A new chapter is &lt;b&gt;open&lt;/b&gt;.</promotionBody></messageXml>";
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return server.push(cpId, message) > 0;
                }
            }, 30000);
            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !shadowOf(notifications).getAllNotifications().isEmpty();
                }
            }, 20000);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (ticker " + notification.tickerText + ")");
            }
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !server.getAcks().isEmpty();
                }
            }, 20000);
            System.out.println("push server got the acks: " + server.getAcks());
        } finally {
            server.stop();
        }
    }
}
