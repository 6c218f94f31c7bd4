/*
 * Starts the builder server once per JVM on port 18080 over target/server-data, lets tests put
 * data files in its folder and read files back, and pumps the Robolectric main looper until a
 * condition holds.
 */
package com.telrafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.BuilderServer;

/** The server stand-in on the port of R.string.baseurl, and waiting on the main looper. */
final class TestSupport {

    static final Path DATA = Paths.get("target/server-data");
    /**
     * Keeps a second call from binding the port again, and server() is synchronized so two threads
     * cannot both start it.
     */
    private static boolean started;

    static synchronized Path server() throws Exception {
        if (!started) {
            BuilderServer.start(18080, DATA);
            started = true;
        }
        return DATA;
    }

    static void write(String name, String text) throws Exception {
        // Going through server() starts the server before any data is written, and a name such as
        // promo/x.html needs its folder created.
        Path file = server().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // A missing file reads as empty, so waitFor on its content keeps polling instead of
            // throwing.
            return "";
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 250 rounds of 20 ms looper time plus a 20 ms sleep, about 5 s. The
        // sleep is needed because the server replies on its own thread, while main-looper work
        // runs only when idled.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Forgets the app JSON that an earlier test left in the process, and caches this one. */
    static void cacheJsonApp(Context context, String json) throws Exception {
        Field field = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        field.setAccessible(true);
        field.set(null, null);
        File file = new File(context.getCacheDir(), "appsbuilder_4242/app.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }
}
