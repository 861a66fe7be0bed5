/*
 * Downloads one lesson's media into app storage when opened by a deep link, shows progress in a
 * layout built in code, and then sends the user back to a web callback URL. onCreate builds the
 * views and handleDeepLink parses the link into fields. startDownload then runs the work on one
 * background thread: cache check, space check, fetch into a part file through downloadFile,
 * commitMedia, and a verify step. The worker touches the UI only by posting to mainHandler. The
 * volatile cancelled flag is set by the cancel button, back press, returnToTwa and onDestroy; the
 * worker polls it to stop reading and to suppress error display. Every finished flow ends in
 * returnToTwa, which opens UpdateCheckActivity with the result, lesson and version as query
 * parameters.
 */
package ir.melrorex.direct;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflineDownloadActivity extends Activity {

  private static final String TAG = "LessoniaDownload";
  /**
   * 64 KiB, used both for the read buffer and for the two buffered stream wrappers in
   * downloadFile.
   */
  private static final int BUFFER_SIZE = 64 * 1024;
  /**
   * The loop in downloadFile makes at most MAX_REDIRECTS + 1 = 7 requests before failing with
   * too_many_redirects.
   */
  private static final int MAX_REDIRECTS = 6;
  /**
   * Minimum gap in milliseconds between progress posts, so a fast read loop does not post once per
   * 64 KiB chunk to the main thread.
   */
  private static final int UI_THROTTLE_MS = 160;

  /**
   * A single worker thread means a retry from the error button queues behind any earlier job
   * instead of running beside it. shutdownNow in onDestroy interrupts it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Written on the main thread and read by the worker between reads, hence volatile. Once true,
   * the read loop stops, the commit is skipped and failures are not shown.
   */
  private volatile boolean cancelled = false;

  private TextView statusView;
  private TextView percentView;
  private ProgressBar progressBar;
  private Button actionButton;

  /**
   * Filled by handleDeepLink from the link's query parameters, trimmed, and never null once it has
   * returned true.
   */
  private String lessonId;
  private String lessonTitle;
  private String lessonVersion;
  private String mimeType;
  private String sourceUrl;
  private String returnPath;
  /**
   * Size hint from the link's bytes parameter, or 0 when it is absent, non-numeric or negative. At
   * 0 the space check is skipped, and the value serves as the fallback progress total.
   */
  private long expectedBytes;

  /**
   * The views must exist before the link is validated, because showMessage writes into them. On a
   * rejected link the screen stays open with a close button and no download starts.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().setStatusBarColor(Color.rgb(15, 143, 116));
    this.getWindow().setNavigationBarColor(Color.BLACK);
    this.buildLayout();

    if (!this.handleDeepLink(this.getIntent().getData())) {
      this.showMessage("درخواست دانلود معتبر نیست.");
      return;
    }

    this.actionButton.setText("لغو");
    this.actionButton.setOnClickListener(view -> {
      this.cancelled = true;
      this.returnToTwa("cancelled");
    });
    this.startDownload();
  }

  @Override
  public void onBackPressed() {
    this.cancelled = true;
    this.returnToTwa("cancelled");
  }

  @Override
  protected void onDestroy() {
    this.cancelled = true;
    this.executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds a centered vertical column: title, status text, a horizontal bar, a percent label, a
   * hint and one action button whose label and handler change with each state.
   */
  private void buildLayout() {
    final int pad = this.dpToPx(24);
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.rgb(246, 247, 252));

    final TextView title = new TextView(this);
    title.setText("دانلود امن درس");
    title.setTextColor(Color.rgb(15, 23, 42));
    title.setTextSize(22);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    this.statusView = new TextView(this);
    this.statusView.setText("در حال آماده\u200cسازی…");
    this.statusView.setTextColor(Color.rgb(51, 65, 85));
    this.statusView.setTextSize(15);
    this.statusView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    statusParams.setMargins(0, this.dpToPx(18), 0, this.dpToPx(18));
    root.addView(this.statusView, statusParams);

    this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // A max of 1000 gives per-mille resolution; updateProgress scales the byte counts into this
    // range.
    this.progressBar.setMax(1000);
    this.progressBar.setProgress(0);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(12));
    root.addView(this.progressBar, progressParams);

    this.percentView = new TextView(this);
    this.percentView.setText("۰٪");
    this.percentView.setTextColor(Color.rgb(15, 143, 116));
    this.percentView.setTextSize(18);
    this.percentView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    this.percentView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    percentParams.setMargins(0, this.dpToPx(12), 0, this.dpToPx(18));
    root.addView(this.percentView, percentParams);

    final TextView hint = new TextView(this);
    hint.setText("فایل فقط داخل فضای خصوصی لسونیا ذخیره می\u200cشود و در گالری یا Downloads نمایش داده نمی\u200cشود.");
    hint.setTextColor(Color.rgb(100, 116, 139));
    hint.setTextSize(13);
    hint.setGravity(Gravity.CENTER);
    root.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    this.actionButton = new Button(this);
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(50));
    buttonParams.setMargins(0, this.dpToPx(24), 0, 0);
    root.addView(this.actionButton, buttonParams);

    this.setContentView(root);
  }

  /**
   * Accepts only links whose host is offline and whose path is /download; the scheme is not
   * checked here. Every parameter is read before validation, so a missing one becomes an empty
   * string rather than null.
   */
  private boolean handleDeepLink(final Uri uri) {
    if (uri == null || !"offline".equals(uri.getHost()) || !"/download".equals(uri.getPath())) {
      Log.e(OfflineDownloadActivity.TAG, "Invalid download deep link route");
      return false;
    }
    this.lessonId = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("lesson"));
    this.lessonTitle = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("title"));
    this.lessonVersion = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("version"));
    this.mimeType = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("mime"));
    this.sourceUrl = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("source"));
    this.returnPath = OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("return"));
    try {
      // A missing bytes parameter becomes an empty string, which parseLong rejects, so it falls
      // back to 0 like any other non-number; negative numbers are clamped to 0.
      this.expectedBytes = Math.max(0L, Long.parseLong(OfflineDownloadActivity.trimOrEmpty(uri.getQueryParameter("bytes"))));
    } catch (final NumberFormatException ignored) {
      this.expectedBytes = 0L;
    }
    if (this.lessonId.isEmpty() || this.sourceUrl.isEmpty() || !OfflineDownloadActivity.isTrustedSourceUrl(this.sourceUrl)) {
      // Only the source's host and path are logged, never its query string.
      final Uri source = this.sourceUrl.isEmpty() ? null : Uri.parse(this.sourceUrl);
      Log.e(
        OfflineDownloadActivity.TAG,
        "Invalid download parameters: lesson=" +
        !this.lessonId.isEmpty() +
        ", sourceHost=" +
        OfflineDownloadActivity.trimOrEmpty(source == null ? "" : source.getHost()) +
        ", sourcePath=" +
        OfflineDownloadActivity.trimOrEmpty(source == null ? "" : source.getPath())
      );
      return false;
    }
    // Only same-site relative paths are accepted as the return target
    if (!this.returnPath.startsWith("/") || this.returnPath.startsWith("//")) {
      // Example: return=//other/page and return=app/ both fall back to /app/, while
      // return=/course/5 is kept.
      this.returnPath = "/app/";
    }
    return true;
  }

  /**
   * Serves both as the first start and as the retry handler, so on the main thread it resets the
   * flag, the button and the progress display before queuing the job.
   */
  private void startDownload() {
    this.cancelled = false;
    this.actionButton.setEnabled(true);
    this.actionButton.setText("لغو");
    this.actionButton.setOnClickListener(view -> {
      this.cancelled = true;
      this.returnToTwa("cancelled");
    });
    this.statusView.setText(this.lessonTitle.isEmpty() ? "در حال دانلود محتوای درس…" : this.lessonTitle);
    this.progressBar.setProgress(0);
    this.percentView.setText("۰٪");
    this.executor.execute(() -> {
      File temporaryFile = null;
      try {
        final File existing = OfflineMediaStore.getCachedFile(this, this.lessonId);
        // A cached file is reused only if it is non-empty and its stored version equals the
        // version string from the link. In that case nothing is fetched.
        if (existing != null && existing.length() > 0 && this.lessonVersion.equals(OfflineMediaStore.getVersion(this, this.lessonId))) {
          this.showSuccess();
          return;
        }
        // Runs before any bytes are written; its not_enough_space code gets its own message in
        // describeError.
        this.checkStorageSpace();
        temporaryFile = OfflineMediaStore.partFile(this, this.lessonId);
        // Any part file left from an earlier run is removed first; if the delete fails, the job
        // stops with temp_delete_failed.
        if (temporaryFile.exists() && !temporaryFile.delete()) {
          throw new IOException("temp_delete_failed");
        }
        this.downloadFile(this.sourceUrl, temporaryFile);
        // downloadFile throws cancelled itself, but a cancel that lands after it returns is caught
        // here, before the commit.
        if (this.cancelled) {
          return;
        }
        OfflineMediaStore.commitMedia(this, this.lessonId, this.lessonTitle, this.lessonVersion, this.mimeType, temporaryFile);
        // Reads the store back after the commit, so success is shown only for a non-empty regular
        // file.
        final File verified = OfflineMediaStore.getCachedFile(this, this.lessonId);
        if (verified == null || !verified.isFile() || verified.length() <= 0) {
          throw new IOException("media_verify_failed");
        }
        Log.i(OfflineDownloadActivity.TAG, "Download committed: lesson=" + this.lessonId + ", bytes=" + verified.length() + ", version=" + OfflineMediaStore.getVersion(this, this.lessonId));
        this.showSuccess();
      } catch (final Exception error) {
        // The part file is deleted on every failure, including a cancel. The error screen appears
        // only when the user did not cancel.
        if (temporaryFile != null && temporaryFile.exists()) {
          temporaryFile.delete();
        }
        if (!this.cancelled) {
          Log.e(OfflineDownloadActivity.TAG, "Native lesson download failed", error);
          this.showError(error);
        }
      }
    });
  }

  /**
   * Follows redirects by hand, then streams the body into output while posting throttled progress.
   * Each failure is an IOException whose message is a short code that describeError maps to text.
   */
  private void downloadFile(final String requestedUrl, final File output) throws IOException {
    String currentUrl = requestedUrl;
    HttpURLConnection connection = null;
    boolean responseOk = false;
    // Redirects are followed by hand so that only https targets are accepted
    for (int attempt = 0; attempt <= OfflineDownloadActivity.MAX_REDIRECTS; attempt++) {
      final URL url = new URL(currentUrl);
      connection = (HttpURLConnection) url.openConnection();
      // Automatic redirects are off so that each hop's Location can be checked below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(30_000);
      connection.setReadTimeout(90_000);
      connection.setRequestProperty("Accept", "*/*");
      // Asking for identity encoding keeps the bytes read equal to the bytes counted by
      // Content-Length, which the completeness check compares against.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "Lessonia-Android-Offline/1.0");
      final int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        final String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || location.isEmpty()) {
          throw new IOException("redirect_without_location");
        }
        // Resolving against the current URL lets a relative Location work; for example, /files/a
        // becomes an absolute URL on the current host.
        final URL redirectedUrl = new URL(new URL(currentUrl), location);
        if (!"https".equalsIgnoreCase(redirectedUrl.getProtocol())) {
          throw new IOException("insecure_redirect");
        }
        currentUrl = redirectedUrl.toString();
        continue;
      }
      // A 410 gets its own code so that describeError shows the expired-link text.
      if (status == 410) {
        connection.disconnect();
        throw new IOException("expired_link");
      }
      if (status < 200 || status >= 300) {
        connection.disconnect();
        throw new IOException("http_" + status);
      }
      responseOk = true;
      break;
    }
    if (connection == null) {
      throw new IOException("connection_failed");
    }
    // Reached when every attempt was a redirect; each of those connections was already
    // disconnected in the loop.
    if (!responseOk) {
      connection.disconnect();
      throw new IOException("too_many_redirects");
    }
    final long length = OfflineDownloadActivity.parseContentLength(connection);
    // A positive Content-Length wins; otherwise the link's bytes hint is the total, and 0 means
    // the size is unknown.
    final long total = length > 0 ? length : this.expectedBytes;
    long downloaded = 0;
    long lastUiUpdate = 0;
    try (
      BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), OfflineDownloadActivity.BUFFER_SIZE);
      FileOutputStream fileOutput = new FileOutputStream(output);
      BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput, OfflineDownloadActivity.BUFFER_SIZE)
    ) {
      final byte[] buffer = new byte[OfflineDownloadActivity.BUFFER_SIZE];
      int read;
      // The flag is checked before each read, so a cancel takes effect after the read in progress,
      // which can block up to the 90 second read timeout.
      while (!this.cancelled && (read = input.read(buffer)) != -1) {
        bufferedOutput.write(buffer, 0, read);
        downloaded += read;
        final long now = System.currentTimeMillis();
        // lastUiUpdate starts at 0, so the first chunk always posts; after that, posts are at
        // least 161 ms apart.
        if (now - lastUiUpdate > OfflineDownloadActivity.UI_THROTTLE_MS) {
          lastUiUpdate = now;
          this.updateProgress(downloaded, total);
        }
      }
      bufferedOutput.flush();
      // Syncing the descriptor pushes the data to storage before the file is handed to
      // commitMedia.
      fileOutput.getFD().sync();
    } finally {
      connection.disconnect();
    }
    // A cancel is raised as an exception so that the catch in startDownload deletes the part file.
    if (this.cancelled) {
      throw new IOException("cancelled");
    }
    if (downloaded <= 0) {
      throw new IOException("empty_download");
    }
    // Only a short body is rejected, and a longer one is accepted. Example: a total of 1,000,000
    // with 999,000 bytes read gives incomplete_download.
    if (total > 0 && downloaded < total) {
      throw new IOException("incomplete_download");
    }
    // Passing max(downloaded, total) makes the final post show 100 percent even when the total was
    // 0.
    this.updateProgress(downloaded, Math.max(downloaded, total));
  }

  /**
   * Measures free space where getNoBackupFilesDir lives, and is skipped when there is no size
   * hint. The margin is the larger of 5 MiB and a tenth of the hint: 200 MiB needs 220 MiB free,
   * and 10 MiB needs 15 MiB.
   */
  private void checkStorageSpace() throws IOException {
    if (this.expectedBytes <= 0) {
      return;
    }
    final StatFs stat = new StatFs(this.getNoBackupFilesDir().getAbsolutePath());
    final long availableBytes = stat.getAvailableBytes();
    final long safetyBytes = Math.max(5L * 1024 * 1024, this.expectedBytes / 10);
    if (availableBytes < this.expectedBytes + safetyBytes) {
      throw new IOException("not_enough_space");
    }
  }

  /**
   * Scales on the main thread using the values captured at post time. Example: 250,000 of
   * 1,000,000 bytes gives 250 on the bar and 25 percent. With a total of 0, the bar turns
   * indeterminate and the label stays at 0.
   */
  private void updateProgress(final long downloaded, final long total) {
    this.mainHandler.post(() -> {
      final int progress = total > 0 ? (int) Math.min(1000, downloaded * 1000 / total) : 0;
      this.progressBar.setIndeterminate(total <= 0);
      if (total > 0) {
        this.progressBar.setProgress(progress);
      }
      final int percent = total > 0 ? Math.min(100, (int) (downloaded * 100 / total)) : 0;
      this.percentView.setText(percent + "٪");
    });
  }

  /**
   * Called from the worker. It does not leave the screen by itself; the button sends the success
   * result when pressed.
   */
  private void showSuccess() {
    this.mainHandler.post(() -> {
      this.progressBar.setIndeterminate(false);
      this.progressBar.setProgress(1000);
      this.percentView.setText("۱۰۰٪");
      this.statusView.setText("دانلود کامل شد");
      this.actionButton.setEnabled(true);
      this.actionButton.setText("بازگشت به لسونیا");
      this.actionButton.setOnClickListener(view -> this.returnToTwa("success"));
    });
  }

  /**
   * The button becomes a retry that calls startDownload again, which queues a new job on the same
   * executor.
   */
  private void showError(final Exception error) {
    this.mainHandler.post(() -> {
      this.progressBar.setIndeterminate(false);
      this.statusView.setText(this.describeError(error));
      this.percentView.setText("ناموفق");
      this.actionButton.setEnabled(true);
      this.actionButton.setText("تلاش مجدد");
      this.actionButton.setOnClickListener(view -> this.startDownload());
    });
  }

  /**
   * Turns the codes thrown by downloadFile and checkStorageSpace into user text. Prefix checks let
   * every 5xx code share one message, for example http_503. Codes such as insecure_redirect or
   * empty_download get the generic text.
   */
  private String describeError(final Exception error) {
    final String message = error.getMessage() == null ? "" : error.getMessage();
    if ("not_enough_space".equals(message)) {
      return "فضای خالی گوشی برای این درس کافی نیست.";
    }
    if ("expired_link".equals(message) || "http_410".equals(message)) {
      return "لینک دانلود منقضی شده؛ به صفحه دوره برگرد و دوباره دانلود را بزن.";
    }
    if (message.startsWith("http_401") || message.startsWith("http_403")) {
      return "دسترسی دانلود تأیید نشد.";
    }
    if (message.startsWith("http_404")) {
      return "فایل درس پیدا نشد.";
    }
    if (message.startsWith("http_5")) {
      return "سرور دانلود موقتاً در دسترس نیست.";
    }
    return "دانلود انجام نشد. دوباره تلاش کن.";
  }

  /**
   * Used only for a rejected link: it hides the progress views and makes the button close the
   * screen without any callback.
   */
  private void showMessage(final String message) {
    this.statusView.setText(message);
    this.progressBar.setVisibility(ProgressBar.INVISIBLE);
    this.percentView.setVisibility(TextView.INVISIBLE);
    this.actionButton.setText("بستن");
    this.actionButton.setOnClickListener(view -> this.finish());
  }

  /**
   * Builds the callback from a fixed https origin plus returnPath, which handleDeepLink limited to
   * a path with a single leading slash. The result, lesson and version are appended as query
   * parameters.
   */
  private void returnToTwa(final String result) {
    // Stops a second call, such as a back press after the cancel button, from launching the
    // callback twice.
    if (this.isFinishing()) {
      return;
    }
    // Any result other than success also tells the worker to stop.
    this.cancelled = !"success".equals(result);
    final String callbackUrl = "https://lessonia.example" + this.returnPath;
    final Uri returnUri = Uri.parse(callbackUrl)
      .buildUpon()
      .appendQueryParameter("native_download", result)
      .appendQueryParameter("native_lesson", this.lessonId)
      .appendQueryParameter("native_version", this.lessonVersion)
      .build();
    final Intent intent = new Intent(this, UpdateCheckActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(returnUri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      Log.i(OfflineDownloadActivity.TAG, "Returning to TWA: result=" + result + ", lesson=" + this.lessonId + ", callback=" + returnUri);
      this.startActivity(intent);
      this.finish();
    } catch (final Exception error) {
      Log.e(OfflineDownloadActivity.TAG, "Could not return to TWA", error);
      if ("success".equals(result)) {
        this.statusView.setText("دانلود کامل شد. برای بازگشت دوباره بزن.");
        this.actionButton.setEnabled(true);
        this.actionButton.setText("بازگشت به لسونیا");
        this.actionButton.setOnClickListener(view -> this.returnToTwa("success"));
      } else {
        this.finish();
      }
    }
  }

  /**
   * Example: 24 dp at density 2.75 becomes 66 px.
   */
  private int dpToPx(final int dp) {
    return Math.round(dp * this.getResources().getDisplayMetrics().density);
  }

  private static String trimOrEmpty(final String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * A missing or non-numeric header yields 0. Any result that is not positive makes downloadFile
   * fall back to the bytes hint.
   */
  private static long parseContentLength(final HttpURLConnection connection) {
    final String value = connection.getHeaderField("Content-Length");
    if (value == null) {
      return 0L;
    }
    try {
      return Long.parseLong(value);
    } catch (final NumberFormatException ignored) {
      return 0L;
    }
  }

  // Accepts only https sources on the app's own host whose path ends in /native-media/
  private static boolean isTrustedSourceUrl(final String candidate) {
    try {
      final Uri source = Uri.parse(candidate);
      final String host = source.getHost() == null ? "" : source.getHost().toLowerCase();
      final String path = source.getPath() == null ? "" : source.getPath();
      if (!"https".equalsIgnoreCase(source.getScheme())) {
        return false;
      }
      // The host was lowercased above, so letter case in the host does not matter. The query
      // string is never examined, and a parse exception returns false.
      if (!"lessonia.example".equals(host) && !"www.lessonia.example".equals(host)) {
        return false;
      }
      return path.endsWith("/native-media/");
    } catch (final Exception ignored) {
      return false;
    }
  }
}
