/*
 * Runs the whole app under Robolectric as a program, doing the host's part only: main runs this
 * class's one test through JUnitCore and exits 0 on success, 1 otherwise. run optionally adds a
 * playing session and a sticky battery broadcast from system properties, builds MainActivity,
 * types the address and presses Start when one is given, then keeps time and services moving for
 * the given seconds before saving a PNG of the page. The static helpers services, player, type and
 * find are shared with AppTest and LyricsMediaTest.
 */
package com.dalriren.chatbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would, doing the host's part only.
 * Options (system properties): seconds, ip, port, artist, title, length (s), battery, charging, png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-hdpi")
public class Start {

    public static void main(String[] args) {
        // Failures are printed as stack traces and set the exit code, so a script can check the
        // result.
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A song is added only when a title is given; length is in seconds, 200 by default, and is
        // passed on in ms.
        String title = System.getProperty("title");
        if (title != null) player(app, System.getProperty("artist", ""), title,
                Long.parseLong(System.getProperty("length", "200")) * 1000);
        // The level is given on a scale of 100, so the battery property is a percent;
        // charging=true reports USB power, and anything else reports 0, not plugged.
        if (System.getProperty("battery") != null) {
            // The device: a sticky battery broadcast.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("battery")))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED,
                            Boolean.getBoolean("charging") ? BatteryManager.BATTERY_PLUGGED_USB : 0));
        }
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user's hands: type the address and press Start.
        if (System.getProperty("ip") != null) type(a, "IP", System.getProperty("ip"));
        if (System.getProperty("port") != null) type(a, "Port", System.getProperty("port"));
        // Start is pressed only when an IP or port was given; otherwise the screen runs without
        // being started.
        if (System.getProperty("ip") != null || System.getProperty("port") != null) find(a.getWindow().getDecorView(), "Start").performClick();

        // Each turn sleeps 100 ms of real time and idles 100 ms of looper time, so real threads
        // and main-looper work move together, and services picks up any start or stop the app
        // asked for.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("seconds", "10")) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            services(app);
        }
        screenshot(a, System.getProperty("png", "target/screen.png"));
    }

    /**
     * The one service that services() built; it is static so a later stop request can destroy the
     * service started on an earlier call.
     */
    private static ServiceController<ChatboxService> service;

    /** Android's part: start and stop the services that the app asks for. */
    static void services(Application app) {
        // Robolectric records start and stop requests without running them; each call takes the
        // next recorded start and builds and starts a ChatboxService with its intent, then takes
        // the next stop and destroys the held service, if any.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service = Robolectric.buildService(ChatboxService.class, started).create().startCommand(0, 1);
        if (shadowOf(app).getNextStoppedService() != null && service != null) { service.destroy(); service = null; }
    }

    /** The music player: a session playing the song from its start. */
    static MediaController player(Application app, String artist, String title, long ms) {
        // The controller gets artist, title and duration in ms and is set playing from 0 at speed
        // 1, stamped now; adding it to the shadow session manager puts it in the list
        // Media.sessions returns.
        MediaController c = new MediaSession(app, "player").getController();
        shadowOf(c).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, ms).build());
        shadowOf(c).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f, SystemClock.elapsedRealtime()).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(c);
        return c;
    }

    static void type(Activity a, String field, String text) {
        ((EditText) find(a.getWindow().getDecorView(), field)).setText(text);
    }

    /** The view whose content description is exactly this. */
    static View find(View v, String desc) {
        // String.valueOf turns a missing description into "null" rather than throwing, and the
        // match must be exact.
        return find(v, x -> desc.contentEquals(String.valueOf(x.getContentDescription())));
    }

    /** The first view, depth first, that matches. */
    static View find(View v, Predicate<View> ok) {
        // The view itself is tested before its children, so a matching group is returned ahead of
        // anything inside it; null when nothing matches.
        if (ok.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), ok);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The whole scrolling page, top to bottom, as a PNG. */
    static void screenshot(Activity a, String path) throws Exception {
        // The view two levels below the content root is drawn at its full laid-out size, not only
        // the part the window shows.
        View page = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        page = ((ViewGroup) page).getChildAt(0);
        Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Robolectric draws no frames: draw some, as the screen would have, so eased views settle.
        for (int i = 0; i < 60; i++) {
            // Each of the 60 passes clears to Ui.BG first, so the earlier passes don't show
            // through the final one.
            c.drawColor(Ui.BG);
            page.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path);
    }
}
