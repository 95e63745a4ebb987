/*
 * Holds the app's shared look: a palette in which only accent changes at runtime, color math,
 * typefaces loaded once, icon glyph strings, small builders for views, layouts and drawables, and
 * several self-drawn View subclasses. Callers must run init before anything draws icon text,
 * because ph, phFill and the other typefaces start null. density starts at 1 and init does not set
 * it, so dp returns unscaled values until some caller assigns density. The drawn views read
 * accent, accent2 and artAccentCached on every onDraw, so a change shows on each view's next
 * redraw. Animated views keep their own eased state and request their next frame with
 * postInvalidateOnAnimation.
 */
package com.dalriren.chatbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Design system + drawn widgets: palette, Phosphor icon glyphs, layout helpers
 * and custom-drawn views.
 */
public final class Ui {
    /**
     * The class has only static members and nested views, and the private constructor keeps it
     * from being instantiated.
     */
    private Ui() {}

    /* ===== palette =====
     * accent is mutable at runtime; everything else is fixed. */
    public static final int BG       = 0xFF0A0A0F;
    /**
     * Colors are ARGB ints with alpha in the top byte, so GLASS and SIDE are partly see-through
     * while BG is opaque.
     */
    public static final int GLASS    = 0xD9131319;
    public static final int SIDE     = 0xCC0E0E14;
    public static final int RAISED   = 0xFF1C1C25; // raised elements
    public static final int OK       = 0xFF3CD490;
    public static final int WARN     = 0xFFF5B342;
    public static final int DANGER   = 0xFFF0506A;
    /**
     * Not final. The helpers and drawn views read it at draw time, so assigning a new value
     * recolors them on their next invalidate. GradientDrawables and TextViews already built keep
     * the int they were given.
     */
    public static int accent  = 0xFF5C8CFF; // primary accent
    public static final int TEXT     = 0xFFEDEDF3;
    public static final int DIM      = 0xFF9A9AA8;
    public static final int FAINT    = 0xFF62626E;
    /**
     * An alpha of 0x18 out of 255 makes this a faint white, suited to hairline borders such as
     * round's stroke argument.
     */
    public static final int STROKE   = 0x18FFFFFF;

    /** accent lightened ~35% toward white for gradient endpoints/highlights */
    public static int accent2() { return mix(accent, 0xFFFFFFFF, 0.35f); }

    /** linear blend from a to b, t clamped to 0..1 */
    public static int mix(int a, int b, float t) {
        // Clamping pins an out-of-range t to an endpoint instead of pushing a channel outside
        // 0..255. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF808080, because 255 *
        // 0.5 = 127.5 rounds to 128.
        t = Math.max(0f, Math.min(1f, t));
        // Each of the four channels, alpha included, is interpolated and rounded on its own, so
        // blending toward a more transparent color also fades the alpha.
        return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** text/icon color that stays readable on top of the accent */
    public static int onAccent() {
        // The 0.299, 0.587 and 0.114 weights are the Rec. 601 luma coefficients, giving a
        // brightness on the 0..255 scale.
        float lum = Color.red(accent) * 0.299f + Color.green(accent) * 0.587f + Color.blue(accent) * 0.114f;
        // Above 170 the accent is light enough that near-black text is used. The default accent
        // 0xFF5C8CFF scores about 27.5 + 82.2 + 29.1 = 138.8, so it gets white.
        return lum > 170 ? 0xFF101014 : 0xFFFFFFFF;
    }

    /* art-derived accent: last color taken from the album art (used for the art halo) */
    public static int artAccentCached = 0xFF5C8CFF;

    /** pull a vivid color from the album art (most saturated bright pixel), or the current accent */
    public static int artAccent(Bitmap bmp) {
        // bmp must be non-null. Downscaling to 24x24 with filtering averages neighbouring pixels,
        // so the scan always covers 576 samples whatever the art's size, and single-pixel specks
        // are smoothed out.
        Bitmap s = Bitmap.createScaledBitmap(bmp, 24, 24, true);
        float best = -1f;
        int bestColor = 0;
        float[] hsv = new float[3];
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                int c = s.getPixel(x, y);
                Color.colorToHSV(c, hsv);
                // Scoring works as saturation times (value + 0.3). Pure red scores 1 * 1.3 = 1.3,
                // a dark saturated pixel with v = 0.2 scores 0.5, and any grey scores 0.
                float score = hsv[1] * (hsv[2] + 0.3f); // saturated beats dull, bright beats muddy
                // The strict comparison keeps the first pixel in scan order when scores tie.
                if (score > best) { best = score; bestColor = c; }
            }
        }
        // At this point hsv holds the last pixel scanned, not the winner, so the winner is
        // converted again before its saturation is tested.
        Color.colorToHSV(bestColor, hsv);
        // A best saturation under 0.18 means the art is essentially grey, and the current accent
        // is returned unchanged.
        if (best < 0 || hsv[1] < 0.18f) return accent; // no vivid hue to borrow
        // The hue is kept, but saturation is capped at 0.75 and value is raised to at least 0.85.
        // A dark vivid red at s = 1, v = 0.4 therefore comes back at s = 0.75, v = 0.85.
        hsv[1] = Math.min(hsv[1], 0.75f); // pastel, never neon
        hsv[2] = Math.max(hsv[2], 0.85f);
        return Color.HSVToColor(hsv);
    }

    /**
     * All of these are null until init runs. Icon drawing and the Karaoke and Bottle paints pass
     * them straight to setTypeface.
     */
    public static Typeface ph, phFill, regular, bold, display;
    public static float density = 1f;

    public static void init(Context ctx) {
        // Once ph is set, the method returns at once, so repeated calls keep the first set of
        // typefaces.
        if (ph != null) return;
        // The two icon faces come from the app's assets, and the glyph constants below only render
        // as icons in these faces.
        ph     = Typeface.createFromAsset(ctx.getAssets(), "ph.ttf");
        phFill = Typeface.createFromAsset(ctx.getAssets(), "ph-fill.ttf");
        // The text faces are system families: bold is the medium-weight sans and display is true
        // bold, which Karaoke uses for the current line.
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
        bold    = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        display = Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * Converts dp to pixels, rounding to nearest. With density 2.75, dp(14) = round(38.5) = 39.
     */
    public static int dp(float v) { return Math.round(v * density); }

    /**
     * Keeps the RGB bits and replaces the alpha byte with a clamped to 0..255. alpha(0xFF5C8CFF,
     * 70) gives 0x465C8CFF, and a = 300 becomes 255.
     */
    public static int alpha(int color, int a) { return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24); }

    // phosphor icon codepoints (regular weight; fill variants use phFill)
    public static final String I_SEND = "\ue398", I_X = "\ue4f6", I_CHECK = "\ue182", I_RETRY = "\ue036";
    /**
     * Each constant is a single character that shows as an icon only when drawn with ph, or with
     * phFill for the filled variants, as icon and the Art and Bottle paints do.
     */
    public static final String I_PLUG = "\ueb5a", I_MUSIC = "\ue340", I_HEADSET = "\ue584";
    public static final String I_PLAY = "\ue3d0", I_PAUSE = "\ue39e", I_NEXT = "\ue5a6", I_PREV = "\ue5a4", I_STOP = "\ue46c";
    public static final String I_QUOTES = "\ue660", I_TIMER = "\ue492", I_MINUS = "\ue32a", I_PLUS = "\ue3d4";
    public static final String I_MOON = "\ue330", I_DROP = "\ue210", I_BATTERY = "\ue0c2", I_BELL = "\ue0ce";
    public static final String I_HAND = "\ue580", I_PALETTE = "\ue6c8", I_SPARKLE = "\ue6a2";
    public static final String I_CHAT = "\ue17a", I_MESSAGES = "\ue16e", I_SETTINGS = "\ue272";
    public static final String I_BOLT = "\ue2de", I_SCREEN = "\ue658", I_MODULES = "\ue464", I_CARET = "\ue136";
    public static final String I_HOUSE = "\ue2c2", I_CLOCK = "\ue19a", I_WAVE = "\ue802", I_INFO = "\ue2ce";
    public static final String I_KEYBOARD = "\ue2d8", I_TEXT = "\ue48a", I_LIST = "\ue2f6", I_TRASH = "\ue4a6";
    public static final String I_WIFI = "\ue4ea";
    public static final String I_LYRICS = "\ue75c";
    public static final String I_TEXT_AA = "\ue6ee";
    public static final String I_UP = "\ue08e";
    public static final String I_DOWN = "\ue03e";

    /**
     * Builds a solid rounded rectangle. stroke is a border color, with 0 meaning no border, and
     * the border is one dp wide but never under one pixel.
     */
    public static GradientDrawable round(int color, float radiusDp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        if (stroke != 0) g.setStroke(Math.max(1, dp(1)), stroke);
        return g;
    }

    /**
     * Builds a two-stop gradient running left to right when horizontal and top to bottom
     * otherwise, with the same dp corner radius as round.
     */
    public static GradientDrawable gradient(int from, int to, float radiusDp, boolean horizontal) {
        GradientDrawable g = new GradientDrawable(
                horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{from, to});
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * setTextSize with a bare float uses sp units. Font padding is turned off so glyphs fill the
     * view tightly, which keeps icons and labels aligned by their bounds.
     */
    public static TextView text(Context ctx, String s, float sp, int color, Typeface tf) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(tf);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    /**
     * Relies on init having set ph and phFill. Before that the typeface is null and the glyph
     * string renders in the default font.
     */
    public static TextView icon(Context ctx, String glyph, float sp, int color, boolean fill) {
        TextView tv = text(ctx, glyph, sp, color, fill ? phFill : ph);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * Returns the same TextView so it can be chained around text or icon.
     */
    public static TextView ellip(TextView tv) {
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * w and h are used unconverted, so callers pass pixel sizes or MATCH_PARENT / WRAP_CONTENT,
     * unlike space, which converts dp.
     */
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Zero width plus a weight makes a horizontal LinearLayout share its leftover width among
     * children in proportion to their weights.
     */
    public static LinearLayout.LayoutParams lpw(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * A horizontal LinearLayout whose children are centered vertically.
     */
    public static LinearLayout row(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * A vertical LinearLayout with default gravity.
     */
    public static LinearLayout col(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * A fixed gap with both sizes in dp. It carries LinearLayout params, so it suits row and col
     * parents.
     */
    public static View space(Context ctx, int w, int h) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(w), dp(h)));
        return v;
    }

    /** press feedback: subtle scale + overshoot release */
    public static void pressable(View v) {
        // setOnTouchListener replaces any earlier touch listener. Returning false leaves the event
        // unconsumed, so the view's own click handling still runs. A press shrinks the view to 96%
        // in 90 ms, and release or cancel springs it back over 260 ms with an overshoot.
        v.setOnTouchListener((view, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(new OvershootInterpolator(3f)).start();
            }
            return false;
        });
        // hover: a soft highlight that releases on exit
        v.setOnHoverListener((view, e) -> {
            // Hover events only come from pointer devices. Entering dims the view to 88% alpha,
            // and leaving restores it. Returning false again leaves the event to the view.
            if (e.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                view.animate().alpha(0.88f).setDuration(120).start();
            } else if (e.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                view.animate().alpha(1f).setDuration(160).start();
            }
            return false;
        });
    }

    /** staggered entrance: translate up + fade in */
    public static void appear(View v, int orderIndex) {
        // The start state is set synchronously, so the view is invisible and 18 dp low from its
        // first frame. Each orderIndex adds 60 ms of delay, so index 3 starts at 180 ms and
        // settles at 560 ms.
        v.setAlpha(0f);
        v.setTranslationY(dp(18));
        v.animate().alpha(1f).translationY(0).setStartDelay(orderIndex * 60L)
                .setDuration(380).setInterpolator(new DecelerateInterpolator(2.2f)).start();
    }

    /** Now-Playing album art; null shows the default music glyph. */
    public static class Art extends View {
        /**
         * FILTER_BITMAP_FLAG smooths the bitmap shader when the art is scaled to the view.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Holds the bitmap that onDraw paints; null selects the gradient-and-glyph placeholder.
         */
        private Bitmap bmp;
        /**
         * Scale factor applied around the center: 1 at rest, animated by set.
         */
        private float pop = 1f;

        public Art(Context ctx) { super(ctx); }

        public void set(Bitmap b) { // swap art → spring pop
            // This is an identity check, so handing over the same Bitmap object again does not
            // restart the pop. Switching to null while art is showing still animates.
            if (b == bmp) return;
            bmp = b;
            // pop runs from 0.82 to 1 with an overshoot, so it briefly passes 1 before settling.
            ValueAnimator va = ValueAnimator.ofFloat(0.82f, 1f);
            va.setDuration(520);
            va.setInterpolator(new OvershootInterpolator(2.0f));
            // Each frame stores the animated value and invalidates, so onDraw scales by the new
            // pop.
            va.addUpdateListener(a -> { pop = (float) a.getAnimatedValue(); invalidate(); });
            va.start();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), rad = dp(14);
            // The Paint is reused across frames, so any BitmapShader left from the last draw is
            // cleared before the halo is painted.
            p.setShader(null);
            // This save pairs with restoreToCount at the end and undoes the pop scale.
            int s = c.save();
            c.scale(pop, pop, w / 2f, h / 2f); // whole art scales with the pop
            if (bmp != null) {
                // soft glow behind the art ("halo") tied to the song's accent
                p.setColor(alpha(accent, 70));
                p.setShadowLayer(dp(18), 0, dp(6), alpha(artAccentCached, 150));
                c.drawRoundRect(0, 0, w, h, rad, rad, p);
                p.clearShadowLayer();
                // A new shader and matrix are built from the current bmp on every draw.
                BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                // Center-crop example: a 200x200 view and a 400x300 bitmap give scale = max(0.5,
                // 0.667) = 0.667. The image becomes 266.7x200, shifted by -33.3 in x, so about 33
                // px are cropped from each side.
                float scale = Math.max(w / bmp.getWidth(), h / bmp.getHeight()); // center-crop
                m.setScale(scale, scale);
                m.postTranslate((w - bmp.getWidth() * scale) / 2f, (h - bmp.getHeight() * scale) / 2f);
                sh.setLocalMatrix(m);
                // The paint's alpha also fades a shader, so the halo's alpha is lifted first.
                p.setAlpha(255);
                p.setShader(sh);
                c.drawRoundRect(0, 0, w, h, rad, rad, p);
            } else {
                // With no art, a diagonal accent-to-white wash fills the rounded rect, and the
                // music glyph is drawn over it.
                p.setShader(new LinearGradient(0, 0, w, h, alpha(accent, 90), 0x22FFFFFF, Shader.TileMode.CLAMP));
                c.drawRoundRect(0, 0, w, h, rad, rad, p);
                p.setShader(null);
                p.setTypeface(phFill);
                // The glyph is sized at 38% of the width. drawText places the baseline at the
                // given y, so adding 13% of the width to the center lowers the glyph until it sits
                // roughly centered.
                p.setTextSize(w * 0.38f);
                p.setTextAlign(Paint.Align.CENTER);
                p.setColor(0xCCFFFFFF);
                c.drawText(I_MUSIC, w / 2f, h / 2f + w * 0.13f, p);
            }
            c.restoreToCount(s);
        }
    }

    /** Now-Playing karaoke lane: current line big + glowing, neighbors fading, smooth scroll */
    public static class Karaoke extends View {
        /**
         * Caller-supplied lines; only each Line's text is read here. Null or empty switches the
         * view to showing message.
         */
        public List<Lyrics.Line> lines;
        /**
         * Index into lines of the current line; -1 matches no row.
         */
        public int idx = -1;
        public float lineFrac; // 0..1 progress through the current line
        public String message = ""; // shown when there are no lines
        /**
         * Fractional line position that trails idx, so rows slide instead of jumping.
         */
        private float scroll; // animated current-line index
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Karaoke(Context ctx) { super(ctx); }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setTextAlign(Paint.Align.CENTER);
            // The message is drawn centered, with its baseline at mid-height, and nothing else is
            // drawn.
            if (lines == null || lines.isEmpty()) {
                p.setShader(null);
                p.setTypeface(bold); p.setTextSize(dp(18));
                p.setColor(DIM);
                c.drawText(message, w / 2f, h / 2f, p);
                return;
            }
            // Each frame closes 12% of the remaining gap. Going from scroll 0 to idx 5 gives 0.6,
            // then 1.13, and so on. Because this runs in onDraw, the glide speed is set per frame,
            // not per second.
            scroll += (idx - scroll) * 0.12f; // semi-smooth line glide
            // Frames keep being requested until scroll is within 0.002 of idx, after which only
            // the current-line sweep below keeps the view redrawing.
            if (Math.abs(idx - scroll) > 0.002f) postInvalidateOnAnimation();

            // Rows are 46 dp apart, and the current position sits at 45% of the height, a little
            // above center.
            float rowH = dp(46), center = h * 0.45f;
            // Only rows from six before to seven after the scrolled position are drawn, clamped to
            // the list. With scroll 3.4 and 20 lines that means indices 0 to 10.
            int from = Math.max(0, (int) scroll - 6), to = Math.min(lines.size() - 1, (int) scroll + 7);
            for (int i = from; i <= to; i++) {
                // A line with empty text is shown as a music note so its row is not blank.
                String txt = lines.get(i).text.isEmpty() ? "♪" : lines.get(i).text;
                // A row's offset from center is its distance from the fractional scroll, so rows
                // move smoothly as scroll glides.
                float y = center + (i - scroll) * rowH;
                float dist = Math.abs(i - scroll);
                boolean cur = i == idx;
                p.setTypeface(cur ? display : bold);
                float size = dp(cur ? 26 : 20);
                p.setTextSize(size);
                // The text size drops one dp at a time until the line fits within 40 dp of total
                // side padding. Shrinking stops at about 12 dp, and a line that still does not fit
                // is drawn at that size without wrapping.
                while (p.measureText(txt) > w - dp(40) && size > dp(12)) { size -= dp(1); p.setTextSize(size); } // clamp long lines
                // Opacity falls 28% per row of distance, with a floor of 0.08. One row away gives
                // 183, three rows give 40, and four or more give 20.
                int a = (int) (255 * Math.max(0.08f, 1f - dist * 0.28f));
                if (cur) {
                    // soft glow pool behind the current line so it reads as the "now" point
                    p.setShader(new RadialGradient(w / 2f, y - dp(8), w * 0.4f, alpha(accent, 60), 0, Shader.TileMode.CLAMP));
                    c.drawRect(0, y - dp(40), w, y + dp(24), p);
                    p.setShader(null);
                    // The text is drawn centered, so its left edge is found by measuring the width
                    // and backing off half of it from the middle.
                    float lw = p.measureText(txt), lx = w / 2f - lw / 2f;
                    // The whole line is drawn plain first. The clipped gradient pass below then
                    // recolors only the part already sung.
                    p.setColor(TEXT); // unsung floor
                    c.drawText(txt, w / 2f, y, p);
                    c.save();
                    // The clip width is the text width times lineFrac, so at 0.5 exactly the left
                    // half is tinted. The vertical span runs from 1.3 sizes above the baseline to
                    // 0.5 below, covering ascenders and descenders.
                    c.clipRect(lx, y - size * 1.3f, lx + lw * lineFrac, y + size * 0.5f); // sung part
                    // The gradient spans the full line width, so its colors stay put as the clip
                    // grows instead of stretching.
                    p.setShader(new LinearGradient(lx, 0, lx + lw, 0, accent2(), accent, Shader.TileMode.CLAMP));
                    c.drawText(txt, w / 2f, y, p);
                    p.setShader(null);
                    c.restore();
                    // While a current line is on screen, the view redraws every frame so changes
                    // to lineFrac appear without another invalidate.
                    postInvalidateOnAnimation(); // sweep advances between line events
                } else {
                    p.setShader(null);
                    // Past lines use DIM and upcoming ones use TEXT, both faded by distance.
                    p.setColor(alpha(i < idx ? DIM : TEXT, a));
                    c.drawText(txt, w / 2f, y, p);
                }
            }
        }
    }

    /** accent-colored track + thumb, replaces the stock switch */
    public static class Toggle extends View {
        /**
         * Receives the new state when a change is made with notify set.
         */
        public interface OnChange { void changed(boolean on); }
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;
        /**
         * Knob position: 0 is off and 1 is on. The overshoot animation can push it briefly outside
         * that range.
         */
        private float pos; // 0..1
        /**
         * Kept so that a new flip can cancel a running animation before starting from the knob's
         * current spot.
         */
        private ValueAnimator anim;
        private OnChange cb;

        public Toggle(Context ctx, boolean on, OnChange cb) {
            super(ctx);
            this.on = on;
            this.pos = on ? 1f : 0f;
            this.cb = cb;
            // Sets its own 46x26 dp LinearLayout params. Adding it to a parent with other params
            // replaces them.
            setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(26)));
            // A tap flips the state and notifies. It uses this.on because the constructor
            // parameter named on shadows the field.
            setOnClickListener(v -> set(!this.on, true));
        }

        public boolean isOn() { return on; }

        public void set(boolean value, boolean notify) {
            // Setting the current value again does nothing: no animation and no callback.
            if (value == on) return;
            on = value;
            if (anim != null) anim.cancel();
            // The animation starts from the current pos, not from 0 or 1, so reversing mid-flight
            // continues from wherever the knob is.
            anim = ValueAnimator.ofFloat(pos, on ? 1f : 0f);
            anim.setDuration(380);
            anim.setInterpolator(new OvershootInterpolator(2.2f));
            anim.addUpdateListener(a -> {
                pos = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
            // The callback fires as the animation starts, not when it ends. Passing notify false
            // syncs the view without calling back.
            if (notify && cb != null) cb.changed(on);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            // The track color uses pos clamped to 0..1 so it never goes past the accent during
            // overshoot, while the knob uses the raw pos.
            float f = Math.max(0f, Math.min(1f, pos));
            p.setShader(null);
            p.setColor(mix(0xFF2A2A34, accent, f)); // track tracks the accent
            c.drawRoundRect(0, 0, w, h, r, r, p);
            // The knob is a circle inset 3 dp from the track edge.
            float kr = r - dp(3); // knob radius
            // knob stretches mid-travel and a bit more while overshooting
            float stretch = Math.abs(pos - Math.round(pos)) * dp(10) + (pos > 1f || pos < 0f ? dp(2) : 0);
            // The knob center travels from r to w - r. For 46x26 dp that is 13 dp to 33 dp.
            float cx = (w - r * 2f) * pos + r;
            float left = cx - kr - stretch / 2f, right = cx + kr + stretch / 2f, top = r - kr, bottom = r + kr;
            p.setColor(0x55000000); // knob shadow
            // The shadow is the same rounded knob shifted 1 dp down and drawn first, so the white
            // knob covers all but its lower edge.
            c.drawRoundRect(left, top + dp(1), right, bottom + dp(1), kr, kr, p);
            p.setColor(0xFFFFFFFF);
            c.drawRoundRect(left, top, right, bottom, kr, kr, p);
        }
    }

    /** progress bar, same language as the toggle: pill track + accent fill */
    public static class Progress extends View {
        /**
         * Target fraction set by the caller; it is clamped to 0..1 only when drawn.
         */
        public float frac;
        private float shown; // eased, so refresh ticks glide
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Progress(Context ctx) { super(ctx); }
        @Override protected void onDraw(Canvas c) {
            // shown moves 25% of the way to frac each frame. From 0 toward 1 it goes 0.25, 0.44,
            // 0.58 and so on.
            shown += (frac - shown) * 0.25f;
            // Setting frac alone does not redraw. Once a draw happens, frames are requested until
            // shown is within 0.001 of frac.
            if (Math.abs(frac - shown) > 0.001f) postInvalidateOnAnimation();
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setShader(null);
            p.setColor(0x22FFFFFF);
            c.drawRoundRect(0, 0, w, h, r, r, p);
            // The fill is never narrower than the bar height, so at zero progress it is still a
            // round dot. With h = 4, w = 200 and shown = 0.01, the width of 2 is raised to 4.
            float fw = Math.max(h, w * Math.max(0f, Math.min(1f, shown)));
            // The gradient is stretched to the fill's width, so its whole accent range shows at
            // any length. The track's alpha is lifted first, since it would also fade the fill.
            p.setAlpha(255);
            p.setShader(new LinearGradient(0, 0, fw, 0, accent, accent2(), Shader.TileMode.CLAMP));
            c.drawRoundRect(0, 0, fw, h, r, r, p);
        }
    }

    /** four-bar VU: accent bars bouncing while playing, settling low when not */
    public static class Equalizer extends View {
        /**
         * Target state; the bars ease toward full bounce when true and toward rest when false.
         */
        public boolean playing;
        /**
         * Eased 0..1 amplitude, so starting or stopping playback ramps the bounce.
         */
        private float level; // eased so bouncing doesn't pop
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Equalizer(Context ctx) {
            super(ctx);
            setLayoutParams(new LinearLayout.LayoutParams(dp(16), dp(12)));
        }
        @Override protected void onDraw(Canvas c) {
            // level moves 12% of the way toward 1 when playing and toward 0 otherwise, per frame.
            level += ((playing ? 1f : 0f) - level) * 0.12f;
            // Uptime in seconds drives the waves, so motion keeps its pace whatever the frame
            // rate.
            double t = SystemClock.uptimeMillis() / 1000.0;
            // Each bar is a quarter of the width less 1 dp, and the gaps are 1.3 dp. The four bars
            // span w - 4 dp + 3.9 dp, which just fits.
            float w = getWidth(), h = getHeight(), bw = w / 4f - dp(1f);
            p.setColor(accent2());
            for (int i = 0; i < 4; i++) {
                // Each bar has its own frequency (5.1, 6.8, 8.5 and 10.2 rad/s) and phase, mapped
                // into 0..1, so the bars drift in and out of step.
                double wave = 0.5 + 0.5 * Math.sin(t * (5.1 + i * 1.7) + i * 1.3); // beating patterns, not a uniform dance
                // Height is 22% of the view at rest and reaches the full height when level and
                // wave are both 1.
                float bh = (0.22f + 0.78f * level * (float) wave) * h;
                float x = i * (bw + dp(1.3f));
                c.drawRoundRect(x, h - bh, x + bw, h, bw / 2f, bw / 2f, p);
            }
            // A frame is requested unconditionally, so the view redraws every frame even after
            // level settles at 0.
            postInvalidateOnAnimation();
        }
    }

    /** hand-drawn accent bottle: floats, sloshes and bubbles, livelier with more energy. */
    public static class Bottle extends View {
        /**
         * The Paint and all four Paths are reused and reset each frame instead of being allocated
         * per draw.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path body = new Path();
        private final Path handle = new Path();
        private final Path liquid = new Path();
        private final Path surface = new Path();

        /** 0..1 energy: higher makes the bottle bob, slosh and bubble faster. */
        public float energy;
        /**
         * Eased copy of energy that every motion amount below reads.
         */
        private float shownEnergy;

        public Bottle(Context ctx) { super(ctx); }

        @Override protected void onDraw(Canvas c) {
            // Closes 5% of the gap to energy each frame, so energy changes ease in over many
            // frames.
            shownEnergy += (energy - shownEnergy) * 0.05f; // glide toward the target energy
            // Taking the uptime modulo 1,000,000 ms keeps the seconds value under 1000, preserving
            // float precision. The animation phase restarts each time it wraps.
            float t = (SystemClock.uptimeMillis() % 1_000_000L) / 1000f;
            float w = getWidth(), h = getHeight();
            // float: gentle whole-bottle bob, amplitude with energy
            float bob = (float) Math.sin(t * 2.4) * dp(2) * shownEnergy;
            c.save();
            // Everything up to the final restore is drawn shifted by the bob, so the whole bottle
            // moves together.
            c.translate(0, bob);
            // The box fits the view at a 0.72 width-to-height ratio. A 100x200 view gives bh =
            // min(188, 138.9) = 138.9 and bw = 100, and a 200x100 view gives bh = 94 and bw =
            // 67.7.
            float bh = Math.min(h * 0.94f, w / 0.72f), bw = bh * 0.72f; // bottle box keeps a 0.72 aspect
            // The box is centered in the view, and every later coordinate is a fraction of bw or
            // bh from left and top.
            float left = (w - bw) / 2f, top = (h - bh) / 2f;
            // soft underglow so it reads as floating. The paint's alpha also fades a shader, so
            // it is set to 255 before each gradient here (the liquid then sets its own 240).
            p.setAlpha(255);
            p.setShader(new RadialGradient(left + bw * 0.45f, top + bh * 0.62f, bw * 1.1f,
                    alpha(accent, (int) (70 + 60 * shownEnergy)), 0, Shader.TileMode.CLAMP));
            // The underglow's alpha rises from 70 to 130 with energy, and the radial gradient
            // fades it to transparent at its edge.
            c.drawCircle(left + bw * 0.45f, top + bh * 0.62f, bw * 1.1f, p);
            p.setShader(null);

            // body outline, as fractions of the bottle box
            float margin = 0.03f, outerRight = 0.84f, shoulderStart = 0.55f, shoulderTop = 0.2f, shoulderEnd = 0.36f, neckLeft = 0.27f;
            // The outline runs from a left margin at 3% to a right side at 84% of the width, with
            // a bottom at 98.5% of the height and bottom corners of radius 16% of the width.
            float bx = left + bw * margin, bxR = left + bw * outerRight, byB = top + bh * 0.985f;
            float byT = top + bh * shoulderTop, byN = top + bh * shoulderEnd, bxN = left + bw * neckLeft, rad = bw * 0.16f;
            body.reset();
            // The path starts at the shoulder's top on the right, curves down the right shoulder
            // and side, rounds the bottom corners and climbs the left side to the neck. close then
            // joins across the top between the neck and shoulder points.
            body.moveTo(left + bw * shoulderStart, byT);
            body.quadTo(bxR, byT + bh * 0.01f, bxR, byN);
            body.lineTo(bxR, byB - rad);
            body.quadTo(bxR, byB, bxR - rad, byB);
            body.lineTo(bx + rad, byB);
            body.quadTo(bx, byB, bx, byB - rad);
            body.lineTo(bx, byN);
            body.quadTo(bx, byT + bh * 0.01f, bxN, byT);
            body.close();
            // bottom shadow
            p.setColor(0x66000000);
            // The shadow oval straddles the bottom line, so it peeks out beneath the body drawn
            // over it.
            c.drawOval(left + bw * 0.02f, byB - bh * 0.02f, left + bw * 0.86f, byB + bh * 0.04f, p);

            // handle: thick tube with a thin bright seam
            float hx = left + bw * 0.56f, hy = top + bh * 0.38f;
            handle.reset();
            handle.moveTo(hx, top + bh * 0.25f);
            handle.quadTo(left + bw * 0.97f, top + bh * 0.15f, left + bw * 0.955f, hy);
            handle.quadTo(left + bw * 0.95f, top + bh * 0.52f, left + bw * 0.78f, top + bh * 0.58f);
            // The handle is stroked, and fill style is restored right after. Every step shares
            // this one Paint, so each step sets the style it needs.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            // The same path is stroked twice: a thick tinted tube at 10% of the width, then a thin
            // bright seam at 3.5%.
            p.setStrokeWidth(bw * 0.1f);
            p.setColor(0xC8CDD6E6);
            c.drawPath(handle, p);
            p.setStrokeWidth(bw * 0.035f);
            p.setColor(0x96FFFFFF);
            c.drawPath(handle, p);
            p.setStyle(Paint.Style.FILL);

            // glass fill: faint tinted gradient across the body
            p.setAlpha(255);
            p.setShader(new LinearGradient(bx, 0, bxR, 0,
                    new int[]{0x46D2DCF0, 0x2EFFFFFF, 0x1AB4BED7, 0x36A0AAC8},
                    new float[]{0f, 0.22f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            // The glass tint fills the body. It is drawn after the handle, so it sits over where
            // the two meet.
            c.drawPath(body, p);
            p.setShader(null);

            // The liquid is inset 7.5% of the width from the glass on the sides and bottom.
            float inset = bw * 0.075f; // liquid inset from the glass
            // The inset corner radius is rad - inset, that is 0.16 - 0.075 = 0.085 of the width, so
            // the liquid's corners stay concentric with the glass.
            float il = bx + inset, ir = bxR - inset, ib = byB - inset, irad = rad - inset; // liquid inset borders
            // Resting liquid level, at 43% down the box.
            float baseY = top + bh * 0.43f;
            // The wave amplitude is 1% of the height at energy 0 and 2.8% at energy 1.
            float amp = bh * (0.01f + 0.018f * shownEnergy); // calmer at low energy, lively at high
            liquid.reset();
            surface.reset();
            // The surface is 24 straight segments through 25 points across the liquid's width.
            int steps = 24;
            for (int i = 0; i <= steps; i++) {
                float fx = i / (float) steps, x = il + (ir - il) * fx;
                // Two sines are summed, the second at half strength and moving the opposite way at
                // a fixed speed. Dividing by 1.5 keeps the sum within -1..1, and only the first
                // speeds up with energy.
                float wave = (float) ((Math.sin(fx * 5f + t * (2.2 + shownEnergy * 2)) + Math.sin(fx * 9f - t * 3.1) * 0.5) / 1.5);
                float y = baseY + wave * amp; // vertical-only wobble
                // Both paths receive the same surface points. liquid goes on to close into a
                // filled shape, while surface stays an open line for the stroke drawn later.
                if (i == 0) { liquid.moveTo(x, y); surface.moveTo(x, y); }
                else { liquid.lineTo(x, y); surface.lineTo(x, y); }
            }
            // From the last surface point the liquid runs down the right side, round the inset
            // bottom corners and back up the left, and close joins it to the first point.
            liquid.lineTo(ir, ib - irad);
            liquid.quadTo(ir, ib, ir - irad, ib);
            liquid.lineTo(il + irad, ib);
            liquid.quadTo(il, ib, il, ib - irad);
            liquid.close();
            // 3-stop vertical gradient: light top -> accent -> shaded bottom
            p.setShader(new LinearGradient(0, baseY, 0, ib, new int[]{
                    mix(accent, 0xFFFFFFFF, 0.4f),
                    accent,
                    mix(accent, 0xFF000000, 0.3f)}, new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
            // The alpha set after the shader makes the gradient liquid slightly translucent, and
            // it is reset to 255 so later colors are opaque.
            p.setAlpha(240);
            c.drawPath(liquid, p);
            p.setShader(null);
            p.setAlpha(255);
            // bubbles: rise from near the bottom to the surface, fading in and out
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, dp(0.8f)));
            // Each bubble row holds its x position as a fraction of the liquid width, its rise
            // speed in cycles per second and its radius as a fraction of bw.
            float[][] bubbles = {{0.30f, 0.45f, 0.032f}, {0.62f, 0.60f, 0.024f}, {0.47f, 0.38f, 0.020f}, {0.78f, 0.52f, 0.018f}};
            for (int i = 0; i < bubbles.length; i++) {
                float rise = shownEnergy + 0.6f; // effervescence tracks energy
                // At energy 0 the first bubble rises at 0.45 * 0.6 = 0.27 cycles per second, about
                // 3.7 s per trip. Adding i * 0.31 staggers the bubbles so they do not rise in
                // step.
                float bt = (t * bubbles[i][1] * rise + i * 0.31f) % 1f; // 0 bottom -> 1 burst at top
                // Each bubble drifts sideways by up to 2% of the width, with its own phase.
                float x = il + (ir - il) * bubbles[i][0] + (float) Math.sin(t * 3f + i) * bw * 0.02f;
                float yb = ib - bh * 0.04f;
                // The bubble moves linearly from just above the liquid bottom at bt 0 to the
                // resting surface line at bt 1.
                float yy = yb - bt * (yb - baseY); // stops at the surface
                // The bubble fades in over the first sixth of its rise and out over the last
                // fifth. At bt 0.1 it is at 0.6 strength and at 0.9 at 0.5, and peak alpha is 140.
                float a = Math.min(1f, bt * 6f) * Math.min(1f, (1f - bt) * 5f); // fade in fast, out at surface
                p.setColor(alpha(0xFFFFFFFF, (int) (a * 140)));
                c.drawCircle(x, yy, bubbles[i][2] * bw, p);
            }

            // surface line + glass rim
            p.setStrokeWidth(Math.max(1, dp(1.1f)));
            // The open surface line is stroked in a pale accent, and the glass rim is then stroked
            // over the whole body outline.
            p.setColor(alpha(mix(accent, 0xFFFFFFFF, 0.65f), 235));
            c.drawPath(surface, p);
            p.setStrokeWidth(Math.max(1, dp(1.2f)));
            p.setColor(0xB9FFFFFF);
            c.drawPath(body, p);
            // Fill style is restored for the glint, cap and label.
            p.setStyle(Paint.Style.FILL);

            // glass glint
            RectF gl = new RectF(left + bw * 0.26f, top + bh * 0.10f, hx, top + bh * 0.215f);
            // The glint bar runs from 26% of the width to hx, just under the cap.
            p.setColor(0x60FFFFFF);
            c.drawRoundRect(gl, dp(1.5f), dp(1.5f), p);

            // metal cap
            RectF cap = new RectF(left + bw * 0.22f, top, left + bw * 0.60f, top + bh * 0.125f);
            p.setAlpha(255);
            // The cap is shaded from a lightened accent at its top to a darkened accent at its
            // bottom.
            p.setShader(new LinearGradient(0, cap.top, 0, cap.bottom,
                    mix(accent, 0xFFFFFFFF, 0.35f), mix(accent, 0xFF000000, 0.35f), Shader.TileMode.CLAMP));
            c.drawRoundRect(cap, bw * 0.06f, bw * 0.06f, p);
            p.setShader(null);
            p.setColor(0x3C000000);
            p.setStrokeWidth(Math.max(1, dp(0.8f)));
            // Four ridges sit at 1/5 through 4/5 of the cap width, inset from the cap's top and
            // bottom.
            for (int i = 1; i < 5; i++) { // knurl ridges
                float x = cap.left + cap.width() * i / 5f;
                c.drawLine(x, cap.top + cap.height() * 0.2f, x, cap.bottom - cap.height() * 0.15f, p);
            }
            p.setColor(0x96FFFFFF);
            // A thin bright line along the cap's top edge.
            c.drawLine(cap.left + dp(1.5f), cap.top + dp(0.8f), cap.right - dp(1.5f), cap.top + dp(0.8f), p);

            // label with the drop icon
            RectF lb = new RectF(left + rad, top + bh * 0.56f, left + bw * 0.71f, top + bh * 0.86f);
            // The label's soft shadow is cleared right after, so the icon drawn on it is not
            // shadowed.
            p.setShadowLayer(dp(4), 0, dp(1), 0x46000000);
            p.setAlpha(255);
            p.setShader(new LinearGradient(0, lb.top, 0, lb.bottom, 0xFFFCFDFF, 0xFFDEE4EE, Shader.TileMode.CLAMP));
            c.drawRoundRect(lb, bw * 0.07f, bw * 0.07f, p);
            p.clearShadowLayer();
            p.setShader(null);
            p.setTypeface(phFill);
            p.setTextAlign(Paint.Align.CENTER);
            // The drop glyph is 72% of the label height and lowered by a quarter of that height,
            // because drawText positions by baseline.
            p.setTextSize(lb.height() * 0.72f);
            p.setColor(accent);
            c.drawText(I_DROP, lb.centerX(), lb.centerY() + lb.height() * 0.25f, p);

            // highlight streak down the left side + glint dot
            p.setShader(new LinearGradient(0, hy, 0, top + bh * 0.9f, 0xAAFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            // The streak fades from bright at hy to clear at 90% of the height. Its corner radius
            // reuses the 3% margin fraction.
            c.drawRoundRect(left + bw * 0.085f, hy, left + bw * 0.135f, top + bh * 0.9f,
                    bw * margin, bw * margin, p);
            p.setShader(null);
            p.setColor(0xBEFFFFFF);
            // The glint dot's radius also reuses margin, giving 3% of the width.
            c.drawCircle(left + bw * 0.11f, top + bh * 0.315f, bw * margin, p);
            // Undoes the bob translation set at the start of the draw.
            c.restore();
            // A frame is always requested, so the bottle animates for as long as it is drawn.
            postInvalidateOnAnimation(); // smooth perpetual life
        }
    }

    /** status dot with an expanding, fading ring while pulsing */
    public static class Pulse extends View {
        /**
         * Dot and ring color, read on each draw.
         */
        public int color = OK;
        /**
         * When false only the solid dot is drawn and no frames are requested.
         */
        public boolean pulsing = true;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Pulse(Context ctx) {
            super(ctx);
            // At 18x18 dp there are 9 dp from center to edge, which the 4 dp dot plus the 5 dp
            // ring growth exactly reaches.
            setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
        }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = dp(4);
            if (pulsing) {
                // t runs 0..1 every 1.6 s. At t = 0.5 the ring has a radius of 6.5 dp and an alpha
                // of 75.
                float t = (SystemClock.uptimeMillis() % 1600L) / 1600f;
                p.setColor(alpha(color, (int) ((1f - t) * 150)));
                c.drawCircle(cx, cy, r + t * dp(5), p);
                // Frames are requested only while pulsing. After pulsing turns false, the next
                // draw requests none, and the view goes still.
                postInvalidateOnAnimation();
            }
            // The solid dot is drawn last so it sits on top of the ring.
            p.setColor(color);
            c.drawCircle(cx, cy, r, p);
        }
    }
}
