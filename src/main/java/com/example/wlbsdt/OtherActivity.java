/*
 * Hosts a secondary in-app web page. onCreate reads the url and title extras from the launching
 * Intent, optionally URL-decodes the url, sets up the WebView's JS bridges, clients and download
 * listener, and then either loads the page or shows an offline error. Results go back to the page
 * through runJsCallback. It calls the JS function whose name is stored under KEY_CallBackName,
 * then clears that name. Location broadcasts and QR-scan results both use this path. Permission
 * and activity results are dispatched by request code to camera, gallery, QR scan, dialing,
 * audio/video capture and location. The file-chooser flow shares filePathCallback and photoPath
 * between openCamera, onRequestPermissionsResult and onActivityResult. onDestroy unregisters the
 * receiver, cancels pending handler tasks, tears down the WebView and stops the downloader.
 */
package com.example.wlbsdt;

import androidx.core.content.PermissionChecker;

import app.core.Downloader;
import app.core.NetworkUtils;
import app.core.PrefsHelper;
import app.core.WebErrorHandler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.scan.AppContext;
import app.scan.JsBridge;
import app.scan.LoadTimeoutTask;
import app.scan.LoadingDialog;
import app.scan.NoOpDownloadListener;
import app.scan.OtherWebChromeClient;
import app.scan.OtherWebViewClient;
import app.scan.UserInfoBridge;

import androidx.core.app.ActivityCompat;

/**
 * Implements SensorEventListener so the activity itself can be passed to unregisterListener in
 * onPause and onStop. Both sensor callbacks are empty.
 */
public class OtherActivity extends Activity implements SensorEventListener {

    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public WebView webView;
    /**
     * Pending file-chooser reply to the page. Every branch here that answers it with
     * onReceiveValue then sets it to null, so the page can open another chooser later.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of the file openCamera asks the camera to write. onActivityResult falls back to it when
     * the camera returns no data Uri, then resets it to empty so it is used only once.
     */
    public String photoPath = "";
    /**
     * Created at the end of onCreate. FileDownloadListener sets its cookie and userAgent before
     * each startDownload.
     */
    public Downloader downloader;//下载
    /**
     * Holds "false" until onCreate reads JCollectionAuth, whose default is empty. Only the exact
     * string "true" enables downloads and the sensor manager.
     */
    public String collectionAuth = "false";//隐私协议授权
    public Handler handler;
    /**
     * Passed whole to Uri.parse for ACTION_DIAL when request code 116 is granted, so it carries
     * its own scheme, e.g. "tel:10086" becomes a tel: Uri.
     */
    public String dialNumber;
    public String url = "";//当前页面网址
    /**
     * Sampled once in onCreate. It picks the cache mode and decides between loading the url and
     * showing the offline error.
     */
    public boolean networkAvailable = false;
    public SensorManager sensorManager;
    /**
     * Delay in seconds before LoadTimeoutTask runs. It stays 8 unless PageFriendlyReminderTime is
     * set, in which case that value's last |-separated field replaces it; e.g. "5|12" gives 12 and
     * a 12000 ms delay.
     */
    public int reminderSeconds = 8;
    /**
     * WebView media permission waiting for the Android permission result for codes 115 or 117. It
     * is granted with permissionResources or denied, then cleared.
     */
    public PermissionRequest permissionRequest;
    public String[] permissionResources;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    public LocationReceiver locationReceiver;
    public JsBridge jsBridge;
    public Button backButton;
    public TextView titleView;

    /**
     * Calls the page function named by KEY_CallBackName with jsonParm as a single string argument.
     * JSONObject.quote wraps and escapes it, so a"b is sent as "a\"b" and cannot end the script
     * early. When no name is stored, nothing is run.
     */
    public final void runJsCallback(String jsonParm) {
        String functionName = PrefsHelper.getPreference("data", "KEY_CallBackName", "", AppContext.instance.getContext());
        if(!functionName.equals("")) {
            //参数转为安全的JS字符串
            webView.loadUrl("javascript:" + functionName + "(" + JSONObject.quote(jsonParm) + ")");
            // Clearing the name makes each stored callback one-shot. Another result that arrives
            // without a new name is not sent to the page; a QR scan then opens a page instead.
            PrefsHelper.putPreference("data", "KEY_CallBackName", "", AppContext.instance.getContext());
        }
    }

    //对当前页面地址进行特殊处理
    public String decodeUrl(String nowurl) {
        boolean IsNoEcode = false;
        String nodecodeurls = PrefsHelper.getPreference("data", "nodecodeurls", "", AppContext.instance.getContext());
        if(!nodecodeurls.isEmpty())
        {
            //判断当前页面是否需要特殊处理
            String sNoEcodeUrls = nodecodeurls.toLowerCase();
            String sNowUrl = nowurl.toLowerCase();

            String[] arrurllist = sNoEcodeUrls.split(";");
            for (String Url: arrurllist) {//在不解码地址列表中
                if(sNowUrl.indexOf(Url) != -1)
                    IsNoEcode = true;
            }

            if(IsNoEcode)
            {
                // URLDecoder also turns each + into a space. A malformed % escape makes it throw
                // IllegalArgumentException, which this catch does not cover.
                try {
                    nowurl = URLDecoder.decode(nowurl,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return  nowurl;
    }
    /**
     * Passes the json extra of each android.wlbsdt.otherLocation broadcast to the page through
     * runJsCallback. It is registered as not exported, so only broadcasts from within the app
     * reach it.
     */
    public class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String locationMessage = intent.getStringExtra("json");
            runJsCallback(locationMessage);
        }
    }

    //下载监听
    public class FileDownloadListener implements DownloadListener {
        /**
         * Checks each WebView download first. Without privacy consent it shows a tip; without
         * mounted external storage it shows a centred toast. Otherwise it copies the WebView
         * cookie for that url and the browser user agent onto the shared downloader, so the
         * download request carries the page's session.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if(!collectionAuth.equals("true")){
                AppContext.instance.showTip(getResources().getString(R.string.privacyAgreement_title));
                return;
            }
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast toast =  Toast.makeText(OtherActivity.this, "需要SD卡。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            downloader.cookie = cookie;
            downloader.userAgent = userAgent;
            downloader.startDownload(url);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog opens first. requestWindowFeature has to run before setContentView,
        // because Android rejects window features once content is set.
        LoadingDialog.showLoading(OtherActivity.this, getString(R.string.commonlibs_app_load_tip));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_other);
        // 获取 Handler 对象
        handler = new Handler();

        //设置系统栏为透明色
        int TransColor = AppContext.instance.getContext().getColor(android.R.color.transparent);

        // Clearing translucent status and enabling system-bar backgrounds lets the transparent
        // colours take effect. The decor flags then let the layout extend under the status bar.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //修改系统导航栏背景色
        window.setStatusBarColor(TransColor);
        window.setNavigationBarColor(TransColor);
        //内容延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        //取消强制非全屏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        networkAvailable = NetworkUtils.isOnline(this);

        //读取隐私授权
        collectionAuth = PrefsHelper.getPreference("data", "JCollectionAuth", "", AppContext.instance.getContext());

        // 获取传递过来的参数。
        Intent intent = getIntent();
        // When a nodecodeurls list is stored, decodeUrl calls toLowerCase on this value, so the
        // launching Intent must supply url; openPage and the QR path both do.
        url = intent.getStringExtra("url");

        //按配置对网址解码
        url = OtherActivity.this.decodeUrl(url);

        String title=intent.getStringExtra("title");
        // The title extra must be non-null; callers here pass "" when they have none. An empty
        // title leaves the layout's own text. Longer titles are cut to 10 characters plus "...",
        // e.g. 14 characters show the first 10 and then the ellipsis.
        if(!title.isEmpty()){
            //动态设置标题
            titleView = findViewById(R.id.text_title);
            if(title.length()>10){
                title=title.substring(0,10)+"...";
            }
            titleView.setText(title);
        }

        //关闭按钮
        backButton = findViewById(R.id.button_backward);
        // The close button finishes the whole activity at once, unlike the back key, which first
        // walks WebView history.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // button上添加图标
        // 1.得到要添加的图标图片
        Drawable drawable = getResources().getDrawable(R.mipmap.closepage);
        // 2.调用图片的setBounds()方法,参数1：图片绘制区域左上角的x坐标，参数2：图片绘制区域左上角的y坐标，参数3：图片绘制区域的宽度，参数4：图片绘制区域的高度;
        drawable.setBounds(0, 0, 45, 45);
        // 3.调用setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)方法把图片添加到右边
        backButton.setCompoundDrawables(null,null,drawable,null);

        // 获取 WebView 控件
        webView = findViewById(R.id.webViewOther);
        WebSettings webSettings = webView.getSettings();
//        界面出现乱码UTF-8
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);//HTTPS页面不加载HTTP资源
        webSettings.setJavaScriptEnabled(true);//设置WebView控件-是否启用JavaScript。
        webSettings.setDomStorageEnabled(true);//支持WebView控件-DomStorage API
        webSettings.setDatabaseEnabled(true);//支持WebView控件 DataBase API
        //根据网络条件设置缓存模式
        if (networkAvailable) {
            // Online uses normal caching. The offline mode only affects later loads, because
            // offline startup shows the error page instead of loading url.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {//使用缓存中的内容
            // 设置WebView的缓存模式
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setAllowFileAccess(true);//设置WebView控件-是否可访问本地文件。
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);//开启硬件加速
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setSupportZoom(true);//设置WebView控件。 支持缩放。
        webSettings.setBuiltInZoomControls(true);//设置WebView控件。 原始缩放控件。
        webSettings.setDisplayZoomControls(false);//设置WebView控件。 隐藏原始缩放控件。
        webSettings.setUseWideViewPort(true);//自适应屏幕
        webSettings.setLoadWithOverviewMode(true);//自适应屏幕

        jsBridge = new JsBridge(this);
        // One JsBridge instance is exposed to every page as window.android and is also handed to
        // AppContext.configureWebSettings below.
        webView.addJavascriptInterface(jsBridge, "android");
        // Uri.parse gives a null host for strings without a scheme, hence the null check. The
        // extra AppBridge interface is added only for hosts containing that substring, and before
        // the first load, so that page can see it.
        String host = Uri.parse(url).getHost();
        if(host != null && host.contains("sparktruth.galaxy-spark"))
        {
            webView.addJavascriptInterface(new UserInfoBridge(), "AppBridge");
        }
        // Both clients get this activity, so they can reach its public fields such as
        // filePathCallback, permissionRequest and url.
        webView.setWebViewClient(new OtherWebViewClient(this));
        webView.setWebChromeClient(new OtherWebChromeClient(this));
        webView.setDownloadListener(new FileDownloadListener());

        // Runs after the settings above, so any setting it changes replaces the value chosen here.
        AppContext.configureWebSettings(webSettings, jsBridge);

        //判断网络连接是否正常
        if (!networkAvailable) {
            // When offline, no load is attempted. The error page is shown with a host-lookup error
            // code, the intended url and a "first load" label.
            WebErrorHandler.showError(this, webView, WebViewClient.ERROR_HOST_LOOKUP,"【首次加载】"+getString(R.string.error_network), url,true, false, "NetworkNot");
        } else {
            webView.loadUrl(url);
            //超出一定时间没有响应提醒

            String oldurl = url;
            String reminderTimeSeconds = PrefsHelper.getPreference("data", "PageFriendlyReminderTime", "", AppContext.instance.getContext());
            if(!reminderTimeSeconds.isEmpty()){
                String[] strArray = reminderTimeSeconds.split( "\\|" );
                // Only the last field is used; a non-numeric last field makes parseInt throw
                // NumberFormatException here.
                reminderSeconds = Integer.parseInt(strArray[strArray.length-1]);
            }
            // Posted on the activity handler, so onDestroy's removeCallbacksAndMessages cancels
            // the check if the page closes first. The task is given the url as it was loaded.
            handler.postDelayed(new LoadTimeoutTask(OtherActivity.this,oldurl), reminderSeconds * 1000);

        }

        //传感器
        if (collectionAuth.equals("true")) {
            // Without consent sensorManager stays null, which is why onPause and onStop check it
            // before unregistering.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        //广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.wlbsdt.otherLocation");

        locationReceiver = new LocationReceiver();
        // The action string must match the one used by the sender of location broadcasts for
        // results to reach runJsCallback.
        ContextCompat.registerReceiver(this, locationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 初始化下载
        downloader =  new Downloader(this);
        // Replaces the downloader's listener with one that does nothing.
        downloader.listener = new NoOpDownloadListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered and handler tasks, including the load-timeout check, are
        // dropped before the WebView goes away.
        unregisterReceiver(locationReceiver);
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeJavascriptInterface("android");
            // Loading empty HTML and clearing history stops the current page. The view is then
            // detached from its parent before destroy() is called, and the field is nulled.
            webView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        //停止下载并关闭下载对话框
        if(downloader != null){
            // shutdownNow interrupts running download tasks, and clearing the downloader's handler
            // drops queued progress updates before its dialog is dismissed.
            downloader.executor.shutdownNow();
            downloader.handler.removeCallbacksAndMessages(null);
            downloader.dismissProgress();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key up. The key steps back through WebView history and closes the activity
        // when there is none. Either way the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            else
            {
                //关闭当前页面
                finish();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are local constants or literals here. They must match the codes passed to
        // requestPermissions by the bridge and client code. Each branch checks only
        // grantResults[0].
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //声明为final，不可改变！
        final int REQUEST_PERMISSIONS_TAKE_PHOTO = 112;//拍照code
        final int REQUEST_PERMISSIONS_Pictures = 111;//调用相册code
        final int REQUEST_CALL_PHONE = 116;// 拨打电话
        final int REQUEST_RECORD_AND_VIDEO_CAPTURE_PERMISSION_Audio = 115;//音频录制code
        final int REQUEST_RECORD_AND_VIDEO_CAPTURE_PERMISSION_Video = 117;//视频录制code

        if (requestCode == REQUEST_PERMISSIONS_TAKE_PHOTO) {
            // On grant the camera opens straight away. On denial the pending chooser is answered
            // with null.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //权限被允许
                openCamera();
            } else {
                //权限被拒绝
                Toast.makeText(this, "相机权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
                if (filePathCallback != null) {
                    //打开相机失败后，再次点击的时候需要设置为空，不然就不响应了
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == REQUEST_PERMISSIONS_Pictures) {//相册请求
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //权限被允许
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The gallery uses request code 1, the same as openCamera, so onActivityResult
                // handles both pickers in one branch.
                startActivityForResult(intent, 1);
            } else {
                //权限被拒绝
                Toast.makeText(this, "文件权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
                if (filePathCallback != null) {
                    //关闭文件失败后，再次点击的时候需要设置为空，不然就不响应了
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == 110) {//扫描二维码
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ScanQrCodeActivity.class);
                // Scanner results come back under 11002 and are handled at the top of
                // onActivityResult.
                startActivityForResult(intent, 11002);
            } else {
                Toast.makeText(this, "相机权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CALL_PHONE) {////拨打电话

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent mIntent = new Intent();
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                mIntent.setAction(Intent.ACTION_DIAL);
                mIntent.setData(Uri.parse(dialNumber));
                startActivity(mIntent);
            } else {
                //权限被拒绝
                Toast.makeText(this, "拨打电话权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_RECORD_AND_VIDEO_CAPTURE_PERMISSION_Audio || requestCode == REQUEST_RECORD_AND_VIDEO_CAPTURE_PERMISSION_Video) {//音视频录制

            // processing the permissions array
            if (permissionRequest == null) {
                // No pending WebView media request means there is nothing to grant or deny.
                return;
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequest.grant(permissionResources);
            } else {
                permissionRequest.deny();
                Toast.makeText(this, "音视频权限被拒绝，请在应用管理中开启权限.", Toast.LENGTH_SHORT).show();
            }
            // Cleared in both cases so a later media request starts fresh.
            permissionRequest = null;
        } else if (requestCode == 1132 || requestCode == 1133) {//定位权限结果，开始定位
            // Codes 1132 and 1133 come from the location branches of onActivityResult. Location
            // starts whatever the user chose.
            AppContext.instance.startLocation();
        }
    }

    //注销传感器监听
    @Override
    public void onStop() {
        // The activity itself is the listener; stopping it here and in onPause leaves no listener
        // registered while hidden.
        if (sensorManager != null) {//注销监听
            sensorManager.unregisterListener(this);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this instance and the page tag "other" each time it returns to the foreground,
        // so shared code targets the visible activity.
        AppContext.currentActivity = this;
        AppContext.currentPage = "other";
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A scan is sent to the page when a callback name is stored. Otherwise it opens as a
            // new page with an empty title if AppContext.isValidUrl accepts it, and fails with a
            // toast if not.
            if (requestCode == 11002 && resultCode == RESULT_OK) {//服务返回的二维码 界面，返回扫描数据
                Bundle bundle = data.getExtras();
                String parameter = bundle.getString("qr_scan_result");

                String jsFuncName = PrefsHelper.getPreference("data", "KEY_CallBackName", "", AppContext.instance.getContext());
                if (jsFuncName.equals("")) {
                    //打开新页面
                    if (AppContext.isValidUrl(parameter)) {
                        Intent in = new Intent(this, OtherActivity.class);
                        in.putExtra("url", parameter);
                        in.putExtra("title","");
                        startActivity(in);
                    } else {
                        Toast.makeText(this, "扫描失败！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    //启用JS方法
                    runJsCallback(parameter);
                }

            } else if (requestCode == 1 && resultCode == RESULT_OK) {//相机回调
                Uri result = null;
                // A camera shot written to EXTRA_OUTPUT usually returns no data Uri, so the
                // photoPath fallback below supplies the result.
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                Uri[] results = null;
                //避免拍照瞬间内存不足回收后，再次打开拍照注册activity直接刷新回调，照片路径为空，结果1
                if (result == null && !TextUtils.isEmpty(photoPath)) {
                    // The file Uri is delivered once: photoPath is reset, and a media-scan
                    // broadcast lets the gallery index the new photo.
                    Uri photoUri = Uri.fromFile(new File(photoPath));
                    results = new Uri[]{photoUri};
                    photoPath = "";
                    //刷新相册
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                }

                // A gallery pick fills ClipData for multiple items and a data string for one. When
                // both are present, the single data-string Uri replaces the ClipData array.
                if (result != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // Results may still be null here, which the page treats as a cancelled pick.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;

            } else if (requestCode == 3) {//检查定位服务是否已打开
                // Code 3 requests fine location under 1133 if needed; onRequestPermissionsResult
                // then starts location.
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1133);
                    return;
                }

                AppContext.instance.startLocation();

            } else if (requestCode == 2) {//发送定位信息

                // Same check for code 2, requesting under 1132 so the permission result can also
                // start location.
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1132);
                    return;
                }

                AppContext.instance.startLocation();

            } else { //其他情况取消文件选择
                // Every other result lands here, including a cancelled camera or gallery (code 1
                // without RESULT_OK), which answers the pending chooser with null.
                if (filePathCallback == null) {
                    return;
                }
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } catch (Exception e) {
            // Any exception in these branches is printed and swallowed, so the activity keeps
            // running.
            e.printStackTrace();
        }
    }

    //重建页面
    public void openPage(String url, String title) {
        // Starts another instance on top rather than reloading this one, so the back key returns
        // here.
        Intent in = new Intent(this, OtherActivity.class);
        in.putExtra("url", url);
        in.putExtra("title", title);
        startActivity(in);
    }

    public final void openCamera() {
        // The file is named after the current time in milliseconds plus .jpg, in the app's
        // external cache directory.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
        File photoFile = new File(AppContext.instance.getContext().getExternalCacheDir().getPath(), System.currentTimeMillis() + ".jpg");
        photoPath = photoFile.getPath();

        // 通过 FileProvider 获取照片文件的Uri
        Uri uri = FileProvider.getUriForFile(AppContext.instance.getContext(), "com.example.wlbsdt.fileprovider", photoFile);

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // getUriForFile needs a FileProvider declared with this exact authority. The result
        // returns under request code 1, shared with the gallery picker.
        startActivityForResult(captureIntent, 1);
    }

}
