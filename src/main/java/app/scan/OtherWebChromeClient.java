/*
 * Controls what pages in OtherActivity's WebView may access. A media permission request is refused
 * until the stored privacy consent is "true", and also when it does not come from the host of the
 * activity's url. Only audio and video capture are kept and stored on the activity. They are
 * granted at once, or Android permissions are requested first. A file chooser request stores the
 * page's callback on the activity and opens a bottom sheet whose camera, gallery and cancel
 * listeners handle it.
 */
package app.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;

import java.util.ArrayList;

import androidx.core.content.PermissionChecker;
import app.core.PrefsHelper;
import androidx.core.app.ActivityCompat;

public class OtherWebChromeClient extends WebChromeClient {
    public final OtherActivity activity;

    public OtherWebChromeClient(OtherActivity activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        // Consent is read from the "data" preferences under JCollectionAuth with an empty default.
        // A missing entry therefore counts as no consent, so the request is denied with a tip.
        String preference = PrefsHelper.getPreference("data","JCollectionAuth","",AppContext.instance.getContext());
        if (!preference.equals("true")) {
            AppContext.instance.showTip(this.activity.getResources().getString(R.string.privacyAgreement_title));
            permissionRequest.deny();
            return;
        }
        //只允许本页面打开的网址所在主机申请
        if (!TextUtils.equals(Uri.parse(this.activity.url).getHost(), permissionRequest.getOrigin().getHost())) {
            permissionRequest.deny();
            return;
        }
        String[] resources = permissionRequest.getResources();
        ArrayList<String> granted = new ArrayList<>();//只授予音视频采集
        boolean audio = false;
        boolean video = false;
        // Every resource other than audio or video capture is dropped. For example, a request for
        // video capture plus protected media ID keeps only video capture.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                audio = true;
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                video = true;
                granted.add(resource);
            }
        }
        if (audio || video) {
            // The request and its kept resources are stored on the activity, so they outlive this
            // call while Android permissions are requested.
            this.activity.permissionRequest = permissionRequest;
            this.activity.permissionResources = granted.toArray(new String[0]);
            ArrayList<String> permissions = new ArrayList<>();
            if (audio && PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (video && PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (!permissions.isEmpty()) {
                // Code 117 means video only. Code 115 covers audio alone or audio with video. For
                // example, audio=false and video=true gives 117.
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), !audio && video ? 117 : 115);
                return;
            }
        } else {
            //未申请音视频采集，其它资源不授予
            permissionRequest.deny();
            return;
        }
        // Reached only when every needed Android permission is already held, so the kept resources
        // are granted immediately.
        permissionRequest.grant(this.activity.permissionResources);
    }

    @Override
    public void onProgressChanged(WebView webView, int i) {
        super.onProgressChanged(webView, i);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        // Unlike onPermissionRequest, consent here comes from the activity's collectionAuth field.
        // Returning false tells the WebView that no chooser is shown, and the callback is left
        // untouched.
        if (!this.activity.collectionAuth.equals("true")) {
            AppContext.instance.showTip(this.activity.getResources().getString(R.string.privacyAgreement_title));
            return false;
        }
        // The stored callback is answered with null by the dialog's cancel listener and by the
        // cancel button.
        this.activity.filePathCallback = valueCallback;
        Dialog dialog = new Dialog(this.activity, R.style.DialogTheme);
        View inflate = View.inflate(this.activity, R.layout.buttom_tool, null);
        dialog.setContentView(inflate);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // The cancel listener covers cancels from back-press or an outside touch, which skip the
        // cancel button.
        dialog.setOnCancelListener(new CancelListener(activity));

        dialog.findViewById(R.id.tv_take_photo).setOnClickListener(new OtherCameraClickListener(activity, dialog));
        dialog.findViewById(R.id.tv_take_pic).setOnClickListener(new OtherGalleryClickListener(activity, dialog));
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new OtherCancelClickListener(activity, dialog));

        return true;
    }
}
