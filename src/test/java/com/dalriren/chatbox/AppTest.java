/*
 * Drives the app end to end under Robolectric through its own screen, finding controls by content
 * description with Start's helpers, while a loopback UDP socket receives and decodes the OSC
 * messages the app sends. open builds a fresh MainActivity for each test and points it at that
 * socket, and close stops the sending loop. press clicks a control, then lets Start.services start
 * or stop ChatboxService and advances the main looper, so a test can read results right after. The
 * tests cover start and stop, the quick message and AFK, now playing with live lyrics from a local
 * HTTP server, battery, saved settings, and the accent with the drawn views.
 */
package com.dalriren.chatbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializerAndParserBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs through the screen, as a user would, with a UDP socket as VRChat. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private Activity screen;
    /**
     * Bound to port 0, so the system picks a free loopback port; open types that port into the
     * Port field, so the app's messages arrive here.
     */
    private DatagramSocket vrchat;

    @Before
    public void open() throws Exception {
        // Resets the static Core.one before the screen is built, so no value left there by an
        // earlier test is carried into this one.
        Core.one = null;
        app = RuntimeEnvironment.getApplication();
        vrchat = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // With a 5 s receive timeout, next() ends in SocketTimeoutException instead of blocking
        // forever when nothing arrives.
        vrchat.setSoTimeout(5000);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        type("Port", String.valueOf(vrchat.getLocalPort()));
        // A 0.2 s interval keeps the gap between sends short, so until() can wait through many
        // sends in a few seconds.
        type("Interval (s)", "0.2");
    }

    @After
    public void close() {
        // Clears the running flag even for tests that never pressed Start.
        Core.get(app).running = false;
        vrchat.close();
    }

    private View view(String desc) { return Start.find(screen.getWindow().getDecorView(), desc); }

    private void type(String desc, String text) { Start.type(screen, desc, text); }

    /**
     * A click may only ask for ChatboxService to start or stop, so Start.services must build or
     * destroy it here; the 300 ms idle then runs whatever the click posted to the main looper.
     */
    private void press(String desc) {
        view(desc).performClick();
        Start.services(app);
        idle(300);
    }

    /** The text the next send carries. */
    private String text() { return Compose.compose(Core.get(app).config, Core.get(app).inputs()); }

    /**
     * The main looper runs on Robolectric's virtual clock: idleFor runs every task due within ms
     * without waiting in real time.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The arguments of the next message to this address. */
    private List<Object> next(String address) throws Exception {
        // The buffer is reused for each packet, and each packet is parsed only up to its received
        // length.
        byte[] b = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            vrchat.receive(p);
            // Each datagram is decoded as one OSC message; messages to other addresses, such as
            // /chatbox/typing while /chatbox/input is awaited, are dropped, so the loop ends only
            // on a match or the socket's timeout.
            OSCMessage m = (OSCMessage) new OSCSerializerAndParserBuilder().buildParser()
                    .convert(ByteBuffer.wrap(b, 0, p.getLength()));
            if (m.getAddress().equals(address)) return m.getArguments();
        }
    }

    /** The first chatbox text, of the next few, that matches. */
    private String until(Predicate<String> ok) throws Exception {
        // At most 40 chatbox sends are read; at a 0.2 s interval that is about 8 seconds of sends
        // before the assertion fails.
        for (int i = 0; i < 40; i++) {
            String t = (String) next("/chatbox/input").get(0);
            if (ok.test(t)) return t;
        }
        throw new AssertionError("no matching text");
    }

    private <T extends View> T find(Class<T> type) {
        // Class.cast passes a null through, so this returns null when no view of the type exists.
        return type.cast(Start.find(screen.getWindow().getDecorView(), type::isInstance));
    }

    @Test
    public void startSendsTheStatusUntilStop() throws Exception {
        press("Start");
        assertTrue(Core.get(app).running);
        // The first send is expected to begin with the default status line and to carry true and
        // false as its second and third arguments.
        List<Object> m = next("/chatbox/input");
        assertTrue((String) m.get(0), ((String) m.get(0)).startsWith("Hey there!\n"));
        assertEquals(true, m.get(1));
        assertEquals(false, m.get(2));
        press("Stop");
        assertFalse(Core.get(app).running);
        // The 500 ms wait lets a send already in flight arrive; after that, the drain loop can end
        // only in a 300 ms silence, so any send still coming after Stop keeps it reading.
        Thread.sleep(500);
        vrchat.setSoTimeout(300);
        try {
            while (true) next("/chatbox/input");
        } catch (SocketTimeoutException stopped) { /* nothing more is sent */ }
    }

    @Test
    public void quickMessageShowsTypingThenHoldsThenAfk() throws Exception {
        // The 1 s hold is set before the message, so the quick message gives way to the AFK line
        // soon after it is sent.
        type("Quick message hold (s)", "1");
        type("Quick message", "brb");
        // Typing the message is expected to send /chatbox/typing true at once, before Start is
        // pressed, and sending it to send false.
        assertEquals(List.of(true), next("/chatbox/typing"));
        press("Send quick message");
        assertEquals(List.of(false), next("/chatbox/typing"));
        press("AFK");
        press("Start");
        assertEquals("brb", until(t -> true));
        // AFK was pressed moments earlier, so the AFK line is expected to read 0 minutes.
        assertTrue(until(t -> !t.equals("brb")).startsWith("AFK for 0m\n"));
    }

    @Test
    public void nowPlayingAndLiveLyricsFollowTheSong() throws Exception {
        HttpServer lrclib = LyricsMediaTest.lrclib(q -> q.equals("artist_name=Bleach&track_name=Sample+Song&duration=30")
                ? "{\"syncedLyrics\":\"[00:00.00] first line\\n[00:05.00] second line\"}" : null);
        try {
            // First comes a song the server does not know, so the fetch returns "" and parses to
            // no lines, and the Karaoke view should settle on its no-lyrics message.
            MediaController none = Start.player(app, "Nobody", "Unknown", 30_000);
            Ui.Karaoke k = find(Ui.Karaoke.class);
            // Each turn sleeps in real time so the background "lyrics" thread can finish, and
            // idles the looper so the view can update.
            for (int i = 0; i < 50 && !k.message.startsWith("No synced"); i++) { Thread.sleep(100); idle(100); }
            assertEquals("No synced lyrics for this song", k.message);
            assertFalse(text().contains("♪"));

            // Pausing the first session lets Media.now return the newly added playing one, since
            // it prefers any playing session to a paused one.
            shadowOf(none).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
            Start.player(app, "Bleach", "Sample Song", 30_000);
            press("Start");
            // The song line and the progress ending in the 0:30 length are expected in the same
            // text as the first lyric.
            String t = until(s -> s.contains("♪ first line"));
            assertTrue(t, t.contains("\n♫ Sample Song · Bleach\n"));
            assertTrue(t, t.contains("/0:30\n"));
            idle(300);
            // Both parsed lines are expected in the view, with the current index 0 near the song's
            // start.
            assertEquals(2, k.lines.size());
            assertEquals(0, k.idx);
            // A 5000 ms offset moves the lookup position to at least 5 s, where the second line's
            // stamp 00:05.00 begins, so Lyrics.at returns it without waiting.
            type("Lyrics offset (ms)", "5000");
            until(s -> s.contains("♪ second line"));
        } finally {
            lrclib.stop(0);
            // lrclib set this property; left set, later fetches in the same JVM would still go to
            // the stopped server.
            System.clearProperty("lyrics.api");
        }
    }

    @Test
    public void batteryModuleShowsLevelAndCharging() {
        // Level 40 on a scale of 50 is 80%, and AC power is expected to add the charge sign to the
        // battery line.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        view("Quest battery").performClick();
        // The battery line is expected as the last line of the text once its control is clicked.
        assertTrue(text().endsWith("\nQuest 80% ⚡"));
    }

    @Test
    public void settingsAreSavedAndABadNumberKeepsTheLastGood() {
        // Each value is expected to be saved as it is typed: the empty Port and the non-number
        // Interval are rejected, leaving 12345 and 0.2 in the stored config.
        type("IP", "localhost");
        view("24-hour clock").performClick();
        view("Move up Now playing").performClick();
        type("Port", "12345");
        type("Port", "");
        type("Interval (s)", "x");
        Config c = Config.load(app);
        assertEquals("localhost", c.ip);
        assertTrue(c.clock24h);
        assertEquals(12345, c.port);
        assertEquals(0.2f, c.intervalSecs, 0f);
        // After one click of Move up, the song module is expected at index 1 of the order.
        assertEquals(Config.Module.SONG, c.order.get(1));
    }

    /** The view as the screen draws it. */
    private static Bitmap drawn(View v) {
        // Draws the view into a bitmap of its laid-out size, so pixels can be checked without
        // Robolectric drawing any frames.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accentComesFromTheSwatchOrTheArt() {
        View toggle = view("Accent from album art");
        // The flag is cleared first so the test can see that choosing a swatch makes the toggle
        // redraw.
        shadowOf(toggle).clearWasInvalidated();
        view("Accent 3").performClick();
        // "Accent 3" is index 2 of Config.ACCENTS; the choice is expected in Ui.accent at once and
        // in the saved config.
        assertEquals(Config.ACCENTS[2], Ui.accent);
        assertTrue(shadowOf(toggle).wasInvalidated()); // toggles draw their track in the accent
        assertEquals(2, Config.load(app).accent);
        MediaController c = Start.player(app, "Bleach", "Red", 30_000);
        // An all-red 8x8 album art: with the art toggle on, the accent is expected to be
        // Ui.artAccent of it, which differs from swatch 3.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        shadowOf(c).setMetadata(new MediaMetadata.Builder(c.getMetadata())
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, red).build());
        toggle.performClick();
        idle(300);
        assertEquals(Ui.artAccent(red), Ui.accent);
        assertNotEquals(Config.ACCENTS[2], Ui.accent);

        // the art, the bottle's cap and label and the progress fill are drawn opaque
        View art = find(Ui.Art.class);
        // The centre pixel of the art view is expected to be the red of the art itself.
        assertEquals(Color.RED, drawn(art).getPixel(art.getWidth() / 2, art.getHeight() / 2));
        View bottle = find(Ui.Bottle.class);
        // Recomputes the bottle's box as the test expects Ui.Bottle to place it: height up to 94%
        // of the view, width 0.72 of height, centred, so the two probes land at fixed fractions of
        // that box.
        float bh = Math.min(bottle.getHeight() * 0.94f, bottle.getWidth() / 0.72f), bw = bh * 0.72f;
        float left = (bottle.getWidth() - bw) / 2f, top = (bottle.getHeight() - bh) / 2f;
        Bitmap b = drawn(bottle);
        assertEquals(255, Color.alpha(b.getPixel((int) (left + bw * 0.41f), (int) (top + bh * 0.06f))));
        assertEquals(255, Color.alpha(b.getPixel((int) (left + bw * 0.2f), (int) (top + bh * 0.71f))));
        View progress = find(Ui.Progress.class);
        int h = progress.getHeight();
        // The probe sits half the bar's height in from its left end, inside the start of the fill.
        assertEquals(255, Color.alpha(drawn(progress).getPixel(h / 2, h / 2)));
    }
}
