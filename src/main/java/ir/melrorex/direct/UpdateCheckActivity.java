/*
 * Decides at startup whether to show an update prompt before moving on to LauncherActivity.
 * onCreate reads SharedPreferences state: a cached available-update payload, the last check time
 * and the last dismissal. From these it either prompts at once, goes straight to the launcher when
 * the last check is under 15 minutes old, or starts a background thread to query the update API.
 * That thread stores the result through saveAvailablePayload and posts either showUpdateDialog or
 * openLauncher to the UI thread, and each of its failure paths ends in openLauncher. Dialog
 * choices lead to openUpdateUrl, which leaves the app, or to dismissUpdate, which records the
 * dismissal and opens the launcher.
 */
package ir.melrorex.direct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Startup activity for direct APK releases: checks for a newer version, offers it
 * when one is available and otherwise hands off to {@link LauncherActivity}.
 */
public final class UpdateCheckActivity extends Activity {
    private static final String TAG = "LexoraUpdate";
    private static final String PREFS = "melrorex-native-update-check";
    private static final String CHANNEL = "direct_apk";
    /**
     * 15 minutes, or 900,000 ms; it throttles network checks only when no cached prompt is due.
     */
    private static final long MIN_CHECK_INTERVAL_MS = 15L * 60L * 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // saveAvailablePayload always writes this app's version code here. Any other value,
        // including -1 when absent, wipes the whole file, so dismissals and cached payloads from
        // another version code are dropped and a fresh check runs.
        if (prefs.getInt("checked_version_code", -1) != LauncherActivity.APK_VERSION_CODE) {
            prefs.edit().clear().apply();
        } else {
            // A stored payload is checked before the interval, so a pending forced update is shown
            // on every start without a network call.
            JSONObject cached = loadCachedPayload(prefs);
            if (cached != null && shouldPrompt(cached, prefs)) {
                showUpdateDialog(cached);
                return;
            }
            long lastCheck = prefs.getLong("last_check_at", 0L);
            // With no stored check time, lastCheck is 0, the difference is large and a fresh check
            // runs.
            if (System.currentTimeMillis() - lastCheck < MIN_CHECK_INTERVAL_MS) {
                openLauncher();
                return;
            }
        }
        // A spinner stays up while the request runs; as a daemon, the thread does not keep the
        // process alive on its own.
        showProgress();
        Thread thread = new Thread(this::checkForUpdate, "lexora-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    private void checkForUpdate() {
        HttpURLConnection connection = null;
        try {
            String query = "channel=" + encodeParam(CHANNEL)
                    + "&version_code=" + LauncherActivity.APK_VERSION_CODE
                    + "&version_name=" + encodeParam(LauncherActivity.APK_VERSION_NAME);
            URL url = new URL("https://lexora.example/api/app/update/?" + query);
            Log.i(TAG, "Checking update: " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // These timeouts, 2.6 s to connect and 3.2 s per read, bound how long startup can wait
            // before falling through to the launcher.
            connection.setConnectTimeout(2_600);
            connection.setReadTimeout(3_200);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "LexoraAndroid/" + CHANNEL + "/" + LauncherActivity.APK_VERSION_NAME);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "Update API HTTP " + status);
                // A non-2xx status counts as no update: the cached payload is cleared and
                // last_check_at is still stamped, so the next check waits the full interval.
                saveAvailablePayload(null);
                runOnUiThread(this::openLauncher);
                return;
            }
            JSONObject payload = new JSONObject(readStream(connection.getInputStream()));
            // All three flags must be true; any that is missing counts as false.
            boolean actionable = payload.optBoolean("enabled", false)
                    && payload.optBoolean("update_available", false)
                    && payload.optBoolean("action_available", false);
            Log.i(TAG, "Update available=" + actionable + " force=" + payload.optBoolean("force_update", false));
            saveAvailablePayload(actionable ? payload : null);
            if (!actionable) {
                runOnUiThread(this::openLauncher);
                return;
            }
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Even an actionable update is skipped when the user dismissed this same release
            // within its prompt interval.
            if (shouldPrompt(payload, prefs)) {
                runOnUiThread(() -> showUpdateDialog(payload));
            } else {
                runOnUiThread(this::openLauncher);
            }
        } catch (Exception error) {
            // Covers network errors and malformed JSON alike; both clear the cache and continue to
            // the launcher.
            Log.w(TAG, "Update check failed", error);
            saveAvailablePayload(null);
            runOnUiThread(this::openLauncher);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private JSONObject loadCachedPayload(SharedPreferences prefs) {
        String raw = prefs.getString("available_payload", "");
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            // A corrupt value is removed so it is not parsed again on every launch.
            prefs.edit().remove("available_payload").apply();
            return null;
        }
    }

    // Forced updates always prompt; others again after a new release or once the interval has passed.
    private boolean shouldPrompt(JSONObject payload, SharedPreferences prefs) {
        if (payload.optBoolean("force_update", false)) {
            return true;
        }
        String token = releaseToken(payload);
        String dismissedToken = prefs.getString("dismissed_token", "");
        long dismissedAt = prefs.getLong("dismissed_at", 0L);
        // The interval is at least one hour; the default of 12 gives 43,200,000 ms. Multiplying by
        // a long literal keeps large hour counts from overflowing int.
        long intervalMs = Math.max(1, payload.optInt("prompt_interval_hours", 12)) * 3_600_000L;
        return !token.equals(dismissedToken) || System.currentTimeMillis() - dismissedAt >= intervalMs;
    }

    private void showUpdateDialog(JSONObject payload) {
        // The background result can arrive after the activity has started finishing, and a dialog
        // is not shown then.
        if (isFinishing()) {
            return;
        }
        boolean force = payload.optBoolean("force_update", false);
        // Server-supplied title, message and button text win; the built-in strings are used only
        // when a key is absent.
        String title = payload.optString("title", force
                ? "به\u200cروزرسانی ضروری لکسورا"
                : "نسخه جدید لکسورا آماده است");
        String message = payload.optString("message", force
                ? "برای ادامه استفاده، نسخه جدید لکسورا را نصب کن."
                : "نسخه جدید آماده است. اطلاعات حساب، خریدها و پیشرفتت حفظ می\u200cشود.");
        String action = payload.optString("button_text", "دانلود نسخه جدید");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(action, (dialog, which) -> openUpdateUrl(payload));
        // For an optional update, both the later button and a cancel by back or outside touch
        // record a dismissal; a forced dialog offers only the positive button and cannot be
        // cancelled.
        if (!force) {
            builder.setNegativeButton("بعداً", (dialog, which) -> dismissUpdate(payload));
            builder.setOnCancelListener(dialog -> dismissUpdate(payload));
            builder.setCancelable(true);
        } else {
            builder.setCancelable(false);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!force);
        dialog.show();
    }

    private void openUpdateUrl(JSONObject payload) {
        // update_url wins, and fallback_url is used only when update_url is absent; with neither,
        // the activity just finishes.
        String target = payload.optString("update_url", payload.optString("fallback_url", ""));
        if (!target.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } catch (ActivityNotFoundException error) {
                Log.w(TAG, "No browser for update URL", error);
            }
        }
        // The activity finishes even when the URL opened, so after a forced update the app does
        // not go on to the launcher.
        finish();
    }

    private void dismissUpdate(JSONObject payload) {
        // The release token and time are what shouldPrompt compares on later launches to hold back
        // a repeat prompt.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("dismissed_token", releaseToken(payload))
                .putLong("dismissed_at", System.currentTimeMillis())
                .apply();
        openLauncher();
    }

    private void saveAvailablePayload(JSONObject payload) {
        // Every outcome stamps the check time and this version code, which the version test in
        // onCreate relies on to keep the file.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putLong("last_check_at", System.currentTimeMillis())
                .putInt("checked_version_code", LauncherActivity.APK_VERSION_CODE);
        if (payload == null) {
            editor.remove("available_payload");
        } else {
            editor.putString("available_payload", payload.toString());
        }
        editor.apply();
    }

    private String releaseToken(JSONObject payload) {
        String token = payload.optString("release_token", "");
        if (!token.isEmpty()) {
            return token;
        }
        // Without a release_token, the token is the channel plus the latest version code, such as
        // "direct_apk:57", so a newer build prompts again.
        return CHANNEL + ":" + payload.optInt("latest_version_code", 0);
    }

    private void openLauncher() {
        // Several paths can reach here, and the guard stops a second launch once the activity is
        // finishing.
        if (isFinishing()) {
            return;
        }
        Intent incoming = getIntent();
        Intent launch = new Intent(this, LauncherActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A deep link's data is forwarded unchanged; only a plain launch gets the home URL with
        // the APK version parameters.
        if (incoming != null && incoming.getData() != null) {
            launch.setData(incoming.getData());
        } else {
            try {
                launch.setData(Uri.parse(getString(R.string.home_url))
                        .buildUpon()
                        .appendQueryParameter("apk_version_code", String.valueOf(LauncherActivity.APK_VERSION_CODE))
                        .appendQueryParameter("apk_version_name", LauncherActivity.APK_VERSION_NAME)
                        .build());
            } catch (Exception error) {
                Log.w(TAG, "Could not append APK version to launch URL", error);
            }
        }
        // Copying the action and categories lets LauncherActivity see the same kind of launch this
        // activity received.
        if (incoming != null) {
            if (incoming.getAction() != null) {
                launch.setAction(incoming.getAction());
            }
            if (incoming.getCategories() != null) {
                for (String category : incoming.getCategories()) {
                    launch.addCategory(category);
                }
            }
        }
        startActivity(launch);
        finish();
    }

    private void showProgress() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0xf6, 0xf7, 0xfc));
        ProgressBar progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        root.addView(progressBar, params);
        setContentView(root);
    }

    private static String encodeParam(String value) {
        try {
            // A null value is encoded as an empty parameter.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined without newlines; the 64 KiB limit is checked before each append,
            // so the last line can push the text past it, and cut-off JSON then fails to parse in
            // the caller.
            while ((line = reader.readLine()) != null && builder.length() < 64 * 1024) {
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
