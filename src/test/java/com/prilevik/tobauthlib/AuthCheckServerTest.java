/*
 * Robolectric tests of AuthCheckServer against RecordingProvider, which logs each call's feature
 * argument, "pkg" extra and "by_token" flag into a static list before handing the call to
 * AuthDataProvider. setUp empties that list, and each test that needs a provider registers one
 * itself, so a test that doesn't register one sees no provider at all. Comparing the whole log
 * checks, in call order, which feature and package each entry point passed and whether it asked by
 * token.
 */
package com.prilevik.tobauthlib;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthCheckServerTest {

    /** The stand-in, noting the feature, pkg and by_token of each call it is handed. */
    public static class RecordingProvider extends AuthDataProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the tests can only
         * reach the log through the class; synchronized because the async requests reach the
         * provider from the library's worker thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // A missing pkg is logged as null and a missing by_token as false; for example,
            // featureAuthByToken(context, "f1") logs "f1 null true".
            calls.add(arg + " " + extras.getString("pkg") + " " + extras.getBoolean("by_token"));
            // Returns the parent's reply unchanged, so recording doesn't alter what the library
            // receives.
            return super.call(method, arg, extras);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The log is static, so it must be emptied before each test; otherwise entries left by
        // earlier tests would break the exact-list asserts.
        RecordingProvider.calls.clear();
    }

    private void registerProvider() {
        // Registration is per test; featureAuthGivesAnEmptyBundleWithoutContextOrProvider depends
        // on never calling this.
        Robolectric.setupContentProvider(RecordingProvider.class, AuthDataContent.CONTENT_URI.getAuthority());
    }

    private static Bundle pkg(String pkg) {
        Bundle extras = new Bundle();
        extras.putString("pkg", pkg);
        return extras;
    }

    // The cached flag is static and outlives a test method, so every authCheck case is ordered here.
    @Test
    public void authCheckIsMinusOneUntilTheProviderAnswersThenPollsAndCaches() throws InterruptedException {
        // With no provider registered the check cannot be answered, and the test expects -1.
        assertEquals(-1, AuthCheckServer.authCheck(context));

        // A caller's context that is collected while polling ends the poll with -1.
        final CountDownLatch gone = new CountDownLatch(1);
        // -2 is a value no callback gives here, so a final -1 shows the callback really ran.
        final AtomicInteger goneResult = new AtomicInteger(-2);
        // Nothing else holds this wrapper, so garbage collection can reclaim it while the check is
        // polling.
        AuthCheckServer.authCheck(new ContextWrapper(context), new AuthCheckServer.CheckResultCallback() {
            @Override
            public void checkResult(int checkResult) {
                goneResult.set(checkResult);
                gone.countDown();
            }
        });
        // Up to 50 rounds of collection and a 100 ms wait, about five seconds at most, stopping as
        // soon as the callback fires.
        for (int i = 0; i < 50 && gone.getCount() > 0; i++) {
            System.gc();
            gone.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(-1, goneResult.get());

        final CountDownLatch called = new CountDownLatch(1);
        final AtomicInteger checked = new AtomicInteger(-2);
        // While no provider is registered, the callback form also returns -1 at once and keeps
        // polling.
        assertEquals(-1, AuthCheckServer.authCheck(context, new AuthCheckServer.CheckResultCallback() {
            @Override
            public void checkResult(int checkResult) {
                checked.set(checkResult);
                called.countDown();
            }
        }));

        // Registering now lets the poll's next attempt get an answer; the test expects the ENABLE
        // value, 0.
        registerProvider();
        assertTrue(called.await(10, TimeUnit.SECONDS));
        assertEquals(0, checked.get());
        // Once the poll has an answer, the value is cached, so a plain call gives 0 without a
        // callback.
        assertEquals(0, AuthCheckServer.authCheck(context));
    }

    @Test
    public void featureAuthHandsOnTheProvidersReply() {
        registerProvider();
        assertEquals(0, AuthCheckServer.featureAuth(context, "f1", "p1"));
        // The Bundle form hands back the provider's reply Bundle itself rather than an int.
        assertTrue(AuthCheckServer.featureAuth(context, "f2", pkg("p2")).containsKey("code"));
        // Both forms are logged with by_token false.
        assertEquals("[f1 p1 false, f2 p2 false]", RecordingProvider.calls.toString());
    }

    @Test
    public void featureAuthGivesAnEmptyBundleWithoutContextOrProvider() {
        assertTrue(AuthCheckServer.featureAuth(null, "f", new Bundle()).isEmpty());
        // No provider is registered in this test, so this call also yields an empty Bundle.
        assertTrue(AuthCheckServer.featureAuth(context, "f", new Bundle()).isEmpty());
    }

    @Test
    public void featureAuthByTokenAsksByTokenAndGivesEmptyTokenOnRefusal() {
        registerProvider();
        // The reply has no "token", so the result is ""; no pkg was sent, so the log shows null.
        assertEquals("", AuthCheckServer.featureAuthByToken(context, "f1"));
        Bundle extras = pkg("p2");
        assertTrue(AuthCheckServer.featureAuthByToken(context, "f2", extras).containsKey("code"));
        // by_token is written into the caller's own Bundle, so the caller sees it set after the
        // call.
        assertTrue(extras.getBoolean("by_token"));
        assertEquals("[f1 null true, f2 p2 true]", RecordingProvider.calls.toString());
    }

    @Test
    public void asyncRequestsCallBackOffTheCallingThreadInOrder() throws InterruptedException {
        registerProvider();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(3);
        // Captured so each callback can record whether it ran on a different thread.
        final Thread caller = Thread.currentThread();
        IFeatureAuthCallback callback = new IFeatureAuthCallback() {
            @Override
            public void onResult(int code, Bundle result) {
                // Each entry records the code, whether the reply holds "code", and whether the
                // callback ran off the calling thread.
                results.add(code + " " + result.containsKey("code") + " " + (Thread.currentThread() != caller));
                done.countDown();
            }
        };

        AuthCheckServer.featureAuthAsync(context, "f1", "p1", callback);
        AuthCheckServer.featureAuthAsync(context, "f2", pkg("p2"), callback);
        // Even with null extras, the provider logs "f3 null true".
        AuthCheckServer.featureAuthByTokenAsync(context, "f3", null, callback);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The exact lists require results and provider calls to come in submission order: f1, f2,
        // f3.
        assertEquals("[0 true true, 0 true true, 0 true true]", results.toString());
        assertEquals("[f1 p1 false, f2 p2 false, f3 null true]", RecordingProvider.calls.toString());
    }
}
