/*
 * Keeps a single app-wide loading dialog in a static field. showLoading replaces any existing
 * dialog, sizes the new one to 60% of the screen width and shows a tip or a default text.
 */
package app.scan;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.wlbsdt.R;

/**
 * 加载用对话框
 *
 */
public class LoadingDialog {
    public static Dialog dialog;

    /**
     * 显示加载
     *
     * @param activity 宿主 Activity
     * @param tip      提示文字，为空时使用默认文案
     */
    public static void showLoading(Activity activity, String tip) {
        // The previous dialog is dismissed first. If dismissing throws, the reference is still
        // dropped, so a new dialog always replaces it.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                dialog = null;
            }
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_layout);

        WindowManager.LayoutParams dialogWindowLp = dialog.getWindow().getAttributes();
        // Screen size is cached in ScanCodes and is read from the display only while either
        // dimension is still 0.
        if (ScanCodes.width == 0 || ScanCodes.height == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            ScanCodes.height = dm.heightPixels;
            ScanCodes.width = dm.widthPixels;
        }
        // For example, a screen 1080 pixels wide gives a dialog 648 pixels wide. The cast drops
        // any fraction.
        dialogWindowLp.width = (int) (ScanCodes.width * 0.6);
        TextView tvLoad = dialog.findViewById(R.id.tvLoad);
        if (tip == null || tip.length() == 0) {
            tvLoad.setText(R.string.commonlibs_app_load_tip);
        } else {
            tvLoad.setText(tip);
        }

        dialog.show();
    }

}
