// Stand-in for the JPush SDK class of the same name, which no package registry serves.
// It keeps what the app asks for in public fields that tests can read, and reports alias results
// to the app's JPushMessageService on the main thread, as the SDK does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.service.JPushMessageService;

import java.util.List;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String SERVICE_MESSAGE = "cn.jpush.android.intent.SERVICE_MESSAGE";
    // JPush's code for a tag/alias call made while push is stopped. Also used here when consent
    // (JCollectionAuth.setAuth) was not given, as the SDK does not run then.
    public static final int ERROR_PUSH_STOPPED = 6012;

    public static boolean initialized;
    public static boolean stopped;
    public static int badge;
    // The alias last set successfully.
    public static String alias;

    public static void init(Context context) {
        initialized = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void setBadgeNumber(Context context, int number) {
        badge = number;
    }

    public static void setAlias(final Context context, final int sequence, final String alias) {
        final int errorCode = JCollectionAuth.auth && !stopped ? 0 : ERROR_PUSH_STOPPED;
        if (errorCode == 0) {
            JPushInterface.alias = alias;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            JPushMessageService service = findMessageService(context);
            if (service != null) {
                service.onAliasOperatorResult(context, new JPushMessage(sequence, alias, errorCode));
            }
        });
    }

    // Instantiates the service the manifest declares for SERVICE_MESSAGE in this package.
    private static JPushMessageService findMessageService(Context context) {
        Intent intent = new Intent(SERVICE_MESSAGE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service declared for " + SERVICE_MESSAGE);
            return null;
        }
        String name = services.get(0).serviceInfo.name;
        try {
            Class<?> cls = Class.forName(name, true, context.getClassLoader());
            return (JPushMessageService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "cannot create " + name, e);
            return null;
        }
    }
}
