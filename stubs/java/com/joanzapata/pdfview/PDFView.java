// Stand-in for the PDF view of android-pdfview (com.joanzapata.pdfview), which no registry serves:
// only what the app calls. Pages are rendered with the platform's android.graphics.pdf.PdfRenderer,
// one at a time, fitted to the view; with swipe enabled a horizontal swipe turns the page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private static final String TAG = "PDFView";

    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mFd;
    private int mPage;
    private boolean mSwipe = true;
    private Bitmap mBitmap;
    private float mDownX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a load of the given file; the returned Configurator's load() shows it. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File mFile;
        private int mDefaultPage = 1;
        private boolean mEnableSwipe = true;

        private Configurator(File file) {
            mFile = file;
        }

        /** The page shown first, counted from 1. */
        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            mEnableSwipe = enable;
            return this;
        }

        /**
         * Opens the file and renders it at once on the calling thread, and a file that cannot be
         * opened is only logged; android-pdfview decodes in a background task.
         */
        public void load() {
            recycle();
            try {
                mFd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                mRenderer = new PdfRenderer(mFd);
            } catch (IOException e) {
                Log.e(TAG, "load: " + e.getMessage());
                recycle();
                return;
            }
            mSwipe = mEnableSwipe;
            mPage = Math.max(0, Math.min(mRenderer.getPageCount() - 1, mDefaultPage - 1));
            render();
        }
    }

    private void render() {
        if (mRenderer == null || mRenderer.getPageCount() == 0 || getWidth() == 0) {
            invalidate();
            return;
        }
        PdfRenderer.Page page = mRenderer.openPage(mPage);
        float scale = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
        int w = Math.max(1, (int) (page.getWidth() * scale));
        int h = Math.max(1, (int) (page.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;
        invalidate();
    }

    private void recycle() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
            mFd = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a horizontal swipe is handled here; android-pdfview also zooms with pinch and
        // double tap.
        if (!mSwipe || mRenderer == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 5f) {
                int page = Math.max(0, Math.min(mRenderer.getPageCount() - 1, mPage + (dx < 0 ? 1 : -1)));
                if (page != mPage) {
                    mPage = page;
                    render();
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            int left = (getWidth() - mBitmap.getWidth()) / 2;
            int top = (getHeight() - mBitmap.getHeight()) / 2;
            canvas.drawBitmap(mBitmap, null, new Rect(left, top, left + mBitmap.getWidth(), top + mBitmap.getHeight()), null);
        }
    }
}
