import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers shared by the game: the pack reader, the current text table, sound, random
 * numbers, the sine table, a clip stack and string helpers. Nothing here throws a checked
 * exception, and no sound member throws at all.
 *
 * A pack ("/1" to "/7") is one resource, big-endian like PicFont and the save record: a u16 entry
 * count N, then N + 1 u32 offsets measured from the first byte after the offset table (offset N is
 * the end), then the entry bytes. Entries are numbered from 0. One pack is open at a time and is
 * held in memory whole.
 */
final class MathUtil {

    /** Per channel, the id of the sound last started there, -1 before the first. */
    static int[] channelStates = {-1};
    /**
     * 2048 steps per turn, 4096 = 1.0. Despite the name, sinTable[a] is the cosine of a, and
     * sinTable[512 - a & 2047] its sine: the callers take it so (the needle and the road
     * projection, where a heading and pitch of 0 must point straight ahead).
     */
    static final short[] sinTable = new short[2048];

    private static byte[] pack;
    private static String packName;
    private static int entryCount;
    private static int pos;
    // Entries copied by loadRange; cache[i] is entry cacheFirst + i of the pack cacheName.
    private static byte[][] cache;
    private static int cacheFirst;
    private static String cacheName;
    private static String[] texts;

    private static byte[][] sounds;
    // One channel: every caller uses channel 0.
    private static Player[] players = new Player[1];
    private static boolean[] playing = new boolean[1];
    // Per channel, the sound id whose Player is prepared and not started yet, else -1.
    private static int[] ready = {-1};
    private static int[] volumes = new int[1];
    private static final PlayerListener listener = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object data) {
            boolean started = STARTED.equals(event);
            if (started || END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event)
                    || ERROR.equals(event)) {
                for (int c = 0; c < players.length; c++) {
                    if (players[c] == player) {
                        playing[c] = started;
                    }
                }
            }
        }
    };

    private static final Random generator = new Random();
    private static final int[] clipStack = new int[16];
    private static int clipDepth;

    static {
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (short) Math.floor(4096 * Math.cos(Math.PI * i / 1024) + 0.5);
        }
    }

    /** Closes any open pack, then reads the resource name whole and makes it the open pack. */
    static void openResource(String name) {
        closeResource();
        try {
            InputStream in = MathUtil.class.getResourceAsStream(name);
            if (in == null) {
                throw new RuntimeException(name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
        packName = name;
        entryCount = (pack[0] & 0xFF) << 8 | pack[1] & 0xFF;
    }

    static void closeResource() {
        pack = null;
        packName = null;
    }

    /** The position of the first byte of an entry; entryCount gives the end of the last one. */
    private static int start(int entry) {
        if (entry < 0 || entry > entryCount) {
            throw new IndexOutOfBoundsException();
        }
        int i = 2 + 4 * entry;
        return 6 + 4 * entryCount + ((pack[i] & 0xFF) << 24 | (pack[i + 1] & 0xFF) << 16
                | (pack[i + 2] & 0xFF) << 8 | pack[i + 3] & 0xFF);
    }

    static void seek(int entry) {
        pos = start(entry);
    }

    static int readByte() {
        return pack[pos++] & 0xFF;
    }

    /** Unsigned, 0..65535. */
    static int readShort() {
        return readByte() << 8 | readByte();
    }

    static void skip(int n) {
        pos += n;
    }

    static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /**
     * The whole entry as a new array. When loadRange cached the entry from the open pack, or from
     * any pack while none is open, the cached array itself is returned.
     */
    static byte[] load(int entry) {
        if (cache != null && (pack == null || packName.equals(cacheName)) && entry >= cacheFirst
                && entry - cacheFirst < cache.length) {
            return cache[entry - cacheFirst];
        }
        int from = start(entry);
        byte[] b = new byte[start(entry + 1) - from];
        System.arraycopy(pack, from, b, 0, b.length);
        return b;
    }

    static Image readImage(int entry) {
        byte[] b = load(entry);
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Copies entries first..last of the open pack (last -1 = to the last entry) into a cache that
     * outlives closeResource, until releaseCache or the next loadRange. The third argument has no
     * settled meaning and is unused.
     */
    static void loadRange(int first, int last, int unused) {
        if (last < 0) {
            last = entryCount - 1;
        }
        byte[][] entries = new byte[last - first + 1][];
        cache = null;
        for (int i = 0; i < entries.length; i++) {
            entries[i] = load(first + i);
        }
        cache = entries;
        cacheFirst = first;
        cacheName = packName;
    }

    /**
     * Makes an entry of the open pack the current text table, replacing the previous one only when
     * the whole entry parsed. The entry is a u16 count, then count times a u16 byte length and that
     * many UTF-8 bytes; text ids index it from 0.
     */
    static void loadStrings(int entry) {
        seek(entry);
        String[] table = new String[readShort()];
        try {
            for (int i = 0; i < table.length; i++) {
                int len = readShort();
                table[i] = new String(pack, pos, len, "UTF-8");
                pos += len;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
        texts = table;
    }

    /**
     * Drops the loadRange cache. The text table stays: the options' language change loads the
     * new texts, releases the cache and draws with them.
     */
    static void releaseCache() {
        cache = null;
        cacheName = null;
    }

    /** A text of the current table, or null for an id outside it (-1 included). */
    static String getText(int id) {
        return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
    }

    /** A new array holding exactly the UTF-8 bytes of a text, or null as getText. */
    static byte[] getTextBytes(int id) {
        String s = getText(id);
        try {
            return s == null ? null : s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Allocates the sound slots, empty, and sets every channel to the given volume (0..100). */
    static void initSound(int slots, int volume) {
        sounds = new byte[slots][];
        for (int c = 0; c < volumes.length; c++) {
            volumes[c] = volume;
        }
    }

    /** Stops the music: every channel. */
    static void stopAllSounds() {
        for (int c = 0; c < players.length; c++) {
            stopSound(c);
        }
    }

    /** Copies entry id of the open pack into slot id. */
    static void loadSound(int id) {
        try {
            sounds[id] = load(id);
        } catch (Throwable t) {
        }
    }

    static void unloadSound(int id) {
        try {
            sounds[id] = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Gives the channel a realized and prefetched Player for slot id, unless it already holds one
     * that has not been started. The data must start with "RIFF" (WAV) or "MThd" (MIDI); other
     * data leaves the channel without a Player.
     */
    static void prepareSound(int id, int channel) {
        try {
            if (ready[channel] == id) {
                return;
            }
            closePlayer(channel);
            byte[] b = sounds[id];
            String head = new String(b, 0, 4);
            if (!head.equals("RIFF") && !head.equals("MThd")) {
                return;
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(b),
                    head.equals("RIFF") ? "audio/x-wav" : "audio/midi");
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            players[channel] = p;
            ready[channel] = id;
        } catch (Throwable t) {
        }
    }

    /**
     * Plays slot id on the channel, loops 0 = until stopped, else that many times. At volume 0
     * (sound off) nothing starts.
     */
    static void playSound(int id, int channel, int loops) {
        try {
            if (volumes[channel] == 0) {
                return;
            }
            prepareSound(id, channel);
            Player p = players[channel];
            ready[channel] = -1;
            // 1 is the default; MicroEmulator's WAV player would play a count of 1 twice.
            if (loops != 1) {
                p.setLoopCount(loops == 0 ? -1 : loops);
            }
            applyVolume(channel);
            channelStates[channel] = id;
            playing[channel] = true;
            p.start();
        } catch (Throwable t) {
            playing[channel] = false;
        }
    }

    /** Resumes the channel's Player where it stopped, if it has one that is not closed. */
    static void playSound(int channel) {
        try {
            Player p = players[channel];
            if (volumes[channel] != 0 && p.getState() != Player.CLOSED) {
                playing[channel] = true;
                p.start();
            }
        } catch (Throwable t) {
            playing[channel] = false;
        }
    }

    static void stopSound(int channel) {
        try {
            playing[channel] = false;
            ready[channel] = -1;
            players[channel].stop();
        } catch (Throwable t) {
        }
    }

    static void closePlayer(int channel) {
        try {
            Player p = players[channel];
            players[channel] = null;
            playing[channel] = false;
            ready[channel] = -1;
            p.close();
        } catch (Throwable t) {
        }
    }

    /** True from a start until the sound ends, is stopped, or fails to start. */
    static boolean isPlaying(int channel) {
        try {
            return playing[channel];
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the channel has a Player to resume. */
    static boolean isSoundLoaded(int channel) {
        try {
            return players[channel] != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sets the channel volume, 0..100, for the current Player and later ones; 0 turns sound off. */
    static void setVolume(int channel, int level) {
        try {
            volumes[channel] = level;
            applyVolume(channel);
        } catch (Throwable t) {
        }
    }

    private static void applyVolume(int channel) {
        VolumeControl v = (VolumeControl) players[channel].getControl("VolumeControl");
        if (v != null) {
            v.setLevel(volumes[channel]);
        }
    }

    /** min <= r < max from one shared generator; min when max <= min. */
    static int random(int min, int max) {
        return max <= min ? min : min + generator.nextInt(max - min);
    }

    /** Converts a fixed-point value with bits fraction bits to 12 fraction bits. */
    static int scale(int value, int bits) {
        return (value << 12) >> bits;
    }

    /** Saves the clip rectangle of g into save, or on a static stack when save is null. */
    static void pushClip(Graphics g, int[] save) {
        int i = 0;
        if (save == null) {
            save = clipStack;
            i = clipDepth;
            clipDepth += 4;
        }
        save[i] = g.getClipX();
        save[i + 1] = g.getClipY();
        save[i + 2] = g.getClipWidth();
        save[i + 3] = g.getClipHeight();
    }

    /** Narrows the clip of g to its intersection with the rectangle. */
    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /** Restores the clip saved by the matching pushClip. */
    static void popClip(Graphics g, int[] save) {
        int i = 0;
        if (save == null) {
            save = clipStack;
            i = clipDepth -= 4;
        }
        g.setClip(save[i], save[i + 1], save[i + 2], save[i + 3]);
    }

    /** Replaces the first occurrence of token. The flag has no settled meaning and is unused. */
    static String replace(String s, String token, String with, boolean flag) {
        int i = s.indexOf(token);
        if (i < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, i)).append(with)
                .append(s.substring(i + token.length())).toString();
    }

    /** At most max characters, without an ellipsis; "" for null. */
    static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** The decimal value of s, or 0 when s is null or not a number. */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
