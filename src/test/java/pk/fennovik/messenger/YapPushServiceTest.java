package pk.fennovik.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class YapPushServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    SharedPreferences prefs = YapPushService.prefs(app);
    // The test's own Yapie server on 127.0.0.1: each poll takes the next "code body" reply.
    BlockingQueue<String> replies = new LinkedBlockingQueue<>(), asked = new LinkedBlockingQueue<>();
    HttpServer http;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            asked.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            String[] reply = (replies.isEmpty() ? "500 " : replies.remove()).split(" ", 2);
            byte[] body = reply[1].getBytes("UTF-8");
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.foreground = false;
        YapPushService.clearAll(app);
        YapPushService.start(app, "http://127.0.0.1:" + http.getAddress().getPort(), "tok");
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    // Queues a 200 answer with cursors 1 and 3 and items in org.json's lenient quoting.
    void reply(String... items) {
        replies.add("200 {after:1,nafter:3,items:[" + String.join(",", items) + "]}");
    }

    Notification posted(String group) {
        return shadowOf(nm).getNotification(group.hashCode());
    }

    @Test
    public void instantDeliveryPostsTheNoticeMakesChannelsPollsAndEndsOn401() throws Exception {
        prefs.edit().putLong("after", 5).putLong("nafter", 2).apply();
        reply("{group:'g',title:'Ann',body:'hi'}");
        replies.add("401 ");
        YapPushService started = Robolectric.buildService(YapPushService.class).create().startCommand(0, 1).get();
        ShadowService service = shadowOf(started);

        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, started.getForegroundServiceType());
        Notification notice = service.getLastForegroundNotification();
        assertEquals("Instant messages on", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hide", notice.actions[0].title);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(YapPushService.CH_MSG).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(YapPushService.CH_CALL).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(YapPushService.CH_SVC).getImportance());

        for (int i = 0; i < 100 && !service.isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(service.isStoppedBySelf());
        assertEquals("/api/push/poll?wait=25&after=5&nafter=2 Bearer tok", asked.poll());
        assertEquals("/api/push/poll?wait=25&after=1&nafter=3 Bearer tok", asked.poll());
        assertEquals("Ann", posted("g").extras.getString(Notification.EXTRA_TITLE));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void refusedForegroundStartFallsBackToTheAlarm() {
        YapPushService service = Robolectric.buildService(YapPushService.class).create().get();
        shadowOf(service).setThrowInStartForeground(new IllegalStateException("refused"));
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(900000L, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void pollSavesCursorsAndGroupsLinesIntoAnInboxOfTheLastSeven() throws Exception {
        reply("{group:'g',body:'m1',chat:null}");
        assertEquals(200, YapPushService.pollOnce(app, 0));
        assertEquals(1, prefs.getLong("after", 0));
        assertEquals(3, prefs.getLong("nafter", 0));
        assertEquals("m1", posted("g").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertFalse(shadowOf(posted("g").contentIntent).getSavedIntent().hasExtra("yap_chat"));

        reply("{group:'g',body:'m2'}");
        YapPushService.pollOnce(app, 0);
        assertEquals("2 new messages", posted("g").extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        reply("{group:'g',call:true}");
        YapPushService.pollOnce(app, 0);
        assertEquals(YapPushService.CH_CALL, posted("g").getChannelId());
        assertEquals(45000L, posted("g").getTimeoutAfter());

        reply("{group:'g',body:'m3'}", "{group:'g',body:'m4'}", "{group:'g',body:'m5'}",
                "{group:'g',body:'m6'}", "{group:'g',body:'m7'}", "{group:'g',body:'m8'}");
        YapPushService.pollOnce(app, 0);
        CharSequence[] lines = posted("g").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(7, lines.length);
        assertEquals("m2", lines[0].toString());
        assertEquals("m8", lines[6].toString());
    }

    @Test
    public void nothingIsPostedInTheForegroundWithoutPermissionOrOnAnError() throws Exception {
        MainActivity.foreground = true;
        reply("{group:'g',body:'m1'}");
        assertEquals(200, YapPushService.pollOnce(app, 0));
        assertEquals(1, prefs.getLong("after", 0));
        MainActivity.foreground = false;

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        YapPushService.show(app, new JSONObject("{group:'g',body:'m2'}"));
        assertEquals(0, shadowOf(nm).size());

        replies.add("503 ");
        assertEquals(503, YapPushService.pollOnce(app, 0));
        assertEquals(1, prefs.getLong("after", 0));
    }

    @Test
    public void onlyANewServerOrTokenResetsTheCursors() {
        String server = prefs.getString("server", "");
        prefs.edit().putLong("after", 9).putLong("nafter", 9).apply();
        YapPushService.start(app, server, "tok");
        assertEquals(9, prefs.getLong("after", 0));
        YapPushService.start(app, server, "other");
        assertEquals(-1, prefs.getLong("after", 0));
        prefs.edit().putLong("after", 9).putLong("nafter", 9).apply();
        YapPushService.start(app, server + "/", "other");
        assertEquals(-1, prefs.getLong("nafter", 0));
    }

    @Test
    public void saverModeAlarmReachesTheReceiverWhichPollsOnce() throws Exception {
        YapPushService.setMode(app, "saver");
        assertNotNull(shadowOf(app).getNextStoppedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(900000L, alarm.getIntervalMs());

        reply("{group:'s',body:'later'}");
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && posted("s") == null; i++) Thread.sleep(50);
        assertEquals("later", posted("s").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/api/push/poll?wait=0&after=-1&nafter=-1 Bearer tok", asked.poll());
        assertEquals(3, prefs.getLong("nafter", 0));

        shadowOf(app).clearStartedServices();
        YapPushService.setMode(app, "instant");
        assertNull(alarms.peekNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
