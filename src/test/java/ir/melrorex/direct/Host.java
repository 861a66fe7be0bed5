package ir.melrorex.direct;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
