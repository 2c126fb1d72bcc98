/*
 * Polls the Yapie server for pending notifications and posts them, in one of two modes kept in the
 * "yap_push" preferences. In instant mode a foreground service runs a worker thread that
 * long-polls in a loop; in saver mode a repeating inexact alarm is sent to YapPollReceiver
 * instead. start and setMode save their settings and then call apply, which runs one mode and
 * shuts the other down. pollOnce reads the saved server, token and the after/nafter cursors, saves
 * the cursors the server returns, then passes each item to show. show keeps the recent message
 * lines for each group in the static lines map.
 */
package pk.fennovik.messenger;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Delivers notifications from the Yapie server: in instant mode a foreground
// service long-polls continuously; in saver mode an alarm polls periodically.
public class YapPushService extends Service {

    /**
     * The channel IDs are created in channels(); CH_SVC is only used for the foreground service's
     * own notification.
     */
    static final String CH_CALL = "yap_calls";
    static final String CH_MSG = "yap_messages";
    static final String CH_SVC = "yap_service";
    /**
     * The foreground notification uses this ID, and clearAll leaves it alone.
     */
    private static final int ONGOING_ID = 1;
    static final String PREFS = "yap_push";
    /**
     * Repeat interval for setInexactRepeating, in milliseconds: 900000 / 60000 = 15 minutes.
     */
    private static final long SAVER_INTERVAL = 900000L; // 15 minutes
    /**
     * Maps a group key to its most recent message bodies, at most 7 of them. It is static, so it
     * can be reached from the worker thread and from any caller of show or clearAll, and every
     * access locks on the map itself.
     */
    private static final Map<String, List<String>> lines = new HashMap<>();

    private Thread worker;
    /**
     * Volatile so that the worker thread sees the false that onDestroy writes on the main thread.
     */
    private volatile boolean running = false;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static boolean saver(Context c) {
        // Any stored value other than "saver", including a missing one, means instant mode.
        return "saver".equals(prefs(c).getString("mode", "instant"));
    }

    // Saves the server and token; a different account starts from fresh cursors.
    public static void start(Context c, String server, String token) {
        SharedPreferences prefs = prefs(c);
        // True if the token or the server differs from the stored one. On a first run both stored
        // values are empty, so a non-empty token counts as a change.
        boolean accountChanged = !(token.equals(prefs.getString("token", ""))
                && server.equals(prefs.getString("server", "")));
        SharedPreferences.Editor editor = prefs.edit().putString("server", server).putString("token", token);
        // A value of -1 makes the next poll send after=-1&nafter=-1, so one account's cursors are
        // never sent for another account.
        if (accountChanged) editor.putLong("after", -1).putLong("nafter", -1);
        editor.apply();
        // editor.apply() updates the in-memory preferences at once, so apply(c) already sees the
        // new token.
        apply(c);
    }

    // Route on the saved mode without asking the user again.
    static void apply(Context c) {
        // With no token saved, neither the alarm nor the service is started.
        if (!configured(c)) return;
        if (saver(c)) {
            // Stopping the service here means the instant loop does not run alongside the alarm.
            c.stopService(new Intent(c, YapPushService.class));
            scheduleAlarm(c);
        } else {
            cancelAlarm(c);
            Intent i = new Intent(c, YapPushService.class);
            try {
                // From API 26 a service started this way must call startForeground soon, which
                // onStartCommand does. If the start throws, the exception is dropped and no alarm
                // is scheduled here.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
                else c.startService(i);
            } catch (Exception ignored) { }
        }
    }

    public static void setMode(Context c, String mode) {
        // Any mode other than "saver", including null, is saved as "instant".
        prefs(c).edit().putString("mode", "saver".equals(mode) ? "saver" : "instant").apply();
        apply(c);
    }

    public static void stop(Context c) {
        // Removes the token, server, mode and cursors, so configured() returns false afterwards
        // and the next start counts as an account change.
        prefs(c).edit().clear().apply();
        cancelAlarm(c);
        c.stopService(new Intent(c, YapPushService.class));
    }

    static boolean configured(Context c) {
        return !prefs(c).getString("token", "").isEmpty();
    }

    // ---- saver mode: periodic wake-up alarm ----

    private static PendingIntent alarmIntent(Context c) {
        Intent i = new Intent(c, YapPollReceiver.class);
        // scheduleAlarm and cancelAlarm both build an identical intent with request code 77, so
        // they refer to the same PendingIntent.
        return PendingIntent.getBroadcast(c, 77, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Inexact + battery-friendly: a few minutes of slack so the OS batches with
    // other wakeups instead of waking the radio on a strict clock.
    static void scheduleAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        // Elapsed realtime keeps counting during sleep, and the WAKEUP type wakes the device when
        // the alarm fires.
        long at = SystemClock.elapsedRealtime() + 60000L; // first check ~1 min from now
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, at,
                SAVER_INTERVAL, alarmIntent(c));
    }

    static void cancelAlarm(Context c) {
        ((AlarmManager) c.getSystemService(ALARM_SERVICE)).cancel(alarmIntent(c));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CH_SVC channel has to exist before startForeground posts on it on API 26+.
        channels(this);
        // This also stops a restart that arrives after the mode became saver or after stop()
        // cleared the preferences.
        if (!configured(this) || saver(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The Hide action opens Settings for the Instant Delivery channel, where
        // this notification can be turned off.
        Intent channelSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CH_SVC)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent hide = PendingIntent.getActivity(this, 5, channelSettings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_SVC)
                .setSmallIcon(R.drawable.ic_stat_yap)
                .setContentTitle("Instant messages on")
                .setContentText("Tap Hide to remove this notification — messages keep arriving")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSilent(true).setShowWhen(false).setOngoing(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
                .addAction(0, "Hide", hide)
                .setContentIntent(openApp(this, 0, -1L));

        // Below API 34 no foreground service type is passed.
        int type = 0;
        if (Build.VERSION.SDK_INT >= 34) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        }
        try {
            ServiceCompat.startForeground(this, ONGOING_ID, b.build(), type);
        } catch (Exception e) {
            // Denied foreground-service start: the AlarmManager poller takes over.
            scheduleAlarm(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // onStartCommand runs again on every apply() in instant mode; this flag keeps it to a
        // single worker thread.
        if (!running) {
            running = true;
            worker = new Thread(this::loop, "yap-push");
            worker.start();
        }
        // If the system kills the service it restarts it, and the restart re-runs the configured
        // and mode checks above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop ends at its next check of running, or right away if it is sleeping, because the
        // interrupt breaks the sleep.
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    // Long-poll until asked to stop. Any failure backs off and keeps retrying.
    private void loop() {
        // After failures the delay grows as 3s, 6s, 12s, 24s, 48s, and then stays at 60s. Any 200
        // resets it to 3s.
        long backoff = 3000;
        while (running) {
            // Asks the server to hold the request for up to 25 seconds, so an idle connection
            // returns a 200 about that often.
            int code = pollOnce(this, 25);
            // pollOnce has already cleared the preferences and the alarm, so the worker ends for
            // good.
            if (code == 401) break; // token rejected
            if (code == 200) { backoff = 3000; continue; } // re-poll now
            try { Thread.sleep(backoff); } catch (InterruptedException ex) { break; }
            backoff = Math.min(backoff * 2, 60000);
        }
        // Resetting the flag lets a later onStartCommand start a fresh worker.
        running = false;
        stopSelf();
    }

    // One poll, waiting up to waitSec seconds. Returns the HTTP code, or 0 on a
    // network or parse error.
    static int pollOnce(Context ctx, int waitSec) {
        SharedPreferences p = prefs(ctx);
        String server = p.getString("server", "");
        String token = p.getString("token", "");
        // An empty token gets the same result as a rejected one, and no request is made.
        if (token.isEmpty()) return 401;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(server + "/api/push/poll?wait=" + waitSec
                    + "&after=" + p.getLong("after", -1) + "&nafter=" + p.getLong("nafter", -1));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            // The read timeout is the server wait plus 15 seconds (25 gives 40000 ms), so a
            // long-poll held open by the server does not time out first.
            conn.setReadTimeout((waitSec + 15) * 1000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("X-Yap-Client", "android-push");
            int code = conn.getResponseCode();
            // A rejected token logs out: every preference is cleared, including the mode, and the
            // saver alarm is cancelled.
            if (code == 401) { p.edit().clear().apply(); cancelAlarm(ctx); return 401; }
            // Any other status leaves the cursors unchanged, so the next poll asks for the same
            // range again.
            if (code != 200) return code;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject body = new JSONObject(sb.toString());
            // The cursors are saved before the items are shown, so an exception in show will not
            // cause those items to be fetched again. If a field is missing, its cursor goes back
            // to -1.
            p.edit().putLong("after", body.optLong("after", -1))
                    .putLong("nafter", body.optLong("nafter", -1)).apply();
            JSONArray items = body.optJSONArray("items");
            // Skip notifying while the app is in the foreground.
            if (items != null && !MainActivity.foreground) {
                channels(ctx);
                for (int i = 0; i < items.length(); i++) show(ctx, items.getJSONObject(i));
            }
            return 200;
        } catch (Exception ex) {
            return 0; // caller backs off/retries
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Grouped per conversation: chats keep the last 7 lines in an inbox style,
    // calls use the call channel and time out after 45s.
    static void show(Context ctx, JSONObject item) {
        // Without the notification permission on API 33+, this returns before touching lines, so
        // the body is not recorded.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        String group = item.optString("group", "yap");
        String title = item.optString("title", "Yapie");
        String body = item.optString("body", "");
        // A null or missing chat becomes -1, and openApp then adds no chat extra.
        long chatId = item.isNull("chat") ? -1 : item.optLong("chat", -1);
        boolean call = item.optBoolean("call", false);
        // Each group keeps one notification ID, so a new item replaces that group's earlier
        // notification. The same value is the PendingIntent request code, so each group gets its
        // own content intent.
        int id = group.hashCode();

        List<String> mine;
        synchronized (lines) {
            mine = lines.get(group);
            if (mine == null) { mine = new ArrayList<>(); lines.put(group, mine); }
            // Calls are not added to the inbox lines. Trimming removes the oldest entries first.
            // The list is copied inside the lock, so the notification is built from a snapshot.
            if (!call) mine.add(body);
            while (mine.size() > 7) mine.remove(0);
            mine = new ArrayList<>(mine);
        }

        String ch = call ? CH_CALL : CH_MSG;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_stat_yap)
                .setColor(0xFF7439D6)
                .setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(openApp(ctx, id, chatId));

        // For example, the third message in a group has three lines, so it shows an inbox with "3
        // new messages" and number 3. A single line, or any call, uses big text for the current
        // body.
        if (!call && mine.size() > 1) {
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(title).setSummaryText(mine.size() + " new messages");
            for (String l : mine) inbox.addLine(l);
            b.setStyle(inbox).setNumber(mine.size());
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        // A call notification is removed by itself after 45000 ms = 45 s.
        if (call) b.setTimeoutAfter(45000);

        try { NotificationManagerCompat.from(ctx).notify(id, b.build()); }
        catch (SecurityException ignored) { /* permission raced away */ }
    }

    static PendingIntent openApp(Context c, int req, long chatId) {
        Intent i = new Intent(c, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A chatId of 0 or less adds no extra, so the app opens without a chat selected.
        if (chatId > 0) i.putExtra("yap_chat", chatId);
        return PendingIntent.getActivity(c, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void channels(Context c) {
        // Channels only exist from API 26 onward; older versions use each notification's own
        // settings.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this method is safe to call before every post.
        NotificationChannel msg = new NotificationChannel(CH_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("New messages and activity");
        msg.enableVibration(true);
        nm.createNotificationChannel(msg);
        NotificationChannel cc = new NotificationChannel(CH_CALL, "Calls", NotificationManager.IMPORTANCE_HIGH);
        cc.setDescription("Incoming voice and video calls");
        // Calls ring with the default ringtone, with ringtone usage attributes, instead of the
        // default notification sound.
        cc.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        cc.enableVibration(true);
        nm.createNotificationChannel(cc);
        NotificationChannel svc = new NotificationChannel(CH_SVC, "Instant delivery (can be hidden)", NotificationManager.IMPORTANCE_MIN);
        svc.setDescription("Shown while instant message delivery runs. Turn it off to hide it — messages still arrive.");
        // No sound and no badge, and hidden on the lockscreen, so the service notification stays
        // as quiet as possible.
        svc.setShowBadge(false); svc.setSound(null, null);
        svc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        nm.createNotificationChannel(svc);
    }

    // Forgets the per-conversation lines and cancels every notification except
    // the ongoing service one.
    static void clearAll(Context c) {
        // Clearing the lines makes the next message in every group start a new inbox.
        synchronized (lines) { lines.clear(); }
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : nm.getActiveNotifications()) {
            if (notification.getId() != ONGOING_ID) nm.cancel(notification.getId());
        }
    }
}
