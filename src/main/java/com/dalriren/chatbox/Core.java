/*
 * Keeps one process-wide sender, built on first get() from the application context, whose
 * constructor loads Config and starts a self-rescheduling loop on a single-thread scheduler. While
 * running is true, each pass composes the current inputs and sends them to /chatbox/input, then
 * waits intervalSecs. Otherwise it checks again after 250 ms and clears the session start.
 * quick(), typing() and afk() only set volatile fields or queue a send; later passes read those
 * fields through inputs().
 */
package com.dalriren.chatbox;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The app's one sender: config, running state, quick message and AFK. */
public final class Core {
    /**
     * The single instance, created lazily inside the synchronized get().
     */
    static Core one;

    /**
     * The stored context is the application's, never the calling Activity.
     */
    public static synchronized Core get(Context ctx) {
        if (one == null) one = new Core(ctx.getApplicationContext());
        return one;
    }

    private final Context app;
    public final Config config;
    public final Lyrics lyrics = new Lyrics();
    public volatile boolean running;
    /**
     * One thread runs both the loop and typing sends, so OSC sends never overlap.
     */
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    /**
     * tick counts sends and is never reset; sessionStart 0 means no session yet, afkSince 0 means
     * not AFK, quickUntil is the wall-clock deadline of the quick message.
     */
    private volatile long tick, sessionStart, afkSince, quickUntil;
    private volatile String quick;
    /**
     * The typing state last queued, used only to skip repeated sends.
     */
    private boolean typing;

    private Core(Context app) {
        this.app = app;
        config = Config.load(app);
        exec.execute(this::loop);
    }

    // Sends every intervalSecs while running; checks again shortly while not.
    private void loop() {
        long wait = 250;
        if (running) {
            // The first running pass stamps the session start that the online-time module reads.
            if (sessionStart == 0) sessionStart = System.currentTimeMillis();
            send("/chatbox/input", Compose.compose(config, inputs()), true, config.notifySound);
            tick++;
            // The wait counts from after the send, and a changed interval applies on the next
            // pass, e.g. 2.5 s gives 2500 ms.
            wait = (long) (config.intervalSecs * 1000);
        } else {
            // Cleared so the next start begins a fresh session.
            sessionStart = 0;
        }
        exec.schedule(this::loop, wait, TimeUnit.MILLISECONDS);
    }

    /** What the modules read right now. */
    public Compose.Inputs inputs() {
        Compose.Inputs in = new Compose.Inputs();
        long now = System.currentTimeMillis();
        in.np = Media.now(app);
        in.lyric = in.np == null ? null : lyrics.now(in.np, config.lyricsOffsetMs);
        // A null receiver returns the sticky battery intent without registering anything.
        Intent b = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b != null) {
            int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scaled to a percent, e.g. level 45 of scale 50 gives 90; a missing level gives -1.
            in.battery = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            in.charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        in.tick = tick;
        // Before the first running pass, the session counts from now.
        in.sessionStart = sessionStart > 0 ? sessionStart : now;
        in.afkSince = afkSince;
        // Once the hold expires, no quick message is offered.
        in.quick = now < quickUntil ? quick : null;
        return in;
    }

    /** Hold a typed message for quickHoldSecs. */
    public void quick(String text) {
        quick = text;
        quickUntil = System.currentTimeMillis() + (long) (config.quickHoldSecs * 1000);
        // Sending a message turns the typing indicator off.
        typing(false);
    }

    /** The typing indicator while a quick message is typed. */
    public void typing(boolean on) {
        // Sends only when the indicator is enabled and its state actually changes.
        if (!config.typingIndicator || on == typing) return;
        typing = on;
        exec.execute(() -> send("/chatbox/typing", on));
    }

    public void afk(boolean on) { afkSince = on ? System.currentTimeMillis() : 0; }

    public boolean afk() { return afkSince > 0; }

    public void stop() {
        running = false;
        app.stopService(new Intent(app, ChatboxService.class));
    }

    private void send(String address, Object... args) {
        try {
            // A blank IP sends to this device over loopback.
            InetAddress to = config.ip.trim().isEmpty()
                    ? InetAddress.getLoopbackAddress() : InetAddress.getByName(config.ip.trim());
            // A new port per message, closed in finally even when send throws.
            OSCPortOut out = new OSCPortOut(to, config.port);
            try {
                out.send(new OSCMessage(address, Arrays.asList(args)));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Failures are only logged, so the loop keeps running.
            Log.w("bleach", "send failed: " + e);
        }
    }
}
