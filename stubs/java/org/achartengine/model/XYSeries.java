// Stand-in for AChartEngine (org.achartengine), which no registry serves: only what the app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points, kept in the order they are added. */
public class XYSeries {
    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized void add(double x, double y) {
        // Points are kept as added, not sorted by x as AChartEngine's series are.
        mPoints.add(new double[] {x, y});
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }
}
