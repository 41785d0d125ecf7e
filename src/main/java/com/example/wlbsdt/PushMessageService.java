/*
 * Receives JPush callbacks for alias and tag operations, notification clicks, custom messages and
 * registration. The three operator-result handlers share one flow: they look up the pending
 * request in PushManager's requests map by the result's sequence and drop it on success. On
 * failure they ask PushManager.retry, and they call RequestCallback.complete whenever no retry
 * follows, including when no stored request matches. Notification clicks read the JSON extras to
 * set the launcher badge and choose a page. Custom messages and the registration id are
 * rebroadcast under one shared action string.
 */
package com.example.wlbsdt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.scan.AppContext;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import org.json.JSONObject;

import push.PushManager;
import push.RequestCallback;

public class PushMessageService extends JPushMessageService {
    private static final String TAG = "PushMessageService";

    ////////////////////// 别名、标签 ////////////////////////
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        PushManager pushManager = PushManager.getInstance();
        // The sequence is the key that ties this asynchronous result back to the request stored in
        // requests.
        int sequence = jPushMessage.getSequence();
        Log.i("JIGUANG-TagAliasHelper", "action - onAliasOperatorResult, sequence:" + sequence+",alias:"+jPushMessage.getAlias());
        // initialize runs before requests is read, so the lookup below goes through a manager that
        // has been given this context.
        pushManager.initialize(context);
        // A null entry means no pending request matches this sequence, which the outer else treats
        // as already settled.
        PushManager.AliasRequest cache = pushManager.requests.get(sequence);
        if (cache!=null) {
            // 从队列中移除
            if (jPushMessage.getErrorCode() == 0) {
                Log.i("JIGUANG-TagAliasHelper", "action - modify alias Success,sequence:" + sequence);
                // The entry is removed only on success, so a failed request stays in requests
                // while retry decides what to do with it.
                pushManager.requests.remove(sequence);
                Log.i("JIGUANG-TagAliasHelper",  pushManager.typeLabel(cache.value) + " alias success");
                // Each run of this method completes at most once: on success, on a failure that is
                // not retried, or on an unknown sequence; when retry returns true, this callback
                // does not complete.
                RequestCallback.complete();
            } else {
                String errorMessage = "Failed to " + pushManager.typeLabel(cache.value) + " alias, errorCode:" + jPushMessage.getErrorCode();
                Log.e("JIGUANG-TagAliasHelper", errorMessage);
                // 不重试时直接完成
                if (!pushManager.retry(jPushMessage.getErrorCode(), cache)) {
                    RequestCallback.complete();
                }
            }
        }else {
            // Completing here means a result that no stored request matches is still reported to
            // RequestCallback.
            RequestCallback.complete();
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }
    /**
     * Handles a tag bind-state query with the same lookup, remove-on-success and retry flow as the
     * alias handler; the success log adds the queried tag and its bind state.
     */
    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        //查询某个tag与当前用户的绑定状态的回调
        PushManager pushManager = PushManager.getInstance();
        int sequence = jPushMessage.getSequence();
        Log.i(
            "JIGUANG-TagAliasHelper",
            "action - onCheckTagOperatorResult, sequence:"
                + sequence
                + ",checktag:"
                + jPushMessage.getCheckTag()
        );
        pushManager.initialize(context);
        PushManager.AliasRequest cache = pushManager.requests.get(sequence);

        if (cache != null) {
            if (jPushMessage.getErrorCode() == 0) {
                // The stored request is logged through its string form before its entry is
                // dropped.
                Log.i("JIGUANG-TagAliasHelper", "tagBean:" + cache);
                pushManager.requests.remove(sequence);
                Log.i(
                        "JIGUANG-TagAliasHelper",
                        pushManager.typeLabel(cache.value)
                        + " tag "
                        + jPushMessage.getCheckTag()
                        + " bind state success,state:"
                        + jPushMessage.getTagCheckStateResult()

                );
                RequestCallback.complete();
            } else {
                String errorMessage =
                    "Failed to "
                    + pushManager.typeLabel(cache.value)
                    + " tags, errorCode:"
                    + jPushMessage.getErrorCode();
                Log.e("JIGUANG-TagAliasHelper", errorMessage);
                // 不重试时直接完成
                if (!pushManager.retry(jPushMessage.getErrorCode(), cache)) {
                    RequestCallback.complete();
                }
            }
        } else {
            RequestCallback.complete();
        }

        super.onCheckTagOperatorResult(context, jPushMessage);
    }
    /**
     * Handles tag add, set or delete results with the same request flow; only the failure message
     * differs, gaining an extra note for error code 6018.
     */
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        PushManager pushManager = PushManager.getInstance();
        int sequence = jPushMessage.getSequence();
        Log.i("JIGUANG-TagAliasHelper", "action - onTagOperatorResult, sequence:" + sequence+",tags:"+jPushMessage.getTags());
        // A result with null tags (e.g. after clearing tags or on error) logs a size of 0.
        Log.i("JIGUANG-TagAliasHelper", "tags size:"+(jPushMessage.getTags() == null ? 0 : jPushMessage.getTags().size()));
        pushManager.initialize(context);
        PushManager.AliasRequest cache = pushManager.requests.get(sequence);
        if (cache!=null) {
            if (jPushMessage.getErrorCode() == 0) {
                Log.i("JIGUANG-TagAliasHelper", "action - modify tag Success,sequence:" + sequence);
                pushManager.requests.remove(sequence);
                Log.i("JIGUANG-TagAliasHelper",  pushManager.typeLabel(cache.value) + " tags success");
                RequestCallback.complete();
            } else {
                // The message is built in pieces so the limit note sits before the code, e.g.
                // "Failed to <label> tags, tags is exceed limit need to clean, errorCode:6018".
                String errorMessage = "Failed to " + pushManager.typeLabel(cache.value) + " tags";
                if (jPushMessage.getErrorCode() == 6018) {
                    //tag数量超过限制,需要先清除一部分再添加
                    errorMessage += ", tags is exceed limit need to clean";
                }
                errorMessage += ", errorCode:" + jPushMessage.getErrorCode();
                Log.e("JIGUANG-TagAliasHelper", errorMessage);
                // 不重试时直接完成
                if (!pushManager.retry(jPushMessage.getErrorCode(), cache)) {
                    RequestCallback.complete();
                }
            }
        }else {
            RequestCallback.complete();
        }
        super.onTagOperatorResult(context, jPushMessage);
    }

    ////////////////////// 点击事件 //////////////////////////////////
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // Routing depends on AppContext.currentPage: with no page recorded, the app is launched
        // through MainActivity; with one, the url goes to the live activity.
        try{
            // Missing or malformed extras make the JSON parse throw. The outer Throwable catch
            // logs that, and the click then opens nothing.
            String notiExt = message.notificationExtras;
            JSONObject json = new JSONObject(notiExt);
            // 设置角标
            try{
                // getString throws when applyCount is absent, and the inner catch keeps that from
                // skipping the routing below. A value such as "3" sets the badge to 3, while a
                // non-numeric value makes parseInt throw into the same catch.
                String applyCount = json.getString("applyCount");
                if (!applyCount.isEmpty()) {
                    JPushInterface.setBadgeNumber(AppContext.instance.getContext(),Integer.parseInt(applyCount));
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            // 前后台跳转不同页面
            boolean isAppAlive = false;
            try{
                // The app counts as alive only when a context was passed and some page name is
                // recorded; a null or empty currentPage leaves it false.
                if((context!=null) &&(!TextUtils.isEmpty(AppContext.currentPage)) ){
                    isAppAlive = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(!isAppAlive){

                // Starting empty means a missing url key, caught below, still launches
                // MainActivity, just without the title and url extras.
                String uri = "";
                try{
                    uri = json.getString("url");
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent intent = new Intent(context, MainActivity.class);
                if(!uri.isEmpty()){
                    intent.putExtra("title", "消息通知");
                    intent.putExtra("url", uri);
                }
                // NEW_TASK is required because the context here need not be an Activity. CLEAR_TOP
                // brings an existing MainActivity to the top instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else {
                try{
                    // Here a missing url key throws straight to the catch and nothing opens; only
                    // an empty url falls back to launching MainActivity.
                    String uri = json.getString("url");
                    if(!uri.isEmpty()){
                        String currentPage = AppContext.currentPage;
                        // Only the page names "main" and "other" are routed, and any other
                        // recorded page ignores the url. currentActivity is cast to match the page
                        // name, so currentPage and currentActivity must describe the same
                        // activity.
                        if(currentPage.equals("main")){
                            ((MainActivity)AppContext.currentActivity).openPage(uri, "消息通知");
                        }else if(currentPage.equals("other")){
                            ((OtherActivity)AppContext.currentActivity).openPage(uri, "消息通知");
                        }
                    }else {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Custom messages are forwarded as a broadcast with the text under "msg". onRegister uses the
     * same action with "rid", so a receiver tells the two apart by which extra is present.
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);

        Intent msgIntent = new Intent("com.jiguang.demo.message");
        msgIntent.putExtra("msg", customMessage.message);
        context.sendBroadcast(msgIntent);
    }
    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }
    /**
     * Notification action buttons carry an extra naming the button pressed. Each known value is
     * only logged here, and an absent value returns early.
     */
    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra.equals("my_extra1")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }
    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);
    }
    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }
    /**
     * The registration id is logged and also broadcast so that any interested receiver can pick it
     * up.
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        Log.e(TAG, "[onRegister] " + registrationId);
        Intent rIntent = new Intent("com.jiguang.demo.message");
        rIntent.putExtra("rid", registrationId);
        context.sendBroadcast(rIntent);
    }
    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }
    @Override
    public void onConnected(Context context, boolean connected) {
        Log.e(TAG, "[onConnected] " + connected);
    }
}
