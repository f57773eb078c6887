/*
 * Shared harness for the Robolectric tests. It resets AdManager's static flags before each test
 * and can run the python ad server on the port taken from ads_server_url, with output logged to a
 * file. startApp drives SplashActivity until it starts MainActivity, then builds that activity.
 * waitFor polls a condition while idling the main looper, because server calls finish on real
 * background threads.
 */
package net.privavel.satplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ads.AdManager;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from SplashActivity, with or without the ad server stand-in (stubs/adserver.py). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server process is reused by every test in the JVM until stopServer ends it.
     */
    static Process server;
    static final File SERVER_LOG = new File("target/adserver.log");

    @Before
    public void resetAdManager() {
        AdManager.adLoaded = false;
        AdManager.exitPending = false;
        AdManager.showOtherAppsPending = false;
        AdManager.lastExitToastTime = 0;
        AdManager.exitDialogType = 0;
        AdManager.adReady = 0;
    }

    static int serverPort() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.ads_server_url)).getPort();
    }

    static boolean serverListening() {
        // A successful connect means something listens on the port, whether or not it is this
        // harness's process.
        try (Socket socket = new Socket("127.0.0.1", serverPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void startServer() throws Exception {
        // A live server from an earlier test is reused as it is.
        if (server != null && server.isAlive()) return;
        // A port already taken by another process fails the test, rather than letting tests talk
        // to an unknown server.
        if (serverListening()) fail("another ad server holds port " + serverPort() + ": stop it first");
        // Needs python3 on the path. All server output goes to SERVER_LOG, which the hit tests
        // read.
        server = new ProcessBuilder("python3", "stubs/adserver.py", "--port", String.valueOf(serverPort()))
                .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        // Kills the server when the JVM exits, even if no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor(AppTestBase::serverListening);
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to exit, so the port check below sees the port freed.
            server.waitFor();
        }
        if (serverListening()) fail("another ad server holds port " + serverPort() + ": stop it first");
    }

    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(SERVER_LOG.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Gives up after 15 s. Each 20 ms pause idles the main looper, so callbacks posted from
        // background threads, such as onPostExecute, can run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches SplashActivity and returns the MainActivity it hands over to. */
    static MainActivity startApp() throws Exception {
        // setup runs onCreate, which starts the splash AsyncTask. The handover intent only appears
        // after its onPostExecute runs on the main looper.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array lets the lambda record the intent it finds.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    static Intent nextStarted() {
        // Removes and returns the oldest started activity intent not yet taken, or null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
