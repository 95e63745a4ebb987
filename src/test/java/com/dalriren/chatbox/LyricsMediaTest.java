/*
 * Tests Lyrics and Media directly: LRC parsing, finding the line at a position, fetching from a
 * lyrics service, and choosing the media session. lrclib starts a local HttpServer and points the
 * lyrics.api property at it so Lyrics.fetch reaches it; AppTest uses it too, and every caller must
 * stop the server and clear the property. The media test adds sessions through Start.player and
 * advances the main looper's virtual clock to move the playing position.
 */
package com.dalriren.chatbox;

import android.app.Application;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LRC parsing and timing, the lyrics service's answers, and which player is read and where it is. */
@RunWith(RobolectricTestRunner.class)
public class LyricsMediaTest {

    @Test
    public void lrcIsParsedInTimeOrder() {
        // "[ar:Band]" has no digit stamp and "no stamp" none at all, so both are skipped; the two
        // stamps before "chorus" give two lines, "\r\n" is split like "\n", and "[00:20.00]" alone
        // gives an empty line at 20000.
        List<Lyrics.Line> l = Lyrics.parse("[ar:Band]\n[00:10.50][01:00.00] chorus\r\n[00:02.25] verse\n[00:20.00]\nno stamp");
        assertEquals(4, l.size());
        assertEquals(2250, l.get(0).time);
        assertEquals("verse", l.get(0).text);
        assertEquals(10500, l.get(1).time);
        assertEquals("chorus", l.get(1).text);
        assertEquals("", l.get(2).text);
        assertEquals(60000, l.get(3).time);
        // Splitting "" gives one empty row with no stamp, so no lines.
        assertTrue(Lyrics.parse("").isEmpty());
    }

    @Test
    public void theLineAtAPositionAndItsSweep() {
        List<Lyrics.Line> l = List.of(new Lyrics.Line(1000, "a"), new Lyrics.Line(3000, "b"));
        // 999 comes before the first stamp at 1000, so there is no current line (index -1) and "a"
        // is next.
        Lyrics.Now before = Lyrics.at(l, 999, 5000);
        assertEquals("", before.line);
        assertEquals("a", before.next);
        assertEquals(-1, before.idx);
        Lyrics.Now mid = Lyrics.at(l, 2500, 5000);
        assertEquals("a", mid.line);
        assertEquals("b", mid.next);
        // At 2500, between 1000 and 3000, the sweep is 1500 / 2000 = 0.75.
        assertEquals(0.75f, mid.frac, 1e-6);
        Lyrics.Now last = Lyrics.at(l, 4000, 5000);
        assertEquals(1, last.idx);
        assertNull(last.next);
        // After the last stamp, the song's end stands for the next stamp: (4000 - 3000) / (5000 -
        // 3000) = 0.5.
        assertEquals(0.5f, last.frac, 1e-6);
    }

    /** A lyrics service on this machine, answering each raw query with a body or 404 for null; lyrics.api names it. */
    static HttpServer lrclib(Function<String, String> answer) throws IOException {
        // Port 0 lets the system choose a free port, which is then read back for the property.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/api/get", e -> {
            String body = answer.apply(e.getRequestURI().getRawQuery());
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null answer becomes a 404 with no body (length -1); fetch returns "" for any
            // status other than 200.
            e.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        s.start();
        // fetch reads lyrics.api on each call, so from here on every fetch in this JVM goes to
        // this server until the property is cleared.
        System.setProperty("lyrics.api", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    @Test
    public void theServiceAnswersLyricsNoneOrNotFound() throws Exception {
        // "Missing" gets a 404, "Synced" gets stamped text, and any other track gets a null
        // syncedLyrics, which fetch also turns into "".
        HttpServer s = lrclib(q -> q.contains("track_name=Missing") ? null
                : q.contains("track_name=Synced") ? "{\"syncedLyrics\":\"[00:01.00] hi\"}" : "{\"syncedLyrics\":null}");
        try {
            assertEquals("[00:01.00] hi", Lyrics.fetch("Band", "Synced", 200_000));
            assertEquals("", Lyrics.fetch("Band", "Plain", 200_000));
            assertEquals("", Lyrics.fetch("Band", "Missing", 200_000));
        } finally {
            s.stop(0);
            System.clearProperty("lyrics.api");
        }
    }

    @Test
    public void playingBeatsPausedAndPositionMovesOnlyWhilePlaying() {
        Application app = RuntimeEnvironment.getApplication();
        // With no session added, no playing or paused state is found, so now() returns null.
        assertNull(Media.now(app));
        MediaController paused = Start.player(app, "Band", "Paused", 60_000);
        shadowOf(paused).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 5_000, 1f, SystemClock.elapsedRealtime()).build());
        assertEquals("Paused", Media.now(app).title);
        assertFalse(Media.now(app).playing);
        MediaController playing = Start.player(app, "Band", "Playing", 60_000);
        // Playing at 58 s at double speed: after 500 ms, position() is 58000 + 500 × 2 = 59000;
        // after 5 s more it would be 69000, but it is held at the 60000 duration.
        shadowOf(playing).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 58_000, 2f, SystemClock.elapsedRealtime()).build());
        Media.Now now = Media.now(app);
        assertEquals("Playing", now.title);
        assertEquals("Band", now.artist);
        assertEquals(60_000, now.duration);
        // No album art or art bitmap was set, so art is null.
        assertNull(now.art);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(59_000, now.position());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));
        assertEquals(60_000, now.position());
        // A stopped session is neither playing nor paused, so the paused one is chosen, and a
        // paused position does not advance from 5000.
        shadowOf(playing).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1f).build());
        Media.Now p = Media.now(app);
        assertEquals("Paused", p.title);
        assertEquals(5_000, p.position());
    }
}
