/*
 * Draws per-circuit meter charts for either electricity or water on top of LineChartFragment, plus
 * a page that lists live readings. onActivityCreated builds the ChartInfo list from subclass hooks
 * and labels its buttons. defaultShow then loads the meter ids, selection flags and count, picks
 * the starting period, publishes an MQTT query for each selected meter and calls the matching
 * subclass publish hook. Circuit buttons and period tabs change the shared fields period, tagidSel
 * and curshow, then query again and redraw through paintDataset, which reads the active tab back
 * from the views. getoutdata and the ewOutdoor callback fetch meter logs one at a time, store each
 * one in ConfigData and call the period's publish hook after the last one.
 */
package com.belnorix.envsaving;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.layout.LineChartFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.mqtt.MQTTMeterQuery;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GateWayGetHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the meter ids, titles, count, meter type and the four publish hooks. This base
 * class keeps the selection and period state that both those hooks and the click handler read.
 */
public abstract class EnvSavingChartBaseFragment extends LineChartFragment {

	private TextView mTextViewXDesc, mTextViewYDesc;
	private TextView mTextViewUnit;
	private ViewFlipper mViewFlipper;
	private TextView mtvt, mtvtn;
	/**
	 * Child indices of mViewFlipper: 0 is the chart page and 1 is the live-reading list shown for
	 * the Current tab.
	 */
	public static final int DISPLAY_CHILD_CHART = 0;
	public static final int DISPLAY_CHILD_LIST = 1;
	/**
	 * Values for mCurMode, which starts in chart mode.
	 */
	public static final int MODE_CHART = 1000;
	public static final int MODE_LIST = 2000;

	/**
	 * Holds "Day", "Week", "Month", "Year" or "Current". It starts empty, so the first tap on any
	 * period tab differs from it and triggers a query.
	 */
	String period = ""; // 時段
	String mType; // 電錶還是水表
	/**
	 * Number of meters the query loops and getoutdata walk; tagid and tagidSel need at least this
	 * many entries.
	 */
	int mcuit; // 幾條
	String[] tagid; // 電表ID
	/**
	 * Parallel to tagid. paintDataset(int) keeps it equal to each ChartInfo.isSelect so the query
	 * loops skip deselected meters.
	 */
	boolean[] tagidSel;

	GateWayGetHelper ghelper = new GateWayGetHelper();
	Map<String, JSONArray> ElecMap, WaterMap;
	/**
	 * getoutdata sends one request at a time and continues only from the callback, so this holds
	 * the id that the next response is stored under.
	 */
	String tmptagid = "";
	/**
	 * 0 while a period chart is shown and 1 on the Current page; refreshCurrent only writes to the
	 * views when this is 1.
	 */
	public int curshow = 0;

	/**
	 * Cursor into tagid for getoutdata. It advances once per meter, whether requested or skipped,
	 * and the callback compares it with mcuit to decide whether to continue.
	 */
	int mCount = 0;
	public List<ChartInfo> mChartInfos = new ArrayList<ChartInfo>();
	public List<ChartInfo> mChartInfos2 = new ArrayList<ChartInfo>();
	public int mCurMode = MODE_CHART; // 預設是要做圖

	/**
	 * CHART_COLORS, CHART_BTN_RIDS and LINE_TEXT_RIDS are indexed alike with 8 entries each, so
	 * ChartInfo index and refreshCurrent's loop index must stay below 8.
	 */
	public static final int[] CHART_COLORS = { R.color.line_00,
			R.color.line_01, R.color.line_02, R.color.line_03, R.color.line_04,
			R.color.line_05, R.color.line_06, R.color.line_07 };

	public static final int[] CHART_BTN_RIDS = {
			R.id.button_circuit01, R.id.button_circuit02, R.id.button_circuit03,
			R.id.button_circuit04, R.id.button_circuit05, R.id.button_circuit06,
			R.id.button_circuit07, R.id.button_circuit08,
	};

	public static final int[] LINE_TEXT_RIDS = {
			R.id.textview_line1, R.id.textview_line2, R.id.textview_line3,
			R.id.textview_line4, R.id.textview_line5, R.id.textview_line6,
			R.id.textview_line7, R.id.textview_line8,
	};

	/**
	 * The order matters because selectWhatdate returns the first selected tab in this order.
	 */
	public static final int[] DATE_TYPE = {
			R.id.textview_today, R.id.textview_week, R.id.textview_month,
			R.id.textview_year, R.id.textview_current,
	};

	@Override
	public int getChartLayoutID() {
		return R.id.layout_chart;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Picks the tablet layout from the stored preference. Both layouts need every id that is
		// looked up later.
		if (PerfSettingHelper.instance(this.getActivity()).loadTablet()) {
			return inflater.inflate(
					R.layout.fragment_4_1_1_envsense_chart_panel, container,
					false);
		} else {
			return inflater.inflate(R.layout.fragment_4_1_1_envsense_chart,
					container, false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Circuit buttons get their listeners in the ChartInfo constructor instead of here.
		setOnClickListener(R.id.button_circuitAll);
		setOnClickListener(R.id.textview_current);

		// Runs after super.onActivityCreated because ChartInfo uses getActivity and attaches
		// listeners to views that must already exist.
		mChartInfos = initChartDataList();
		mViewFlipper = (ViewFlipper) getView().findViewById(
				R.id.viewflipper_pager);

		mtvt = (TextView) getView().findViewById(R.id.textview_total);
		mtvtn = (TextView) getView().findViewById(R.id.textview_total_name);
		// The first title also names the total field, which refreshCurrent fills from circuit 0.
		mtvtn.setText(this.getTitleNames()[0]);

		mTextViewUnit = (TextView) getView().findViewById(R.id.textview_unit);
		mTextViewXDesc = (TextView) getView().findViewById(R.id.textview_xdesc);
		mTextViewYDesc = (TextView) getView().findViewById(R.id.textview_ydesc);

		// getTitleNames must return at least as many entries as initChartDataList returned
		// ChartInfos, or this loop throws.
		for (int i = 0; i < mChartInfos.size(); i++) {
			ChartInfo info = mChartInfos.get(i);
			String title = getTitleNames()[i];
			((TextView) info.view).setText(title);
		}

		// 電錶或水表
		mType = getWhichMeter();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public int getCurshow() {
		return curshow;
	}

	/**
	 * Requests one meter's log for the current period. A selected meter sends the request and
	 * returns, and the ewOutdoor callback calls this again for the next meter. An unselected meter
	 * is skipped by recursion here. Example: mcuit 3 and tagidSel {false, true, false}: index 0 is
	 * skipped, tagid[1] is requested and mCount becomes 2. The callback then calls this again,
	 * index 2 is skipped, mCount reaches 3 and the callback calls the publish hook.
	 */
	public void getoutdata() {
		Log.d("xyz", "getdata_size:" + String.valueOf(mcuit));

		try {
			// Set before sending so the callback knows the key. If mCount has run past tagid, the
			// index exception is caught below.
			tmptagid = tagid[mCount]; // 暫存，等回傳時，要知道是哪一個id
			// 查詢此電錶狀態，如果被使用，才繼續
			if (tagidSel[mCount]) {
				// The host comes from a system property with a fallback default. The path carries
				// the access token, the meter id and the period.
				String url = "https://" + System.getProperty("belnorix.host.web", "restfuls.ehome.example") + "/Device/"
						+ ConfigData.getAccessToken() + "/MeterLog/"
						+ tagid[mCount] + "/" + period;
				Log.d("getoutdata", "tagid:" + tagid[mCount] + " period:" + period);
				ghelper.execute(url, null, new ewOutdoor());
				// Advanced after sending; the callback reads the new value to decide whether to
				// continue.
				mCount++;
			} else {
				mCount++;
				if (mCount < mcuit) {
					getoutdata();
				}
			}
		} catch (Exception e) {
			// The error toast only appears when the show-dialog preference is on.
			if (PerfSettingHelper.instance(this.getActivity()).loadShowDialog()) {
				showInternerError("網路服務異常");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_circuitAll:
			break;
		// Toggles this circuit and redraws first. If the circuit is now selected, it publishes a
		// query for its meter and the current period, returns to the chart page, reselects the tab
		// for period and calls that tab's publish hook. Toggling off only redraws.
		case R.id.button_circuit01:
			paintDataset(0);

			if (tagidSel[0]) {
				if (mType.equals("Elec")) {
					// 電錶
					MQTTMeterQuery.publish("Elec", tagid[0], period);
					try {
						// Waits 400 ms after each publish, which spaces out successive queries.
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// 水表
					MQTTMeterQuery.publish("Water", tagid[0], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						Log.e("", e.getMessage());
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				// Clears every tab before reselecting one, so selectWhatdate later finds exactly
				// the tab that matches period.
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		// Circuits 2 to 8 repeat the first circuit's steps with indices 1 to 7.
		case R.id.button_circuit02:
			paintDataset(1);
			if (tagidSel[1]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[1], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[1], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit03:
			paintDataset(2);
			if (tagidSel[2]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[2], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[2], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit04:
			paintDataset(3);
			if (tagidSel[3]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[3], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[3], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit05:
			paintDataset(4);
			if (tagidSel[4]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[4], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[4], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit06:
			paintDataset(5);
			if (tagidSel[5]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[5], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[5], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();

				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit07:
			paintDataset(6);
			if (tagidSel[6]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[6], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[6], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.button_circuit08:
			paintDataset(7);
			if (tagidSel[7]) {
				if (mType.equals("Elec")) {
					MQTTMeterQuery.publish("Elec", tagid[7], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					MQTTMeterQuery.publish("Water", tagid[7], period);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// 選定哪一個時段，圖就做哪一個
				if (period.equals("Day")) {
					getView().findViewById(R.id.textview_today).setSelected(
							true);
					publishToday();
				} else if (period.equals("Week")) {
					getView().findViewById(R.id.textview_week).setSelected(true);
					publishWeek();
				} else if (period.equals("Month")) {
					getView().findViewById(R.id.textview_month).setSelected(
							true);
					publishMonth();
				} else if (period.equals("Year")) {
					getView().findViewById(R.id.textview_year).setSelected(true);
					publishYear();
				}
			}
			break;
		case R.id.textview_today: {
			// Any period tab puts curshow back to chart mode. Tapping the period already shown
			// changes nothing else.
			curshow = 0;
			Log.d("xyz", "today:" + String.valueOf(curshow));
			// Coming from "Current" or from another period always reloads: every selected meter is
			// queried, then the tab is marked and publishToday runs.
			if (!period.equals("Day")) {
				period = "Day";
				if (mType.equals("Elec")) {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Elec", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Water", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				v.setSelected(true);
				publishToday();
			}
			break;
		}
		// Week, Month and Year follow the same steps as Today, each with its own period string and
		// publish hook.
		case R.id.textview_week: {
			curshow = 0;
			Log.d("xyz", "week:" + String.valueOf(curshow));
			if (!period.equals("Week")) {
				period = "Week";
				if (mType.equals("Elec")) {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Elec", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Water", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				v.setSelected(true);
				publishWeek();
			}
		}
			break;
		case R.id.textview_month: {
			curshow = 0;
			Log.d("xyz", "month:" + String.valueOf(curshow));
			if (!period.equals("Month")) {
				period = "Month";
				if (mType.equals("Elec")) {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Elec", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Water", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				v.setSelected(true);
				publishMonth();
			}
		}
			break;
		case R.id.textview_year: {
			curshow = 0;
			Log.d("xyz", "year:" + String.valueOf(curshow));
			if (!period.equals("Year")) {
				period = "Year";
				if (mType.equals("Elec")) {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Elec", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					for (int i = 0; i < mcuit; i++) {
						if (tagidSel[i]) {
							MQTTMeterQuery.publish("Water", tagid[i], period);
							try {
								Thread.sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// 切換回到圖表
				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				v.setSelected(true);
				publishYear();
			}
		}
			break;
		case R.id.textview_current: {

			// Unlike the other tabs, this runs on every tap: it switches to the list page and sets
			// curshow so refreshCurrent writes the live values.
			period = "Current";
			curshow = 1;
			Log.d("xyz", "current:" + String.valueOf(curshow));
			mViewFlipper.setDisplayedChild(DISPLAY_CHILD_LIST);
			closeAllDateSelect();
			v.setSelected(true);
			refreshCurrent(); // 顯示即時電流
		}
			break;
		}
	}

	/** 改變是否選定資料集 並重畫資料集 */
	private void paintDataset(int i) {
		// tagidSel is only assigned in defaultShow, so this needs defaultShow to have run first.
		ChartInfo info = mChartInfos.get(i);
		info.isSelect = !info.isSelect;

		tagidSel[i] = info.isSelect;
		info.view.setSelected(info.isSelect);
		paintDataset();
	}

	/** 把時段設為false */
	protected void closeAllDateSelect() {
		// Clears all five tabs, including Current.
		for (int rid : DATE_TYPE) {
			getView().findViewById(rid).setSelected(false);
		}
	}

	/** 返回哪個時段被按下 */
	protected int selectWhatdate() {
		// Returns the view id of the selected tab, not its position in DATE_TYPE, or -1 when none
		// is selected. Example: with Week selected it returns R.id.textview_week.
		int index = -1;

		for (int rid : DATE_TYPE) {
			if (getView().findViewById(rid).isSelected()) {
				index = rid;
				break;
			}
		}

		return index;
	}

	/** 把有選到的資料集畫出來 */
	@Override
	protected void paintDataset() {
		// Builds a new renderer and dataset on every call, so series for deselected circuits
		// disappear. Each selected series is added in its own color. X labels come from the last
		// selected ChartInfo in list order: with circuits 0 and 2 selected, both lines are drawn
		// and the labels come from circuit 2.
		mRenderer = createRender();
		mDataset = new XYMultipleSeriesDataset();
		
		// 找有選定的資料集
		boolean hasSelect = false;
		ChartInfo select = null;
		int xtype = 0;

		for (ChartInfo info : mChartInfos) {
			if (info.isSelect) {
				addDataset(info.data, info.color);
				hasSelect = true;
				select = info;
			}
		}

		// 設定橫向說明 單位
		mTextViewXDesc.setText("");
		mTextViewYDesc.setText("");
		if (hasSelect) {
			int whatdate = selectWhatdate();
			// Label type codes passed to addCustomXLabels: 3 for today, 1 for week, 4 for month
			// and 2 for year.
			if (whatdate == R.id.textview_today) {
				mTextViewXDesc.setText("小時");
				xtype = 3;
			} else if (whatdate == R.id.textview_week) {
				mTextViewXDesc.setText("日");
				xtype = 1;
			} else if (whatdate == R.id.textview_month) {
				mTextViewXDesc.setText("日");
				xtype = 4;
			} else if (whatdate == R.id.textview_year) {
				mTextViewXDesc.setText("月");
				xtype = 2;
			} else {
				mTextViewXDesc.setText("");
				mTextViewYDesc.setText("");
			}

			if(select!=null){
				addCustomXLabels(select.data, xtype);
			}
			
			mTextViewUnit.setText("度");
			mTextViewYDesc.setText("度");
		} else {
			// 默認圖
			int whatdate = selectWhatdate();
			if (whatdate == R.id.textview_today) {
				mTextViewXDesc.setText("小時");
			} else if (whatdate == R.id.textview_week) {
				mTextViewXDesc.setText("日");
			} else if (whatdate == R.id.textview_month) {
				mTextViewXDesc.setText("日");
			} else if (whatdate == R.id.textview_year) {
				mTextViewXDesc.setText("月");
			} else {
				mTextViewXDesc.setText("");
				mTextViewYDesc.setText("");
			}

			addDataset(
					convertToAllChartData("[{\"x\":\"\",\"y1\":,\"y2\":}]"),
					R.color.line_00);
			addCustomXLabels(
					convertToAllChartData("[{\"x\":\"\",\"y1\":,\"y2\":}]"),3);

			mTextViewUnit.setText("度");
			mTextViewYDesc.setText("度");
		}
		
		// The parent draws only after mRenderer and mDataset have been filled above.
		super.paintDataset();
	}

	/**
	 * Fills the list page from the live-value map in ConfigData, keyed by meter id. Each value is
	 * multiplied by 1000 and formatted with at most one decimal; for example 0.25 becomes "250".
	 */
	public void refreshCurrent() {

		Log.d("xyz", "refresh:" + String.valueOf(curshow));
		if (curshow == 1) {
			// 現在時間，畫面出現即時電流

			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);

			Log.d("xyz", "re111");
			Map<String, Float> getdata = ConfigData.instance().getCurrentElec();
			TextView tv = null;
			Log.d("xyz", "re222");
			Log.d("xyz", "infosize:" + String.valueOf(mChartInfos.size()));
			String total = "0";
			for (int i = 0; i < mChartInfos.size(); i++) {
				String ttv;
				try {
					int line_textid = LINE_TEXT_RIDS[i];

					tv = (TextView) getView().findViewById(line_textid);
					Log.d("xyz", "re333");
					// A missing map entry, a failed lookup or a failed view lookup ends in this
					// catch and shows "0".
					ttv = nf.format((getdata.get(tagid[i])) * 1000);
				} catch (Exception e) {
					e.printStackTrace();
					ttv = "0";
				}
				Log.d("xyz", "re444");
				try {
					String title = getTitleNames()[i];
					// Circuit 0's value goes to the total field, and its own line is hidden so it
					// is not shown twice.
					if (i == 0) {
						// 第一條顯示於總計欄
						total = ttv;
						tv.setVisibility(View.INVISIBLE);
						mtvtn.setText(title);
					}
					Log.d("xyz", "re555");
					tv.setText(title + "  " + ttv);
					Log.d("xyz", "re666");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// total stays "0" when mChartInfos is empty.
			mtvt.setText(total);

			// The unit text depends on which subclass this is.
			if(this instanceof EnvSavingElectricChartFragment){
				mTextViewUnit.setText("瓦(w)");
			}
			if(this instanceof EnvSavingWaterChartFragment){
				mTextViewUnit.setText("度");
			}
			
			Log.d("xyz", "re777");
		}
	}

	/** 初始化 取得幾條 耗電資料 */
	public abstract List<ChartInfo> initChartDataList();

	/** 頁面顯示的標題 */
	public abstract String[] getTitleNames();

	/** 取得電表ID */
	public abstract String[] getTagid();

	/** 取得電表是否被選擇 */
	public abstract boolean[] getTagidSel();

	/** 幾條電流 */
	public abstract int getCurcuitNum();

	/** 取得此頁面是電表還是水表 */
	public abstract String getWhichMeter();

	/**
	 * Each publish hook runs when its period becomes active, and again from the callback once
	 * every meter has been fetched for that period.
	 */
	public abstract void publishToday();

	public abstract void publishWeek();

	public abstract void publishMonth();

	public abstract void publishYear();

	protected void defaultShow() {
		// Loads the subclass's configuration into the shared fields. It uses mChartInfos,
		// mViewFlipper and the tab views, so it must run after onActivityCreated.
		mcuit = getCurcuitNum();
		tagid = getTagid();
		tagidSel = getTagidSel();
		mType = getWhichMeter();
		curshow = 0;
		Log.d("xyz", "default_week:" + String.valueOf(curshow));
		// Electricity always starts on Day. Water starts on Day when getWaterShowToday is set, and
		// otherwise on Week.
		if (ConfigData.instance().getWaterShowToday()) {
			Log.d("xyz", "inside");

			if (mType.equals("Elec")) {
				// 電錶，當天
				period = "Day";
				ElecMap = ConfigData.instance().getElecDay();

				// isSelect starts false, so this first toggle selects circuit 0; calling
				// defaultShow a second time would deselect it.
				paintDataset(0);
				for (int i = 0; i < mcuit; i++) {
					if (tagidSel[i]) {
						MQTTMeterQuery.publish("Elec", tagid[i], period);
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				getView().findViewById(R.id.textview_today).setSelected(true);
				publishToday();
			} else {
				// 水表，當天
				period = "Day";
				WaterMap = ConfigData.instance().getWaterDay();

				paintDataset(0);
				for (int i = 0; i < mcuit; i++) {
					if (tagidSel[i]) {
						MQTTMeterQuery.publish("Water", tagid[i], period);
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();
				getView().findViewById(R.id.textview_today).setSelected(true);
				publishToday();
			}

		} else {
			Log.d("xyz", "inside");
			if (mType.equals("Elec")) {
				// 電錶，當天
				period = "Day";
				ElecMap = ConfigData.instance().getElecDay();

				paintDataset(0);
				for (int i = 0; i < mcuit; i++) {
					if (tagidSel[i]) {
						MQTTMeterQuery.publish("Elec", tagid[i], period);
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				
				// Restores the today label and clickability that the water Week branch removes.
				TextView textViewToday = (TextView) getView().findViewById(R.id.textview_today);
				textViewToday.setText("今日");
				textViewToday.setSelected(true);
				textViewToday.setClickable(true);
				publishToday();
			} else {
				// 水表，一星期
				period = "Week";
				WaterMap = ConfigData.instance().getWaterWeek();

				paintDataset(0);
				for (int i = 0; i < mcuit; i++) {
					if (tagidSel[i]) {
						MQTTMeterQuery.publish("Water", tagid[i], period);
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				mViewFlipper.setDisplayedChild(DISPLAY_CHILD_CHART);
				closeAllDateSelect();

				// Water in week mode hides and disables the today tab, so it cannot be chosen.
				TextView textViewToday = (TextView) getView().findViewById(R.id.textview_today);
				textViewToday.setText("");
				textViewToday.setSelected(false);
				textViewToday.setClickable(false);
				
				getView().findViewById(R.id.textview_week).setSelected(true);
				publishWeek();
			}
		}
	}

	/** 資訊框 */
	public class ChartInfo {
		public int index;
		public List<LineChartFragment.ChartData> data;
		public int color;
		public boolean isSelect = false;
		public View view;

		/**
		 * index must be 0 to 7; it picks the line color and the button. The view returned when the
		 * listener is attached becomes this entry's label and selection indicator.
		 */
		public ChartInfo(List<LineChartFragment.ChartData> chartData, int index, int resId) {
			this.index = index;
			this.color = getActivity().getResources().getColor(
					CHART_COLORS[index]);
			this.data = chartData;
			this.view = setOnClickListener(CHART_BTN_RIDS[index]);
			view.setBackgroundResource(resId);
			view.setVisibility(View.VISIBLE);
		}
	}

	/** 電表紀錄查詢回傳 */
	private class ewOutdoor extends AjaxCallback<String> {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			try {

				if (json == null) {
					return;
				}
				// Expects an object whose "data" object holds a "value" array. A missing key
				// throws JSONException, which is caught at the end and also stops the chain.
				JSONObject jo = new JSONObject(json.toString());
				jo = jo.getJSONObject("data");
				JSONArray jarr = jo.getJSONArray("value");

				if (jarr != null) {
					Log.d("xyz", "jarr" + jarr.toString());
					// The array is stored under tmptagid in the ConfigData map for the meter type
					// and period, then written back through the matching setter.
					if (mType.equals("Elec")) {
						if (period.equals("Day")) {
							Map<String, JSONArray> elecDay = ConfigData.instance().getElecDay();

							elecDay.put(tmptagid, jarr);
							ConfigData.instance().setElecDay(elecDay);
						} else if (period.equals("Week")) {
							Map<String, JSONArray> elecWeek = ConfigData.instance().getElecWeek();

							elecWeek.put(tmptagid, jarr);
							ConfigData.instance().setElecWeek(elecWeek);
						} else if (period.equals("Month")) {
							Map<String, JSONArray> elecMonth = ConfigData.instance().getElecMonth();

							elecMonth.put(tmptagid, jarr);
							ConfigData.instance().setElecMonth(elecMonth);
						} else if (period.equals("Year")) {
							Map<String, JSONArray> elecYear = ConfigData.instance().getElecYear();

							elecYear.put(tmptagid, jarr);
							ConfigData.instance().setElecYear(elecYear);
						}
					} else {

						if (period.equals("Day")) {
							Map<String, JSONArray> waterDay = ConfigData.instance().getWaterDay();

							waterDay.put(tmptagid, jarr);
							ConfigData.instance().setWaterDay(waterDay);
						} else if (period.equals("Week")) {
							Map<String, JSONArray> waterWeek = ConfigData.instance().getWaterWeek();
							waterWeek.put(tmptagid, jarr);
							ConfigData.instance().setWaterWeek(waterWeek);
						} else if (period.equals("Month")) {
							Map<String, JSONArray> waterMonth = ConfigData.instance().getWaterMonth();
							waterMonth.put(tmptagid, jarr);
							ConfigData.instance().setWaterMonth(waterMonth);
						} else if (period.equals("Year")) {
							Map<String, JSONArray> waterYear = ConfigData.instance().getWaterYear();
							waterYear.put(tmptagid, jarr);
							ConfigData.instance().setWaterYear(waterYear);
						}
					}
				}
				// getoutdata may skip every remaining unselected meter and bring mCount up to
				// mcuit, so the check below can run the publish hook in this same call.
				if (mCount < mcuit) {
					getoutdata();
				}
				if (mCount == mcuit) {
					if (period.equals("Day")) {
						publishToday();
					} else if (period.equals("Week")) {
						publishWeek();
					} else if (period.equals("Month")) {
						publishMonth();
					} else if (period.equals("Year")) {
						publishYear();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a short toast, used here only for the network error in getoutdata.
	 */
	public void showInternerError(String content) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}

}
