/*
 * Handles the camera choice in OtherActivity's picker dialog. Without camera permission it
 * requests that permission with code 112; otherwise it calls openCamera. The dialog is dismissed
 * either way.
 */
package app.scan;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.example.wlbsdt.OtherActivity;

import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;

public class OtherCameraClickListener implements View.OnClickListener {
	public final OtherActivity activity;
	public final Dialog dialog;

	public OtherCameraClickListener(OtherActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// 权限检查
		if (PermissionChecker.checkSelfPermission(activity.getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 112);
		} else {
			activity.openCamera();
		}
		dialog.dismiss();
	}
}
