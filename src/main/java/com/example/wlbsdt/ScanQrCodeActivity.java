/*
 * Hosts a continuous QR-only camera scanner with album, flash and back buttons, and hands a
 * decoded string back to its caller under the qr_scan_result extra through finishWithResult.
 * onCreate sets up an edge-to-edge transparent window and the DecoratedBarcodeView. It routes
 * decodes to ScanResultHandler and button clicks to ScanActionListener, using codes 0, 1 and 2.
 * Camera permission is checked on every resume under request code 100. Code 101 serves both the
 * gallery permission result and the picked-image result, which Glide loads into QrDecodeTask.
 */
package com.example.wlbsdt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.AppContext;
import app.scan.QrDecodeTask;
import app.scan.ScanActionListener;
import app.scan.ScanResultHandler;

import com.bumptech.glide.Glide;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ScanOptions;

public class ScanQrCodeActivity extends Activity {
    public DecoratedBarcodeView barcodeView;

    /**
     * Static, taking the activity explicitly. It sets RESULT_OK with the string in a Bundle under
     * qr_scan_result, then finishes, so the caller's onActivityResult receives it.
     */
    public static void finishWithResult(ScanQrCodeActivity scanQrCodeActivity, String result) {
        // 返回结果
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("qr_scan_result", result);
        resultIntent.putExtras(bundle);
        scanQrCodeActivity.setResult(RESULT_OK, resultIntent);
        // 关闭
        scanQrCodeActivity.finish();
    }

    /**
     * Starts false and is not changed within this class.
     */
    public boolean flashEnabled = false;
    public Button albumButton;
    public ImageButton flashButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        barcodeView = findViewById(R.id.barcode_view);

        albumButton = findViewById(R.id.btn_album);
        flashButton = findViewById(R.id.btn_flash);

        Context context = AppContext.instance.getContext();
        // Transparent is applied to both bars, and together with the layout flags below, this lets
        // the scanner preview draw under the status and navigation bars.
        int statusColor = context.getColor(android.R.color.transparent);
        // 设置状态栏颜色为透明
        Window window = this.getWindow();
        // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
        // needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(statusColor);

        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // ScanOptions only builds an intent, which initializeFromIntent reads back to configure
        // the embedded view: QR codes only, no prompt text, rotation allowed and no beep.
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setDesiredBarcodeFormats("QR_CODE");
        scanOptions.setPrompt("");
        scanOptions.setOrientationLocked(false);
        scanOptions.setBeepEnabled(false);

        Intent intent = scanOptions.createScanIntent(this);
        barcodeView.initializeFromIntent(intent);
        barcodeView.getViewFinder().setLaserVisibility(false);
        // In continuous mode the view keeps decoding after each result instead of stopping at the
        // first, so the handler sees every decode.
        ScanResultHandler scanResultHandler = new ScanResultHandler(this);  // 使用 ResultHandler 作为回调

        // 连续解码模式
        barcodeView.decodeContinuous(scanResultHandler);

        // 初始化按钮事件
        albumButton.setOnClickListener(
            new ScanActionListener(this, 0)
        );
        flashButton.setOnClickListener(
                new ScanActionListener(this, 1)
        );
        findViewById(R.id.btn_back).setOnClickListener(
            new ScanActionListener(this, 2)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing releases the camera while the activity is hidden; onResume reopens it once
        // permission is confirmed.
        barcodeView.getBarcodeView().pause();
    }

    /**
     * Rotates about the origin with filtering on, and createBitmap returns a new bitmap sized to
     * the rotated bounds, so 90 degrees on a 400x300 image yields 300x400. An angle of 0 returns
     * the same instance.
     */
    public static Bitmap rotateBitmap(ScanQrCodeActivity context, Bitmap original, int rotationAngle) {
        if (rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
        return original;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the code the image pick is started with in onRequestPermissionsResult; a
        // cancelled pick or a null data intent does nothing.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                //处理从相册返回来
                Uri imageUri = data.getData();
                // Glide loads and decodes the image asynchronously and delivers the bitmap to
                // QrDecodeTask as its target.
                if (imageUri != null) {
                    // imageUri是图片的uri
                    Glide.with(this).asBitmap().load(imageUri).into(new QrDecodeTask(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent;
        // A denied camera permission closes the scanner, while a grant resumes the view that
        // onResume could not start.
        if (requestCode == 100) {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                barcodeView.getBarcodeView().resume();
            }else {
                Toast.makeText(
                    this,
                    "请授予相机权限以使用扫码功能",
                    Toast.LENGTH_SHORT
                ).show();
                this.finish();
            }
        }else if(requestCode == 101){
            // Empty grantResults, as when the request is interrupted, counts as a denial. A grant
            // opens the image picker with code 101; a denial only shows a toast.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
            }else {
                Toast.makeText(
                    this,
                    "请授予相册权限以选择图片",
                    Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked while the activity was in the
        // background triggers a new request under code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.getBarcodeView().resume();
        }else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
