package com.brivelor.cloud.storage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.standin.CloudServer;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the cloud client's tests: Kii points at the stand-in server, and each test starts
 * logged out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {

    protected CloudServer server;

    @Before
    public void initializeKii() throws Exception {
        server = CloudServer.shared();
        Kii.initialize(server.appId(), server.appKey(), server.baseUrl());
        KiiUser.logOut();
    }

    /** Registers and logs in a new user with a unique name and the password "pass1234". */
    protected static KiiUser newUser() throws Exception {
        KiiUser user = KiiUser.builderWithName(unique("user")).build();
        user.register("pass1234");
        return user;
    }

    protected static String unique(String prefix) {
        // The suffix is the first 8 hex digits of a random UUID, e.g. "user" becomes
        // "user3f2a9c1b", so reruns on the shared server do not collide.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the main looper until the condition holds: async callbacks arrive there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds. The condition is checked first, so a condition already true
        // returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the callbacks queued on the main looper; the sleep gives background tasks time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
