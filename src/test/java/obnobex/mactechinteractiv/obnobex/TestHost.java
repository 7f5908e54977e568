/*
 * Prepares the test JVM the way a device and the app's start would. startStubs runs the stub
 * server process once, and device() adds Picasso's provider, the granted permissions and a
 * bindable ForegroundService; mainActivity() builds on device() by storing the parsed feed before
 * building the activity. idle and waitFor advance the looper's virtual clock while also sleeping
 * in real time, so background threads can finish and post their results.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import obnobex.mactechinteractiv.obnobex.Radio_utils.DOMParser;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

/**
 * Does the host's part for the tests and the start: the stand-in server, Picasso's provider, the
 * permissions a user grants, and waiting on the main looper while background work runs.
 */
public final class TestHost {
    /**
     * Feed that mainActivity() parses and other tests read directly.
     */
    public static final String SPLASH_FEED = "https://www.feeds.example/app/demostation/android.xml";
    /**
     * Receives the server's output and errors; stubLog reads it back.
     */
    static final File LOG = new File("target/stubs.log");
    /**
     * Set by device(), so deliverServiceIntents needs device() called first.
     */
    static ForegroundService service;

    private TestHost() {
    }

    /** Starts stubs/StubServer.java once per JVM, its request log in target/stubs.log. */
    public static synchronized void startStubs() throws Exception {
        // If something already accepts on port 443, no second process starts, so repeated calls in
        // one JVM cost only a probe.
        if (listening()) {
            return;
        }
        // Launches the single-file source with the running JVM's own java binary.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits up to 200 × 50 ms = 10 s and returns quietly even if the server never listens, so
        // a later request fails instead.
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String stubLog() {
        try {
            return Files.readString(LOG.toPath());
        } catch (IOException e) {
            // An unreadable log makes contains checks fail instead of throwing.
            return "";
        }
    }

    /**
     * Stand-ins up, Picasso installed, the permissions granted and ForegroundService ready to be
     * bound, as on a device.
     */
    public static Application device() throws Exception {
        startStubs();
        // Installs the provider so Picasso gets its context, as the manifest would on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // A new service each call, whose binder answers any bind to ForegroundService.
        service = Robolectric.buildService(ForegroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), service.onBind(null));
        return app;
    }

    /** Hands the intents started for ForegroundService to it, as the system does. */
    static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Drains the queue in order; 1 is passed as startId for every intent.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** MainActivity on the splash feed, as the splash hands it on. */
    static ActivityController<MainActivity> mainActivity() throws Exception {
        device();
        // Set before the build, as the splash does before starting MainActivity.
        AppConst.RSS_FEED = new DOMParser().parseXml(SPLASH_FEED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        return controller;
    }

    /** Runs the main looper, clock included, for about ms milliseconds of real and virtual time. */
    public static void idle(long ms) throws InterruptedException {
        // Steps of 20 ms, each advancing the virtual clock and then sleeping, so 300 gives 15
        // steps; amounts that are not multiples of 20 round up, so 30 runs 40 ms.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 750 polls of 20 ms each, so about 15 s; the condition is checked after each idle
        // step, before sleeping.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
