package pk.fennovik.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Saver mode: the alarm's broadcast lands here and polls once, off the main thread.
public class YapPollReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new Thread(() -> {
            try { YapPushService.pollOnce(context, 0); }
            finally { result.finish(); }
        }, "yap-poll").start();
    }
}
