/*
 * Builds the app's single screen in code as stacked cards inside a ScrollView; every field and
 * toggle writes straight into the Config shared through Core and saves it at once. While the
 * activity is resumed, a main-thread Handler runs update() every 250 ms. update() reads
 * Core.inputs() once and refreshes the start button, preview, now-playing views, karaoke and
 * accent. paint() rebuilds the accent-coloured backgrounds, and painted records the accent last
 * applied, so repainting happens only on change. The module and message lists are rebuilt whole
 * after each reorder, add or delete, so each row's closures capture a fresh index.
 */
package com.dalriren.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static com.dalriren.chatbox.Ui.dp;

/** The one screen: connection, preview, now playing, quick message, modules and options. */
public class MainActivity extends Activity {
    /**
     * NUM allows digits only; DEC adds a decimal point; the lyrics offset field adds the sign flag
     * on its own.
     */
    private static final int NUM = InputType.TYPE_CLASS_NUMBER, DEC = NUM | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /** Applies a field's text; a text that doesn't parse throws and keeps the last good value. */
    private interface Edit { void set(String s) throws Exception; }

    /**
     * Bound to the main looper so refresh touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Core core;
    private Config cfg;
    private Ui.Bottle bottle;
    private Ui.Pulse pulse;
    private LinearLayout startBtn, modules, messages, styles, swatches;
    private TextView startIcon, startLabel, preview, song, artist, posText, durText;
    private Ui.Art art;
    private Ui.Equalizer eq;
    private Ui.Progress progress;
    private Ui.Karaoke karaoke;
    /**
     * Compared by reference so the art accent is worked out only when the bitmap changes.
     */
    private Bitmap lastArt;
    /**
     * The accent paint() last applied; update() repaints only when Ui.accent differs.
     */
    private int painted;

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            // Reposts itself after each run; onPause removes it, so updates stop while the screen
            // is hidden.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this);
        Ui.density = getResources().getDisplayMetrics().density;
        core = Core.get(this);
        cfg = core.config;
        // The accent is set before the cards are built and before the first paint().
        Ui.accent = cfg.accentColor();

        LinearLayout page = Ui.col(this);
        page.setPadding(dp(16), dp(20), dp(16), dp(24));
        page.addView(top());
        page.addView(connection());
        page.addView(previewCard());
        page.addView(nowPlaying());
        page.addView(quick());
        page.addView(modulesCard());
        page.addView(messagesCard());
        page.addView(headerCard());
        page.addView(options());
        page.addView(accentCard());
        // Starts at 1, so the header row at index 0 gets no appear call; each card passes its
        // position.
        for (int i = 1; i < page.getChildCount(); i++) Ui.appear(page.getChildAt(i), i);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setFillViewport(true);
        sv.addView(page);
        getWindow().setStatusBarColor(Ui.BG);
        setContentView(sv);
        // Runs after every card exists, since it touches startBtn, styles and swatches.
        paint();
    }

    /**
     * Posting runs update() at once, then every 250 ms.
     */
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }

    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

    // ---- sections -------------------------------------------------------

    private View top() {
        LinearLayout r = Ui.row(this);
        bottle = new Ui.Bottle(this);
        r.addView(bottle, Ui.lp(dp(44), dp(56)));
        TextView name = Ui.text(this, "Bleach Chatbox", 24, Ui.TEXT, Ui.display);
        LinearLayout.LayoutParams lp = Ui.lpw(1);
        lp.leftMargin = dp(12);
        r.addView(name, lp);
        pulse = new Ui.Pulse(this);
        r.addView(pulse);
        r.setPadding(0, 0, 0, dp(16));
        return r;
    }

    private View connection() {
        LinearLayout c = card(Ui.I_WIFI, "Connection");
        LinearLayout r = Ui.row(this);
        // Stored trimmed; Core treats a blank IP as loopback.
        r.addView(field("IP", "This device", cfg.ip, 0, s -> cfg.ip = s.trim()), Ui.lpw(2));
        // A port that doesn't parse throws, and field() keeps the last good value.
        r.addView(field("Port", "9000", String.valueOf(cfg.port), NUM, s -> cfg.port = Integer.parseInt(s.trim())), gap(Ui.lpw(1)));
        r.addView(field("Interval (s)", "2", num(cfg.intervalSecs), DEC, s -> cfg.intervalSecs = Float.parseFloat(s.trim())), gap(Ui.lpw(1)));
        c.addView(r);
        startBtn = button(Ui.I_PLAY, "Start", () -> {
            if (core.running) core.stop();
            else startForegroundService(new Intent(this, ChatboxService.class));
            // Refreshes the label right away instead of waiting for the next 250 ms tick.
            update();
        });
        // These casts rely on button() adding the icon first and the label second.
        startIcon = (TextView) startBtn.getChildAt(0);
        startLabel = (TextView) startBtn.getChildAt(1);
        c.addView(startBtn, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)), 12));
        c.addView(toggle("Notification sound", cfg.notifySound, on -> cfg.notifySound = on));
        c.addView(toggle("Typing indicator", cfg.typingIndicator, on -> cfg.typingIndicator = on));
        return c;
    }

    private View previewCard() {
        LinearLayout c = card(Ui.I_CHAT, "Preview");
        preview = Ui.text(this, "", 15, Ui.TEXT, Ui.regular);
        preview.setBackground(Ui.round(Ui.RAISED, 12, Ui.STROKE));
        preview.setPadding(dp(12), dp(12), dp(12), dp(12));
        preview.setLineSpacing(dp(4), 1f);
        c.addView(preview);
        return c;
    }

    private View nowPlaying() {
        LinearLayout c = card(Ui.I_MUSIC, "Now playing");
        LinearLayout r = Ui.row(this);
        art = new Ui.Art(this);
        r.addView(art, Ui.lp(dp(64), dp(64)));
        LinearLayout t = Ui.col(this);
        song = Ui.ellip(Ui.text(this, "", 16, Ui.TEXT, Ui.bold));
        artist = Ui.ellip(Ui.text(this, "", 13, Ui.DIM, Ui.regular));
        t.addView(song);
        t.addView(artist, top(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 4));
        r.addView(t, gap(Ui.lpw(1)));
        eq = new Ui.Equalizer(this);
        r.addView(eq);
        c.addView(r);
        progress = new Ui.Progress(this);
        c.addView(progress, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)), 12));
        LinearLayout times = Ui.row(this);
        posText = Ui.text(this, "0:00", 12, Ui.DIM, Ui.regular);
        durText = Ui.text(this, "0:00", 12, Ui.DIM, Ui.regular);
        times.addView(posText, Ui.lpw(1));
        times.addView(durText);
        c.addView(times, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 6));
        karaoke = new Ui.Karaoke(this);
        c.addView(karaoke, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(170)), 8));
        // Without notification access no player can be read: a tap asks for it.
        c.setOnClickListener(v -> {
            // A null session list means notification access isn't granted, so only then does a tap
            // open those settings.
            if (Media.sessions(this) == null) startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        });
        return c;
    }

    private View quick() {
        LinearLayout c = card(Ui.I_KEYBOARD, "Quick message");
        LinearLayout r = Ui.row(this);
        EditText msg = edit("Say something", "", 0);
        msg.setContentDescription("Quick message");
        // The indicator stays on while the box holds text; Core sends only when the state changes.
        msg.addTextChangedListener(new Watch(s -> core.typing(!s.isEmpty())));
        r.addView(msg, Ui.lpw(1));
        TextView send = iconButton(Ui.I_SEND, () -> {
            String s = msg.getText().toString().trim();
            // Blank or whitespace-only messages are ignored.
            if (s.isEmpty()) return;
            core.quick(s);
            // Clearing fires the watcher with empty text, but typing(false) is then a no-op
            // because quick() already turned it off.
            msg.setText("");
        });
        send.setContentDescription("Send quick message");
        r.addView(send, gap(Ui.lp(dp(44), dp(44))));
        c.addView(r);
        // The AFK switch sets Core state; the saved config is unchanged by it.
        c.addView(toggle("AFK", core.afk(), on -> core.afk(on)));
        return c;
    }

    private View modulesCard() {
        LinearLayout c = card(Ui.I_MODULES, "Modules");
        modules = Ui.col(this);
        c.addView(modules);
        fillModules();
        return c;
    }

    private void fillModules() {
        modules.removeAllViews();
        for (int i = 0; i < cfg.order.size(); i++) {
            Config.Module m = cfg.order.get(i);
            // A per-row copy of the index for the button closures, valid until fillModules()
            // rebuilds the rows.
            final int at = i;
            LinearLayout r = Ui.row(this);
            r.setPadding(0, dp(8), 0, dp(8));
            LinearLayout t = Ui.col(this);
            t.addView(Ui.text(this, m.title, 15, Ui.TEXT, Ui.bold));
            t.addView(Ui.text(this, m.desc, 12, Ui.DIM, Ui.regular),
                    top(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 3));
            r.addView(t, Ui.lpw(1));
            // At the first or last row, move() ignores the out-of-range target.
            TextView up = iconButton(Ui.I_UP, () -> move(at, at - 1));
            up.setContentDescription("Move up " + m.title);
            TextView down = iconButton(Ui.I_DOWN, () -> move(at, at + 1));
            down.setContentDescription("Move down " + m.title);
            r.addView(up, Ui.lp(dp(36), dp(36)));
            r.addView(down, Ui.lp(dp(36), dp(36)));
            // Module switches save directly, since they don't go through toggle().
            Ui.Toggle tg = new Ui.Toggle(this, cfg.enabled(m), on -> { cfg.setEnabled(m, on); cfg.save(this); });
            tg.setContentDescription(m.title);
            r.addView(tg);
            modules.addView(r);
        }
    }

    private void move(int from, int to) {
        // Out-of-range targets do nothing, e.g. moving up from row 0 gives -1.
        if (to < 0 || to >= cfg.order.size()) return;
        // The order is copied, swapped and assigned back, so the list is replaced rather than
        // changed in place; e.g. move(0, 1) swaps the first two modules.
        List<Config.Module> o = new ArrayList<>(cfg.order);
        Collections.swap(o, from, to);
        cfg.order = o;
        cfg.save(this);
        // Rebuilds the rows so each button's captured index matches its new position.
        fillModules();
    }

    private View messagesCard() {
        LinearLayout c = card(Ui.I_MESSAGES, "Status messages");
        messages = Ui.col(this);
        c.addView(messages);
        fillMessages();
        LinearLayout add = button(Ui.I_PLUS, "Add message", () -> {
            List<String> m = new ArrayList<>(cfg.messages);
            // A new empty message is appended, saved, and the list redrawn with a row for it.
            m.add("");
            cfg.messages = m;
            cfg.save(this);
            fillMessages();
        });
        add.setBackground(Ui.round(Ui.RAISED, 14, Ui.STROKE));
        c.addView(add, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)), 8));
        c.addView(field("Rotate every (sends)", "3", String.valueOf(cfg.rotateEvery), NUM,
                s -> cfg.rotateEvery = Integer.parseInt(s.trim())));
        return c;
    }

    private void fillMessages() {
        messages.removeAllViews();
        for (int i = 0; i < cfg.messages.size(); i++) {
            final int at = i;
            LinearLayout r = Ui.row(this);
            EditText e = edit("Status message", cfg.messages.get(i), 0);
            e.setContentDescription("Message " + (i + 1));
            // Each keystroke writes this row's text into cfg.messages at its index and saves.
            e.addTextChangedListener(new Watch(s -> { cfg.messages.set(at, s); cfg.save(this); }));
            r.addView(e, Ui.lpw(1));
            TextView del = iconButton(Ui.I_TRASH, () -> {
                List<String> m = new ArrayList<>(cfg.messages);
                // Removes by index and then rebuilds, so rows after it get their shifted indices
                // again.
                m.remove(at);
                cfg.messages = m;
                cfg.save(this);
                fillMessages();
            });
            del.setContentDescription("Delete message " + (i + 1));
            r.addView(del, gap(Ui.lp(dp(40), dp(40))));
            messages.addView(r, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 6));
        }
    }

    private View headerCard() {
        LinearLayout c = card(Ui.I_TEXT_AA, "Header & text style");
        c.addView(field("Header text", "Shown on top when the header is on", cfg.title, 0, s -> cfg.title = s));
        styles = Ui.row(this);
        for (Config.TextFx fx : Config.TextFx.values()) {
            TextView chip = Ui.text(this, fx.label, 13, Ui.TEXT, Ui.bold);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(6), dp(9), dp(6), dp(9));
            // Saves the chosen style and repaints so the selected chip shows the accent.
            chip.setOnClickListener(v -> { cfg.textFx = fx; cfg.save(this); paint(); });
            Ui.pressable(chip);
            LinearLayout.LayoutParams lp = Ui.lpw(1);
            // Margin only between chips, never before the first.
            if (fx.ordinal() > 0) lp.leftMargin = dp(6);
            styles.addView(chip, lp);
        }
        c.addView(styles, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 12));
        return c;
    }

    private View options() {
        LinearLayout c = card(Ui.I_SETTINGS, "Options");
        c.addView(toggle("Show paused songs", cfg.showPaused, on -> cfg.showPaused = on));
        c.addView(toggle("Next lyric line", cfg.lyricsNext, on -> cfg.lyricsNext = on));
        // The signed flag allows negative offsets, which move lyrics earlier.
        c.addView(field("Lyrics offset (ms)", "0", String.valueOf(cfg.lyricsOffsetMs),
                NUM | InputType.TYPE_NUMBER_FLAG_SIGNED, s -> cfg.lyricsOffsetMs = Integer.parseInt(s.trim())));
        c.addView(toggle("24-hour clock", cfg.clock24h, on -> cfg.clock24h = on));
        c.addView(toggle("Show date", cfg.showDate, on -> cfg.showDate = on));
        c.addView(toggle("Show online time", cfg.showUptime, on -> cfg.showUptime = on));
        c.addView(toggle("Charging mark", cfg.batteryCharging, on -> cfg.batteryCharging = on));
        c.addView(field("Countdown label", "New Year", cfg.countdownLabel, 0, s -> cfg.countdownLabel = s));
        c.addView(field("Countdown date", "yyyy-MM-dd or yyyy-MM-dd HH:mm", cfg.countdownDate, 0, s -> cfg.countdownDate = s));
        c.addView(field("Quick message hold (s)", "10", num(cfg.quickHoldSecs), DEC,
                s -> cfg.quickHoldSecs = Float.parseFloat(s.trim())));
        return c;
    }

    private View accentCard() {
        LinearLayout c = card(Ui.I_PALETTE, "Accent");
        swatches = Ui.row(this);
        // One swatch per entry of ACCENTS; paint() colours them by the same index.
        for (int i = 0; i < Config.ACCENTS.length; i++) {
            final int at = i;
            View s = new View(this);
            s.setContentDescription("Accent " + (i + 1));
            // update() comes first to recompute Ui.accent, which may come from album art, before
            // paint() uses it.
            s.setOnClickListener(v -> { cfg.accent = at; cfg.save(this); update(); paint(); });
            Ui.pressable(s);
            LinearLayout.LayoutParams lp = Ui.lp(dp(34), dp(34));
            lp.rightMargin = dp(10);
            swatches.addView(s, lp);
        }
        c.addView(swatches);
        // update() applies the new accent source at once; toggle() saves it.
        c.addView(toggle("Accent from album art", cfg.accentFromArt, on -> { cfg.accentFromArt = on; update(); }));
        return c;
    }

    // ---- live state -----------------------------------------------------

    private void update() {
        // One read of the player, lyrics and battery serves both the preview and the views.
        Compose.Inputs in = core.inputs();
        Media.Now np = in.np;
        boolean run = core.running, playing = np != null && np.playing;
        // Bottle energy is 1 while running and playing, 0.6 while running with nothing playing,
        // and 0.2 when stopped.
        bottle.energy = run ? (playing ? 1f : 0.6f) : 0.2f;
        pulse.color = run ? Ui.OK : Ui.FAINT;
        pulse.pulsing = run;
        pulse.invalidate();
        startIcon.setText(run ? Ui.I_STOP : Ui.I_PLAY);
        startLabel.setText(run ? "Stop" : "Start");
        startBtn.setContentDescription(run ? "Stop" : "Start");
        preview.setText(Compose.compose(cfg, in));

        Bitmap a = np == null ? null : np.art;
        art.set(a);
        // The art accent is recomputed only for a new bitmap instance.
        if (a != null && a != lastArt) Ui.artAccentCached = Ui.artAccent(a);
        lastArt = a;
        // Album-art accent applies only when enabled and art is present; otherwise the configured
        // accent is used.
        Ui.accent = cfg.accentFromArt && a != null ? Ui.artAccentCached : cfg.accentColor();
        // Repainting is skipped while the accent is unchanged.
        if (Ui.accent != painted) paint();

        eq.playing = playing;
        // Reset on each update, and set again below only when a current lyric line exists.
        karaoke.idx = -1;
        if (np == null) {
            song.setText("Nothing playing");
            artist.setText(Media.sessions(this) == null ? "Tap to allow notification access" : "Play a song in any player");
            progress.frac = 0;
            posText.setText("0:00");
            durText.setText("0:00");
            karaoke.lines = null;
            karaoke.message = "Lyrics show here while a song plays";
        } else {
            long pos = np.position();
            song.setText(np.title);
            artist.setText(np.artist);
            // e.g. position 90000 of 180000 ms gives 0.5; an unknown zero duration gives 0.
            progress.frac = np.duration > 0 ? (float) pos / np.duration : 0;
            posText.setText(Compose.mmss(pos));
            durText.setText(Compose.mmss(np.duration));
            // May start a lyrics fetch for a new song, and returns null while it loads.
            karaoke.lines = core.lyrics.lines(np);
            // A null list means still loading; a non-null list gets the no-lyrics text.
            karaoke.message = karaoke.lines == null ? "Finding lyrics…" : "No synced lyrics for this song";
            if (in.lyric != null) {
                karaoke.idx = in.lyric.idx;
                karaoke.lineFrac = in.lyric.frac;
            }
        }
        progress.invalidate();
        karaoke.invalidate();
    }

    /** Backgrounds built from the accent keep their color: build them again. */
    private void paint() {
        // Recorded first so update() won't repaint for the same accent.
        painted = Ui.accent;
        startBtn.setBackground(Ui.gradient(Ui.accent, Ui.accent2(), 14, true));
        startIcon.setTextColor(Ui.onAccent());
        startLabel.setTextColor(Ui.onAccent());
        for (int i = 0; i < styles.getChildCount(); i++) {
            // Chips were added in TextFx.values() order, so the child index matches the enum.
            boolean on = Config.TextFx.values()[i] == cfg.textFx;
            TextView chip = (TextView) styles.getChildAt(i);
            chip.setBackground(Ui.round(on ? Ui.accent : Ui.RAISED, 12, on ? 0 : Ui.STROKE));
            chip.setTextColor(on ? Ui.onAccent() : Ui.DIM);
        }
        for (int i = 0; i < swatches.getChildCount(); i++) {
            // Only the selected swatch gets a TEXT-coloured stroke.
            swatches.getChildAt(i).setBackground(Ui.round(Config.ACCENTS[i], 17, i == cfg.accent ? Ui.TEXT : 0));
        }
        // Walks the whole content tree so custom views redraw with the new accent.
        invalidate(findViewById(android.R.id.content));
    }

    /** Drawn views read the accent in onDraw; a parent's invalidate doesn't redraw them. */
    private static void invalidate(View v) {
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) invalidate(g.getChildAt(i));
        }
    }

    // ---- builders -------------------------------------------------------

    private LinearLayout card(String glyph, String title) {
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.round(Ui.GLASS, 18, Ui.STROKE));
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(12);
        c.setLayoutParams(lp);
        LinearLayout h = Ui.row(this);
        h.addView(Ui.icon(this, glyph, 18, Ui.DIM, false));
        h.addView(Ui.text(this, title, 15, Ui.TEXT, Ui.bold), gap(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        h.setPadding(0, 0, 0, dp(10));
        c.addView(h);
        return c;
    }

    private EditText edit(String hint, String value, int type) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setSingleLine(true);
        // Type 0 keeps EditText's default input type.
        if (type != 0) e.setInputType(type);
        e.setTextSize(15);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.FAINT);
        e.setTypeface(Ui.regular);
        e.setBackground(Ui.round(Ui.RAISED, 12, Ui.STROKE));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        return e;
    }

    /** A labelled field; each change is applied and saved at once. */
    private View field(String label, String hint, String value, int type, Edit apply) {
        LinearLayout c = Ui.col(this);
        c.setPadding(0, dp(6), 0, 0);
        c.addView(Ui.text(this, label, 12, Ui.DIM, Ui.regular));
        EditText e = edit(hint, value, type);
        e.setContentDescription(label);
        // The watcher is added after edit() sets the starting value, so filling the field doesn't
        // save; a parse failure skips the save.
        e.addTextChangedListener(new Watch(s -> {
            try {
                apply.set(s);
                cfg.save(this);
            } catch (Exception keep) { /* not a number: keep the last good value */ }
        }));
        c.addView(e, top(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 4));
        return c;
    }

    /** A label with a Ui.Toggle at its end; each change is applied and saved at once. */
    private View toggle(String label, boolean on, Ui.Toggle.OnChange apply) {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, dp(10), 0, 0);
        r.addView(Ui.text(this, label, 15, Ui.TEXT, Ui.regular), Ui.lpw(1));
        // Applies the new state, then saves the whole config.
        Ui.Toggle t = new Ui.Toggle(this, on, v -> { apply.changed(v); cfg.save(this); });
        t.setContentDescription(label);
        r.addView(t);
        return r;
    }

    private LinearLayout button(String glyph, String label, Runnable click) {
        LinearLayout b = Ui.row(this);
        b.setGravity(Gravity.CENTER);
        b.addView(Ui.icon(this, glyph, 18, Ui.TEXT, true));
        b.addView(Ui.text(this, label, 15, Ui.TEXT, Ui.bold), gap(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        b.setContentDescription(label);
        b.setOnClickListener(v -> click.run());
        Ui.pressable(b);
        return b;
    }

    private TextView iconButton(String glyph, Runnable click) {
        TextView t = Ui.icon(this, glyph, 20, Ui.DIM, false);
        t.setOnClickListener(v -> click.run());
        Ui.pressable(t);
        return t;
    }

    private static LinearLayout.LayoutParams gap(LinearLayout.LayoutParams lp) {
        // Adds an 8 dp gap on the left side of a view.
        lp.leftMargin = dp(8);
        return lp;
    }

    private static LinearLayout.LayoutParams top(LinearLayout.LayoutParams lp, int dpTop) {
        // Sets the top margin in dp.
        lp.topMargin = dp(dpTop);
        return lp;
    }

    private static String num(float v) {
        // Whole values drop the decimal, e.g. 2.0 gives "2" while 2.5 stays "2.5".
        return v == (long) v ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** TextWatcher for the text after each change. */
    private static final class Watch implements TextWatcher {
        private final Consumer<String> on;
        Watch(Consumer<String> on) { this.on = on; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        /**
         * Only afterTextChanged is used; it passes the full current text.
         */
        @Override public void afterTextChanged(Editable s) { on.accept(s.toString()); }
    }
}
