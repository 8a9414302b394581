package com.prilevik.tobauthlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the platform's authorization provider, which lives in another app on the device
 * and can't be had here. Like any licence server's stand-in it always refuses: ENABLE is 0 in
 * every answer, and featureAuth answers "code" 0 with no "token", whatever it is given.
 */
public class AuthDataProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(AuthDataContent.PROJECTIONS);
        cursor.addRow(new Object[]{0});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"featureAuth".equals(method)) return null;
        Bundle result = new Bundle();
        result.putInt("code", 0);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
