// Stand-in for AChartEngine (org.achartengine), which no registry serves: only what the app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    /** A view that draws each series of the dataset as a line with the renderer at its position. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Series counts that differ don't throw here, unlike AChartEngine's
        // IllegalArgumentException.
        return new GraphicalView(context, dataset, renderer);
    }
}
