package com.pelrerel.cast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.google.stub.StubServer;
import com.pelrerel.cast.api.YouTubeLiveManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the YouTube job tests: the replacement server emptied, Google accounts on the device, bounded waits. */
public final class YouTubeTesting {
    public static final String OWNER = "owner@example.com";

    /** The server of this sandbox, emptied, with no manager (nor its threads) left from an earlier test. */
    public static StubServer server() {
        // The manager is released before the reset, so no thread left from an earlier manager
        // writes into the emptied server.
        YouTubeLiveManager.release();
        StubServer server = StubServer.get();
        server.reset();
        return server;
    }

    /** A Google account on the device; profile: display name, photo URL. */
    public static void addAccount(String email, String... profile) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(email, "com.google");
        manager.addAccountExplicitly(account, null, null);
        // Values are taken by position. More than two profile values throws ArrayIndexOutOfBounds.
        String[] keys = {"displayName", "photoUrl"};
        for (int i = 0; i < profile.length; i++) {
            manager.setUserData(account, keys[i], profile[i]);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (read under the server's lock), for at most 10 s. */
    public static void await(StubServer server, BooleanSupplier done) {
        // The wait is bounded by 1000 rounds with a 10 ms sleep each; idling adds to each round.
        for (int i = 0; i < 1000; i++) {
            // done is read holding the server's monitor, and the looper is idled outside it.
            synchronized (server) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
