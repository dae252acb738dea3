// Stand-in for AChartEngine (org.achartengine), which no registry serves: only what the app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws a line chart with Canvas: background, grid, axes, y value labels, x labels (numeric or
 * the renderer's text labels), then each series as a line with optional circle marks. Series i
 * uses renderer i; a series without a renderer is not drawn.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        XYMultipleSeriesRenderer r = mRenderer;
        int[] m = r.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawColor(r.getMarginsColor());
        if (r.isApplyBackgroundColor()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            for (int k = 0; k < s.getItemCount(); k++) {
                minX = Math.min(minX, s.getX(k));
                maxX = Math.max(maxX, s.getX(k));
                minY = Math.min(minY, s.getY(k));
                maxY = Math.max(maxY, s.getY(k));
            }
        }
        // The positions of the text labels widen the x range here; AChartEngine takes the range
        // from the series or from bounds that are set, and skips text labels outside it.
        for (Double x : r.getXTextLabels().keySet()) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 1;
        }
        if (maxX == minX) {
            minX -= 1;
            maxX += 1;
        }
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }
        // Room for the circle marks at the edges.
        float pad = r.getPointSize();
        float l = left + pad, rt = right - pad, t = top + pad, b = bottom - pad;
        double sx = (rt - l) / (maxX - minX), sy = (b - t) / (maxY - minY);

        mPaint.setTextSize(r.getLabelsTextSize());
        mPaint.setStrokeWidth(1);
        int yLabels = r.getYLabels();
        for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
            double v = minY + (maxY - minY) * i / yLabels;
            float y = (float) (b - (v - minY) * sy);
            if (r.isShowGrid()) {
                mPaint.setColor(r.getGridColor());
                canvas.drawLine(left, y, right, y, mPaint);
            }
            mPaint.setColor(r.getLabelsColor());
            mPaint.setTextAlign(r.getYLabelsAlign());
            canvas.drawText(format(v), left - 4, y + r.getLabelsTextSize() / 3, mPaint);
        }
        mPaint.setTextAlign(r.getXLabelsAlign());
        int xLabels = r.getXLabels();
        for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
            double v = minX + (maxX - minX) * i / xLabels;
            drawXLabel(canvas, (float) (l + (v - minX) * sx), format(v), top, bottom);
        }
        for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
            drawXLabel(canvas, (float) (l + (e.getKey() - minX) * sx), e.getValue(), top, bottom);
        }
        mPaint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);

        for (int i = 0; i < count; i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            mPaint.setColor(sr.getColor());
            mPaint.setStrokeWidth(sr.getLineWidth());
            mPaint.setStyle(Paint.Style.STROKE);
            float px = 0, py = 0;
            for (int k = 0; k < s.getItemCount(); k++) {
                float x = (float) (l + (s.getX(k) - minX) * sx);
                float y = (float) (b - (s.getY(k) - minY) * sy);
                if (k > 0) {
                    canvas.drawLine(px, py, x, y, mPaint);
                }
                px = x;
                py = y;
            }
            // Only CIRCLE gets marks here; AChartEngine also draws POINT, as dots.
            if (sr.getPointStyle() == PointStyle.CIRCLE) {
                mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                for (int k = 0; k < s.getItemCount(); k++) {
                    canvas.drawCircle((float) (l + (s.getX(k) - minX) * sx),
                            (float) (b - (s.getY(k) - minY) * sy), r.getPointSize(), mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawXLabel(Canvas canvas, float x, String text, float top, float bottom) {
        if (mRenderer.isShowGrid()) {
            mPaint.setColor(mRenderer.getGridColor());
            canvas.drawLine(x, top, x, bottom, mPaint);
        }
        mPaint.setColor(mRenderer.getXLabelsColor());
        canvas.drawText(text, x, bottom + mRenderer.getLabelsTextSize() * 4 / 3, mPaint);
    }

    private static String format(double v) {
        if (v == Math.rint(v)) {
            return String.valueOf((long) v);
        }
        return String.valueOf(Math.round(v * 100) / 100.0);
    }
}
