/*
 * Exercises user accounts against the server that CloudTest provides. It covers registration by
 * name, email or phone, login by password, local phone or token, profile updates and lookups, and
 * the exception type each refusal raises. Most tests start from newUser(), which leaves a
 * registered user logged in whose password is pass1234. The tests rely on KiiUser.getCurrentUser()
 * as shared login state that register, logIn, logOut and delete change. The last two tests use the
 * asynchronous API, whose callbacks arrive on the main looper, and cancel a task that the busy
 * executor has not yet started.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class KiiUserTest extends CloudTest {

    @Test
    public void signUpWithNameEmailOrPhoneLogsTheUserIn() throws Exception {
        KiiUser byName = newUser();
        // register leaves the very same instance as the current user, which the later reads of
        // getCurrentUser() rely on.
        assertSame(byName, KiiUser.getCurrentUser());
        assertNotNull(byName.toUri());

        String email = unique("mail") + "@example.com";
        KiiUser byEmail = KiiUser.builderWithEmail(email).build();
        byEmail.register("pass1234");
        assertEquals(email, KiiUser.getCurrentUser().getEmail());

        // The cast gives an int from 0 to 89999998, so the suffix always has eight digits; for
        // example 0.5 gives 10000000 + 44999999 = 54999999. Random digits keep repeated runs from
        // reusing a phone number.
        String phone = "+8190" + (10000000 + (int) (Math.random() * 89999999));
        KiiUser byPhone = KiiUser.builderWithPhone(phone).build();
        byPhone.register("pass1234");
        assertEquals(phone, KiiUser.getCurrentUser().getPhone());
    }

    @Test
    public void logInLogOutAndLogInWithToken() throws Exception {
        KiiUser user = newUser();
        // The token is read before logOut so the same account can be logged back in with it at the
        // end.
        String token = user.getAccessToken();
        KiiUser.logOut();
        assertFalse(KiiUser.isLoggedIn());

        KiiUser again = KiiUser.logIn(user.getUsername(), "pass1234");
        assertEquals(user.toUri(), again.toUri());
        assertTrue(KiiUser.isLoggedIn());

        KiiUser.logOut();
        KiiUser byToken = KiiUser.loginWithToken(token);
        assertEquals(user.getUsername(), byToken.getUsername());
    }

    @Test
    public void logInWithLocalPhoneAndCountry() throws Exception {
        // Nine random digits from 900000000 to 999999998 follow a leading 0. The registered number
        // drops that 0 and takes the +81 prefix, while the login below passes the local form with
        // country JP.
        String local = "0" + (900000000 + (int) (Math.random() * 99999999));
        KiiUser user = KiiUser.builderWithPhone("+81" + local.substring(1)).build();
        // Registers the same country that the later local-phone login passes.
        user.setCountry("JP");
        user.register("pass1234");
        KiiUser.logOut();

        KiiUser again = KiiUser.logInWithLocalPhone(local, "pass1234", "JP");
        assertEquals(user.toUri(), again.toUri());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        KiiUser user = newUser();
        KiiUser.logOut();
        try {
            KiiUser.logIn(user.getUsername(), "wrong123");
            fail();
        } catch (BadRequestException expected) {
            assertFalse(KiiUser.isLoggedIn());
        }
    }

    @Test
    public void thePasswordStaysOutOfUserDataAndErrors() throws Exception {
        KiiUser user = KiiUser.builderWithName(unique("user")).build();
        // Makes the next GET of a user path fail with status 503, so register throws after the
        // password has been handed to the user object.
        server.failNext("GET .+/users/[^/]+", 0, 503);
        try {
            user.register("pass1234");
            fail();
        } catch (Exception expected) {
        }
        // Even after the failed register, the object's string form must not carry the password.
        assertFalse(user.toString().contains("pass1234"));
        try {
            // A password containing a space is refused with IllegalArgumentException, and the
            // message must not echo it.
            KiiUser.logIn(user.getUsername(), "bad pass");
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().contains("bad pass"));
        }
    }

    @Test
    public void updateRefreshChangePasswordAndDelete() throws Exception {
        KiiUser user = newUser();
        user.setDisplayname("Alice");
        user.update();
        // A second object built from the same URI sees the new display name only after refresh
        // reads it from the server.
        KiiUser other = KiiUser.createByUri(user.toUri());
        other.refresh();
        assertEquals("Alice", other.getDisplayname());

        // changePassword takes the new password first and the current one second, as the later
        // login with newpass1 shows.
        user.changePassword("newpass1", "pass1234");
        KiiUser.logOut();
        KiiUser.logIn(user.getUsername(), "newpass1");

        // Deleting the current user also logs out, and the old credentials are then refused just
        // like a wrong password.
        KiiUser.getCurrentUser().delete();
        assertFalse(KiiUser.isLoggedIn());
        try {
            KiiUser.logIn(user.getUsername(), "newpass1");
            fail();
        } catch (BadRequestException expected) {
        }
    }

    @Test
    public void changeEmailAndPhoneVerifyPhoneAndResend() throws Exception {
        KiiUser user = newUser();
        String email = unique("mail") + "@example.com";
        // The email, phone and resend calls are static and act on the logged-in user, so the
        // instance shows the new email only after refresh.
        KiiUser.changeEmail(email);
        KiiUser.requestResendEmailVerification();
        String phone = "+8180" + (10000000 + (int) (Math.random() * 89999999));
        KiiUser.changePhone(phone);
        KiiUser.requestResendPhoneVerificationCode();
        user.refresh();
        assertEquals(email, user.getEmail());
        // A changed phone starts out unverified until its code is sent back.
        assertFalse(user.isPhoneVerified());

        // The code is read from the server by user id, which is the last segment of the user's
        // URI.
        user.verifyPhone(server.phoneVerificationCode(userId(user)));
        // verifyPhone updates the instance itself, and the refresh after it confirms that the
        // server kept the flag.
        assertTrue(user.isPhoneVerified());
        user.refresh();
        assertTrue(user.isPhoneVerified());

        KiiUser.logOut();
        // Password reset is requested while logged out, with only the email.
        KiiUser.resetPassword(email);
    }

    @Test
    public void findUserByNameEmailOrPhone() throws Exception {
        String email = unique("mail") + "@example.com";
        String phone = "+8170" + (10000000 + (int) (Math.random() * 89999999));
        KiiUser target = KiiUser.builderWithName(unique("user")).withEmail(email)
                .withPhone(phone).build();
        target.register("pass1234");
        // A second user makes the lookups pick the target out of more than one account; it also
        // becomes the current user.
        newUser();

        assertEquals(target.toUri(), KiiUser.findUserByUserName(target.getUsername()).toUri());
        assertEquals(target.getUsername(), KiiUser.findUserByEmail(email).getUsername());
        assertEquals(target.getUsername(), KiiUser.findUserByPhone(phone).getUsername());
        try {
            KiiUser.findUserByUserName(unique("nobody"));
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void duplicateNameAndStaleTokenAreRefused() throws Exception {
        KiiUser user = newUser();
        String token = user.getAccessToken();
        try {
            // Registering a name that already exists raises ConflictException.
            KiiUser.builderWithName(user.getUsername()).build().register("pass1234");
            fail();
        } catch (ConflictException expected) {
        }
        // Logs in afresh and deletes the account, which leaves the earlier token unusable, so
        // logging in with it raises UnauthorizedException.
        KiiUser.logIn(user.getUsername(), "pass1234").delete();
        try {
            KiiUser.loginWithToken(token);
            fail();
        } catch (UnauthorizedException expected) {
        }
    }

    @Test
    public void asyncLogInCallsBackOnTheMainLooper() throws Exception {
        KiiUser user = newUser();
        KiiUser.logOut();
        final AtomicReference<KiiUser> loggedIn = new AtomicReference<KiiUser>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        // The asynchronous logIn returns at once; the callback records its thread and result for
        // the checks below.
        KiiUser.logIn(new KiiUserCallBack() {
            @Override
            public void onLoginCompleted(int token, KiiUser result, Exception e) {
                thread.set(Thread.currentThread());
                loggedIn.set(result);
            }
        }, user.getUsername(), "pass1234");
        // Waits until the callback has stored a user, because the login completes on another
        // thread.
        waitFor(() -> loggedIn.get() != null);
        // The callback must run on the main looper's thread, not on an executor thread.
        assertSame(android.os.Looper.getMainLooper().getThread(), thread.get());
        assertEquals(user.toUri(), loggedIn.get().toUri());
    }

    @Test
    public void cancelledTaskGetsTheCancelCallback() throws Exception {
        final AtomicReference<Integer> cancelled = new AtomicReference<Integer>();
        // Start and completion are tracked apart from cancel, so the test can show that the
        // cancelled task never began.
        final Set<Integer> startedOrCompleted = new HashSet<Integer>();
        final AtomicInteger completed = new AtomicInteger();
        KiiUserCallBack callback = new KiiUserCallBack() {
            @Override
            public void onTaskCancel(int token) {
                cancelled.set(token);
            }

            @Override
            public void onTaskStart(int token) {
                startedOrCompleted.add(token);
            }

            @Override
            public void onLoginCompleted(int token, KiiUser user, Exception exception) {
                startedOrCompleted.add(token);
                completed.incrementAndGet();
            }
        };
        // Holds the token that logIn returns for the sixth task, used both to cancel it and to
        // match it against the callbacks.
        int queued;
        // While the stand-in is held, the executor's five threads wait on it, so a sixth task
        // stays queued and can be cancelled before it runs.
        synchronized (server) {
            for (int i = 0; i < 5; i++) {
                // These names match no account, so each of these logins fails and none of them
                // changes the current user, as the last assertion checks.
                KiiUser.logIn(callback, unique("nobody"), "pass1234");
            }
            queued = KiiUser.logIn(callback, unique("nobody"), "pass1234");
            // Cancelling succeeds while the task is still waiting in the queue.
            assertTrue(Kii.cancelTask(queued));
        }
        final KiiTaskExecutor executor = KiiTaskExecutor.getInstance();
        // Waits until all five logins have called back and the executor has nothing queued or
        // running.
        waitFor(() -> completed.get() == 5 && executor.getQueue().isEmpty()
                && executor.getActiveCount() == 0);
        // Runs what is pending on the main looper, where the callbacks are delivered, before their
        // results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(queued), cancelled.get());
        assertFalse(startedOrCompleted.contains(queued));
        assertEquals(5, completed.get());
        // A second cancel of the same token returns false.
        assertFalse(Kii.cancelTask(queued));
        assertNull(KiiUser.getCurrentUser());
    }

    /**
     * Returns the user's id as the last path segment of its URI, which is the form the server's
     * phone-code lookup takes.
     */
    static String userId(KiiUser user) {
        return user.toUri().getLastPathSegment();
    }
}
