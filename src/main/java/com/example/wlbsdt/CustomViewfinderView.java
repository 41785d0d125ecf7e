/*
 * Draws a barcode-scanner overlay on top of the library viewfinder: a faint mask outside a framing
 * rectangle, a white border with blue corner marks in box mode, a gradient scan line and a centred
 * hint. The "ScanQrCodeMode" preference picks the mode, and an empty value counts as "full" (full
 * screen). On layout, updateFramingRect sizes the rectangle, drops the cached gradient and passes
 * the same size to the parent's barcode view; onDraw then paints from that rectangle and from
 * scanLinePosition. A repeating animator is started on layout and cancelled on detach, and it
 * hands each update to ViewfinderAnimListener.
 */
package com.example.wlbsdt;

import app.core.PrefsHelper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import com.journeyapps.barcodescanner.Size;
import app.scan.IdentityInterpolator;
import app.scan.ViewfinderAnimListener;
import app.scan.AppContext;

public class CustomViewfinderView extends ViewfinderView {
    // 扫描线
    public float scanLinePosition;
    /**
     * Runs from 0 to 1 over 3000 ms and repeats forever, so it keeps running until
     * onDetachedFromWindow cancels it.
     */
    public ValueAnimator scanAnimator;
    /**
     * Built lazily in onDraw from the frame's left and right edges; set to null whenever the frame
     * changes so the next draw rebuilds it at the new width.
     */
    public LinearGradient scanGradient;
    public Paint scanLinePaint;
    /**
     * Stays empty until the view has a non-zero size; onLayout and onDraw both fill it through
     * updateFramingRect.
     */
    public Rect framingRect;
    public Paint maskPaint;

    public Paint frameStrokePaint;
    public Paint cornerPaint;

    public Paint hintTextPaint;

    /**
     * Any value other than "full" selects the centred square box mode.
     */
    public String scanMode = "";
    public boolean fullScreenMode = false;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        framingRect = new Rect();

        this.scanMode = PrefsHelper.getPreference("data","ScanQrCodeMode", "", AppContext.instance.getContext());
        if(this.scanMode.isEmpty()) this.scanMode = "full";
        this.fullScreenMode = "full".equals(this.scanMode);

        maskPaint = new Paint();
        maskPaint.setColor(0xff000000);
        // Alpha 20 of 255 gives a faint black tint rather than an opaque mask.
        maskPaint.setAlpha(20);
        maskPaint.setStyle(Paint.Style.FILL);

        frameStrokePaint = new Paint();
        frameStrokePaint.setColor(0xffffffff);
        frameStrokePaint.setStyle(Paint.Style.STROKE);
        frameStrokePaint.setStrokeWidth(2);
        frameStrokePaint.setAntiAlias(true);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.parseColor("#3ba5fe"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(10);
        cornerPaint.setAntiAlias(true);

        scanLinePaint = new Paint();
        scanLinePaint.setStyle(Paint.Style.FILL);
        scanLinePaint.setAntiAlias(true);

        hintTextPaint = new Paint();
        hintTextPaint.setColor(0xffffffff);
        // Converts 16 sp to pixels with round-half-up so the hint follows the user's font scale;
        // at scaledDensity 3.0 this is 48.5, truncated to 48.
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        hintTextPaint.setTextSize((int) (16 * scale + 0.5f));
        hintTextPaint.setTextAlign(Paint.Align.CENTER);
        hintTextPaint.setAntiAlias(true);

        scanAnimator = ValueAnimator.ofFloat(0f, 1f);
        scanAnimator.setDuration(3000);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setInterpolator(IdentityInterpolator.INSTANCE);
        scanAnimator.addUpdateListener(new ViewfinderAnimListener(this));

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frame is still empty if layout ran while the view had zero size, so the first draw
        // retries.
        if (framingRect.isEmpty()) {
            updateFramingRect();
        }

        int width = getWidth();
        int height = getHeight();
        // The four bands cover everything outside the frame without painting over it; in
        // full-screen mode the frame fills the view and each band has zero area.
        canvas.drawRect(0, 0, width, framingRect.top, maskPaint);
        canvas.drawRect(0, framingRect.bottom, width, height, maskPaint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, maskPaint);
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, maskPaint);

        if(!this.fullScreenMode) {
            canvas.drawRect(framingRect, frameStrokePaint);

            // Each corner gets two 50 px strokes along its edges, measured in pixels rather than
            // dp.
            int cornerLength = 50;

            canvas.drawLine(framingRect.left, framingRect.top, framingRect.left + cornerLength, framingRect.top,
                    cornerPaint);
            canvas.drawLine(framingRect.left, framingRect.top, framingRect.left, framingRect.top + cornerLength,
                    cornerPaint);

            canvas.drawLine(framingRect.right - cornerLength, framingRect.top, framingRect.right, framingRect.top,
                    cornerPaint);
            canvas.drawLine(framingRect.right, framingRect.top, framingRect.right, framingRect.top + cornerLength,
                    cornerPaint);

            canvas.drawLine(framingRect.left, framingRect.bottom, framingRect.left + cornerLength, framingRect.bottom,
                    cornerPaint);
            canvas.drawLine(framingRect.left, framingRect.bottom - cornerLength, framingRect.left, framingRect.bottom,
                    cornerPaint);

            canvas.drawLine(framingRect.right - cornerLength, framingRect.bottom, framingRect.right,
                    framingRect.bottom,
                    cornerPaint);
            canvas.drawLine(framingRect.right, framingRect.bottom - cornerLength, framingRect.right, framingRect.bottom,
                    cornerPaint);
        }

        if (scanGradient == null) {
            scanGradient = new LinearGradient(framingRect.left, 0, framingRect.right, 0,
                    new int[] { 0x00000000, 0xff3ba5fe, 0x00000000 },
                    new float[] { 0f, 0.5f, 1f },
                    Shader.TileMode.CLAMP);
            scanLinePaint.setShader(scanGradient);
        }
        // The line is 8 px tall with its top at scanLinePosition in view coordinates, spanning the
        // frame's width.
        float scanLineHeight = 8;
        canvas.drawRect(framingRect.left, scanLinePosition, framingRect.right, scanLinePosition + scanLineHeight,
                scanLinePaint);

        // In box mode the hint sits 30 dp above the frame; full-screen mode uses 50 dp from the
        // top, because the frame top is 0 there and the text would land above the view.
        float textOriginY = framingRect.top - dpToPx(30);

        if(this.fullScreenMode) textOriginY = dpToPx(50);
        String hintText = "请对准二维码，即可自动扫码";
        canvas.drawText(hintText, getWidth() / 2f, textOriginY, hintTextPaint);
    }

    public final void updateFramingRect() {
        // Before the first measure a frame computed now would be empty, so the call is skipped and
        // retried later.
        if (getWidth() == 0 || getHeight() == 0)
            return;

        // A centred square 75% of the view width: for a 1080x1920 view, width 810, left
        // (1080-810)/2 = 135, top (1920-810)/2 = 555, giving 135,555 to 945,1365.
        int width = (int) (getWidth() * 0.75f);
        int height = width;
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;

        if(this.fullScreenMode) {
            left = top = 0;
            width = getWidth() - left;
            height = getHeight() - top;
        }

        framingRect.set(left, top, left + width, top + height);
        // 扫描线渐变随新的框重建
        scanGradient = null;

        // 让BarcodeView使用自定义Frame大小
        DecoratedBarcodeView decoratedView = (DecoratedBarcodeView) getParent();
        // The parent must be a DecoratedBarcodeView or the cast above throws; the barcode view
        // then gets the same width and height that are drawn here.
        decoratedView.getBarcodeView()
                .setFramingRectSize(new Size(width, height));
    }

    public final int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Round-half-up conversion: 30 dp at density 2.75 is 82.5 + 0.5 = 83.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 供外部获取自定义 Frame
     */
    public Rect getCustomFrame() {
        // Returns the live rectangle, not a copy, so callers see later updates, and any change
        // they make alters what is drawn.
        return framingRect;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless repeat once the view leaves the window; onLayout starts it again if
        // the view is laid out anew.
        scanAnimator.cancel();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a change in size or position recomputes the frame; the isRunning check keeps a
        // running animation from being restarted, which would send it back to 0.
        if (changed) {
            updateFramingRect();
            if (!scanAnimator.isRunning())
                scanAnimator.start();
        }
    }
}
