package com.fenlerel.msdict;

import android.content.Context;
import android.media.MediaPlayer;

import com.fenlerel.msdict.viewer.manager.DictionaryCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays a dictionary sound: the stream is copied to a temporary file in the cache folder and
 * played with {@link MediaPlayer}. One sound plays at a time; a new one stops the last.
 */
public final class AudioSupport {

    private static MediaPlayer current;
    private static File currentFile;
    private static AudioPlayback.Player currentPlayer;

    private AudioSupport() {
    }

    /**
     * Plays {@code stream}. The format is taken from the stream's header (WAV, MP3, Ogg, AMR,
     * MP4/AAC, FLAC), or from {@code soundType} (a DictionaryCallback.SOUND_* type) when the header
     * says nothing.
     *
     * @return false when the format is not one that can be played or the sound cannot be played;
     *     the player is then told it has finished
     */
    public static boolean play(Context context, int soundType, InputStream stream,
                               AudioPlayback.Player player) {
        stop();
        if (context == null || stream == null) {
            finish(player);
            return false;
        }
        File file = null;
        MediaPlayer mp = null;
        try {
            BufferedInputStream in = new BufferedInputStream(stream);
            // The mark lets the 12 header bytes be read and then replayed, so the copied file
            // still starts with its header. A limit of 16 covers the 12 bytes read.
            in.mark(16);
            byte[] head = new byte[12];
            // n is below 12 only when the stream is shorter; extensionOf checks n before each byte
            // it looks at.
            int n = readHead(in, head);
            in.reset();

            // The header wins over soundType, which is used only when no known header is found.
            String extension = extensionOf(head, n, soundType);
            if (extension == null) {
                finish(player);
                return false;
            }

            file = File.createTempFile("sound", "." + extension, context.getCacheDir());
            copy(in, file);

            mp = new MediaPlayer();
            mp.setDataSource(file.getAbsolutePath());
            // The listeners release this player, not whatever is current when they fire; release
            // tells the two apart.
            final MediaPlayer started = mp;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    release(started);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer m, int what, int extra) {
                    release(started);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mp.prepare();
            mp.start();

            // The player becomes current only after start succeeded. Until then the catch below
            // cleans up by itself and nothing is shared.
            current = mp;
            currentFile = file;
            currentPlayer = player;
            if (player != null) {
                player.onStarted();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // mp is not current yet, so it is released here directly; release(mp) would only do
            // the same.
            if (mp != null) {
                mp.release();
            }
            if (file != null) {
                file.delete();
            }
            finish(player);
            return false;
        } finally {
            // Runs on every path after the null check, including the early return for an unknown
            // format.
            try {
                stream.close();
            } catch (IOException ignored) {
                // The sound is already copied or given up.
            }
        }
    }

    /** Stops the sound that is playing, if any. */
    private static void stop() {
        if (current != null) {
            try {
                // stop throws IllegalStateException in states where a player cannot be stopped;
                // release still follows.
                current.stop();
            } catch (IllegalStateException ignored) {
                // Not started or already stopped.
            }
            release(current);
        }
    }

    private static void release(MediaPlayer mp) {
        // A player that is no longer current is only released; the file and the player to notify
        // belong to the current sound.
        if (mp != current) {
            mp.release();
            return;
        }
        current.release();
        current = null;
        if (currentFile != null) {
            currentFile.delete();
            currentFile = null;
        }
        // State is cleared before onFinished, so a listener that plays the next sound finds
        // nothing current.
        AudioPlayback.Player player = currentPlayer;
        currentPlayer = null;
        finish(player);
    }

    private static void finish(AudioPlayback.Player player) {
        if (player != null) {
            player.onFinished();
        }
    }

    static String extensionOf(byte[] h, int n, int soundType) {
        if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E') {
            return "wav";
        }
        if (n >= 3 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            return "mp3";
        }
        // Example: FF FB has layer bits 01 (0xFB & 0x06 = 0x02), giving "mp3"; FF F1 has 0xF1 &
        // 0x06 = 0, giving "aac".
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) {
            // MPEG audio frame sync; layer bits 00 (0xFFF0, 0xFFF1, 0xFFF8, 0xFFF9) mark AAC ADTS.
            return (h[1] & 0x06) == 0 ? "aac" : "mp3";
        }
        if (n >= 4 && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') {
            return "ogg";
        }
        if (n >= 5 && h[0] == '#' && h[1] == '!' && h[2] == 'A' && h[3] == 'M' && h[4] == 'R') {
            return "amr";
        }
        if (n >= 4 && h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C') {
            return "flac";
        }
        // MP4 files start with a 4-byte box size followed by "ftyp".
        if (n >= 8 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') {
            return "m4a";
        }
        switch (soundType) {
            case DictionaryCallback.SOUND_WAV:
                return "wav";
            case DictionaryCallback.SOUND_MP3:
                return "mp3";
            case DictionaryCallback.SOUND_OGG:
                return "ogg";
            default:
                return null;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Fewer than head.length are returned
     * only at end of stream.
     */
    private static int readHead(InputStream in, byte[] head) throws IOException {
        int total = 0;
        while (total < head.length) {
            int r = in.read(head, total, head.length - total);
            if (r < 0) {
                break;
            }
            total += r;
        }
        return total;
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
        } finally {
            // The file is closed even when the copy fails; play then deletes it.
            out.close();
        }
    }
}
