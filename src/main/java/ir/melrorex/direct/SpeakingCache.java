/*
 * Maps a caller's cache key to storage for a speaking recording: a partial and a finished PCM file
 * in a "speaking" no-backup directory, a WAV evaluation file in a "speaking_eval" cache directory,
 * and a duration in SharedPreferences. All names come from hashKey, so the same trimmed key always
 * yields the same file names and preference key across the three places. purgeStale clears files
 * older than 48 hours from both directories. The getters create their directory when it is
 * missing.
 */
package ir.melrorex.direct;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/** Speaking recording files in no-backup storage, with cleanup of old evaluation files. */
abstract class SpeakingCache {

    /**
     * Calling getNoBackupSpeakingDir here creates the speaking directory as a side effect; the
     * eval directory is not created, and a missing one simply yields no files.
     */
    static void purgeStale(Context ctx) {
        deleteOldFiles(getNoBackupSpeakingDir(ctx));
        deleteOldFiles(new File(ctx.getCacheDir(), "speaking_eval"));
    }

    // Deletes files in the directory that are older than 48 hours.
    private static void deleteOldFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // 48 hours is 172,800,000 ms; only regular files are removed, and subdirectories are left
        // alone.
        long cutoff = System.currentTimeMillis() - 48L * 60L * 60L * 1000L;
        for (File f : files) {
            if (f != null && f.isFile() && f.lastModified() < cutoff) deleteQuietly(f);
        }
    }

    static void removeEvalFile(Context ctx, String key) {
        deleteQuietly(getEvalFile(ctx, key));
    }

    private static void deleteQuietly(File f) {
        try {
            // The result of delete is not checked, so a file that cannot be removed stays without
            // any signal.
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignored) {
        }
    }

    static File getNoBackupSpeakingDir(Context ctx) {
        File dir = new File(ctx.getNoBackupFilesDir(), "speaking");
        // The result of mkdirs is not checked; callers receive the path either way.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    static File getPartialPcmFile(Context ctx, String cacheKey) {
        return new File(getNoBackupSpeakingDir(ctx), hashKey(cacheKey) + ".pcm.part");
    }

    static File getRecordingFile(Context ctx, String cacheKey) {
        // The finished recording sits beside its partial file under the same hashed name.
        return new File(getNoBackupSpeakingDir(ctx), hashKey(cacheKey) + ".pcm");
    }

    static long getDurationMs(Context ctx, String cacheKey) {
        // Returns 0 when no duration was stored for this key.
        return getSpeakingPrefs(ctx).getLong("duration_" + hashKey(cacheKey), 0L);
    }

    static File getEvalFile(Context ctx, String cacheKey) {
        File dir = new File(ctx.getCacheDir(), "speaking_eval");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, hashKey(cacheKey) + ".wav");
    }

    private static SharedPreferences getSpeakingPrefs(Context ctx) {
        return ctx.getSharedPreferences("native_speaking_store", Context.MODE_PRIVATE);
    }

    // First 32 hex chars of the SHA-256 of the trimmed key; falls back to the string hash code.
    private static String hashKey(String input) {
        String value = input == null ? "" : input.trim();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            // SHA-256 gives 32 bytes, or 64 hex chars; keeping 32 chars uses the first 16 bytes.
            // Locale.US keeps the digits ASCII. Because the key is trimmed first, " a " and "a"
            // map to the same files.
            for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b));
            return out.substring(0, 32);
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
