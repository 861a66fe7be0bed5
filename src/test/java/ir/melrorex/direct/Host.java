package ir.melrorex.direct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** The host around the app in tests and the start: the stand-in backend and the main thread. */
final class Host {
    private Host() {
    }

    /** Serves a new data folder holding the given files, given as name and content pairs. */
    static File serve(String... namesAndContents) throws Exception {
        File folder = Files.createTempDirectory("stand-in").toFile();
        new File(folder, "media").mkdirs();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(new File(folder, namesAndContents[i]).toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        StandInServer.serve(folder);
        return folder;
    }

    /** Starts the screen that the manifest routes the intent to, as Android does; null when none. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (target == null) return null;
        ActivityController<? extends Activity> screen =
            Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).create();
        // Like Android, a screen that finishes in onCreate is not started.
        return screen.get().isFinishing() ? screen : screen.start().postCreate(null).resume().visible();
    }

    /** Follows a link as the web app does from the browser. */
    static Activity open(String link) throws ClassNotFoundException {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)).get();
    }

    /** The views of a type on the screen, in layout order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The visible text view or button on the screen that reads the text, or null. */
    static TextView shown(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** Runs the main thread until the condition holds, giving background work up to ten seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 400; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }
}
