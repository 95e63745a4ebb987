/*
 * Checks Compose's text rules and Config's save and load, under Robolectric so MediaMetadata,
 * PlaybackState and app storage work. Each test fills a Config and Compose.Inputs by hand, then
 * reads lines from Compose.moduleLines or the whole text from Compose.compose. song() builds a
 * Media.Now from real metadata and playback state, for the song, progress and lyrics lines.
 */
package com.dalriren.chatbox;

import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** The text's rules: module lines, styles, rotation, quick and AFK, limits; and the saved config. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    /**
     * The state is stamped with the current elapsedRealtime, so position() returns posMs until the
     * virtual clock advances.
     */
    static Media.Now song(boolean playing, long posMs, long durMs) {
        return new Media.Now(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs).build(),
                new PlaybackState.Builder().setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        posMs, 1f, SystemClock.elapsedRealtime()).build());
    }

    private static List<String> lines(Config.Module m, Config c, Compose.Inputs in) {
        return Compose.moduleLines(m, c, in);
    }

    @Test
    public void durationsAndClipping() {
        // 3,900,000 ms is 65 minutes, so 1h 5m; 179,000 ms is 2m 59s, and the expected 2m shows
        // the seconds dropped, not rounded.
        assertEquals("1h 5m", Compose.fmtDur(3_900_000));
        assertEquals("2m", Compose.fmtDur(179_000));
        assertEquals("3:05", Compose.mmss(185_000));
        // Clipping to 4 keeps 3 characters plus the ellipsis, 4 in all; a string that already fits
        // is returned unchanged.
        assertEquals("abc…", Compose.clip("abcdefg", 4));
        assertEquals("abc", Compose.clip("abc", 4));
    }

    @Test
    public void stylesConvertLettersAndDigits() {
        // Lowercase letters are expected in small caps; X, Y and Z take the same forms as x, y and
        // z, while the space and digits stay as they are.
        String small = Compose.stylize("abcdefghijklmnopqrstuvwxyzXYZ 09", Config.TextFx.SMALL_CAPS);
        assertEquals("ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢxʏᴢ 09", small);
        // Full width is expected to turn the space into U+3000 and the '!' into its wide form as
        // well as letters and digits.
        assertEquals("Ａｚ０９\u3000！", Compose.stylize("Az09 !", Config.TextFx.FULLWIDTH));
        // Bold turns each letter and digit into a surrogate pair and leaves the space and '-' as
        // they are.
        assertEquals("\uD835\uDC00\uD835\uDC33\uD835\uDFCE\uD835\uDFD7 -", Compose.stylize("Az09 -", Config.TextFx.BOLD));
    }

    @Test
    public void songProgressAndLyricsLines() {
        Config c = new Config();
        Compose.Inputs in = new Compose.Inputs();
        // 65 s into a 130 s song is halfway, so the expected bar has five filled cells, the knob,
        // four empty cells, then 1:05/2:10.
        in.np = song(true, 65_000, 130_000);
        in.lyric = new Lyrics.Now("la la", "next one", 0, 0f);
        assertEquals(List.of("♫ Song · Band"), lines(Config.Module.SONG, c, in));
        assertEquals(List.of("━━━━━●──── 1:05/2:10"), lines(Config.Module.PROGRESS, c, in));
        assertEquals(List.of("♪ la la"), lines(Config.Module.LYRICS, c, in));
        c.lyricsNext = true;
        assertEquals(List.of("♪ la la", "next one"), lines(Config.Module.LYRICS, c, in));
        // An empty line with index -1 is what Lyrics.at gives before the first stamp; the lyrics
        // module is then expected to show a placeholder.
        in.lyric = new Lyrics.Now("", "next one", -1, 0f);
        assertEquals("♪ ♪ ♪", lines(Config.Module.LYRICS, c, in).get(0));

        // A paused song hides the song and lyrics lines, unless showPaused is set, which gives the
        // song line the pause sign.
        in.np = song(false, 65_000, 130_000);
        assertTrue(lines(Config.Module.SONG, c, in).isEmpty());
        assertTrue(lines(Config.Module.LYRICS, c, in).isEmpty());
        c.showPaused = true;
        assertEquals(List.of("❚❚ Song · Band"), lines(Config.Module.SONG, c, in));
    }

    @Test
    public void timeBatteryAndCountdownLines() {
        Config c = new Config();
        Compose.Inputs in = new Compose.Inputs();
        // The session began 65 minutes ago, so uptime is expected to read 1h 5m.
        in.sessionStart = System.currentTimeMillis() - 3_900_000;
        assertTrue(lines(Config.Module.TIME, c, in).get(0).matches("\\d{1,2}:\\d\\d [AP]M"));
        c.clock24h = true;
        c.showDate = true;
        c.showUptime = true;
        assertTrue(lines(Config.Module.TIME, c, in).get(0).matches("\\d\\d:\\d\\d · \\w{3} \\d{1,2} \\w{3} · online 1h 5m"));

        // With no battery level set, no battery line is expected.
        assertTrue(lines(Config.Module.BATTERY, c, in).isEmpty());
        in.battery = 55;
        in.charging = true;
        assertEquals(List.of("Quest 55% ⚡"), lines(Config.Module.BATTERY, c, in));
        c.batteryCharging = false;
        assertEquals(List.of("Quest 55%"), lines(Config.Module.BATTERY, c, in));

        // With an empty label the line is expected to read "Countdown"; a date three days ahead
        // may show 2d or 3d, with hours, depending on the time of day.
        c.countdownLabel = "";
        c.countdownDate = LocalDate.now().plusDays(3).toString();
        assertTrue(lines(Config.Module.COUNTDOWN, c, in).get(0).matches("Countdown in [23]d \\d+h"));
        // A past date with a time is expected to show the arrival text; an unparsable date gives
        // no line at all.
        c.countdownDate = LocalDate.now().minusDays(1) + " 10:00";
        assertEquals(List.of("Countdown is here!"), lines(Config.Module.COUNTDOWN, c, in));
        c.countdownDate = "soon";
        assertTrue(lines(Config.Module.COUNTDOWN, c, in).isEmpty());
    }

    @Test
    public void statusRotatesAndGivesWayToAfkAndQuick() {
        Config c = new Config();
        c.order = Arrays.asList(Config.Module.HEADER, Config.Module.STATUS);
        c.showHeader = true;
        c.title = "Me";
        c.rotateEvery = 2;
        Compose.Inputs in = new Compose.Inputs();
        // The expected line is the default status chosen by tick 5 when the status changes every 2
        // ticks.
        in.tick = 5;
        assertEquals("Me\nCome say hi", Compose.compose(c, in)); // 5 / 2 = 2
        c.showStatus = false;
        // AFK is expected to fill the status line even with the status off, and a quick message to
        // replace AFK; the header stays until it is turned off.
        in.afkSince = System.currentTimeMillis() - 120_000;
        assertEquals("Me\nAFK for 2m", Compose.compose(c, in));
        in.quick = "brb";
        assertEquals("Me\nbrb", Compose.compose(c, in));
        c.showHeader = false;
        assertEquals("brb", Compose.compose(c, in));
    }

    @Test
    public void textKeepsTheChatboxLimits() {
        Config c = new Config();
        c.order = Collections.singletonList(Config.Module.STATUS);
        // A 200-character status must come out at 144 characters, the limit, ending in the
        // ellipsis.
        c.messages = Collections.singletonList("x".repeat(200));
        String one = Compose.compose(c, new Compose.Inputs());
        assertEquals(144, one.length());
        assertTrue(one.endsWith("x…"));
        assertEquals("a\nb", Compose.fit(new ArrayList<>(List.of("a", "b"))));
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 12; i++) many.add("line " + i + " " + "y".repeat(i < 8 ? 3 : 60));
        String fitted = Compose.fit(many);
        assertEquals(8, fitted.split("\n").length); // the 9th would pass 144 chars
    }

    @Test
    public void configSurvivesSaveAndLoad() {
        Config c = new Config();
        c.ip = "localhost";
        c.clock24h = true;
        c.textFx = Config.TextFx.BOLD;
        c.messages = List.of("one");
        // The loaded order is expected to hold every module: the two saved ones first, the rest in
        // their usual order after them, starting with STATUS.
        c.order = List.of(Config.Module.BATTERY, Config.Module.HEADER);
        c.setEnabled(Config.Module.COUNTDOWN, true);
        c.intervalSecs = 3.5f;
        c.save(RuntimeEnvironment.getApplication());
        Config l = Config.load(RuntimeEnvironment.getApplication());
        assertEquals("localhost", l.ip);
        assertTrue(l.clock24h);
        assertEquals(Config.TextFx.BOLD, l.textFx);
        assertEquals(List.of("one"), l.messages);
        assertEquals(Config.Module.values().length, l.order.size());
        assertEquals(List.of(Config.Module.BATTERY, Config.Module.HEADER, Config.Module.STATUS), l.order.subList(0, 3));
        assertTrue(l.enabled(Config.Module.COUNTDOWN));
        assertEquals(3.5f, l.intervalSecs, 0f);
    }
}
