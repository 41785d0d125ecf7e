/*
 * Exposes methods to WebView JavaScript for opening links and pages, keeping login and cache
 * values in the "data" preferences, setting the push alias and badge, clearing caches, checking
 * for updates and querying location. Most state-changing methods return early when
 * AppContext.currentPage is "other", and the generic cache methods refuse a fixed set of reserved
 * keys in that mode. The location methods first require the stored JCollectionAuth flag to be
 * "true". The asynchronous calls save the JavaScript callback name, and sometimes their input,
 * under preference keys before opening GPS settings, requesting permission or starting a location
 * fix. Some methods take their activity from the weak reference given at construction and others
 * from AppContext.currentActivity, and the two may differ.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.PushManager;
import androidx.core.content.PermissionChecker;
import app.core.PrefsHelper;
import androidx.core.app.ActivityCompat;

public class JsBridge {
    /**
     * Weak so the bridge does not by itself keep the activity from being collected; get() may then
     * return null.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Stored exactly as the page passes it, with no validation; starts as "false".
     */
    public String curIsMainPage = "false";

    public JsBridge(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Web 页面可以直接调用
     * 打开链接
     * @param strURL (必需，打开的链接)
     */
    @JavascriptInterface
    public void openLinkBySystem(String strURL) {
        try {
            // Uses AppContext.currentActivity rather than activityRef, so the link opens from
            // whichever activity is current.
            Activity activity = AppContext.currentActivity;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(strURL);
            intent.setData(uri);
            activity.startActivity(intent);

        } catch (Exception e) {
            // Any failure, such as no app handling the URI or a null current activity, is only
            // logged.
            e.printStackTrace();
        }
    }

    /**
     * Web 页面可以直接调用
     * 打开应用详情（如支持传递应用包名，打开对应应用详情）
     * @param packageName (可选，传递应用包名，若为空打开当前应用详情）
     */
    @JavascriptInterface
    public void openAppInfoPage(String packageName) {
        Activity activity = AppContext.currentActivity;
        //如果没传递应用包名，就是默认当前应用
        if (packageName == null || packageName.isEmpty()) {
            // A null or empty name falls back to this app's own package, so openAppInfoPage("")
            // opens the details screen for the running app.
            packageName = activity.getPackageName();
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<name>, which the application-details settings action
        // takes as its data.
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Web 页面可以直接调用
     * 设置是否为主页面。
     * @param curIsMainPage (必需，字符串true或false）
     */
    @JavascriptInterface
    public void setCurIsMainPage(String curIsMainPage) {
        if (isOtherPage()) return;

        this.curIsMainPage = curIsMainPage;
    }

    /**
     * Web 页面可以直接调用
     * 设置JPUSH别名
     * @param alias (别名）
     */
    @JavascriptInterface
    public void setAlias(String alias) {
        // The privacy flag written by setPrivacyValue must be exactly "true"; any other value,
        // including the empty default, drops the request.
        if (!PrefsHelper.getPreference("data", "JCollectionAuth", "", AppContext.instance.getContext()).equals("true")) return;
        if (isOtherPage()) return;

        PushManager.AliasRequest aliasRequest = new PushManager.AliasRequest();
        aliasRequest.value = 2;
        aliasRequest.alias = alias;
        aliasRequest.isAliasAction = true;
        // The shared static counter is incremented first, so each alias request is sent with a
        // number one higher than the previous request's.
        PushManager.sequence++;
        PushManager.getInstance().handleAction(AppContext.instance.getContext(), PushManager.sequence, aliasRequest);
    }

    /**
     * Web 页面可以直接调用
     * 设置角标
     * @param value (值）
     */
    @JavascriptInterface
    public void setBadge(String value) {
        if (isOtherPage()) return;

        try {
            // Only non-empty, all-digit strings get through: "7" sets the badge to 7, while "-1",
            // "3.0" and " 5" are ignored.
            if (value == null || value.length() == 0) return;
            if (!value.chars().allMatch(Character::isDigit)) return;

            // A digit string too long for an int makes parseInt throw, and the catch below logs
            // it.
            JPushInterface.setBadgeNumber(AppContext.instance.getContext(), Integer.parseInt(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web 页面可以直接调用
     * 保存隐私授权值，并在主页面时通知主页面。
     * @param v (值）
     */
    @JavascriptInterface
    public void setPrivacyValue(String v) {
        if (isOtherPage()) return;

        try {
            // Saved even when empty, before the broadcast condition is checked.
            PrefsHelper.putPreference("data", "JCollectionAuth", v, AppContext.instance.getContext());

            // Broadcasts only for a non-empty value while the main page is current; the cast
            // relies on currentActivity being a MainActivity in that state.
            if (!v.isEmpty() && AppContext.currentPage.equals("main")) {
                MainActivity mainActivity = (MainActivity) AppContext.currentActivity;
                // A custom action; whatever receiver is registered for it gets the value in the
                // "value" extra.
                Intent intent = new Intent("android.net.conn.loadPrivacyAgreement");
                intent.putExtra("value", v);
                mainActivity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web 页面可以直接调用
     * 加载隐藏页面
     * @param strURL (必需，加载的链接(含参数）)
     */
    @JavascriptInterface
    public void loadHiddenView(String strURL) {
        try {
            // An empty URL or any page other than main returns without broadcasting; a null URL
            // throws and is caught below.
            if (strURL.isEmpty()) return;
            if (!AppContext.currentPage.equals("main")) return;

            MainActivity mainActivity = (MainActivity) AppContext.currentActivity;
            Intent intent = new Intent("android.net.conn.loadHiddenView");
            intent.putExtra("url", strURL);
            mainActivity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断当前页面是否为other
     * @return (true = other, false = 其它)
     */
    public final boolean isOtherPage() {
        // Gate used by most methods here; requires AppContext.currentPage to be non-null.
        return AppContext.currentPage.equals("other");
    }

    /**
     * Web 页面可以直接调用
     * 退出APP
     */
    @JavascriptInterface
    public void systemExit() {
        if (isOtherPage()) return;

        // Ends the whole process with status 0 rather than finishing a single activity.
        System.exit(0);
    }

    /**
     * Web 页面可以直接调用
     * 获取系统型号（如：HUAWEI TAS-AL00)
     * @return (系统型号）
     */
    @JavascriptInterface
    public String getSystemModel() {
        String systemModel = "";
        try {
            systemModel = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemModel;
    }

    /**
     * Web 页面可以直接调用
     * 获取APP版本号
     * @return (APP版本号）
     */
    @JavascriptInterface
    public String getAppVersion() {
        // The caller receives "1" if the package lookup fails with NameNotFoundException.
        String appVersion = "1";
        try {
            PackageInfo pInfo = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Web 页面可以直接调用
     * 获取设备品牌
     * @return (设备品牌）
     */
    @JavascriptInterface
    public String getDeviceBrand() {
        String deviceBrand = "";
        try {
            deviceBrand = Build.BRAND;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceBrand;
    }

    /**
     * Web 页面可以直接调用
     * 注册用户ID
     * @param id (用户id）
     */
    @JavascriptInterface
    public void setUserID(String id) {
        if (isOtherPage()) return;

        // Stored under KEY_UserID, which the generic cache methods also refuse to touch on "other"
        // pages.
        PrefsHelper.putPreference("data", "KEY_UserID", id, AppContext.instance.getContext());
    }

    /**
     * Web 页面可以直接调用
     * 用户身份ID
     * @return (用户身份ID）
     */
    @JavascriptInterface
    public String getUserID() {
        if (isOtherPage()) return "";

        return PrefsHelper.getPreference("data", "KEY_UserID", "", AppContext.instance.getContext());
    }

    /**
     * Web 页面可以直接调用
     * 注册用户密码
     * @param pwd (用户密码）
     */
    @JavascriptInterface
    public void setPassword(String pwd) {
        if (isOtherPage()) return;

        // Written to the same preferences file as the other values, as the plain string given.
        PrefsHelper.putPreference("data", "KEY_Password", pwd, AppContext.instance.getContext());
    }

    /**
     * Web 页面可以直接调用
     * 返回注册用户密码
     * @return (用户密码）
     */
    @JavascriptInterface
    public String getPassword() {
        if (isOtherPage()) return "";

        return PrefsHelper.getPreference("data", "KEY_Password", "", AppContext.instance.getContext());
    }

    /**
     * Web 页面可以直接调用
     * 注册记住我
     * @param remember (记住我）
     */
    @JavascriptInterface
    public void setRemember(String remember) {
        if (isOtherPage()) return;

        PrefsHelper.putPreference("data", "KEY_Remember", remember, AppContext.instance.getContext());
    }

    /**
     * Web 页面可以直接调用
     * 记住我
     * @return (记住我）
     */
    @JavascriptInterface
    public String getRemember() {
        // Unlike the other getters, this one is not gated on the page mode.
        return PrefsHelper.getPreference("data", "KEY_Remember", "", AppContext.instance.getContext());
    }

    /**
     * 判断隐私是否同意
     * @return (true = 同意, false = 弹引导页)
     */
    public boolean isPrivacyAgreed() {
        // Shared guard for the location methods: any stored value other than "true", including the
        // empty default, shows the privacy tip and returns false.
        String exist = PrefsHelper.getPreference("data", "JCollectionAuth", "", AppContext.instance.getContext());
        if (!exist.equals("true")) {
            //弹引导页
            AppContext.instance.showTip(activityRef.get().getResources().getString(R.string.privacyAgreement_title));
            return false;
        }
        return true;
    }

    /**
     * Web 页面可以直接调用
     * 显示提示消息（Android Toast 消息提示）
     * @param msg (提示消息）
     */
    @JavascriptInterface
    public void showToast(String msg) {
        // Uses the activity from activityRef as the toast's context.
        Toast toast = Toast.makeText(activityRef.get(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Web 页面可以直接调用
     * 关闭进度条
     */
    @JavascriptInterface
    public void closeProgress() {
    }

    /**
     * Web 页面可以直接调用
     * 打开其他页面
     * @param url (打开的页面的URL地址）
     * @param title (页面标题，可为空）
     */
    @JavascriptInterface
    public void OpenPage(String url, String title) {
        // Both activityRef.get() calls must return the same live activity; the title may be null
        // or empty.
        Intent intent = new Intent(activityRef.get(), OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activityRef.get().startActivity(intent);
    }

    /**
     * Web 页面可以直接调用
     * 打开新页面，等待返回值
     * @param url (打开的页面的URL地址）
     * @param title (页面标题，可为空）
     * @param cbName (回调函数名）
     */
    @JavascriptInterface
    public void OpenPage(String url, String title, String cbName) {
        if (isOtherPage()) return;

        // The callback name is saved under KEY_openPageCallBackName before delegating to the
        // two-argument overload, and a later call replaces it; only this overload checks the page
        // mode.
        PrefsHelper.putPreference("data", "KEY_openPageCallBackName", cbName, AppContext.instance.getContext());
        OpenPage(url, title);
    }

    /**
     * 缓存数据存储
     * @param StrPara1:String 键
     * @param StrPara2:String 值
     */
    @JavascriptInterface
    public void SaveCacheValue(String StrPara1, String StrPara2) {
        // On "other" pages the keys listed in isReservedKeyOnOtherPage are refused; on any other
        // page every key, including those, can be written.
        if (isReservedKeyOnOtherPage(StrPara1)) return;

        PrefsHelper.putPreference("data", StrPara1, StrPara2, AppContext.instance.getContext());
    }

    /**
     * 判断在other页面中是否访问了由专用接口维护的键
     * @param key 键
     * @return (true = 不允许访问)
     */
    private boolean isReservedKeyOnOtherPage(String key) {
        // Outside "other" pages every key is allowed; on an "other" page "KEY_Password" returns
        // true and "theme" returns false, because the comparisons are exact and case-sensitive.
        if (!isOtherPage()) return false;
        return "JCollectionAuth".equals(key)
                || "KEY_UserID".equals(key)
                || "KEY_Password".equals(key)
                || "KEY_Remember".equals(key)
                || "KEY_openPageCallBackName".equals(key)
                || "ignoreLinkPopupHost".equals(key);
    }

    /**
     * 缓存数据读取
     * @param StrPara1:String 键
     * @return String
     */
    @JavascriptInterface
    public String GetCacheValue(String StrPara1) {
        String result = "";
        // A refused key reads as "", the same result as a missing key.
        if (isReservedKeyOnOtherPage(StrPara1)) return result;

        result = PrefsHelper.getPreference("data", StrPara1, "", AppContext.instance.getContext());

        return result;
    }

    /**
     * 移除缓存数据
     * @param key:String
     */
    @JavascriptInterface
    public void RemoveCacheValue(String key) {
        if (isReservedKeyOnOtherPage(key)) return;

        Context context = AppContext.instance.getContext();
        SharedPreferences sp = null;
        try {
            // Opens the preferences directly but assigns PrefsHelper's shared static editor and
            // commits synchronously; any exception is ignored without logging.
            sp = context.getSharedPreferences("data",
                    Context.MODE_PRIVATE);
            PrefsHelper.editor = sp.edit();
            PrefsHelper.editor.remove(key);
            PrefsHelper.editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Web 页面可以直接调用
     * 退出系统
     * 清除所有Cookie后退出APP。
     */
    @JavascriptInterface
    public void signOut() {
        // Clears every WebView cookie and then exits the process through systemExit, which repeats
        // the page check.
        if (isOtherPage()) return;

        //实例化CookieManager对象
        CookieManager mCookieManager = CookieManager.getInstance();
        //清除所有的Cookie
        mCookieManager.removeAllCookie();

        systemExit();
    }

    /**
     * Web 页面可以直接调用
     * 清除APP缓存
     * 仅是APP缓存，不包含JS定义缓存方式。
     */
    @JavascriptInterface
    public void clearAllCache() {
        // Deletes the internal cache directory, the external one only when storage is mounted, and
        // two WebView database files by name; the "data" preferences are not touched.
        Context context = activityRef.get();
        AppContext.deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppContext.deleteDir(context.getExternalCacheDir());
        }
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
    }

    /**
     * Web 页面可以直接调用
     * 获得当前系统的所有缓存大小，返回值已格式化。
     */
    @JavascriptInterface
    public String getTotalCacheSize() {
        String totalCacheSize = "";
        try {
            // AppContext.getTotalCacheSize does the summing and formatting; any exception yields
            // "".
            totalCacheSize = AppContext.getTotalCacheSize(activityRef.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalCacheSize;
    }

    /**
     * Web 页面可以直接调用
     * 关闭指定页面，仅限于 OtherActivity 调用。
     */
    @JavascriptInterface
    public void closeActivityPage() {
        // Compared by simple class name, so only an activity whose class is named OtherActivity is
        // finished; otherwise the call does nothing.
        if (AppContext.currentActivity.getClass().getSimpleName().equals("OtherActivity")) {
            AppContext.currentActivity.finish();
        }
    }

    /**
     * Web 页面可以直接调用
     * 检查APP更新
     */
    @JavascriptInterface
    public void checkAppUpdate() {
        if (isOtherPage()) return;

        // manualCheck is set before the task starts. The loading dialog is shown only when a
        // current activity exists, and the version check runs on a newly created thread.
        UpgradeActivity upgrade = new UpgradeActivity(activityRef.get());
        upgrade.manualCheck = true;
        String tip = upgrade.context.getString(R.string.commonlibs_upgrade_updating);
        Activity activity = AppContext.currentActivity;
        if (activity != null)
            LoadingDialog.showLoading(activity, tip);
        new Thread(upgrade.checkVersionTask).start();
    }

    /**
     * Web 页面可以直接调用
     * 判断当前坐标是否在指定列表的范围内。
     *
     * @param jsonData 需要验证的坐标列表（支持半径计算）
     * 格式
     * [
     * {
     * "address": "xxx",
     * "longitude": 经度
     * "latitude": 纬度
     * "r": 半径
     * },
     * ...
     * ]
     *
     * @return 格式
     * {
     * "code": 1,
     * "msg": "在范围内",
     * "address": "xxx",
     * "longitude": "120.836632",
     * "latitude": "32.678901"
     * }
     */
    @JavascriptInterface
    public String checkLocation(String jsonData) {
        // Missing privacy consent or an empty input returns "", which differs from every JSON
        // result built below.
        if (!isPrivacyAgreed()) return "";

        if (jsonData.equals("")) return "";

        String strJson = "";

        try {
            // State 1 takes the location path, -1 is reported as no permission and -2 as location
            // service off; any other value matches no branch and "" is returned.
            int locationState = AppContext.instance.getLocationState();
            if (locationState == 1) {
                //有权限，GPS已打开
                Location location = AppContext.instance.getLastLocation();
                // With no last fix, the response reuses code -2, the same code as location service
                // off.
                if (location == null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -2);
                    jsonObject.put("msg", "设备未开启定位服务");
                    jsonObject.put("address", "");
                    jsonObject.put("longitude", "");
                    jsonObject.put("latitude", "");
                    strJson = jsonObject.toString();
                } else {
                    double myLongitude = location.getLongitude();
                    double myLatitude = location.getLatitude();

                    // Entries are checked in array order and the first one in range wins: with
                    // entries A and B where only B is in range, A is skipped and B's address is
                    // returned with code 1.
                    JSONArray arrayWfbType = new JSONArray(jsonData);
                    for (int i = 0; i < arrayWfbType.length(); i++) {
                        JSONObject jsonObject = arrayWfbType.getJSONObject(i);

                        // getString also accepts numeric JSON values as strings; an absent key
                        // throws JSONException, which jumps to the catch and returns whatever
                        // strJson holds, normally "".
                        String address = jsonObject.getString("address");
                        double longitude = AppContext.parseDouble(jsonObject.getString("longitude"), 121.569141d); //121.569141
                        double latitude = AppContext.parseDouble(jsonObject.getString("latitude"), 29.823102d); //29.823102
                        double r = AppContext.parseDouble(jsonObject.getString("r"), 1000d);

                        // Whether the device is in range is decided by AppContext.isInRange, using
                        // the device's coordinates, the entry's coordinates and its r value.
                        boolean isOnSite = AppContext.isInRange(myLongitude, myLatitude, longitude, latitude, r);
                        if (isOnSite) {
                            //在范围内 立即结束循环
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("code", 1);
                            jsonObject1.put("msg", "在范围内");
                            jsonObject1.put("address", address);
                            // The response carries the device's own coordinates as numbers, not
                            // the matched entry's; the failure cases use empty strings.
                            jsonObject1.put("longitude", myLongitude);
                            jsonObject1.put("latitude", myLatitude);

                            strJson = jsonObject1.toString();
                            break;
                        }
                    }
                    // strJson is still empty only when no entry matched, which includes an empty
                    // array.
                    if (strJson.equals("")) {
                        //不在范围内
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("code", 0);
                        jsonObject1.put("msg", "不在范围内");
                        jsonObject1.put("address", "");
                        jsonObject1.put("longitude", "");
                        jsonObject1.put("latitude", "");
                        strJson = jsonObject1.toString();
                    }
                }
            } else if (locationState == -1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", locationState);
                jsonObject.put("msg", "APP无定位权限");
                jsonObject.put("address", "");
                jsonObject.put("longitude", "");
                jsonObject.put("latitude", "");
                strJson = jsonObject.toString();
            } else if (locationState == -2) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", locationState);
                jsonObject.put("msg", "设备未开启定位服务");
                jsonObject.put("address", "");
                jsonObject.put("longitude", "");
                jsonObject.put("latitude", "");
                strJson = jsonObject.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strJson;
    }

    /**
     * Web 页面可以直接调用
     * 仅获取当前所在位置的定位信息
     *
     * @返回格式
     * JSONObject = [
     * "code": 1
     * "msg": "定位成功"
     * "longitude": "110.124"
     * "latitude": "44.996"
     * ]
     */
    @JavascriptInterface
    public String getMyLocation() {
        if (!isPrivacyAgreed()) return "";

        String strJson = "";

        JSONObject jsonObject = new JSONObject();
        // Uses the same state mapping as checkLocation but has no address field; on success the
        // code is the state value 1.
        int locationState = AppContext.instance.getLocationState();
        try {
            if (locationState == 1) {
                //有权限，GPS已打开
                Location location = AppContext.instance.getLastLocation();
                if (location == null) {
                    jsonObject.put("code", -2);
                    jsonObject.put("msg", "设备未开启定位服务");
                    jsonObject.put("longitude", "");
                    jsonObject.put("latitude", "");
                    strJson = jsonObject.toString();
                } else {
                    double myLongitude = location.getLongitude();
                    double myLatitude = location.getLatitude();

                    jsonObject.put("code", locationState);
                    jsonObject.put("msg", "定位成功");
                    jsonObject.put("longitude", myLongitude);
                    jsonObject.put("latitude", myLatitude);

                    strJson = jsonObject.toString();
                }
            } else if (locationState == -1) {
                jsonObject.put("code", locationState);
                jsonObject.put("msg", "APP无定位权限");
                jsonObject.put("longitude", "");
                jsonObject.put("latitude", "");

                strJson = jsonObject.toString();
            } else if (locationState == -2) {
                jsonObject.put("code", locationState);
                jsonObject.put("msg", "设备未开启定位服务");
                jsonObject.put("longitude", "");
                jsonObject.put("latitude", "");

                strJson = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strJson;
    }


    /**
     * Web 页面可以直接调用
     * 异步获取当前所在位置的定位信息，结果传给 js 回调函数 cbName。
     *
     * @param cbName 回调函数名
     */
    @JavascriptInterface
    public void getMyLocationAsyn(String cbName) {
        if (!isPrivacyAgreed()) return;

        // Saved before any branch, so a second call replaces the callback name even while the
        // first is still pending.
        PrefsHelper.putPreference("data", "KEY_CallBackName", cbName, AppContext.instance.getContext());

        Activity activity = AppContext.currentActivity;
        // GPS off opens location settings with request code 3, a missing fine-location permission
        // is requested with code 1133, and otherwise a fix starts at once; checkLocationAsyn uses
        // 2 and 1132 instead.
        if (!AppContext.isGpsEnabled()) {
            Toast.makeText(activity, "请开启GPS定位服务。", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 3);
        } else {
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1133);
            } else {
                AppContext.instance.startLocation();
            }
        }
    }

    /**
     * Web 页面可以直接调用
     * 异步判断当前坐标是否在指定列表的范围内，结果传给 js 回调函数 cbName。
     *
     * @param jsonData 需要验证的坐标列表（支持半径计算）
     * 格式
     * [
     * {
     * "address": "xxx",
     * "longitude": 经度
     * "latitude": 纬度
     * "r": 半径
     * },
     * ...
     * ]
     *
     * @param cbName 回调函数名
     */
    @JavascriptInterface
    public void checkLocationAsyn(String jsonData, String cbName) {
        if (!isPrivacyAgreed()) return;

        PrefsHelper.putPreference("data", "KEY_CallBackName", cbName, AppContext.instance.getContext());
        // Both the callback name and the raw JSON are saved before any branch runs, replacing
        // values from earlier calls.
        PrefsHelper.putPreference("data", "KEY_CheckLocationJson", jsonData, AppContext.instance.getContext());

        Activity activity = AppContext.currentActivity;
        if (!AppContext.isGpsEnabled()) {
            Toast.makeText(activity, "请开启GPS定位服务。", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 2);
        } else {
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1132);
            } else {
                AppContext.instance.startLocation();
            }
        }
    }

    /**
     * Web 页面可以直接调用
     * 检查 GPS 是否开启及定位权限，未开启或未授权时请求用户开启或授权。
     */
    @JavascriptInterface
    public void verifyGPSPermissions() {
        if (!isPrivacyAgreed()) return;

        Activity activity = AppContext.currentActivity;
        if (!AppContext.isGpsEnabled()) {
            Toast.makeText(activity, "请开启GPS定位服务。", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Uses request code 2, as checkLocationAsyn does, and 113 for the permission; when GPS
            // is on and permission is granted, nothing happens.
            activity.startActivityForResult(intent, 2);
        } else {
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 113);
            }
        }
    }

    /**
     * Web 页面可以直接调用
     * 下载文件
     * @param url：下载文件的URL地址
     */
    @JavascriptInterface
    public void downloadStreamFile(String url) {
        if (isOtherPage()) return;

        try {
            // An empty URL is dropped; the download itself is requested by a broadcast on a custom
            // action, with the URL in the "url" extra.
            if (url.isEmpty()) return;

            Activity activity = AppContext.currentActivity;
            Intent intent = new Intent("android.wlbsdt.downloaderTask");
            intent.putExtra("url", url);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
