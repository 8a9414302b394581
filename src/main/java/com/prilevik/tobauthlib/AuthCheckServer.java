package com.prilevik.tobauthlib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthCheckServer {
    private static final String TAG = "AuthCheckServer";
    //缓存授权检测结果，-1 表示尚未获取到有效值
    private static final AtomicInteger mIsBDeviceByActivate = new AtomicInteger(-1);
    // 异步特征授权请求按顺序在此单线程中执行
    private static final Executor taskExecutor = Executors.newSingleThreadExecutor();

    public interface CheckResultCallback{
        void checkResult(int checkResult);
    }

    /**
     * 获取是否成功授权标记，可以指定返回授权结果的回调
     * @return int , -1=未从数据库中获取到有效值
     */
    public static int authCheck(Context context,CheckResultCallback callback){
        if(mIsBDeviceByActivate.get() == -1) {
            mIsBDeviceByActivate.set(authCheck(context));
            if(mIsBDeviceByActivate.get() == -1){
                // Every call that still finds -1 starts another polling thread and returns -1 at
                // once. The real result reaches only the callback.
                new Thread(new CheckBDeviceRunnable(context,callback)).start();
                return -1;
            }else {
                return mIsBDeviceByActivate.get();
            }
        }else {
            return mIsBDeviceByActivate.get();
        }
    }

    /**
     * 获取是否成功授权标记
     * @return int , -1=未从数据库中获取到有效值
     */
    public static int authCheck(Context context){
        // Once a value other than -1 is cached, the provider is never queried again in this
        // process.
        if(mIsBDeviceByActivate.get() != -1) return mIsBDeviceByActivate.get();
        Cursor cursor = context.getContentResolver().query(AuthDataContent.CONTENT_URI,  AuthDataContent.PROJECTIONS, null , null);
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "cursor size 0");
            if(cursor != null) cursor.close();
            return  -1;
        }
        Log.i(TAG, "readData SIZE = " + cursor.getCount() );
        if (cursor.moveToFirst()) {
            do {
                // The first row that has an ENABLE column decides the result, and only that value
                // is cached. Without the column, -1 is returned and nothing is cached.
                int columnIndex = cursor.getColumnIndex("ENABLE");
                if(columnIndex >= 0){
                    int enable = cursor.getInt(columnIndex);
                    mIsBDeviceByActivate.set(enable);
                    Log.i(TAG, "enable " + enable + " , " + mIsBDeviceByActivate.get());
                    cursor.close();
                    return  enable;
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return  -1;
    }

    /**
     * get token by platform.
     * @param context   running context
     * @param feature  check feature
     * @return          return token if success, ””（empty string） if any error occured.
     */
    public static String featureAuthByToken(Context context,String feature){
        Bundle bundle = featureAuthByToken(context,feature,null);
        if(bundle != null){
            return bundle.getString("token","") ;
        }
        return "";
    }

    /**
     * get token by platform
     * eg: String token = AuthCheckServer.featureAuthByToken(context,featrue,null).getString("token","")
     * @param context   running context
     * @param feature check feature
     * @param extras otherInfo in bundle
     * @return   return token in bundle if success, empty bundle if any error occured.
     */
    public static Bundle featureAuthByToken(Context context, String feature, Bundle extras){
        // A bundle passed in by the caller is changed in place, because "by_token" is added to it.
        if(extras == null)extras = new Bundle();
        extras.putBoolean("by_token",true);
        return featureAuth(context,feature,extras);
    }

    /**
     * 异步获取授权token，非UI线程执行；回调到非UI线程执行
     */
    public static void featureAuthByTokenAsync(final Context context, final String feature, final Bundle extras, final IFeatureAuthCallback callback){
        // All async requests share one thread, so they run and call back in submission order. A
        // slow provider call delays every later request.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = featureAuthByToken(context,feature,extras);
                int code = 0;
                if(result != null) {
                    code = result.getInt("code", 0);
                }
                if(callback != null){
                    callback.onResult(code,result);
                }
            }
        });

    }

    /**
     * check if package has feature authentication
     * @param context running context
     * @param feature check feature
     * @param pkg check package
     * @return the "code" value of the result, 0 if absent
     */
    public static int featureAuth(Context context,String feature, String pkg){
        Bundle bundle = new Bundle();
        bundle.putString("pkg",pkg);
        Bundle reply=featureAuth(context,feature,bundle);
        int result = 0;
        if(reply != null){
            // 0 means both an explicit code of 0 and a failed or empty reply.
            result = reply.getInt("code",0);
        }
        return  result;
    }

    /**
     * 异步校验授权状态，非UI线程执行；回调到非UI线程执行
     */
    public static void featureAuthAsync(final Context context, final String feature, final String pkg, final IFeatureAuthCallback callback){
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("pkg", pkg);
                Bundle result = featureAuth(context, feature, bundle);
                int code = 0;
                if (result != null) {
                    code = result.getInt("code", 0);
                }
                if (callback != null) {
                    callback.onResult(code ,result);
                }
            }
        });
    }

    /**
     * 异步校验授权状态，非UI线程执行；回调到非UI线程执行
     */
    public static void featureAuthAsync(final Context context, final String feature, final Bundle extras, final IFeatureAuthCallback callback){
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = featureAuth(context, feature, extras);
                int code = 0;
                if (result != null) {
                    code = result.getInt("code", 0);
                }
                if (callback != null) {
                    callback.onResult(code ,result);
                }
            }
        });
    }

    /**
     * check if package has feature authentication
     * eg:  Bundle bundle = AuthCheckServer.featureAuth(context,featrue,extras)
     * bundle.getInt("code",0)
     * @param context running context
     * @param feature check feature
     * @param extras otherInfo in bundle, “pkg” will be treated as packagename
     * @return result bundle, empty bundle if any error occured
     */
    public static Bundle featureAuth(Context context, String feature, Bundle extras){
        // Never returns null. A missing context, a provider exception or a null reply all give an
        // empty bundle, whose "code" reads as 0.
        if(context == null) return new Bundle();
        Bundle bundle = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            bundle = resolver.call(AuthDataContent.CONTENT_URI,"featureAuth",feature,extras);
        }catch (Exception e){
            Log.e(TAG,"featureAuth exception",e);
        }
        if(bundle == null){
            bundle = new Bundle();
        }
        return  bundle;
    }


    /**
     * Polls the provider in the background until a value other than -1 is cached or the attempts
     * run out. The context is held weakly so the polling thread does not keep it alive.
     */
    private static class CheckBDeviceRunnable implements Runnable{

        /**
         * Number of remaining attempts. With the 500 ms sleep below, 60 attempts give about 30
         * seconds of polling.
         */
        private int mRemainingAttempts = 60;
        private final WeakReference<Context> mContext;
        private final CheckResultCallback mCheckResultCallback;

        public CheckBDeviceRunnable(Context context,CheckResultCallback callback){
            mContext = new WeakReference<Context>(context);
            mCheckResultCallback = callback;
        }

        @Override
        public void run() {
            // Stops early as soon as any caller, on any thread, caches a value other than -1 in
            // the shared field, or once the caller's context has been collected.
            while (mRemainingAttempts > 0 && mIsBDeviceByActivate.get() == -1){
                mRemainingAttempts--;
                Context context = mContext.get();
                if(context == null) break;
                mIsBDeviceByActivate.set(authCheck(context));
                context = null; // not held through the sleep, so it can still be collected
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The callback always runs, on the polling thread, even after all attempts fail. In
            // that case it receives -1.
            if(mCheckResultCallback != null) {
                mCheckResultCallback.checkResult(mIsBDeviceByActivate.get());
            }
        }
    }
}
