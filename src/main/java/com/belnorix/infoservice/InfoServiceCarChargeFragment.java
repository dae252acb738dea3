/*
 * Shows charging records for each charger ID, one page at a time. onActivityCreated binds the
 * views, sets the paging labels for the chosen language and requests the ID list;
 * OnChargeHeaderListCatch builds one button per ID through refreshCharIDList and then selects
 * either the ID passed as the "msgID" argument or the first ID. Selecting an ID resets the page to
 * 1 and queries its status, and OnChargeStatusCatch fills the ListView through ListAdapter or
 * shows a no-record message. The prev and next views query the adjacent page for mCurID, and
 * mCurPage changes only when a non-empty page comes back. The task is cancelled in onDestroy.
 */
package com.belnorix.infoservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.CarChargerTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoServiceCarChargeFragment extends TabBaseFragment {

    /**
     * Stays null until the header response arrives, then holds the IDs in response order.
     */
    private List<String> mChargeIdList; //memory ID

    private CarChargerTask mCarChargerTask;
    private ListAdapter mListAdapter;
    private LayoutInflater mInflater;

    private ListView mListviewStatus;
    private ViewGroup mLayoutRoot;
    private LinearLayout mLayoutContent;
    private TextView mTextnocharge;
    private HorizontalScrollView mScrollview;
    private TextView mPageup, mPagedown;
    /**
     * One-based number of the last page that returned rows; the paging requests are computed from
     * it.
     */
    private int mCurPage = 1;
    private TextView mTextinfo; //充電資訊描述
    private String mCurID;//目前選擇的ID
    /**
     * Maps each ID to its button so that selection can be moved between buttons; it is cleared and
     * refilled on every refresh.
     */
    private Map<String, Button> mButtons = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_5_3_car_charge_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_5_3_car_charge, container, false);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Callbacks also check isAdded, so a response arriving after this point does not touch the
        // views.
        if (mCarChargerTask !=null) {
            mCarChargerTask.cancel();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When ConfigData is missing, it is initialised, the activity is finished and MainActivity
        // is relaunched; setup below still continues.
        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            getActivity().finish();
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(mIntent);

        }
        // View lookup, labelling and the ID request share one try block, so an exception at any
        // step skips every step after it, including the request.
        try {
        mListviewStatus = (ListView) getView().findViewById(R.id.listview_carcharge);
        mLayoutRoot = (ViewGroup) getView().findViewById(R.id.layout_btn_root);

        mLayoutContent = (LinearLayout) getView().findViewById(R.id.layout_content);
        mTextnocharge = (TextView) getView().findViewById(R.id.layout_nocharge);

        mScrollview = (HorizontalScrollView) getView().findViewById(R.id.layout_scrollview);

        mPageup = (TextView) getView().findViewById(R.id.button_pageup);
        mPagedown = (TextView) getView().findViewById(R.id.button_pagedown);
        mTextinfo = (TextView) getView().findViewById(R.id.Textview_info);
        // The stored language code selects the paging labels and the notice; any other code keeps
        // the texts from the layout.
        if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
            mPageup.setText("上一頁");
            mPagedown.setText("下一頁");
            mTextinfo.setText("※保留最近500筆充電資訊");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
            mPageup.setText("上一页");
            mPagedown.setText("下一页");
            mTextinfo.setText("※保留最近500笔充电资讯");
        } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
            mPageup.setText("Prev.");
            mPagedown.setText("Next");
            mTextinfo.setText("※Saves  recent  500 count charging info.");
        }
        setOnClickListener(R.id.button_pageup);
        setOnClickListener(R.id.button_pagedown);
        mCarChargerTask = new CarChargerTask(getActivity());
        mCarChargerTask.getList(new OnChargeHeaderListCatch());
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        // Only the two paging ids are handled here; the ID buttons have their own OnClickIDBtn
        // listeners.
        int viewId = v.getId();
        if (viewId == R.id.button_pageup) {
            setPrevPage();
        } else if (viewId == R.id.button_pagedown) {
            setNexgPage();
        }
    }

    private void refreshCharIDList() {
        // Old buttons and their map entries are removed first so a repeated header response does
        // not duplicate buttons.
        mLayoutRoot.removeAllViews();
        mButtons.clear();

        if (mChargeIdList ==null) {
            setNexgPage();
            return;
        }

        if (!mChargeIdList.isEmpty()) {

            Context mContext = getActivity();
            // getActivity returns null once the fragment is detached, and then no buttons are
            // built.
            if (mContext !=null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (String id: mChargeIdList) {
                    View view;
                    // Both button layouts must contain button_id, which is looked up right after
                    // inflation.
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        view = inflater.inflate(R.layout.item_list_5_3_btn_id_panel, null);
                    } else {
                        view = inflater.inflate(R.layout.item_list_5_3_btn_id, null);
                    }
                    mLayoutRoot.addView(view);

                    Button mButton = (Button) view.findViewById(R.id.button_id);
                    mButton.setText(id);
                    mButton.setOnClickListener(new OnClickIDBtn(id));
                    mButtons.put(id, mButton);
                }
            }
        }
    }

    /**
     * Each button gets its own instance holding its ID, so a click selects exactly that ID.
     */
    public class OnClickIDBtn implements View.OnClickListener {
        private String id;
        public OnClickIDBtn(String id) {
            this.id = id;
        }
        @Override
        public void onClick(View v) {
            Log.d("xyz", "ID:" + id);
            setCurSelectID(id);
        }
    }

    /**
     * Highlights only the chosen button, resets to page 1 and queries page 1; the no-argument
     * callback is used because mCurPage is already set here.
     */
    private void setCurSelectID(String id) {
        for (Button btn : mButtons.values()) {
            btn.setSelected(false);
        }

        Button mBtn = mButtons.get(id);
        mBtn.setSelected(true);

        mCurPage = 1;
        mCurID = id;
        mCarChargerTask.statusQuery(1, id, new OnChargeStatusCatch());
    }

    /*
     * ChgID是Get 到得ID
     * Page索引從1開始
     * 資料筆數為500筆
     * 目前設定的頁面以全域變數儲存
     *
     * */

    private void setNexgPage() {
        // mCurPage is not changed here; the callback updates it only when the page has rows. For
        // example, with mCurPage 3 this asks for page 4, and if page 4 is empty the no-record text
        // appears while mCurPage stays 3, so Prev then asks for page 2.
        int nextPage = mCurPage + 1;
        mCarChargerTask.statusQuery(nextPage, mCurID, new OnChargeStatusCatch(nextPage));
    }

    private void setPrevPage() {
        // Page 1 is the lower bound, so no request is made from the first page.
        if (mCurPage <= 1) return;

        int prePage = mCurPage - 1;
        mCarChargerTask.statusQuery(prePage, mCurID, new OnChargeStatusCatch(prePage));
    }

    public class OnChargeStatusCatch extends AjaxCallback<String> {
        /**
         * A value of -1 marks a query that must not change mCurPage.
         */
        private int nextPage = -1;

        public OnChargeStatusCatch(int nextPage) {
            this.nextPage = nextPage;
        }

        public OnChargeStatusCatch() {
        }

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            // A null response or a detached fragment leaves the current list and page unchanged.
            if ((object !=null) && isAdded()) {
                FragmentActivity mActivity = getActivity();
                if (mActivity != null) {
                    List<CarChargerTask.ChargeStatusItem> mList = CarChargerTask.convertToChargeStatusList(object);
                    // An empty page hides the content area, shows the no-record text and removes
                    // the adapter.
                    if (mList.isEmpty()) {
                        mLayoutContent.setVisibility(View.GONE);
                        mTextnocharge.setVisibility(View.VISIBLE);
                        mTextnocharge.setText("無車充紀錄");
                        mListviewStatus.setAdapter(null);

                    } else {
                        mLayoutContent.setVisibility(View.VISIBLE);
                        mTextnocharge.setVisibility(View.GONE);
                        mListAdapter = new ListAdapter(mActivity, mList);
                        mListviewStatus.setAdapter(mListAdapter);

                        // The page counter follows only pages that actually returned rows.
                        if (nextPage >= 0) {
                            mCurPage = nextPage;
                        }
                    }
                }
            }
        }
    }

    public class OnChargeHeaderListCatch extends AjaxCallback<String> {
        @Override
        public void callback(String url, String object, AjaxStatus status) {
            if ((!isAdded()) || (getActivity() == null)) return;

            // Without a response, both the content area and the ID strip are hidden and a
            // no-record message is shown.
            if (object == null) {
                mLayoutContent.setVisibility(View.GONE);
                mScrollview.setVisibility(View.GONE);
                mTextnocharge.setText("無車位紀錄");
                mTextnocharge.setVisibility(View.VISIBLE);
                Log.d("xyz", "xxx:empty");
                return;
            }

            // The buttons must exist before setCurSelectID runs, because it looks the button up in
            // mButtons.
            mChargeIdList = CarChargerTask.convertToChargeIdList(object);
            refreshCharIDList();

            if (!mChargeIdList.isEmpty()) {
                // With arguments, only an ID equal to "msgID" is selected; if none matches, no ID
                // is selected and no status is queried. Without arguments, the first ID is used.
                if (getArguments() != null) {
                    String msgID = getArguments().getString("msgID");
                    for (int i=0; i < mChargeIdList.size(); i++) {
                        if (mChargeIdList.get(i).equals(msgID)) {
                            setCurSelectID(mChargeIdList.get(i));
                            break;
                        }
                    }
                } else {
                    setCurSelectID(mChargeIdList.get(0));
                }

            }
        }
    }

    /*
     * 列表裡的時間區塊，比例尺為10小時
     * */


    protected class ListAdapter extends ArrayAdapter<CarChargerTask.ChargeStatusItem> {
        /**
         * Hours that fill the whole bar; a row splits its width by weights. For example, 2.5
         * charging hours gives the filled part weight 2.5 and the rest 7.5, so a quarter of the
         * bar is filled.
         */
        static final double MAX_HOUR = 10.0;

        private LayoutInflater mInflater;

        public ListAdapter(Context context, List<CarChargerTask.ChargeStatusItem> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarChargerTask.ChargeStatusItem mChargeStatus = getItem(position);

            if (convertView == null) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    convertView = mInflater.inflate(R.layout.item_list_5_3_status_panel, null);
                } else {
                    convertView = mInflater.inflate(R.layout.item_list_5_3_status, null);
                }
            }


            convertView.findViewById(R.id.textview_degree);
            // The unit after the kWh value depends on the language code.
            if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhTW")) {
                Utils.setText(convertView, R.id.textview_degree, "" + mChargeStatus.kwh + "度");
            } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("zhCN")) {
                Utils.setText(convertView, R.id.textview_degree, "" + mChargeStatus.kwh + "度");
            } else if (PerfSettingHelper.instance(getActivity()).loadMultiLang().equals("enUS")) {
                Utils.setText(convertView, R.id.textview_degree, "" + mChargeStatus.kwh + "kWh");
            }
            Utils.setText(convertView, R.id.textview_date, mChargeStatus.getTimeFormate());

            setWeight(convertView, R.id.view_powh, MAX_HOUR - mChargeStatus.chargeTimeHours, false);
            // The filled part is marked selected when the formatted time contains a hyphen.
            setWeight(convertView, R.id.imageview_pow, mChargeStatus.chargeTimeHours, checkcharge(mChargeStatus.getTimeFormate()));

            return convertView;
        }

        /**
         * The selected state is changed only when it differs, and the weight is written back
         * through setLayoutParams so the row is laid out again; the view's parent must be a
         * LinearLayout because of the cast.
         */
        private void setWeight(View parent, int viewId, double w, boolean select) {
            View child = parent.findViewById(viewId);
            if (select != child.isSelected()) {
                child.setSelected(select);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.weight = (float) w;
            child.setLayoutParams(lp);
        }

        /**
         * True when the text contains a hyphen anywhere.
         */
        private boolean checkcharge(String time) {
            return time.indexOf('-') >= 0;
        }

    }
}
