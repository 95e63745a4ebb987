package com.dalriren.chatbox;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import java.util.List;

/**
 * Notification listener: once the user grants notification access, the app may read the
 * device's media sessions (Spotify and other players).
 */
public class Media extends NotificationListenerService {

    /** What a player is playing right now. */
    public static final class Now {
        public final String title, artist;
        public final long duration; // ms
        public final Bitmap art;    // null when none
        public final boolean playing;
        private final long pos, updated;
        private final float speed;

        Now(MediaMetadata md, PlaybackState st) {
            title = text(md, MediaMetadata.METADATA_KEY_TITLE);
            artist = text(md, MediaMetadata.METADATA_KEY_ARTIST);
            duration = md == null ? 0 : md.getLong(MediaMetadata.METADATA_KEY_DURATION);
            Bitmap b = md == null ? null : md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            art = b != null || md == null ? b : md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            playing = st.getState() == PlaybackState.STATE_PLAYING;
            pos = st.getPosition();
            updated = st.getLastPositionUpdateTime();
            speed = st.getPlaybackSpeed();
        }

        /** Played position in ms at this moment, kept within 0..duration. */
        public long position() {
            long p = pos + (playing ? (long) ((SystemClock.elapsedRealtime() - updated) * speed) : 0);
            p = Math.max(0, p);
            return duration > 0 ? Math.min(duration, p) : p;
        }

        private static String text(MediaMetadata md, String key) {
            CharSequence s = md == null ? null : md.getText(key);
            return s == null ? "" : s.toString();
        }
    }

    /** The active sessions, or null while notification access isn't granted. */
    static List<MediaController> sessions(Context ctx) {
        try {
            return ctx.getSystemService(MediaSessionManager.class)
                    .getActiveSessions(new ComponentName(ctx, Media.class));
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The first playing session, else the first paused one, else null. */
    public static Now now(Context ctx) {
        List<MediaController> list = sessions(ctx);
        if (list == null) return null;
        MediaController paused = null;
        for (MediaController c : list) {
            PlaybackState st = c.getPlaybackState();
            if (st == null) continue;
            if (st.getState() == PlaybackState.STATE_PLAYING) return new Now(c.getMetadata(), st);
            if (st.getState() == PlaybackState.STATE_PAUSED && paused == null) paused = c;
        }
        return paused == null ? null : new Now(paused.getMetadata(), paused.getPlaybackState());
    }
}
