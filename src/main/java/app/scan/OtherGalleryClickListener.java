/*
 * Handles the gallery choice in OtherActivity's picker dialog. Below Android 10, when
 * write-storage permission is missing, it requests OtherActivity.storagePermissions with code 111.
 * Otherwise it starts an image content picker with request code 1. The dialog closes afterwards in
 * both cases.
 */
package app.scan;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.example.wlbsdt.OtherActivity;

import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;

public class OtherGalleryClickListener implements View.OnClickListener {
    public final OtherActivity activity;
    public final Dialog dialog;

    public OtherGalleryClickListener(OtherActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // 权限检查（存储权限仅在 Android 10 以前需要）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, OtherActivity.storagePermissions, 111);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 1);
        }
        dialog.dismiss();
    }
}
