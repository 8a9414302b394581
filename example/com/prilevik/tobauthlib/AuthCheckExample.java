/*
 * Calls each public entry of AuthCheckServer once inside a Robolectric run and prints what each
 * returns. First it registers AuthDataProvider under the authority of CONTENT_URI, so calls that
 * reach the provider get an answer. Then it makes the synchronous calls: authCheck with and
 * without a callback, featureAuth by package name and by Bundle, and featureAuthByToken in both
 * forms. Last come three asynchronous calls whose callbacks share one latch, and main waits on
 * that latch for all three.
 */
package com.prilevik.tobauthlib;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's start: does the host's part, then calls each job as an app would and prints
 * what each returned. Run it with: mvn -B test -Dtest=AuthCheckExample
 */
@RunWith(RobolectricTestRunner.class)
public class AuthCheckExample {

    @Test
    public void main() throws InterruptedException {
        // The host's part: the platform's provider, here its stand-in, at CONTENT_URI's authority.
        Robolectric.setupContentProvider(AuthDataProvider.class, AuthDataContent.CONTENT_URI.getAuthority());
        // The Robolectric application context; its package name becomes the pkg sent with every
        // feature request.
        Context context = RuntimeEnvironment.getApplication();
        String feature = "demo_feature";
        String pkg = context.getPackageName();

        System.out.println("authCheck(context) = " + AuthCheckServer.authCheck(context));
        // Nothing waits for this callback, so its line may print later than the others, or not at
        // all before main ends.
        System.out.println("authCheck(context, callback) = " + AuthCheckServer.authCheck(context, new AuthCheckServer.CheckResultCallback() {
            @Override
            public void checkResult(int checkResult) {
                System.out.println("authCheck callback: " + checkResult);
            }
        }));
        System.out.println("featureAuth(context, feature, pkg) = " + AuthCheckServer.featureAuth(context, feature, pkg));
        // The Bundle form of the package argument, under key "pkg"; the same Bundle is reused by
        // the async call below.
        Bundle extras = new Bundle();
        extras.putString("pkg", pkg);
        System.out.println("featureAuth(context, feature, extras) = " + AuthCheckServer.featureAuth(context, feature, extras));
        // Quotes make an empty token visible, which is what a refusal gives.
        System.out.println("featureAuthByToken(context, feature) = \"" + AuthCheckServer.featureAuthByToken(context, feature) + "\"");
        // A fresh empty Bundle, so this request carries no pkg.
        System.out.println("featureAuthByToken(context, feature, extras) = " + AuthCheckServer.featureAuthByToken(context, feature, new Bundle()));

        // Counts 3, one for each async call below; each callback made by print counts it down
        // once.
        final CountDownLatch done = new CountDownLatch(3);
        AuthCheckServer.featureAuthAsync(context, feature, pkg, print("featureAuthAsync(pkg)", done));
        AuthCheckServer.featureAuthAsync(context, feature, extras, print("featureAuthAsync(extras)", done));
        // Passes null extras, so this request has no pkg.
        AuthCheckServer.featureAuthByTokenAsync(context, feature, null, print("featureAuthByTokenAsync", done));
        // The boolean from await is ignored, so main returns after ten seconds even if some
        // callback never came.
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Builds a callback that prints its label, the code and the "token" string, and then counts
     * down the shared latch.
     */
    private static IFeatureAuthCallback print(final String name, final CountDownLatch done) {
        return new IFeatureAuthCallback() {
            @Override
            public void onResult(int code, Bundle result) {
                // getString falls back to "" when the reply has no "token" key.
                System.out.println(name + " callback: code " + code + ", token \"" + result.getString("token", "") + "\"");
                done.countDown();
            }
        };
    }
}
