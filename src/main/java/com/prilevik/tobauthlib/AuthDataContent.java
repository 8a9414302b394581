package com.prilevik.tobauthlib;

import android.net.Uri;

/**
 * Contract of the platform's authorization provider, which lives in another app on the device.
 */
public class AuthDataContent {
    public static final String AUTHORITY = "com.prilevik.tobauth.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/authdata");
    //授权标记列
    public static final String[] PROJECTIONS = new String[]{"ENABLE"};
}
