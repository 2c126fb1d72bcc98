package pk.fennovik.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

// The app's start (see README): MainActivity in Robolectric, the Android host here. It plays the
// user's and Android's part only: starts and stops YapPushService as asked, fires the saver alarm
// at once and then every 5 s instead of every 15 minutes, runs the main looper, prints each
// notification posted, and at the end taps the last one.
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.server.setText(System.getProperty("yap.server"));
        main.token.setText(System.getProperty("yap.token"));
        if ("saver".equals(System.getProperty("yap.mode"))) main.saver.performClick();
        ((ViewGroup) main.status.getParent()).getChildAt(3).performClick();
        System.out.println("status: " + main.status.getText());
        screen.pause().stop();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        ServiceController<YapPushService> service = null;
        Notification last = null;
        long now = System.currentTimeMillis(), end = now + 1000 * Long.getLong("yap.seconds", 60), alarmAt = now;
        for (; now < end; now = System.currentTimeMillis()) {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(YapPushService.class, start).create();
                service.startCommand(0, 1);
            }
            boolean stopAsked = shadowOf(app).getNextStoppedService() != null;
            if (service != null && (stopAsked || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                System.out.println("YapPushService stopped");
            }
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && now >= alarmAt) {
                alarmAt = now + 5000;
                System.out.println("alarm fired");
                alarm.operation.send();
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (!printed.add(n)) continue;
                last = n;
                CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                System.out.println("[" + n.getChannelId() + "] " + n.extras.get(Notification.EXTRA_TITLE) + ": "
                        + n.extras.get(Notification.EXTRA_TEXT) + (lines == null ? "" : " " + Arrays.toString(lines)));
            }
            Thread.sleep(200);
        }
        // Back to the app as a tap on the last notification brings it.
        screen.restart();
        if (last != null) screen.newIntent(shadowOf(last.contentIntent).getSavedIntent());
        screen.resume();
        System.out.println("status: " + main.status.getText());
        if (service != null) service.destroy();
    }
}
