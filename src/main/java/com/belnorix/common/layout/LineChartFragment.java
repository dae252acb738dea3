/*
 * Base for line-chart tabs drawn with AChartEngine. Subclasses supply the chart container id and
 * must assign mRenderer and mDataset before addDataset or paintDataset runs; createRender builds a
 * renderer but does not store it. addDataset fills the dataset from ChartData records,
 * addCustomXLabels adds x-axis text labels, and paintDataset places a fresh chart view in the
 * container. Records come from a JSON array parsed by convertToAllChartData, and each record's
 * index is its array position. All sizes scale with display height relative to 1920 pixels.
 */
package com.belnorix.common.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belnorix.MainActivity;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public abstract class LineChartFragment extends TabBaseFragment {

    public static final String TYPE = "type";

    protected GraphicalView mChartView;
    static final int DEFAULT_HIGHT = 1920;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;

    protected LinearLayout mLayoutChart;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // If ConfigData is not set up, it is initialised, the thread waits one second, and the
        // activity is finished and MainActivity started. The layout lookup below still runs after
        // that.
        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null line");

            ConfigData.init(getActivity());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));

        }

        mLayoutChart = (LinearLayout)getView().findViewById(getChartLayoutID());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns silently until both dataset and renderer are set. Any earlier chart view is removed
     * first, so repeated calls leave a single chart at index 0 of the container.
     */
    protected void paintDataset() {
        if(mDataset == null || mRenderer == null) {
            return;
        }
        if (mChartView != null) {
            mLayoutChart.removeView(mChartView);
        }
        mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mLayoutChart.addView(mChartView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Every pixel size passes through turnRate with the height ratio. On a display 1080 pixels
     * high the rate is 0.5625, so label size 24 becomes 13 and point size 10 becomes 5. Later
     * calls override earlier ones, so the background ends transparent and the margin colour has
     * alpha 0.
     */
    protected XYMultipleSeriesRenderer createRender() {
        XYMultipleSeriesRenderer render = new XYMultipleSeriesRenderer();
        float rate = this.getScaleRate();

        render.setApplyBackgroundColor(true);
        render.setBackgroundColor(Color.argb(0, 50, 50, 50));
        render.setAxisTitleTextSize(turnRate(24, rate));
        render.setChartTitleTextSize(turnRate(10, rate));
        render.setLabelsTextSize(turnRate(24, rate));

        render.setMargins(new int[]{turnRate(30, rate), turnRate(80, rate),
                turnRate(30, rate), turnRate(30, rate)});
        render.setZoomButtonsVisible(false);
        render.setPanEnabled(false, false);
        render.setZoomEnabled(false, false);
        render.setPointSize(turnRate(10, rate));
        render.setShowLegend(false);
        render.setLegendTextSize(turnRate(64, rate));
        // Zero x labels hides the numeric x labels, leaving only the text labels added by
        // addCustomXLabels.
        render.setXLabels(0);
        render.setYLabels(turnRate(12, rate));
        render.setShowGrid(true);
        render.setGridColor(Color.WHITE);
        render.setXLabelsAlign(Paint.Align.CENTER);
        render.setYLabelsAlign(Paint.Align.RIGHT);
        render.setAxesColor(Color.WHITE);
        render.setLabelsColor(Color.WHITE);
        render.setXLabelsColor(Color.WHITE);
        render.setMarginsColor(Color.WHITE);
        render.setBackgroundColor(Color.TRANSPARENT);
        render.setApplyBackgroundColor(true);
        render.setMarginsColor(Color.argb(0, 255, 0, 0));
        render.setSelectableBuffer(100);
        render.setInScroll(true);
        return render;
    }
    /**
     * Each ChartData adds a one-point series with its own renderer, then one last series joins all
     * points as the line. AChartEngine pairs series and renderers by position, so each renderer is
     * added in step with its series: three points give four series and four renderers. Each call
     * appends to the existing dataset and renderer without clearing them.
     */
    protected XYMultipleSeriesDataset addDataset(List<ChartData> chartDatas, int seriesColor) {
        float rate = this.getScaleRate();
        // X text labels are cleared here, so addCustomXLabels must run after this method.
        mRenderer.clearXTextLabels();

    	for (ChartData data : chartDatas){
            // Only y2 is plotted; y1 only affects the point style. A point with both values 0 is
            // drawn hollow and any other is filled, so {"y1":10,"y2":0} is a filled point at 0.
            if(data.y1 == data.y2 && data.y1 == 0) {
                // draw point
                TimeSeries series = new TimeSeries(String.valueOf(System.currentTimeMillis()));
                XYSeriesRenderer renderer = new XYSeriesRenderer();
                renderer.setColor(seriesColor);
                renderer.setPointStyle(PointStyle.CIRCLE);
                renderer.setFillPoints(false);
                renderer.setLineWidth(8 * rate);

                mRenderer.addSeriesRenderer(renderer);

                series.add(data.index, data.y2);
                mDataset.addSeries(series);
            }else{
                // draw filled point
                TimeSeries series = new TimeSeries(String.valueOf(System.currentTimeMillis()));
                XYSeriesRenderer renderer = new XYSeriesRenderer();
                renderer.setColor(seriesColor);
                renderer.setPointStyle(PointStyle.CIRCLE);
                renderer.setFillPoints(true);
                renderer.setLineWidth(8 * rate);
                
                mRenderer.addSeriesRenderer(renderer);

                series.add(data.index, data.y2);
                mDataset.addSeries(series);
            }
        }

    	//draw the line
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(seriesColor);
        r.setLineWidth(8 * rate);
        mRenderer.addSeriesRenderer(r);

        mRenderer.clearXTextLabels();
        XYSeries series = new XYSeries(String.valueOf(System.currentTimeMillis()));
        for(ChartData data : chartDatas) {
            series.add(data.index, data.y2);
        }
        mDataset.addSeries(series);
    	
    	return mDataset;
    }
    /**
     * valueType is a step. With 7 points and valueType 3, labels go at indexes 0, 3 and 6; a
     * valueType of 0 adds none.
     */
    protected void addCustomXLabels(List<ChartData> chartDatas, int valueType){
    	if(valueType != 0){
    		for(int i = 0; i< chartDatas.size(); i++){
    			ChartData data = chartDatas.get(i);
    			if(i%valueType == 0){
					mRenderer.addXTextLabel(data.index, data.x);
				}
    		}
    	}
    }
    
    public abstract int getChartLayoutID();

    /**
     * Scales the size and truncates; any result below 1 becomes 2. For example, size 1 at rate 0.5
     * gives 0, which is raised to 2.
     */
    protected int turnRate(int size, float rate) {
        int result = (int)(size * rate);
        if(result < 1){
            result = 2;
        }
        return result;
    }

    public float getScaleRate() {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Only height is compared with DEFAULT_HIGHT; width plays no part in the rate.
        float ratioHeight = display.getHeight() / (float) DEFAULT_HIGHT;
        return ratioHeight;
    }

    /**
     * index is both the position in the source JSON array and the plotted x value; x is the label
     * text.
     */
    public static class ChartData{
    	public int index;
        public String x;
        public double y1;
        public double y2;
    }
    
    /**
     * 数据格式
     * [{"x":"00:00","y1":10,"y2":0},{"x":"01:00","y1":10,"y2":5}]
     * @param data
     * @return List<ChartData>
     */
    public static List<ChartData> convertToAllChartData(String data){
    	// If the whole string fails to parse, the result is an empty list. Entries that fail on
    	// their own are skipped but keep their positions, so [good, bad, good] yields indexes 0
    	// and 2.
    	List<ChartData> list = new ArrayList<ChartData>();
    	try{
            JSONArray jsarray = new JSONArray(data);
            for(int i=0; i<jsarray.length(); i++){
                ChartData data1 = convertToChartData(jsarray, i);
                if(data1 != null){
                    list.add(data1);
                }
            }
    	}catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
    	return list;
    }
    
    public static ChartData convertToChartData(JSONArray jsarray, int index){
    	ChartData data = new ChartData();
    	// A missing or non-numeric field makes the result null. A NullPointerException, such as
    	// from a null array, instead returns the object with default fields.
    	try {
            JSONObject object = jsarray.getJSONObject(index);
            data.index = index;
            data.x = object.getString("x");
            data.y1 = object.getDouble("y1");
            data.y2 = object.getDouble("y2");
		}catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		return data;
    }
}
