package com.dalriren.chatbox;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Synced lyrics of the playing song, from an LRCLIB-style API. */
public final class Lyrics {

    /** One timed line. */
    public static final class Line {
        public final long time; // ms
        public final String text;
        public Line(long time, String text) { this.time = time; this.text = text; }
    }

    /** The current line and the next one (null after the last), with Karaoke's index and sweep. */
    public static final class Now {
        public final String line, next;
        public final int idx;
        public final float frac;
        Now(String line, String next, int idx, float frac) {
            this.line = line; this.next = next; this.idx = idx; this.frac = frac;
        }
    }

    private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)]");

    // the one song fetched: its key and lines (null while loading, empty when none)
    private String key;
    private List<Line> lines;

    /** Lines of the song, fetched once off the main thread; null while loading. */
    public synchronized List<Line> lines(Media.Now np) {
        String k = np.artist + "\n" + np.title + "\n" + np.duration / 1000;
        if (!k.equals(key)) {
            key = k;
            lines = null;
            new Thread(() -> {
                List<Line> got = parse(fetch(np.artist, np.title, np.duration));
                synchronized (this) { if (k.equals(key)) lines = got; }
            }, "lyrics").start();
        }
        return lines;
    }

    /** The line at the song's position moved by offsetMs, or null while there are no lines. */
    public Now now(Media.Now np, int offsetMs) {
        List<Line> l = lines(np);
        return l == null || l.isEmpty() ? null : at(l, np.position() + offsetMs, np.duration);
    }

    /** The last line at or before pos, the one after it, and how far pos is toward that one. */
    public static Now at(List<Line> lines, long pos, long end) {
        int i = -1;
        while (i + 1 < lines.size() && lines.get(i + 1).time <= pos) i++;
        String next = i + 1 < lines.size() ? lines.get(i + 1).text : null;
        if (i < 0) return new Now("", next, -1, 0f);
        long from = lines.get(i).time, to = i + 1 < lines.size() ? lines.get(i + 1).time : end;
        float frac = to > from ? Math.min(1f, (pos - from) / (float) (to - from)) : 1f;
        return new Now(lines.get(i).text, next, i, frac);
    }

    /** LRC text ("[01:02.50] words", several stamps allowed) into lines in time order. */
    public static List<Line> parse(String lrc) {
        List<Line> out = new ArrayList<>();
        for (String row : lrc.split("\\r?\\n")) {
            Matcher m = STAMP.matcher(row);
            List<Long> times = new ArrayList<>();
            int end = 0;
            while (m.find() && m.start() == end) {
                times.add(Long.parseLong(m.group(1)) * 60000 + Math.round(Double.parseDouble(m.group(2)) * 1000));
                end = m.end();
            }
            for (long t : times) out.add(new Line(t, row.substring(end).trim()));
        }
        out.sort(Comparator.comparingLong(l -> l.time));
        return out;
    }

    /** The song's LRC from {lyrics.api}/api/get, "" when it has none or the service fails. */
    static String fetch(String artist, String title, long durationMs) {
        try {
            String base = System.getProperty("lyrics.api", "https://lrclib.net");
            URL url = new URL(base + "/api/get?artist_name=" + URLEncoder.encode(artist, "UTF-8")
                    + "&track_name=" + URLEncoder.encode(title, "UTF-8") + "&duration=" + durationMs / 1000);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "BleachChatbox");
            if (c.getResponseCode() != 200) return "";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            }
            JSONObject o = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
            return o.isNull("syncedLyrics") ? "" : o.getString("syncedLyrics");
        } catch (Exception e) {
            return "";
        }
    }
}
