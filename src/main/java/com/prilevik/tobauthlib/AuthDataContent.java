/*
 * Holds the provider URI whose authority the provider is registered under, and the single ENABLE
 * column name.
 */
package com.prilevik.tobauthlib;

import android.net.Uri;

/**
 * Contract of the platform's authorization provider, which lives in another app on the device.
 */
public class AuthDataContent {
    public static final Uri CONTENT_URI = Uri.parse("content://com.prilevik.tobauth.provider/authdata");
    //授权标记列
    public static final String[] PROJECTIONS = new String[]{"ENABLE"};
}
