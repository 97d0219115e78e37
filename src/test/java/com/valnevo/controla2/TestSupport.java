package com.valnevo.controla2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.valnevo.backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** The backend stand-in in-process, and waiting for the app's background requests. */
final class TestSupport {
    private static BackendServer server;

    /** Started once per sandbox, before Controla2Services reads controla2.host. */
    static BackendServer server() throws IOException {
        // One server per JVM class loader; the users file path is relative to the working
        // directory, and port 0 lets the system pick a free port.
        if (server == null) {
            server = new BackendServer(new File("stubs/server/users.json"), 0);
            System.setProperty("controla2.host", server.url());
        }
        return server;
    }

    /** An address on this machine where nothing listens, so a request to it fails at the network level. */
    static String unreachable() throws IOException {
        // The socket closes on return, so the port was free a moment ago and nothing listens on it
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Polls the condition, running main-looper work between checks, and fails the test after about
     * 8 seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            idleFor(20);
        }
    }

    /** Waits until MainActivity shows the access-control screen, which follows a loaded configuration. */
    static void awaitAccessControl(MainActivity activity) throws InterruptedException {
        await(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
            // A non-null view means the fragment's view was created, not just that the transaction
            // was committed.
            return shown instanceof AccessControlFragment && shown.getView() != null;
        });
    }

    /**
     * Runs queued main-looper work in 10 ms steps, so results that background threads post to the
     * main thread get handled. It idles at least once even for 0 ms, and once more at the end for
     * work posted during the last sleep.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
