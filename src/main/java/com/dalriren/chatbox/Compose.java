/*
 * Turns the current Config and a snapshot of live inputs into one chatbox message. compose walks
 * Config.order and asks moduleLines for each enabled module's lines; STATUS is also pulled in
 * while AFK. The list then goes to fit, which trims it to MAX_LINES lines and MAX_LEN chars. A
 * quick message short-circuits this to an optional header plus that message. The static helpers
 * format durations, timestamps, progress bars, countdowns and styled text for the modules.
 */
package com.dalriren.chatbox;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds chatbox text from the module list and config.
 */
public final class Compose {
    private Compose() {}

    public static final int MAX_LEN = 144;
    public static final int MAX_LINES = 9;

    /** Inputs right now. */
    public static final class Inputs {
        public Media.Now np;
        public Lyrics.Now lyric;
        public int battery = -1;
        public boolean charging;
        public long tick;
        public long sessionStart;
        public long afkSince;
        public String quick;
    }

    // ---- small formatters ---------------------------------------------

    public static String fmtDur(long ms) {
        // Truncates to whole minutes: 3725000 ms is 3725 s, giving "1h 2m"; anything under a
        // minute prints "0m".
        long s = ms / 1000, h = s / 3600, m = (s / 60) % 60;
        return h > 0 ? (h + "h " + m + "m") : (m + "m");
    }

    public static String mmss(long ms) {
        // Negative positions clamp to 0:00; 125000 ms gives "2:05".
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Codepoint-aware clip to at most max code points. */
    static String clip(String s, int max) {
        if (s.codePointCount(0, s.length()) <= max) return s;
        // Keeps max-1 code points and adds the ellipsis, so a 50-code-point line clipped to 44
        // becomes 43 plus "…", which is 44.
        int end = s.offsetByCodePoints(0, max - 1);
        return s.substring(0, end) + "…";
    }

    public static String progressBar(float frac, int width) {
        float f = Math.max(0f, Math.min(1f, frac));
        // The knob sits at index filled, and every cell before it is filled track. With width 10
        // and frac 0.5, round(4.5) gives 5 filled cells, the knob at index 5 and four empty cells.
        // Because f is clamped, the knob always lands inside the bar.
        int filled = Math.round(f * (width - 1));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < width; i++) {
            sb.append(i < filled ? '━' : (i == filled ? '●' : '─'));
        }
        return sb.toString();
    }

    // ---- text styling --------------------------------------------------

    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢ";

    private static int smallCap(int cp) {
        int c = Character.toLowerCase(cp);
        // Letters are lowercased and looked up by code-point position in SMALL; anything outside
        // a–z passes through unchanged.
        return (c < 'a' || c > 'z') ? cp : SMALL.codePointAt(SMALL.offsetByCodePoints(0, c - 'a'));
    }

    /** Convert text per the chosen style. */
    public static String stylize(String s, Config.TextFx fx) {
        if (fx == Config.TextFx.NORMAL) return s;
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(cp -> {
            // FULLWIDTH shifts printable ASCII by 0xFEE0 and maps space to U+3000. BOLD shifts
            // only A–Z, a–z and 0–9 by fixed offsets and leaves everything else as is.
            switch (fx) {
                case SMALL_CAPS: b.appendCodePoint(smallCap(cp)); break;
                case FULLWIDTH:
                    if (cp == ' ') b.appendCodePoint(0x3000);
                    else if (cp >= 0x21 && cp <= 0x7E) b.appendCodePoint(cp + 0xFEE0);
                    else b.appendCodePoint(cp);
                    break;
                default: // BOLD
                    if (cp >= 'A' && cp <= 'Z') b.appendCodePoint(cp + 0x1D3BF);
                    else if (cp >= 'a' && cp <= 'z') b.appendCodePoint(cp + 0x1D3B9);
                    else if (cp >= '0' && cp <= '9') b.appendCodePoint(cp + 0x1D79E);
                    else b.appendCodePoint(cp);
            }
        });
        return b.toString();
    }

    /** Human countdown for a yyyy-MM-dd or yyyy-MM-dd HH:mm target. */
    private static String countdown(String label, String iso) {
        LocalDateTime target;
        try {
            String t = iso.trim();
            // Longer than ten characters means a time part is present; otherwise the date counts
            // from midnight. A parse failure returns null, and the countdown module then adds no
            // line.
            target = t.length() > 10
                    ? LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : LocalDate.parse(t).atStartOfDay();
        } catch (Exception e) { return null; }
        long secs = Duration.between(LocalDateTime.now(), target).getSeconds();
        String name = label.trim().isEmpty() ? "Countdown" : label.trim();
        if (secs <= 0) return name + " is here!";
        // Two days and three hours ahead reads "<name> in 2d 3h"; below a day it switches to hours
        // and minutes, such as "in 5h 12m".
        long d = secs / 86400, h = (secs / 3600) % 24, m = (secs / 60) % 60;
        return d > 0 ? (name + " in " + d + "d " + h + "h") : (name + " in " + h + "h " + m + "m");
    }

    // ---- module body (lines) ------------------------------------------

    public static List<String> moduleLines(Config.Module module, Config c, Inputs in) {
        List<String> out = new ArrayList<>();
        // Paused players are dropped unless showPaused is on, so SONG and PROGRESS vanish on pause
        // by default. LYRICS reads in.np itself and needs active playback either way.
        Media.Now np = (in.np != null && (in.np.playing || c.showPaused)) ? in.np : null;
        switch (module) {
            case HEADER:
                if (!c.title.trim().isEmpty()) out.add(stylize(c.title.trim(), c.textFx));
                break;

            case STATUS:
                if (in.afkSince > 0) {
                    // While AFK the status module becomes the idle timer.
                    out.add("AFK for " + fmtDur(System.currentTimeMillis() - in.afkSince));
                } else {
                    List<String> msgs = new ArrayList<>();
                    for (String m : c.messages) if (!m.trim().isEmpty()) msgs.add(m);
                    if (!msgs.isEmpty()) {
                        // Rotation advances once per rotateEvery ticks, counting only non-blank
                        // messages. With rotateEvery 3, two messages and tick 7: 7/3 = 2 and 2 % 2
                        // = 0, which picks the first message. Values of zero or below act as 1.
                        int idx = (int) ((in.tick / Math.max(1, c.rotateEvery)) % msgs.size());
                        out.add(stylize(msgs.get(idx), c.textFx));
                    }
                }
                break;

            case SONG:
                if (np != null) {
                    String line = np.artist.trim().isEmpty() ? np.title : np.title + " · " + np.artist;
                    out.add((np.playing ? "♫ " : "❚❚ ") + clip(line, 44));
                }
                break;

            case PROGRESS:
                // A zero duration is skipped, so the bar fraction never divides by zero.
                if (np != null && np.duration > 0) {
                    long pos = np.position();
                    out.add(progressBar((float) pos / np.duration, 10) + " " + mmss(pos) + "/" + mmss(np.duration));
                }
                break;

            case LYRICS:
                if (in.np != null && in.np.playing && in.lyric != null) {
                    out.add(in.lyric.line.trim().isEmpty() ? "♪ ♪ ♪" : "♪ " + clip(in.lyric.line.trim(), 70));
                    if (c.lyricsNext && in.lyric.next != null && !in.lyric.next.trim().isEmpty()) {
                        out.add(clip(in.lyric.next.trim(), 70));
                    }
                }
                break;

            case TIME: {
                LocalDateTime now = LocalDateTime.now();
                List<String> parts = new ArrayList<>();
                parts.add(now.format(DateTimeFormatter.ofPattern(c.clock24h ? "HH:mm" : "h:mm a", Locale.US)));
                if (c.showDate) parts.add(now.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)));
                if (c.showUptime) parts.add("online " + fmtDur(System.currentTimeMillis() - in.sessionStart));
                out.add(String.join(" · ", parts));
                break;
            }

            case BATTERY:
                if (in.battery >= 0) {
                    // The charging marker is only added while the toggle is on.
                    String b = "Quest " + in.battery + "%";
                    if (in.charging && c.batteryCharging) b += " ⚡";
                    out.add(b);
                }
                break;

            case COUNTDOWN: {
                String cd = countdown(c.countdownLabel, c.countdownDate);
                if (cd != null) out.add(cd);
                break;
            }
        }
        return out;
    }

    /** Compose the full message for the current config + inputs. */
    public static String compose(Config c, Inputs in) {
        List<String> lines = new ArrayList<>();
        if (in.quick != null) {
            // Quick message overrides rotation/AFK; optionally keep header.
            if (c.showHeader) lines.addAll(moduleLines(Config.Module.HEADER, c, in));
            lines.add(stylize(in.quick, c.textFx));
            return fit(lines);
        }
        for (Config.Module module : c.order) {
            // STATUS is included while AFK even when disabled, because it carries the AFK timer.
            if (c.enabled(module) || (module == Config.Module.STATUS && in.afkSince > 0)) {
                lines.addAll(moduleLines(module, c, in));
            }
        }
        return fit(lines);
    }

    /** Enforce the 144-char / 9-line limits by dropping trailing lines. */
    static String fit(List<String> lines) {
        while (lines.size() > MAX_LINES) lines.remove(lines.size() - 1);
        String s = String.join("\n", lines);
        // Whole lines are dropped, last first, and at least one is kept; length here counts UTF-16
        // chars, not code points.
        while (s.length() > MAX_LEN && lines.size() > 1) {
            lines.remove(lines.size() - 1);
            s = String.join("\n", lines);
        }
        // A single line that is still too long is cut to 143 chars plus the ellipsis, or to 142
        // when the cut would split a surrogate pair.
        if (s.length() > MAX_LEN) s = s.substring(0, Character.isHighSurrogate(s.charAt(MAX_LEN - 2)) ? MAX_LEN - 2 : MAX_LEN - 1) + "…";
        return s;
    }
}
