/*
 * Runs a bottom-sheet speaking exercise opened by a deep link that carries a session token. It
 * fetches the prompt for that session from a JSON web endpoint, lets the user hear a sample
 * through ExoPlayer or text-to-speech, captures an attempt with the platform SpeechRecognizer,
 * scores it with TextMatcher and posts the score back. Network calls run one at a time on a
 * single-thread executor, and each outcome is posted to the main-thread Handler, so views and the
 * flags listening, submitting, completed and finishRequested are changed only on the main thread.
 * attemptId ties each background submission to the recognition attempt that produced it, so a
 * reply for an older attempt is ignored. Both exit paths warn the user when a score exists but the
 * server has not yet recorded it.
 */
package ir.melrorex.direct;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitListener so the TextToSpeech engine created in onCreate reports back to onInit,
 * which decides whether sample speech can be used.
 */
public final class NativeSpeakingActivity extends Activity implements TextToSpeech.OnInitListener {
    private static final int ACCENT_COLOR = Color.rgb(23, 179, 159);
    private static final int TEXT_ACCENT_COLOR = Color.rgb(15, 143, 116);
    private static final int TEXT_COLOR = Color.rgb(29, 50, 92);
    /**
     * Request code that onRequestPermissionsResult checks to pick out the microphone request from
     * any other permission result.
     */
    private static final int PERMISSION_REQUEST = 4401;
    /**
     * Every UI update from executor work and from delayed tasks goes through this main-looper
     * handler. onDestroy clears all its callbacks with removeCallbacksAndMessages(null).
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs network requests one at a time, in the order they were submitted. onDestroy stops it
     * with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set only by isValidRecordUri from the deep link and used as the path segment of every
     * request. It stays empty until validation passes.
     */
    private String sessionToken = "";
    private String sessionId = "";
    private String promptText = "";
    private String translationText = "";
    private String sampleText = "";
    private String sampleUrl = "";
    private String sampleMime = "";
    /**
     * Clip bounds in milliseconds for the sample audio, clamped to zero in applySession. An end of
     * zero, or an end not past the start, means the clip plays to the end of the file.
     */
    private long sampleStartMs = 0L;
    private long sampleEndMs = 0L;
    /**
     * Upper bound of an attempt in seconds. applySession clamps it to 15..180 and uses 90 when the
     * server sends none.
     */
    private int maxDurationSeconds = 90;
    /**
     * True once the server holds the result: the session status was completed, an existing score
     * was loaded, or a post succeeded. When it is set, confirmResult and submitResult finish
     * directly instead of posting again. startRecognition clears it for each new attempt.
     */
    private boolean completed = false;
    /**
     * Prevents two submissions from running at once. It is reset on the main thread when the post
     * for the current attempt reports back, and also by startRecognition.
     */
    private boolean submitting = false;
    /**
     * Set when the user asked to continue, so that a later successful submission closes the
     * activity instead of only updating the status.
     */
    private boolean finishRequested = false;
    /**
     * Incremented each time recognition starts. A submission reply whose captured value differs
     * from this is discarded.
     */
    private int attemptId = 0;
    private TextView titleView;
    private TextView promptView;
    private TextView translationView;
    private TextView timerView;
    private TextView statusView;
    private ProgressBar loadingProgress;
    private Button sampleButton;
    private Button recordButton;
    private Button stopButton;
    private Button skipButton;
    private Button evaluateButton;
    private Button confirmButton;
    private Button closeButton;
    private Button permissionButton;
    private LinearLayout resultPanel;
    private TextView evaluationStatus;
    private TextView recognizedTextView;
    private TextView detailsView;
    private ProgressBar evaluationProgress;
    private TextToSpeech textToSpeech;
    private SpeechRecognizer speechRecognizer;
    private Intent recognitionIntent;
    private ParcelFileDescriptor audioDescriptor;
    private MediaPlayer samplePlayer;
    private ExoPlayer exoPlayer;
    /**
     * Set in onInit only when the engine started and US English data is present. speakSample
     * refuses to speak while it is false.
     */
    private boolean ttsReady = false;
    private boolean recording = false;
    private long recordStartMs = 0L;
    private long durationMs = 0L;
    /**
     * Action code kept across the permission dialog. onRequestPermissionsResult reads it and
     * resets it to 0.
     */
    private int pendingPermissionAction = 0;
    /**
     * True from the moment startListening is called until a result, an error, the timeout or a
     * cancel. Recognizer callbacks check it, so events that arrive after a cancel are dropped.
     */
    private boolean listening = false;
    /**
     * -1 means there is no score yet. Both the confirm button and submission require a value of 0
     * or more.
     */
    private int evaluationScore = -1;
    private String recognizedSpeech = "";
    private String evaluationLabel = "";

    /**
     * Action string posted by discardAndExit when the user leaves with a score the server has not
     * recorded.
     */
    private static final String ACTION_CANCELLED = "cancelled";

    /**
     * Refreshes the timer every 250 ms while recording is set. It stops rescheduling itself as
     * soon as the flag is cleared, even if nobody removes it from the handler.
     */
    private final Runnable timerTicker = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            // Clamped at zero so that a backwards step of the wall clock cannot show a negative
            // time.
            long elapsed = Math.max(0L, System.currentTimeMillis() - recordStartMs);
            timerView.setText(formatDuration(elapsed));
            mainHandler.postDelayed(this, 250L);
        }
    };

    /**
     * Stops an active recording as an automatic, too-short stop. The recording check makes a late
     * run do nothing.
     */
    private final Runnable stopRecordingTask = () -> {
        if (recording) stopRecording(true, true);
    };

    /**
     * Posted 22 seconds after startListening. If neither a result nor an error has arrived by
     * then, it reports a speech timeout, which shows the same message as a no-match.
     */
    private final Runnable listenTimeoutTask = () -> {
        if (listening) showRecognitionError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shapes the window as a dimmed bottom sheet: a transparent background, full-size
        // attributes anchored at the bottom, and a 0.42 dim behind it so the screen underneath
        // stays partly visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0.42f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The launching link must have host speaking, path /record and a valid token query
        // parameter. Anything else shows a toast and finishes before any layout or network work is
        // done.
        Uri data = getIntent().getData();
        if (!isValidRecordUri(data)) {
            Toast.makeText(this, "درخواست ارزیابی معتبر نیست.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Clears old cache entries before the session starts. The cached duration for this session
        // is read later, in applySession.
        SpeakingCache.purgeStale(this);
        buildLayout();
        // The engine initialises asynchronously and then calls onInit on this activity. Until that
        // happens ttsReady is false, so a sample request without a URL shows a status message
        // instead of speaking.
        textToSpeech = new TextToSpeech(this, this);
        // The fetch starts only after buildLayout, because applySession and showLoadError write
        // into the views it creates.
        loadSession();
    }

    private boolean isValidRecordUri(Uri data) {
        // Rejects null data, a different host, and any path other than exactly /record.
        if (data == null || !"speaking".equals(data.getHost()) || !"/record".equals(data.getPath())) {
            return false;
        }
        // Stores the trimmed token as a side effect, so a call that passes leaves sessionToken
        // ready for sendRequest.
        sessionToken = trimToken(data.getQueryParameter("token"));
        // Requires 32 lowercase hex characters, a dot, then 32 to 128 URL-safe base64 characters.
        // For example 32 hex characters, a dot and 40 letters pass, while uppercase hex fails.
        // matches needs the whole string to fit, which is why trimToken removes surrounding spaces
        // first.
        return sessionToken.matches("[0-9a-f]{32}\\.[A-Za-z0-9_-]{32,128}");
    }

    private static String trimToken(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Builds the whole sheet in code: a transparent FrameLayout holds a bottom-anchored ScrollView
     * that wraps its content, so short content sits against the bottom edge and long content
     * scrolls. The views are kept in fields so the state methods can show, hide and enable them.
     */
    private void buildLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setPadding(dp(8), dp(24), dp(8), 0);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.RIGHT);
        sheet.setPadding(dp(18), dp(14), dp(18), dp(18));
        sheet.setBackground(roundedBackground(Color.WHITE, 26, Color.rgb(224, 231, 239), 1));
        // The sheet is right-to-left for its Persian labels. The prompt and recognised-text views
        // override this to left-to-right for English text.
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.setTextDirection(View.TEXT_DIRECTION_RTL);
        scrollView.addView(sheet, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        root.addView(scrollView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ));

        // Decorative 44x4 dp drag handle, centred above the toolbar.
        View handle = new View(this);
        handle.setBackground(roundedBackground(Color.rgb(210, 218, 228), 4, Color.TRANSPARENT, 0));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(44), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.setMargins(0, 0, 0, dp(12));
        sheet.addView(handle, handleParams);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        sheet.addView(toolbar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        titleView = createTextView("تمرین صحبت کردن", 18, TEXT_COLOR, true);
        // Zero width with weight 1 lets the title take all the space the fixed 72 dp close button
        // does not use.
        toolbar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        closeButton = createButton("بستن", false);
        closeButton.setTextSize(12);
        // Close goes through confirmExit, so an unrecorded score triggers a warning dialog.
        closeButton.setOnClickListener(v -> confirmExit());
        toolbar.addView(closeButton, new LinearLayout.LayoutParams(dp(72), dp(40)));

        loadingProgress = new ProgressBar(this);
        loadingProgress.setIndeterminate(true);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(dp(34), dp(34));
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.setMargins(0, dp(18), 0, dp(12));
        sheet.addView(loadingProgress, loadingParams);

        // The prompt starts hidden with a placeholder; applySession fills it in and shows it. Left
        // gravity and LTR direction keep the English sentence readable inside the RTL sheet.
        promptView = createTextView("در حال آماده\u200cسازی...", 19, TEXT_COLOR, true);
        promptView.setGravity(Gravity.LEFT);
        promptView.setTextDirection(View.TEXT_DIRECTION_LTR);
        promptView.setVisibility(View.GONE);
        LinearLayout.LayoutParams promptParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        promptParams.setMargins(0, dp(12), 0, 0);
        sheet.addView(promptView, promptParams);

        translationView = createTextView("", 13, Color.rgb(91, 102, 122), false);
        translationView.setVisibility(View.GONE);
        LinearLayout.LayoutParams translationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        translationParams.setMargins(0, dp(6), 0, 0);
        sheet.addView(translationView, translationParams);

        LinearLayout controlRow = new LinearLayout(this);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams controlRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        controlRowParams.setMargins(0, dp(12), 0, 0);
        sheet.addView(controlRow, controlRowParams);

        sampleButton = createButton("نمونه", false);
        sampleButton.setVisibility(View.GONE);
        sampleButton.setOnClickListener(v -> playSample());
        controlRow.addView(sampleButton, new LinearLayout.LayoutParams(0, dp(44), 1));

        // Shows mm:ss in Persian digits, starting at zero.
        timerView = createTextView("۰۰:۰۰", 22, TEXT_ACCENT_COLOR, true);
        timerView.setGravity(Gravity.CENTER);
        timerView.setVisibility(View.GONE);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        timerParams.setMargins(dp(8), 0, 0, 0);
        controlRow.addView(timerView, timerParams);

        statusView = createTextView("در حال اتصال...", 13, Color.rgb(91, 102, 122), false);
        statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(0, dp(12), 0, dp(10));
        sheet.addView(statusView, statusParams);

        LinearLayout mainButtons = new LinearLayout(this);
        mainButtons.setOrientation(LinearLayout.HORIZONTAL);
        mainButtons.setGravity(Gravity.CENTER);
        sheet.addView(mainButtons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        recordButton = createButton("بزن و جمله را بگو", true);
        recordButton.setTextSize(16);
        // Disabled until applySession or showLoadError enables it, so no attempt can start before
        // a session is loaded.
        recordButton.setEnabled(false);
        recordButton.setOnClickListener(v -> onRecordClick());
        mainButtons.addView(recordButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));

        stopButton = createButton("توقف", false);
        stopButton.setVisibility(View.GONE);
        stopButton.setEnabled(false);

        LinearLayout secondaryButtons = new LinearLayout(this);
        secondaryButtons.setOrientation(LinearLayout.HORIZONTAL);
        secondaryButtons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondaryParams.setMargins(0, dp(8), 0, 0);
        sheet.addView(secondaryButtons, secondaryParams);

        skipButton = createButton("پخش", false);
        skipButton.setVisibility(View.GONE);
        skipButton.setEnabled(false);

        evaluateButton = createButton("ارزیابی", false);
        evaluateButton.setVisibility(View.GONE);
        evaluateButton.setEnabled(false);

        // Groups the progress spinner, score line, recognised text and details. It stays hidden
        // until an attempt starts or an existing result is shown.
        resultPanel = new LinearLayout(this);
        resultPanel.setOrientation(LinearLayout.VERTICAL);
        resultPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
        resultPanel.setBackground(roundedBackground(Color.rgb(245, 250, 249), 16, Color.rgb(196, 229, 221), 1));
        resultPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resultParams.setMargins(0, dp(8), 0, 0);
        sheet.addView(resultPanel, resultParams);

        evaluationProgress = new ProgressBar(this);
        evaluationProgress.setIndeterminate(true);
        evaluationProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultProgressParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        resultProgressParams.gravity = Gravity.CENTER_HORIZONTAL;
        resultPanel.addView(evaluationProgress, resultProgressParams);

        evaluationStatus = createTextView("", 17, TEXT_ACCENT_COLOR, true);
        evaluationStatus.setGravity(Gravity.CENTER);
        resultPanel.addView(evaluationStatus, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        recognizedTextView = createTextView("", 13, TEXT_COLOR, false);
        recognizedTextView.setGravity(Gravity.LEFT);
        recognizedTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
        LinearLayout.LayoutParams recognizedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        recognizedParams.setMargins(0, dp(6), 0, 0);
        resultPanel.addView(recognizedTextView, recognizedParams);

        detailsView = createTextView("", 12, Color.rgb(76, 91, 112), false);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailsParams.setMargins(0, dp(6), 0, 0);
        resultPanel.addView(detailsView, detailsParams);

        confirmButton = createButton("تأیید و ادامه", true);
        // Stays disabled until a score of 0 or more exists.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> confirmResult());
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        confirmParams.setMargins(0, dp(10), 0, 0);
        sheet.addView(confirmButton, confirmParams);

        // Shown only after a denial for which the system will no longer show a rationale. It sends
        // the user to the app settings page to grant the microphone.
        permissionButton = createButton("مجوز میکروفون", false);
        permissionButton.setVisibility(View.GONE);
        permissionButton.setOnClickListener(v -> openAppSettings());
        LinearLayout.LayoutParams permissionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        permissionParams.setMargins(0, dp(8), 0, 0);
        sheet.addView(permissionButton, permissionParams);

        setContentView(root);
        // Touches outside the sheet do not finish the activity. Leaving therefore goes through the
        // close button or back, and both are routed to confirmExit.
        setFinishOnTouchOutside(false);
    }

    /**
     * Every text view defaults to right gravity for the RTL sheet and 1.15 line spacing. Callers
     * override the gravity where they need to.
     */
    private TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.RIGHT);
        view.setLineSpacing(0, 1.15f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Primary buttons get the accent fill, white text and no border. Secondary buttons are white
     * with a 1 dp grey border.
     */
    private Button createButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setTextColor(primary ? Color.WHITE : TEXT_COLOR);
        button.setBackground(roundedBackground(primary ? ACCENT_COLOR : Color.WHITE, 16, primary ? Color.TRANSPARENT : Color.rgb(215, 224, 235), primary ? 0 : 1));
        return button;
    }

    /**
     * The stroke is applied only when strokeDp is positive, so passing 0 gives a borderless shape
     * whatever stroke colour is passed.
     */
    private GradientDrawable roundedBackground(int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), stroke);
        }
        return drawable;
    }

    /**
     * Converts dp to pixels by the display density and rounds the result. For example, 44 dp at
     * density 2.75 gives 121 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces each ASCII digit with its Extended Arabic-Indic (Persian) counterpart, one digit at
     * a time. Other characters, such as ':', pass through unchanged.
     */
    private String toPersianDigits(String input) {
        return input.replace('0', '۰')
            .replace('1', '۱')
            .replace('2', '۲')
            .replace('3', '۳')
            .replace('4', '۴')
            .replace('5', '۵')
            .replace('6', '۶')
            .replace('7', '۷')
            .replace('8', '۸')
            .replace('9', '۹');
    }

    /**
     * Integer division drops the sub-second part. For example, 125,400 ms becomes 125 s, which is
     * 2 min and 5 s, formatted as 02:05 and then converted to Persian digits. Locale.US keeps
     * String.format from producing locale digits before the conversion, and a negative input is
     * clamped to 00:00.
     */
    private String formatDuration(long value) {
        long seconds = Math.max(0L, value / 1000L);
        long minutes = seconds / 60L;
        seconds = seconds % 60L;
        return toPersianDigits(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    /**
     * Runs the GET on the executor. The parsed payload or the exception is handed back to the main
     * thread, where applySession or showLoadError updates the views.
     */
    private void loadSession() {
        executor.execute(() -> {
            try {
                JSONObject payload = sendRequest("GET", null);
                mainHandler.post(() -> applySession(payload));
            } catch (Exception error) {
                mainHandler.post(() -> showLoadError(error));
            }
        });
    }

    private void applySession(JSONObject payload) {
        // Does nothing if the activity is closing, since the reply can arrive after the user has
        // left.
        if (isFinishing()) return;
        sessionId = payload.optString("session_id", "");
        promptText = payload.optString("prompt_text", "");
        translationText = payload.optString("translation_text", "");
        sampleText = payload.optString("sample_text", "");
        sampleUrl = payload.optString("sample_url", "");
        sampleMime = payload.optString("sample_mime", "");
        sampleStartMs = Math.max(0L, payload.optLong("sample_start_ms", 0L));
        sampleEndMs = Math.max(0L, payload.optLong("sample_end_ms", 0L));
        // Clamps the server limit into 15..180 seconds. For example, 300 becomes 180, 5 becomes
        // 15, and a missing value gives 90.
        maxDurationSeconds = Math.max(15, Math.min(180, payload.optInt("max_duration_seconds", 90)));
        // Only the exact status string completed marks the session as already recorded.
        completed = "completed".equals(payload.optString("status", ""));

        // Takes the larger of the server duration and the locally cached duration for this
        // session. sessionId must be assigned first because it is the cache key.
        durationMs = Math.max(payload.optLong("duration_ms", 0L), SpeakingCache.getDurationMs(this, sessionId));
        // Without an id or a prompt there is nothing to record or match against, so every action
        // is disabled.
        if (sessionId.isEmpty() || promptText.isEmpty()) {
            showUnavailable("اطلاعات سؤال کامل نیست. به وکابیکس برگرد و دوباره تلاش کن.");
            return;
        }

        loadingProgress.setVisibility(View.GONE);
        promptView.setText(promptText);
        promptView.setVisibility(View.VISIBLE);
        if (!translationText.isEmpty()) {
            translationView.setText(translationText);
            translationView.setVisibility(View.VISIBLE);
        }
        if (!sampleUrl.isEmpty() || !sampleText.isEmpty()) sampleButton.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        timerView.setText(formatDuration(durationMs));
        // Re-attaches the record handler, because showLoadError replaces it with a reload handler
        // when an earlier fetch failed.
        recordButton.setOnClickListener(v -> onRecordClick());

        recordButton.setEnabled(true);
        timerView.setVisibility(View.GONE);

        // A missing or null score becomes -1, the "no result" marker. Any value of 0 or more is
        // shown as an earlier result.
        evaluationScore = payload.isNull("evaluation_score") ? -1 : payload.optInt("evaluation_score", -1);
        recognizedSpeech = payload.optString("recognized_text", "");
        evaluationLabel = payload.optString("evaluation_label", "");
        if (evaluationScore >= 0) {
            showExistingResult();
        } else {
            recordButton.setText("بزن و جمله را بگو");
            confirmButton.setEnabled(false);
            statusView.setText("روی دکمه بزن؛ بعد از شنیدن بوق شروع به صحبت کن.");
        }
    }

    /**
     * Restores a previous result from the session: it shows the score out of 100, adds the label
     * when there is one, and enables both retry and confirm. It also sets completed, so confirming
     * finishes without posting again.
     */
    private void showExistingResult() {
        resultPanel.setVisibility(View.VISIBLE);
        evaluationProgress.setVisibility(View.GONE);
        // For example, score 82 with label L shows ۸۲ از ۱۰۰ — L. An empty label drops the dash
        // and everything after it.
        evaluationStatus.setText(toPersianDigits(String.valueOf(evaluationScore)) + " از ۱۰۰" + (evaluationLabel.isEmpty() ? "" : " — " + evaluationLabel));
        recognizedTextView.setText(recognizedSpeech);
        detailsView.setText("");
        recordButton.setText("دوباره تلاش کن");
        recordButton.setEnabled(true);
        confirmButton.setEnabled(true);
        statusView.setText("نتیجه آماده است");
        completed = true;
    }

    /**
     * Handles a failed load. A message containing 410 is treated as an expired session and locks
     * the sheet. Any other failure turns the record button into a retry that repeats loadSession.
     */
    private void showLoadError(Exception error) {
        loadingProgress.setVisibility(View.GONE);
        String message = error.getMessage() == null ? "" : error.getMessage();
        // sendRequest formats HTTP failures as http_<code>:<body>, so an HTTP 410 reply produces a
        // message containing 410.
        if (message.contains("410")) {
            showUnavailable("این ارزیابی منقضی شده است؛ به سؤال برگرد و دوباره تلاش کن.");
        } else {
            statusView.setText("اتصال برقرار نشد");
            recordButton.setText("تلاش مجدد");
            recordButton.setEnabled(true);
            // Temporarily replaces the record handler. applySession puts onRecordClick back after
            // a successful reload.
            recordButton.setOnClickListener(v -> {
                recordButton.setEnabled(false);
                loadingProgress.setVisibility(View.VISIBLE);
                loadSession();
            });
        }
    }

    /**
     * Final state for an unusable session: the status shows the message and the action buttons are
     * disabled. Close and back still work.
     */
    private void showUnavailable(String message) {
        loadingProgress.setVisibility(View.GONE);
        statusView.setText(message);
        recordButton.setEnabled(false);
        stopButton.setEnabled(false);
        skipButton.setEnabled(false);
        evaluateButton.setEnabled(false);
        confirmButton.setEnabled(false);
    }

    /**
     * Any sample that is already playing is stopped first, so two players never overlap.
     */
    private void playSample() {
        // Falls back to text-to-speech when there is no sample URL or playback fails.
        stopMediaPlayer();
        stopExoPlayer();
        // Streams the URL with a new ExoPlayer on every tap. The player is released when playback
        // ends, on error, or by stopExoPlayer.
        if (!sampleUrl.isEmpty()) {
            try {
                exoPlayer = new ExoPlayer.Builder(this).build();
                MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(sampleUrl));
                // The mime type is set only when it looks like type/subtype; otherwise ExoPlayer
                // infers the format.
                if (!sampleMime.isEmpty() && sampleMime.contains("/")) builder.setMimeType(sampleMime);
                // Clipping is added when there is a start offset or a valid end. For example,
                // start 1200 and end 4800 plays 3.6 s; start 1200 with end 0 plays from 1.2 s to
                // the end; both zero plays the whole file.
                if (sampleStartMs > 0L || sampleEndMs > sampleStartMs) {
                    MediaItem.ClippingConfiguration.Builder clip = new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(sampleStartMs);
                    if (sampleEndMs > sampleStartMs) clip.setEndPositionMs(sampleEndMs);
                    builder.setClippingConfiguration(clip.build());
                }
                exoPlayer.setMediaItem(builder.build());
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        // ExoPlayer calls its listeners on the thread it was built on, which here
                        // is the main thread, so views can be updated directly.
                        if (playbackState == Player.STATE_ENDED) {
                            stopExoPlayer();
                            statusView.setText("نمونه تمام شد");
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException playbackException) {
                        stopExoPlayer();
                        // On a stream error the text is spoken instead. A message appears only if
                        // speaking also fails.
                        if (!speakSample()) statusView.setText("پخش نمونه انجام نشد؛ دوباره تلاش کن.");
                    }
                });
                exoPlayer.prepare();
                exoPlayer.play();
                statusView.setText("در حال پخش نمونه...");
                return;
            } catch (Exception ignored) {
                stopExoPlayer();
            }
        }
        if (!speakSample()) statusView.setText("نمونه در دسترس نیست");
    }

    /**
     * Stop and release are guarded separately, so a failure in stop still lets release run. The
     * field is nulled either way.
     */
    private void stopMediaPlayer() {
        if (samplePlayer != null) {
            try {
                samplePlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                samplePlayer.release();
            } catch (Exception ignored) {
            }
            samplePlayer = null;
        }
    }

    private void stopExoPlayer() {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                exoPlayer.release();
            } catch (Exception ignored) {
            }
            exoPlayer = null;
        }
    }

    private boolean speakSample() {
        // Speaks sample_text when there is one, otherwise the prompt itself. It returns false
        // without speaking when the engine is not ready or there is nothing to say, so callers can
        // show a fallback message.
        String spokenText = sampleText.isEmpty() ? promptText : sampleText;
        if (!ttsReady || textToSpeech == null || spokenText.isEmpty()) return false;
        textToSpeech.stop();
        // QUEUE_FLUSH drops anything still queued. speak returns SUCCESS only when the utterance
        // was queued.
        int result = textToSpeech.speak(spokenText, TextToSpeech.QUEUE_FLUSH, null, "vocabix_sample");
        if (result == TextToSpeech.SUCCESS) {
            statusView.setText("در حال پخش نمونه...");
            return true;
        }
        return false;
    }

    private void onRecordClick() {
        // Ignores taps before a session is loaded and while listening.
        if (sessionId.isEmpty() || listening) return;
        // Passes action code 2, which survives a permission prompt through
        // pendingPermissionAction.
        startRecordingWithPermission(2);
    }

    /**
     * The label depends on whether a recogniser exists: without one it mentions only recording,
     * with one it mentions recording and evaluation.
     */
    private String recordButtonLabel(boolean retry) {
        if (!isRecognitionAvailable()) {
            return retry ? "ضبط دوباره" : "شروع ضبط";
        }
        return retry ? "ضبط و ارزیابی دوباره" : "شروع ضبط و ارزیابی";
    }

    /**
     * Wraps the platform check so that any throwable reads as "unavailable" instead of crashing.
     */
    private boolean isRecognitionAvailable() {
        try {
            return SpeechRecognizer.isRecognitionAvailable(this);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stops playback and any listening before the microphone is used, so the recogniser does not
     * hear the sample. If the permission is already granted, recognition starts at once; otherwise
     * the action is remembered and the system dialog is shown.
     */
    private void startRecordingWithPermission(int action) {
        stopPlayback();
        cancelListening(null);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecognitionFor(action);
            return;
        }
        pendingPermissionAction = action;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
    }

    private void startRecognitionFor(int action) {
        // Only codes 1 and 2 start recognition. Code 0, the value pendingPermissionAction is reset
        // to, does nothing.
        if (action == 1 || action == 2) startRecognition();
    }

    private void startRecognition() {
        // Guards again because this method is also reached from the permission callback, after the
        // dialog.
        if (listening || sessionId.isEmpty()) return;
        // Shows an "unavailable" result instead of starting, and leaves record enabled so the user
        // can retry after enabling a speech service.
        if (!isRecognitionAvailable()) {
            resultPanel.setVisibility(View.VISIBLE);
            evaluationProgress.setVisibility(View.GONE);
            evaluationStatus.setText("ارزیابی گفتار در دسترس نیست");
            recognizedTextView.setText("");
            detailsView.setText("سرویس گفتار گوشی را فعال یا به\u200cروزرسانی کن.");
            statusView.setText("می\u200cتوانی بعداً دوباره تلاش کنی.");
            recordButton.setText("دوباره تلاش کن");
            recordButton.setEnabled(true);
            return;
        }
        cancelListening(null);
        stopPlayback();
        // Destroys any previous recogniser and clears its timeout before creating a new one, so
        // only one listener can report.
        releaseRecognizer();
        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        } catch (Throwable error) {
            showRecognitionError(SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        recognitionIntent = createRecognizerIntent();
        // Starts a new attempt. Incrementing attemptId makes any submission still running for the
        // previous attempt ignore its reply. Clearing the score, text and label keeps confirm from
        // sending old values.
        attemptId++;
        submitting = false;
        finishRequested = false;
        evaluationScore = -1;
        recognizedSpeech = "";
        evaluationLabel = "";
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // SpeechRecognizer delivers its callbacks on the main thread, so views are updated
                // directly.
                resultPanel.setVisibility(View.VISIBLE);
                evaluationProgress.setVisibility(View.VISIBLE);
                evaluationStatus.setText("حالا صحبت کن");
                recognizedTextView.setText("");
                detailsView.setText("جمله را واضح و طبیعی بگو.");
                statusView.setText("گوش می\u200cدهم...");
            }

            @Override
            public void onBeginningOfSpeech() {
                evaluationStatus.setText("در حال شنیدن...");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                evaluationStatus.setText("در حال محاسبه نتیجه...");
                statusView.setText("کمی صبر کن");
            }

            @Override
            public void onError(int error) {
                // Errors that arrive after a cancel or a result are ignored, because listening is
                // already false by then.
                if (listening) showRecognitionError(error);
            }

            @Override
            public void onResults(Bundle results) {
                // Drops results that arrive after a timeout or a cancel.
                if (!listening) return;
                ArrayList<String> candidates = results == null
                    ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] scores = results == null
                    ? null
                    : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                handleResults(candidates, scores);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partial results only update the live text; they change neither listening nor the
                // score.
                ArrayList<String> candidates = partialResults == null
                    ? null
                    : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (candidates != null && !candidates.isEmpty()) {
                    recognizedTextView.setText(candidates.get(0));
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        // listening is set just before startListening so that the timeout and the callbacks see
        // the attempt as active. completed is cleared because the new score has not been recorded
        // yet.
        listening = true;
        completed = false;
        resultPanel.setVisibility(View.VISIBLE);
        evaluationProgress.setVisibility(View.VISIBLE);
        evaluationStatus.setText("آماده شو...");
        recognizedTextView.setText("");
        detailsView.setText("بعد از شنیدن بوق، جمله را بگو.");
        recordButton.setEnabled(false);
        recordButton.setText("در حال گوش دادن...");
        confirmButton.setEnabled(false);
        // Sample playback is blocked while listening so the microphone does not capture it.
        sampleButton.setEnabled(false);
        try {
            speechRecognizer.startListening(recognitionIntent);
            // The 22-second timeout is re-armed for each attempt; releaseRecognizer removes it.
            mainHandler.removeCallbacks(listenTimeoutTask);
            mainHandler.postDelayed(listenTimeoutTask, 22000L);
        } catch (Throwable error) {
            showRecognitionError(SpeechRecognizer.ERROR_CLIENT);
        }
    }

    private Intent createRecognizerIntent() {
        // Requests free-form US English recognition with up to five alternatives and partial
        // results. PREFER_OFFLINE set to false leaves the recogniser free to use online
        // recognition.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra("android.speech.extra.PREFER_OFFLINE", false);
        // On Android 13 and later, the prompt is passed as a biasing string so the recogniser
        // favours the expected sentence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<String> biasedStrings = new ArrayList<>();
            biasedStrings.add(promptText);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, biasedStrings);
        }
        return intent;
    }

    private void handleResults(ArrayList<String> candidates, float[] confidence) {
        // Scores the candidates against the prompt with TextMatcher. Its result supplies the
        // score, feedback, matched text and token counts used below.
        TextMatcher.ScoreResult result = TextMatcher.bestMatch(promptText, candidates, confidence);
        // Releases the recogniser before showing results, so the timeout cannot fire on a finished
        // attempt.
        releaseRecognizer();
        listening = false;
        evaluationProgress.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);
        evaluationScore = result.score;
        // Takes the result's normalizedTarget field, which is also what gets posted as
        // recognized_text.
        recognizedSpeech = result.normalizedTarget;
        evaluationLabel = result.feedback;
        evaluationStatus.setText(toPersianDigits(String.valueOf(result.score)) + " از ۱۰۰ — " + result.feedback);
        recognizedTextView.setText(result.normalizedTarget.isEmpty() ? "جمله واضح تشخیص داده نشد." : result.normalizedTarget);
        detailsView.setText(buildResultDetails(result));
        // 65 separates the positive status message from the retry message; for example, a score of
        // 64 shows the retry text.
        statusView.setText(result.score >= 65 ? "عالیه؛ نتیجه آماده است" : "برای نتیجه بهتر دوباره تلاش کن");
        updateIdleControls();
        // Posts the score in the background without finishing. If the user confirms while this
        // post is running, the reply finishes the activity, because confirm sets finishRequested.
        submitResult(false);
    }

    /**
     * Builds a line such as "correct words: 4 of 6", then up to six missing tokens and up to six
     * extra tokens, each list shortened by joinLimited.
     */
    private String buildResultDetails(TextMatcher.ScoreResult result) {
        StringBuilder details = new StringBuilder();
        details.append("کلمات درست: ")
            .append(toPersianDigits(String.valueOf(result.commonCount)))
            .append(" از ")
            .append(toPersianDigits(String.valueOf(result.sourceTokenCount)));
        if (!result.missingTokens.isEmpty()) {
            details.append("\nنیاز به تمرین: ").append(joinLimited(result.missingTokens, 6));
        }
        if (!result.extraTokens.isEmpty()) {
            details.append("\nاضافه: ").append(joinLimited(result.extraTokens, 6));
        }
        return details.toString();
    }

    /**
     * Joins up to max items with a Persian comma and appends an ellipsis marker when some items
     * were left out. For example, 8 items with max 6 shows the first 6 followed by ' و ...'. An
     * empty list gives an empty string.
     */
    private String joinLimited(List<String> values, int max) {
        StringBuilder output = new StringBuilder();
        int count = Math.min(max, values.size());
        for (int index = 0; index < count; index++) {
            if (index > 0) output.append("، ");
            output.append(values.get(index));
        }
        if (values.size() > count) output.append(" و ...");
        return output.toString();
    }

    /**
     * Ends the attempt with a failure view. No score is set, so confirm stays disabled. Errors are
     * grouped as no-match or timeout, network, busy, and everything else, each with its own
     * advice.
     */
    private void showRecognitionError(int error) {
        releaseRecognizer();
        listening = false;
        evaluationProgress.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);
        evaluationStatus.setText("ارزیابی انجام نشد");
        recognizedTextView.setText("");
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            detailsView.setText("جمله واضح تشخیص داده نشد.");
            statusView.setText("دوباره و کمی واضح\u200cتر بگو.");
        } else if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            detailsView.setText("اتصال اینترنت برای ارزیابی برقرار نیست.");
            statusView.setText("اینترنت را بررسی و دوباره تلاش کن.");
        } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            detailsView.setText("سرویس گفتار گوشی موقتاً مشغول است.");
            statusView.setText("چند ثانیه بعد دوباره تلاش کن.");
        } else {
            detailsView.setText("ارزیابی انجام نشد.");
            statusView.setText("چند ثانیه بعد دوباره تلاش کن.");
        }
        updateIdleControls();
    }

    /**
     * Stops and releases the recogniser. The UI feedback and control reset run only if an attempt
     * was active, so calling this while idle, as startRecordingWithPermission and onPause do,
     * changes no views. A non-empty localStatus is shown in both the details and status lines.
     */
    private void cancelListening(String localStatus) {
        // Captured before listening is cleared. listening must be false before cancel so that any
        // callback triggered during cancel is ignored.
        boolean wasListening = listening;
        listening = false;
        if (speechRecognizer != null) {
            try {
                speechRecognizer.cancel();
            } catch (Throwable ignored) {
            }
        }
        releaseRecognizer();
        if (wasListening) {
            evaluationProgress.setVisibility(View.GONE);
            evaluationStatus.setText("ارزیابی لغو شد");
            if (localStatus != null && !localStatus.isEmpty()) {
                detailsView.setText(localStatus);
                statusView.setText(localStatus);
            }
            updateIdleControls();
        }
    }

    /**
     * Shared teardown for every end of recognition: it removes the timeout, destroys the
     * recogniser, closes the audio descriptor and deletes this session's evaluation file from the
     * cache. The cache step is skipped while no session id is known.
     */
    private void releaseRecognizer() {
        mainHandler.removeCallbacks(listenTimeoutTask);
        if (speechRecognizer != null) {
            try {
                speechRecognizer.destroy();
            } catch (Throwable ignored) {
            }
            speechRecognizer = null;
        }
        recognitionIntent = null;
        closeFileDescriptor();
        if (!sessionId.isEmpty()) SpeakingCache.removeEvalFile(this, sessionId);
    }

    private void releaseHook() {
        // Nothing extra to release.
    }

    private void closeFileDescriptor() {
        if (audioDescriptor != null) {
            try {
                audioDescriptor.close();
            } catch (Throwable ignored) {
            }
            audioDescriptor = null;
        }
    }

    /**
     * Hides evaluate. The record label changes only when asked, and never while listening.
     */
    private void resetEvaluateButton(boolean updateRecordLabel) {
        evaluateButton.setVisibility(View.GONE);
        evaluateButton.setEnabled(false);
        if (updateRecordLabel && !listening) {
            recordButton.setText(recordButtonLabel(true));
        }
    }

    /**
     * Ends a recording: it stops the ticker and the auto-stop task, lets the screen sleep again,
     * saves the elapsed time in durationMs, deletes this session's recording file and shows a
     * failure panel. It returns at once if nothing is recording, so repeated calls do nothing.
     */
    private void stopRecording(boolean tooShort, boolean automatic) {
        if (!recording) return;
        recording = false;
        mainHandler.removeCallbacks(timerTicker);
        mainHandler.removeCallbacks(stopRecordingTask);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clamped at zero, as in the ticker.
        durationMs = Math.max(0L, System.currentTimeMillis() - recordStartMs);
        recordButton.setEnabled(true);
        stopButton.setEnabled(false);
        sampleButton.setEnabled(true);
        File recordingFile = SpeakingCache.getRecordingFile(this, sessionId);
        if (recordingFile.exists()) {
            recordingFile.delete();
        }
        evaluationProgress.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);
        evaluationStatus.setText("ضبط قابل استفاده نبود");
        recognizedTextView.setText("");
        detailsView.setText(tooShort ? "کمی طولانی\u200cتر و واضح\u200cتر صحبت کن." : "ضبط متوقف شد.");
        statusView.setText(tooShort ? "ضبط خیلی کوتاه بود" : "ضبط متوقف شد.");
        recordButton.setText(recordButtonLabel(false));
        skipButton.setEnabled(false);
        confirmButton.setEnabled(false);
        resetEvaluateButton(false);
    }

    /**
     * Idle state after a result or an error: record is enabled unless listening, confirm is
     * enabled only with a score, and the hidden buttons stay hidden.
     */
    private void updateIdleControls() {
        recordButton.setEnabled(!listening);
        recordButton.setText("دوباره تلاش کن");
        stopButton.setVisibility(View.GONE);
        stopButton.setEnabled(false);
        skipButton.setVisibility(View.GONE);
        skipButton.setEnabled(false);
        confirmButton.setEnabled(evaluationScore >= 0 && !listening);
        sampleButton.setEnabled(!listening);
        evaluateButton.setVisibility(View.GONE);
        evaluateButton.setEnabled(false);
    }

    /**
     * Locks or unlocks the controls around a final submission, including close, so the user cannot
     * leave while the post runs. When enabling, listening and the score still decide the state of
     * record, sample and confirm.
     */
    private void setControlsEnabled(boolean enabled) {
        recordButton.setEnabled(enabled && !listening);
        stopButton.setVisibility(View.GONE);
        stopButton.setEnabled(false);
        skipButton.setVisibility(View.GONE);
        skipButton.setEnabled(false);
        evaluateButton.setVisibility(View.GONE);
        evaluateButton.setEnabled(false);
        confirmButton.setEnabled(enabled && evaluationScore >= 0 && !listening);
        sampleButton.setEnabled(enabled && !listening);
        closeButton.setEnabled(enabled);
    }

    /**
     * Requires a score. If the server already has it, the activity finishes at once; otherwise the
     * controls lock and submitResult posts with finishing requested.
     */
    private void confirmResult() {
        if (evaluationScore < 0) {
            statusView.setText("اول جمله را بگو و نتیجه را بگیر.");
            return;
        }
        finishRequested = true;
        if (completed) {
            finish();
            return;
        }
        setControlsEnabled(false);
        statusView.setText("در حال ثبت نتیجه...");
        submitResult(true);
    }

    /**
     * Sends the completed action with the score, label and recognised text, and the constant 0 as
     * duration_ms. Errors propagate to the retry loop in submitResult.
     */
    private void postEvaluation(int score, String feedback, String recognized) throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action", "completed");
        payload.put("duration_ms", 0);
        payload.put("evaluation_score", score);
        payload.put("evaluation_label", feedback);
        payload.put("recognized_text", recognized);
        sendRequest("POST", payload);
    }

    /**
     * Posts the current score, with at most one post running at a time. The score, label and text
     * are copied into locals before the background task starts, so a new attempt cannot change
     * what is sent. The reply is applied only if it belongs to the same attempt and the activity
     * is not finishing.
     */
    private void submitResult(boolean manualSubmission) {
        if (evaluationScore < 0) return;
        if (manualSubmission) finishRequested = true;
        if (completed) {
            if (finishRequested) finish();
            return;
        }
        // A second call during a post just returns. The running post reads finishRequested when
        // its reply arrives, so a later confirm still takes effect.
        if (submitting) return;
        submitting = true;
        int currentAttempt = attemptId;
        int score = evaluationScore;
        String feedback = evaluationLabel;
        String recognized = recognizedSpeech;
        executor.execute(() -> {
            boolean success = false;
            // Makes two tries. After the first failure it sleeps 350 ms; a second failure ends the
            // loop with success false and no further pause.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    postEvaluation(score, feedback, recognized);
                    success = true;
                    break;
                } catch (Exception ignored) {
                    if (attempt == 0) {
                        try {
                            Thread.sleep(350L);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt status, for example after shutdownNow,
                            // instead of swallowing it.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            boolean finalSuccess = success;
            mainHandler.post(() -> {
                // A reply for an older attempt, or one that reaches a closing activity, is dropped
                // without touching submitting; startRecognition has already reset that flag.
                if (currentAttempt != attemptId || isFinishing()) return;
                submitting = false;
                if (finalSuccess) {
                    completed = true;
                    if (finishRequested) {
                        statusView.setText("ثبت شد");
                        // The short delay lets the confirmation text show before the activity
                        // closes.
                        mainHandler.postDelayed(this::finish, 120L);
                    } else {
                        statusView.setText("نتیجه آماده است");
                    }
                } else if (finishRequested) {
                    // Only a submission the user asked for shows the retry dialog. A failed
                    // background post just leaves the result unconfirmed.
                    showRetryDialog();
                } else {
                    statusView.setText("نتیجه آماده است؛ برای ادامه تأیید کن.");
                }
            });
        });
    }

    /**
     * Clears finishRequested and unlocks the controls so the user can retry or stay. The positive
     * button runs confirmResult again, which sets finishRequested anew.
     */
    private void showRetryDialog() {
        finishRequested = false;
        setControlsEnabled(true);
        statusView.setText("ثبت نتیجه انجام نشد");
        new AlertDialog.Builder(this)
            .setTitle("نتیجه ثبت نشد")
            .setMessage("اتصال اینترنت را بررسی کن و دوباره ادامه را بزن.")
            .setPositiveButton("تلاش دوباره", (dialog, which) -> confirmResult())
            .setNegativeButton("بازگشت", null)
            .show();
    }

    /**
     * Sends the action and forgets it: failures are ignored and nothing is posted back to the UI.
     */
    private void sendActionAsync(String action, long localDurationMs) {
        executor.execute(() -> {
            try {
                postAction(action, localDurationMs);
            } catch (Exception ignored) {
            }
        });
    }

    private void postAction(String action, long localDurationMs) throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action", action);
        // A negative duration is sent as 0.
        payload.put("duration_ms", Math.max(0, localDurationMs));
        sendRequest("POST", payload);
    }

    /**
     * Makes one blocking HTTPS call to the session endpoint named by the URL-encoded token, with a
     * 6 s connect timeout and an 8 s read timeout. A JSON body is sent only when payload is not
     * null, using fixed-length streaming. A non-2xx code throws IllegalStateException with the
     * text http_<code>:<body>. A 2xx reply must parse as JSON and carry ok true; otherwise its
     * error string, or invalid_response, is thrown. It must run off the main thread.
     */
    private JSONObject sendRequest(String method, JSONObject payload) throws IOException, JSONException {
        String escapedToken = URLEncoder.encode(sessionToken, "UTF-8");
        URL url = new URL("https://vocabix.example/api/native-speaking/session/" + escapedToken + "/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Vocabix-Android-Speaking/1");
        connection.setUseCaches(false);
        int code;
        String text;
        try {
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            code = connection.getResponseCode();
            // Error bodies come from getErrorStream, which can return null; readStream turns null
            // into an empty string.
            text = readStream(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
        } finally {
            // Disconnect runs even when writing or reading throws. code and text are assigned
            // before it, so they are still available afterwards.
            connection.disconnect();
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("http_" + code + ":" + text);
        }
        JSONObject response = new JSONObject(text);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "invalid_response"));
        }
        return response;
    }

    /**
     * Reads UTF-8 line by line and joins the lines without separators. The JSON callers still
     * parse because newlines between JSON tokens carry no meaning.
     */
    private String readStream(InputStream input) throws IOException {
        if (input == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
        }
        return output.toString();
    }

    /**
     * Stops every sample source: the MediaPlayer, ExoPlayer and any speech in progress.
     */
    private void stopPlayback() {
        stopMediaPlayer();
        stopExoPlayer();
        if (textToSpeech != null) textToSpeech.stop();
    }

    /**
     * Opens this app's system settings page, where the microphone permission can be granted.
     * onResume hides the button once the permission is granted.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Tells the server the session was cancelled, with duration 0, and closes without waiting for
     * the reply.
     */
    private void discardAndExit() {
        sendActionAsync(ACTION_CANCELLED, 0L);
        finish();
    }

    /**
     * Cancels any active listening first. If a score exists that the server has not recorded, a
     * dialog offers to leave, which posts a cancel, or to stay; otherwise the activity simply
     * finishes.
     */
    private void confirmExit() {
        cancelListening(null);
        if (evaluationScore >= 0 && !completed) {
            new AlertDialog.Builder(this)
                .setTitle("خروج")
                .setMessage("نتیجه هنوز ثبت نشده است.")
                .setPositiveButton("خروج", (dialog, which) -> discardAndExit())
                .setNegativeButton("ادامه", null)
                .show();
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button.
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback, including the listen timeout and any delayed finish,
        // before releasing the players, the recogniser and the TTS engine.
        mainHandler.removeCallbacksAndMessages(null);
        stopPlayback();
        releaseRecognizer();
        releaseHook();
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        // shutdownNow interrupts a running request and keeps queued ones from starting.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The engine calls this after the constructor in onCreate. Speech is allowed only when
     * initialisation succeeded and US English is neither missing nor unsupported. The speech rate
     * is set to 0.88.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Guards against onInit arriving after onDestroy has nulled the engine.
            if (textToSpeech != null) {
                int languageResult = textToSpeech.setLanguage(Locale.US);
                textToSpeech.setSpeechRate(0.88f);
                ttsReady = languageResult != TextToSpeech.LANG_MISSING_DATA
                    && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the foreground cancels listening and stops sound, so neither an attempt nor a
        // sample continues in the background. When the user returns, a new attempt needs a new
        // tap.
        cancelListening(null);
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // The stored action is consumed whatever the outcome, so a later, unrelated result
            // cannot replay it.
            int action = pendingPermissionAction;
            pendingPermissionAction = 0;
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionButton.setVisibility(View.GONE);
                startRecognitionFor(action);
                return;
            }
            statusView.setText("مجوز میکروفون لازم است");
            // After a denial, a false rationale flag means the system will not show the dialog
            // again, so the settings button is shown instead.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                permissionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user returns from settings with the permission granted, the settings button is
        // hidden.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            permissionButton.setVisibility(View.GONE);
        }
    }
}
