/*
 * Draws bitmaps queued by other threads onto a SurfaceView, each one scaled to fill the whole
 * canvas over a black background. offerBitmap and takeBitmap share a FIFO queue under the object's
 * lock. A render thread started in surfaceCreated polls the queue and draws until surfaceDestroyed
 * clears the running flag. A fresh thread is made when the old one has already been started,
 * because a Java thread can be started only once.
 */
package com.norvato.tlsipsdk.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvato.tlsipsdk.util.Log;

import java.util.LinkedList;

public class SurfaceViewHandler implements SurfaceHolder.Callback
{
    private String TAG = "SipSDK_SurfaceViewHandler";
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;
    /**
     * Unbounded FIFO, so offer always succeeds and frames are drawn in arrival order.
     */
    private LinkedList<Bitmap> bitmapQueue;
    private boolean running = true;
    Paint paint;

    private final Runnable renderLoop = new Runnable()
    {
        @Override
        public void run()
        {
            // Loops until surfaceDestroyed sets running to false; the flag is checked once per
            // frame or once per 5 ms idle wait.
            while (running)
            {
                Bitmap bitmap = takeBitmap();
                // With an empty queue the loop sleeps 5 ms instead of spinning, then checks
                // running again.
                if (bitmap == null)
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    continue;
                }

                canvas = surfaceHolder.lockCanvas();
                // lockCanvas returns null when the surface is not ready; the bitmap already taken
                // is then not drawn and the loop waits 5 ms.
                if (canvas == null)
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    continue;
                }
                canvas.drawColor(Color.BLACK);

                // Stretches to the canvas size without keeping the aspect ratio, so a 640x480
                // frame on a 1080x1920 canvas fills it completely; false turns off bilinear
                // filtering.
                Bitmap bMap = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false);
                canvas.drawBitmap(bMap, 0, 0, paint);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    };
    private Thread renderThread = new Thread(renderLoop);

    public SurfaceViewHandler(SurfaceView surfaceview)
    {
        surfaceHolder = surfaceview.getHolder();
        surfaceHolder.addCallback(this);
        bitmapQueue = new LinkedList<>();
    }


    private synchronized Bitmap takeBitmap()
    {
        return bitmapQueue.poll();
    }

    public SurfaceHolder getSurfaceHolder()
    {
        return surfaceHolder;
    }

    public synchronized boolean offerBitmap(Bitmap bitmap)
    {
        return bitmapQueue.offer(bitmap);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i(TAG, "surfaceCreated");
        running = true;
        // A thread that has already run cannot be restarted, so a surface recreated after
        // destruction gets a new thread running the same loop.
        if (renderThread.getState() != Thread.State.NEW)
        {
            renderThread = new Thread(renderLoop);
        }
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i(TAG, "surfaceDestroyed");
        // Only stops the loop; the thread ends by itself after its current frame or sleep.
        running = false;
    }
}
