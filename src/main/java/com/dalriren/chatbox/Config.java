/*
 * Holds every user setting in public fields with defaults and maps each Module to its on/off flag.
 * load starts from a default instance and overrides only the keys present in one JSON string
 * stored in private preferences. save writes all fields back under the same key names. The Module
 * and TextFx enums also carry their display text, and accentColor turns the stored accent index
 * into a palette colour.
 */
package com.dalriren.chatbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** App settings, persisted as JSON in shared preferences. */
public final class Config {
    /**
     * Declaration order is the default module order, and load appends missing modules in this
     * order.
     */
    public enum Module {
        HEADER("Header", "A fixed line at the top"),
        STATUS("Status messages", "Rotating lines you write (AFK replaces this)"),
        SONG("Now playing", "Song and artist from Spotify and other players"),
        PROGRESS("Song progress", "A progress bar with timestamps"),
        LYRICS("Live lyrics", "The line being sung, synced to the song"),
        TIME("Time & date", "Clock, date and session time"),
        BATTERY("Quest battery", "Your headset's battery level"),
        COUNTDOWN("Countdown", "Days until a date you pick");

        public final String title, desc;
        Module(String t, String d) { title = t; desc = d; }
    }

    public enum TextFx {
        NORMAL("Normal"),
        SMALL_CAPS("Small caps"),
        FULLWIDTH("Fullwidth"),
        BOLD("Bold");

        public final String label;
        TextFx(String l) { label = l; }
    }

    /**
     * Palette indexed by accent through accentColor.
     */
    public static final int[] ACCENTS = {0xFF5C8CFF, 0xFF9D7CFF, 0xFFFF6FAE, 0xFF3CC8D4, 0xFF5BD48A, 0xFFFFA94D};

    // Connection
    public String ip = "";
    public int port = 9000;
    public float intervalSecs = 2.0f;
    public boolean notifySound = false;
    public boolean typingIndicator = true;

    // Composition
    public List<Module> order = new ArrayList<>(Arrays.asList(Module.values()));
    public boolean showHeader = false;
    public String title = "";
    public TextFx textFx = TextFx.NORMAL;
    public boolean showStatus = true;
    public List<String> messages = new ArrayList<>(Arrays.asList("Hey there!", "Just vibing", "Come say hi"));
    /**
     * Number of Inputs.tick steps each status message stays up; compose treats values below 1 as
     * 1.
     */
    public int rotateEvery = 3;

    public boolean showMusic = true;
    public boolean showProgress = true;
    public boolean showPaused = false;
    public boolean showLyrics = true;
    public boolean lyricsNext = false;
    public int lyricsOffsetMs = 0;

    public boolean showTime = true;
    public boolean clock24h = false;
    public boolean showDate = false;
    public boolean showUptime = false;
    public boolean showBattery = false;
    public boolean batteryCharging = true;
    public boolean showCountdown = false;
    public String countdownLabel = "New Year";
    public String countdownDate = "";

    public float quickHoldSecs = 10.0f;

    // Appearance
    public int accent = 0;
    public boolean accentFromArt = false;

    /**
     * COUNTDOWN falls into default here and in setEnabled, so a new Module constant would share
     * the countdown flag until it gets its own case.
     */
    public boolean enabled(Module m) {
        switch (m) {
            case HEADER: return showHeader;
            case STATUS: return showStatus;
            case SONG: return showMusic;
            case PROGRESS: return showProgress;
            case LYRICS: return showLyrics;
            case TIME: return showTime;
            case BATTERY: return showBattery;
            default: return showCountdown;
        }
    }

    public void setEnabled(Module m, boolean v) {
        switch (m) {
            case HEADER: showHeader = v; break;
            case STATUS: showStatus = v; break;
            case SONG: showMusic = v; break;
            case PROGRESS: showProgress = v; break;
            case LYRICS: showLyrics = v; break;
            case TIME: showTime = v; break;
            case BATTERY: showBattery = v; break;
            default: showCountdown = v; break;
        }
    }

    /**
     * Clamps the stored index into the palette: accent 9 gives the last entry and -2 the first.
     */
    public int accentColor() { return ACCENTS[Math.max(0, Math.min(ACCENTS.length - 1, accent))]; }

    /**
     * All settings share one private preferences file, stored as a single JSON string rather than
     * as separate keys.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bleach", Context.MODE_PRIVATE);
    }

    public static Config load(Context ctx) {
        Config c = new Config();
        String s = prefs(ctx).getString("config", null);
        // With nothing saved yet, every field keeps its default.
        if (s == null) return c;
        // Each opt call falls back to the field's current default, so keys absent from older saves
        // keep their defaults. If the string is not valid JSON, the constructor throws and the
        // defaults are returned untouched.
        try {
            JSONObject o = new JSONObject(s);
            c.ip = o.optString("ip", c.ip);
            c.port = o.optInt("port", c.port);
            c.intervalSecs = (float) o.optDouble("intervalSecs", c.intervalSecs);
            c.notifySound = o.optBoolean("notifySound", c.notifySound);
            c.typingIndicator = o.optBoolean("typingIndicator", c.typingIndicator);
            JSONArray ord = o.optJSONArray("order");
            if (ord != null) {
                List<Module> list = new ArrayList<>();
                for (int i = 0; i < ord.length(); i++) {
                    try {
                        // Unknown names are skipped and repeats dropped: a saved
                        // ["TIME","FOO","TIME"] yields TIME followed by the remaining modules in
                        // declaration order.
                        Module m = Module.valueOf(ord.getString(i));
                        if (!list.contains(m)) list.add(m);
                    } catch (Exception ignored) {}
                }
                // Append any module missing from the saved order.
                for (Module m : Module.values()) if (!list.contains(m)) list.add(m);
                c.order = list;
            }
            c.showHeader = o.optBoolean("showHeader", c.showHeader);
            c.title = o.optString("title", c.title);
            // An unknown style name makes valueOf throw, which leaves NORMAL.
            try { c.textFx = TextFx.valueOf(o.optString("textFx", "NORMAL")); }
            catch (Exception ignored) {}
            c.showStatus = o.optBoolean("showStatus", c.showStatus);
            JSONArray msgs = o.optJSONArray("messages");
            if (msgs != null) {
                // A saved list replaces the defaults entirely, even when it is empty.
                c.messages = new ArrayList<>();
                for (int i = 0; i < msgs.length(); i++) c.messages.add(msgs.optString(i));
            }
            // Numbers are stored as read, without range checks; the readers of rotateEvery and
            // accent clamp them themselves.
            c.rotateEvery = o.optInt("rotateEvery", c.rotateEvery);
            c.showMusic = o.optBoolean("showMusic", c.showMusic);
            c.showProgress = o.optBoolean("showProgress", c.showProgress);
            c.showPaused = o.optBoolean("showPaused", c.showPaused);
            c.showLyrics = o.optBoolean("showLyrics", c.showLyrics);
            c.lyricsNext = o.optBoolean("lyricsNext", c.lyricsNext);
            c.lyricsOffsetMs = o.optInt("lyricsOffsetMs", c.lyricsOffsetMs);
            c.showTime = o.optBoolean("showTime", c.showTime);
            c.clock24h = o.optBoolean("clock24h", c.clock24h);
            c.showDate = o.optBoolean("showDate", c.showDate);
            c.showUptime = o.optBoolean("showUptime", c.showUptime);
            c.showBattery = o.optBoolean("showBattery", c.showBattery);
            c.batteryCharging = o.optBoolean("batteryCharging", c.batteryCharging);
            c.showCountdown = o.optBoolean("showCountdown", c.showCountdown);
            c.countdownLabel = o.optString("countdownLabel", c.countdownLabel);
            c.countdownDate = o.optString("countdownDate", c.countdownDate);
            c.quickHoldSecs = (float) o.optDouble("quickHoldSecs", c.quickHoldSecs);
            c.accent = o.optInt("accent", c.accent);
            c.accentFromArt = o.optBoolean("accentFromArt", c.accentFromArt);
        } catch (Exception ignored) {}
        return c;
    }

    public void save(Context ctx) {
        try {
            // Keys must match those read in load; a field written here but not read there is saved
            // but never restored.
            JSONObject o = new JSONObject();
            o.put("ip", ip);
            o.put("port", port);
            // The float is widened to double for JSON and narrowed back in load.
            o.put("intervalSecs", intervalSecs);
            o.put("notifySound", notifySound);
            o.put("typingIndicator", typingIndicator);
            JSONArray ord = new JSONArray();
            for (Module m : order) ord.put(m.name());
            o.put("order", ord);
            o.put("showHeader", showHeader);
            o.put("title", title);
            o.put("textFx", textFx.name());
            o.put("showStatus", showStatus);
            JSONArray msgs = new JSONArray();
            for (String m : messages) msgs.put(m);
            o.put("messages", msgs);
            o.put("rotateEvery", rotateEvery);
            o.put("showMusic", showMusic);
            o.put("showProgress", showProgress);
            o.put("showPaused", showPaused);
            o.put("showLyrics", showLyrics);
            o.put("lyricsNext", lyricsNext);
            o.put("lyricsOffsetMs", lyricsOffsetMs);
            o.put("showTime", showTime);
            o.put("clock24h", clock24h);
            o.put("showDate", showDate);
            o.put("showUptime", showUptime);
            o.put("showBattery", showBattery);
            o.put("batteryCharging", batteryCharging);
            o.put("showCountdown", showCountdown);
            o.put("countdownLabel", countdownLabel);
            o.put("countdownDate", countdownDate);
            o.put("quickHoldSecs", quickHoldSecs);
            o.put("accent", accent);
            o.put("accentFromArt", accentFromArt);
            // apply writes in the background. Any JSONException, such as put rejecting a
            // non-finite float, skips the whole save.
            prefs(ctx).edit().putString("config", o.toString()).apply();
        } catch (Exception ignored) {}
    }
}
