/*
 * One-method callback; the example and tests read its code and the Bundle's "code" and "token".
 */
package com.prilevik.tobauthlib;

import android.os.Bundle;

/**
 * Receives the result of an asynchronous feature authorization request, on the library's worker
 * thread. Implemented by the app that calls the library.
 */
public interface IFeatureAuthCallback {
    void onResult(int code, Bundle result);
}
