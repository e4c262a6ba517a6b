// Stand-in for the Tencent XG push SDK (served by no registry here; no device, no push server).
// It keeps the registered account and its token in the preferences "XG_PUSH", as the SDK keeps its own,
// and hands a tapped notification's custom content (string extra "custom_content") to the activity once.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    private static final String CUSTOM_CONTENT = "custom_content";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("XG_PUSH", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String account) {
        registerPush(context, account, null);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        // Here the token is derived from the package name and account, so the same account always
        // gets the same token; the SDK instead receives its token from the push server.
        String token = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + account).getBytes()).toString();
        prefs(context).edit().putString("account", account).putString("token", token).commit();
        if (XGPushConfig.debug) {
            Log.d("XGPushManager", "register " + account);
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static XGPushClickedResult onActivityStarted(Activity activity) {
        String content = activity.getIntent().getStringExtra(CUSTOM_CONTENT);
        if (content == null) {
            return null;
        }
        activity.getIntent().removeExtra(CUSTOM_CONTENT);
        return new XGPushClickedResult(content);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
