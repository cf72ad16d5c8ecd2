package com.welnetra.emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import nem.base.EmuEngine;

/**
 * Draws the engine's RGB_565 bitmap into a destination rect that is recomputed whenever the view
 * size changes.
 */
public class EmuView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String PREF_FRAME_SCALE = "pref_key_graphics_frame_size";
    public static final String PREF_SMOOTHING = "pref_key_graphics_smoothing";

    private static final float DEF_FRAMESCALE = -1;
    private static final boolean DEF_SMOOTHING = true;

    public static final float FRAME_SCALE_AUTO = -1;
    public static final float FRAME_SCALE_FORCEFULLSCREEN = -2;

    // Handler message asking for the destination rect to be recomputed
    public static final int MSG_UPDATE_RECT = 2;

    private FrameLayout mParentFrame = null;
    private Handler mHandler = null;
    private Bitmap mBitmap = null;
    private Rect mRectSrc = null;
    private Rect mRectDst = null;
    private int mWidth = 0;
    private int mHeight = 0;

    private float mFrameScale = DEF_FRAMESCALE;
    private boolean mSmoothing = DEF_SMOOTHING;

    public EmuView(Context ctx, FrameLayout parentFrame, Handler handler) {
        super(ctx);

        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGB_565);
        getHolder().setKeepScreenOn(true);

        mHandler = handler;
        mParentFrame = parentFrame;
        mParentFrame.addView(this);

        setDefaultPreferences(ctx);

        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateRect();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Clearing mRectDst and the cached size makes the next drawFrame see a size mismatch and
     * request updateRect before it draws anything.
     */
    public void init(Context ctx, float frameScale) {
        mBitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(),
            EmuEngine.getBitmapHeight(),
            Bitmap.Config.RGB_565);

        mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        loadPreferences(ctx);

        mRectDst = null;
        mWidth = 0;
        mHeight = 0;
    }

    public void uninit() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mRectSrc = null;
    }

    public void reset() {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getKeyState() {
        return 0;
    }

    /**
     * On a size change, this frame is dropped and the rect is recomputed through the handler, so
     * nothing is drawn with a stale rect. lockCanvas can return null while the surface is not
     * ready; the frame is dropped then too.
     */
    public synchronized void drawFrame() {
        if (mWidth != getWidth() ||
            mHeight != getHeight()) {
            mHandler.sendEmptyMessage(MSG_UPDATE_RECT);
            return;
        }

        if (mBitmap == null) {
            return;
        }

        SurfaceHolder surfaceHolder = getHolder();
        if (surfaceHolder == null)
            return;

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, null);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public synchronized void updateRect() {
        int w = getWidth();
        int h = getHeight();
        // A zero size means the view is not laid out yet. The cached size stays unchanged, so
        // drawFrame keeps requesting an update.
        if (w == 0 || h == 0) {
            return;
        }

        if (w == mWidth &&
            h == mHeight &&
            mRectDst != null) {
            return;
        }

        if (mSmoothing) {
            updateRectWithSmoothing(w, h);
        } else {
            updateRectNoSmoothing(w, h);
        }

        mWidth = w;
        mHeight = h;
    }

    /**
     * The surface buffer is fixed near the bitmap's resolution, and the compositor scales it up to
     * the view. Example in auto mode for a 256x240 bitmap in a 1080x1920 view: the buffer is
     * 256x455 and dst_y is (455-240)/2 = 107, so the bitmap is drawn unscaled and centred.
     */
    private void updateRectWithSmoothing(int w, int h) {
        int dst_x, dst_y;
        int drawRectWidth, drawRectHeight;
        int sw, sh;

        if (mFrameScale == FRAME_SCALE_AUTO) {
            if (w < h) {
                sw = EmuEngine.getBitmapWidth();
                sh = ((EmuEngine.getBitmapWidth() * h) / w);
                dst_x = 0;
                dst_y = (sh - EmuEngine.getBitmapHeight()) / 2;
            } else {
                sw = ((EmuEngine.getBitmapHeight() * w) / h);
                sh = EmuEngine.getBitmapHeight();
                dst_x = (sw - EmuEngine.getBitmapWidth()) / 2;
                dst_y = 0;
            }
            drawRectWidth = EmuEngine.getBitmapWidth();
            drawRectHeight = EmuEngine.getBitmapHeight();
        } else if (mFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            dst_x = 0;
            dst_y = 0;
            if (w < h) {
                sw = EmuEngine.getBitmapWidth();
                sh = ((EmuEngine.getBitmapWidth() * h) / w);
            } else {
                sw = ((EmuEngine.getBitmapHeight() * w) / h);
                sh = EmuEngine.getBitmapHeight();
            }
            drawRectWidth = sw;
            drawRectHeight = sh;
        } else {
            // The buffer is the view divided by the scale, so the bitmap appears mFrameScale times
            // larger once the surface is stretched to the view.
            sw = (int)(w / mFrameScale);
            sh = (int)(h / mFrameScale);
            if (w < h) {
                dst_x = (sw - EmuEngine.getBitmapWidth()) / 2;
                dst_y = (sh - EmuEngine.getBitmapHeight()) / 2;
            } else {
                dst_x = (sw - EmuEngine.getBitmapWidth()) / 2;
                dst_y = (sh - EmuEngine.getBitmapHeight()) / 2;
            }
            drawRectWidth = EmuEngine.getBitmapWidth();
            drawRectHeight = EmuEngine.getBitmapHeight();
        }

        // Keeps the top edge visible when the bitmap is taller than the buffer.
        if (dst_y < 0)
            dst_y = 0;

        getHolder().setFixedSize(sw, sh);
        mRectDst = new Rect(dst_x, dst_y, drawRectWidth + dst_x, drawRectHeight + dst_y);
    }

    /**
     * The buffer matches the view, and drawBitmap with a null paint does the scaling. Example in
     * auto mode for a 256x240 bitmap in a 1080x1920 view: h = 240*1080/256 = 1012 and y =
     * (1920-1012)/2 = 454.
     */
    private void updateRectNoSmoothing(int width, int height) {
        int w, h;
        int x, y;

        if (mFrameScale == FRAME_SCALE_AUTO) {
            if (width < height) {
                w = width;
                h = (EmuEngine.getBitmapHeight() * width) / EmuEngine.getBitmapWidth();
                x = (width - w) / 2;
                y = (height - h) / 2;
            } else {
                w = ((EmuEngine.getBitmapWidth() * height) / EmuEngine.getBitmapHeight());
                h = height;
                x = (width - w) / 2;
                y = (height - h) / 2;
            }
        } else if (mFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            x = 0;
            y = 0;
            w = width;
            h = height;
        } else {
            w = (int)(EmuEngine.getBitmapWidth() * mFrameScale);
            h = (int)(EmuEngine.getBitmapHeight() * mFrameScale);
            x = (width - w) / 2;
            y = (height - h) / 2;
        }

        if (y < 0)
            y = 0;

        getHolder().setFixedSize(width, height);
        mRectDst = new Rect(x, y, w + x, h + y);
    }

    public void loadPreferences(Context ctx) {
        mFrameScale = EmuPreferences.getFloat(ctx, PREF_FRAME_SCALE, FRAME_SCALE_AUTO);
        mSmoothing = EmuPreferences.getBoolean(ctx, PREF_SMOOTHING, DEF_SMOOTHING);
    }

    public void setDefaultPreferences(Context ctx) {
        EmuPreferences.setDefFloat(ctx, PREF_FRAME_SCALE, DEF_FRAMESCALE);
        EmuPreferences.setDefBoolean(ctx, PREF_SMOOTHING, DEF_SMOOTHING);
    }
}
