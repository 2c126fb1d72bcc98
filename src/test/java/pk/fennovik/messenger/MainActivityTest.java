package pk.fennovik.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = screen.get();

    // Start is the form's fourth view, Stop the fifth.
    void press(int button) {
        ((ViewGroup) main.status.getParent()).getChildAt(button).performClick();
    }

    @Test
    public void startSwitchAndStopDriveDelivery() {
        main.server.setText("http://127.0.0.1:1");
        main.token.setText("tok");
        press(3);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals("Instant delivery on", main.status.getText().toString());

        main.saver.performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        press(4);
        assertTrue(YapPushService.prefs(app).getAll().isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertFalse(main.saver.isChecked());
        assertEquals("Not signed in", main.status.getText().toString());
    }

    @Test
    public void startWithAnEmptyTokenStartsNothing() {
        main.server.setText("http://127.0.0.1:1");
        press(3);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Not signed in", main.status.getText().toString());
    }

    @Test
    public void comingToTheForegroundClearsAllButTheServiceNotice() {
        screen.pause();
        assertFalse(MainActivity.foreground);
        nm.notify(1, new Notification());
        nm.notify(7, new Notification());
        screen.resume();
        assertTrue(MainActivity.foreground);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void aNotificationTapOpensItsChat() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        YapPushService.show(app, new JSONObject("{group:'c',body:'hi',chat:42}"));
        Intent tap = shadowOf(shadowOf(nm).getNotification("c".hashCode()).contentIntent).getSavedIntent();
        main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(main.status.getText().toString().endsWith("Chat 42"));
    }
}
