// Stand-in for AChartEngine (org.achartengine), which no registry serves: only what the app calls.
package org.achartengine.chart;

/** How a series marks its points. */
public enum PointStyle {
    /**
     * AChartEngine also has X, TRIANGLE, SQUARE and DIAMOND.
     */
    POINT, CIRCLE
}
