/*
 * Handles a web page's file-input request. It first checks the activity's authEnabled flag. It
 * then stores the WebView's callback on the activity and shows a bottom-anchored dialog whose
 * camera, gallery and cancel buttons each get a listener built from the activity and the dialog.
 * The activity's filePathCallback field is the state they share. Cancelling the dialog itself goes
 * through FileChooserCancelListener, which answers that callback with null.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.R;

public class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity mainActivity;

    public FileChooserChromeClient(MainActivity activity){
        mainActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        if (!mainActivity.authEnabled.equals("true")) {
            //弹授权页面
            AppContext.instance.showTip(mainActivity.getResources().getString(R.string.privacyAgreement_title));
            // Returning false tells WebView this client will not invoke the callback, which is why
            // it is not stored on the activity in this branch.
            return false;
        }

        // Stored before the dialog appears so the listeners below, which only receive the
        // activity, can reach it.
        mainActivity.filePathCallback = filePathCallback;

        final Dialog bottomDialog = new Dialog(mainActivity, R.style.DialogTheme);
        @SuppressLint("InflateParams") View contentView = View.inflate(mainActivity, R.layout.buttom_tool, null);
        bottomDialog.setContentView(contentView);
        Window window = bottomDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomDialog.show();

        // A cancel, such as the back key, is routed to FileChooserCancelListener so the pending
        // request still receives a null answer.
        bottomDialog.setOnCancelListener(new FileChooserCancelListener(mainActivity));
        bottomDialog.findViewById(R.id.tv_take_photo).setOnClickListener(new MainCameraClickListener(mainActivity, bottomDialog));
        bottomDialog.findViewById(R.id.tv_take_pic).setOnClickListener(new MainGalleryClickListener(mainActivity, bottomDialog));
        bottomDialog.findViewById(R.id.tv_cancel).setOnClickListener(new MainCancelClickListener(mainActivity, bottomDialog));

        return true;
    }
}
