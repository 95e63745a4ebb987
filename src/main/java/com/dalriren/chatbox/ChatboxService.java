/*
 * Keeps sending alive in the background. Each start posts an ongoing low-importance notification
 * that reopens MainActivity, promotes the service to the foreground, takes a partial wake lock if
 * none is held, and sets the running flag on Core.get(this). onDestroy releases the lock, and
 * binding is refused.
 */
package com.dalriren.chatbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service that keeps sending to the VRChat chatbox. */
public class ChatboxService extends Service {
    private PowerManager.WakeLock wake;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                "send", "Sending to VRChat", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "send")
                .setContentTitle("Bleach Chatbox")
                .setContentText("Sending to your VRChat chatbox")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From Android 14 on, startForeground is given the special-use type; earlier releases use
        // the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
        // Repeated start commands reach this same instance, so the null check keeps the lock from
        // being acquired twice.
        if (wake == null) {
            // Keep the CPU awake while sending.
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "bleach:send");
            wake.acquire();
        }
        Core.get(this).running = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // isHeld guards the release, which throws if the lock is no longer held.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
