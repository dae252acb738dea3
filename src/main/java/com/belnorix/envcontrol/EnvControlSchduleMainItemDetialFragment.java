/*
 * Shows and edits the scenario schedules for one weekday, which is given as a single bit in
 * WeekdayScenario.dayType, and sends the edits over MQTT. ConfigData stores each schedule as a
 * pair of entries whose seven-character smtwtfs masks split the days into active and greyed, and
 * every row, toggle and removal reads or rewrites both halves at the index that getDayType gives
 * for the day. The day's list is built from ConfigData, sorted, and handed by reference to the
 * list adapter, so the handlers change it in place and then call notifyDataSetChanged and
 * refreshScenarioItem. A broadcast receiver closes the loop: a set reply leads to a list request,
 * and the list reply leads to refresh. Enable toggles only mark schedules as changed and are
 * published when OK calls publishAll, while row and day removals publish at once.
 */
package com.belnorix.envcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.TimeFormateHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTScenarioScheduleList;
import com.belnorix.mqtt.MQTTScenarioScheduleSet;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioInfo;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EnvControlSchduleMainItemDetialFragment extends TabBaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "EnvControlSchduleMainItemDetialFragment";
    private ScenarioListAdapter mScenarioListAdapter;
    private ViewGroup mLayoutSchedul;
    private WeekdayScenario mWeekdayScenario;
    /**
     * Snapshot of ConfigData's schedule map, keyed "<key>:<begtime>:<enable>", taken in
     * onActivityCreated and again in refresh; getView and SetEnable read their pairs from it.
     */
    private Map<String, ScenarioSchedule> map;
    private ListView mListviewAllenv;
    /**
     * Text colours for days and rows. They are read from resources in onActivityCreated before the
     * adapter is built, so getView can use them.
     */
    private int enableColor,disableEnableColor;
    private static ScenarioSchedule mOldScenarioSchedule;


    /**
     * Action strings are Class.toString() values, so they match only the names that
     * registerReceiver adds. A set reply does not redraw anything itself: it asks for the full
     * list again, and the list reply then arrives here as the second action and rebuilds the page.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if(MQTTScenarioScheduleSet.class.toString().equals(intent.getAction())){
                MQTTScenarioScheduleList.publish();
            }
            if(MQTTScenarioScheduleList.class.toString().equals(intent.getAction()) ){
                refresh();
            }

        }
    };

    /**
     * Rebuilds the day's rows from ConfigData once a list reply has replaced its data. Unlike the
     * first load in onActivityCreated, which clears everything when one pair is broken, this drops
     * only the broken rows and keeps the rest.
     */
    private void refresh(){
        initWeekdayScenarios();
        map = ConfigData.instance().getmScenarioSchedules();
        // Rows are ordered by begin time and then by cno (see ScenarioScheduleComparator), before
        // the pair check removes any of them.
        Collections.sort(mWeekdayScenario.schedules,new ScenarioScheduleComparator());
        List<ScenarioSchedule> incomplete = new ArrayList<>();
        for (ScenarioSchedule schedule : mWeekdayScenario.schedules){
            List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(schedule);
            // Each schedule is stored as two map entries keyed "<key>:<begtime>:<enable>". The
            // first key with enable 1 holds the days shown active, and the second with enable 0
            // holds the days shown greyed. If either half is missing, that row is left out until
            // a later list reply completes the pair.
            ScenarioSchedule schedule1 = map.get(keyList.get(0) + ":" + schedule.begtime + ":" + 1 );
            ScenarioSchedule schedule2 = map.get(keyList.get(1) + ":" + schedule.begtime + ":" + 0 );
            if(schedule1 == null || schedule2 == null){
                incomplete.add(schedule);
            }
        }
        // Removal happens after the loop because removing from the list while the for-each walks
        // it would break the iteration.
        mWeekdayScenario.schedules.removeAll(incomplete);
        mScenarioListAdapter.notifyDataSetChanged();
        refreshScenarioItem();
    }



    private boolean isfix = true;
    private String entry = "";
    /**
     * Refills the day's list in place, because the adapter holds this same list object.
     * Integer.parseInt(smtwtfs, 2) turns the mask into bits with the leftmost character as 0x40.
     * For example, "0100010" is 34 (0x22), and ANDed with dayType 0x20 it is non-zero, so the
     * schedule belongs to this day. Only the first schedule per scno is kept, so both halves of a
     * pair that share an scno give a single row.
     */
    public void initWeekdayScenarios(){
        mWeekdayScenario.schedules.clear();
        List<ScenarioSchedule> detailList = ConfigData.instance().getScenarioScheduleList();
        Log.d("xyz","detail_list:"+detailList.size());
            for(ScenarioSchedule ss : detailList){
                if((Integer.parseInt(ss.smtwtfs,2) & mWeekdayScenario.dayType) != 0 ){
                    boolean canAdd = true;
                    for(ScenarioSchedule tmp : mWeekdayScenario.schedules){
                        if(tmp.scno.equals(ss.scno)){
                            canAdd = false;
                            break;
                        }
                    }
                    if(canAdd)
                        mWeekdayScenario.schedules.add(ss);

                }
            }
    }
    /**
     * Factory that sets the WeekdayScenario before the fragment is attached. onActivityCreated,
     * the adapter and every handler read mWeekdayScenario, so a fragment made without this call
     * would have none.
     */
    public static EnvControlSchduleMainItemDetialFragment create(WeekdayScenario weekdayScenario) {
        EnvControlSchduleMainItemDetialFragment fragment = new EnvControlSchduleMainItemDetialFragment();
        Log.d("EnvControlSchduleMainItemDetialFragment","weekday:"+weekdayScenario.schedules.size());
        fragment.setWeekdayScenario(weekdayScenario);
        return fragment;
    }


    /**
     * Returns the seven-character mask src with the character at position (0 to 6) replaced by ch.
     * Example: replaceString("0110000", 2, "0") gives "01" + "0" + "0000" = "0100000". It reads
     * exactly the first seven characters, so src must have at least seven, and position -1 from
     * getDayType's default case makes substring throw.
     */
    public String replaceString(String src,int position,String ch){
        if(position == 0 || position == 6){
            if(position == 0)
                return ch + src.substring(1,7);
            else
                return src.substring(0,6) + ch;
        }

        return src.substring(0,position) + ch + src.substring(position+1,7);

    }
    //重载onCreateView方法
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tablet flag from PerfSettingHelper selects the panel layout. The adapter makes the
        // same choice for each row.
        if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_3_3_1_schedule_item_detial_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_3_3_1_schedule_item_detial, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When ConfigData has no instance, the app is started again from MainActivity after
        // ConfigData.init and a one-second pause. The code below still runs afterwards, and any
        // exception it throws is only logged by the surrounding catch.
        if (ConfigData.instance() == null) {
            Log.d("xyz","start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        try {
        setOnClickListener(R.id.button_add);
        setOnClickListener(R.id.button_ok);
        // Clears the isChanged flags on the schedules passed in through create, so that publishAll
        // sends only the toggles made on this visit.
        restoreChangeState();

        mLayoutSchedul = (ViewGroup) getView().findViewById(R.id.layout_schedul);
        initWeekdayScenarios();
        // This first header drawing happens before layout, so mLayoutSchedul.getWidth() is still 0
        // here; the pre-draw listener below draws it again at its real width.
        refreshScenarioItem();
        Log.d(TAG,"detail666");
            enableColor = requireActivity().getResources().getColor(R.color.orange);
            disableEnableColor = requireActivity().getResources().getColor(R.color.gray);
            map = ConfigData.instance().getmScenarioSchedules();
            Collections.sort(mWeekdayScenario.schedules,new ScenarioScheduleComparator());
        // On first load, a single schedule that lacks either half of its pair empties the whole
        // list and requests a fresh one. The adapter then starts empty, and the list reply fills
        // it through refresh.
        for (ScenarioSchedule schedule : mWeekdayScenario.schedules){
            List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(schedule);
            ScenarioSchedule schedule1 = map.get(keyList.get(0) + ":" + schedule.begtime + ":" + 1 );
            ScenarioSchedule schedule2 = map.get(keyList.get(1) + ":" + schedule.begtime + ":" + 0 );
            if(schedule1 == null || schedule2 == null){
                mWeekdayScenario.schedules.clear();
                MQTTScenarioScheduleList.publish();
                break ;
            }
        }


        // The adapter is given mWeekdayScenario.schedules itself rather than a copy.
        // initWeekdayScenarios, refresh and RemoveSchedule change that list and then notify the
        // adapter.
        mScenarioListAdapter = new ScenarioListAdapter(getActivity(), mWeekdayScenario.schedules, mWeekdayScenario);
        mListviewAllenv = (ListView) getView().findViewById(R.id.listview_allenv);
        mListviewAllenv.setAdapter(mScenarioListAdapter);
        mListviewAllenv.setOnItemClickListener(this);
            Log.d(TAG,"detail888");
        registerReceiver();
        // asked once the receiver listens: the answer replaces ConfigData's schedules, and refresh takes them up
        MQTTScenarioScheduleList.publish();
        mLayoutSchedul.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the header is redrawn exactly
                // once, when the view has a width for the 0.64 scale factor.
                mLayoutSchedul.getViewTreeObserver().removeOnPreDrawListener(this);
                refreshScenarioItem();
                return true;
            }
        });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Listens for both MQTT reply actions that the receiver tells apart. It has to be registered
     * before the list request in onActivityCreated, or that request's reply could be missed.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MQTTScenarioScheduleSet.class.toString());
        filter.addAction(MQTTScenarioScheduleList.class.toString());
        Utils.registerIntentToReceiver(mReceiver, requireActivity(), filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered with that context,
                // and requireActivity throws once the fragment is detached. Both cases are only
                // logged.
                requireActivity().unregisterReceiver( mReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private static List<ScenarioSchedule> old_list;
    /**
     * Removes from the day's list each schedule whose active and greyed entries both have "0" at
     * this day's index, meaning the day is no longer in either half. Here the pair is looked up as
     * "<cno>:<begtime>:<enable>", not through getScnoKeyListBySchedule.
     */
    public void filterScenario(){
        List<ScenarioSchedule> list = new ArrayList<>();
        Map<String,ScenarioSchedule> schedule_map = ConfigData.instance().getmScenarioSchedules();
        ScenarioSchedule schedule1 ;
        ScenarioSchedule schedule2 ;
        for (ScenarioSchedule s : mWeekdayScenario.schedules){
            int index = getDayType(mWeekdayScenario.dayType);
            Log.d(TAG,""+s.cno+":"+s.begtime+":"+1);
            schedule1 = schedule_map.get(s.cno+":"+s.begtime+":"+1);


            Log.d(TAG,"filter2");

            schedule2 = schedule_map.get(s.cno+":"+s.begtime+":"+0);
            if(schedule1.smtwtfs.substring(index, index + 1).equals("0") &&
                    schedule2.smtwtfs.substring(index, index+1).equals("0")){
                list.add(s);
            }

        }
            if(!list.isEmpty())
                mWeekdayScenario.schedules.removeAll(list);
    }

    /**
     * Checks every schedule in ConfigData, across all days, for a partner with the same cno and
     * begtime. A schedule whose cno+begtime string appears a number of times other than two, such
     * as a lone entry or three entries with cno "5" and begtime "0800", is published for removal
     * and dropped from ConfigData under "<cno>:<begtime>:<enable>".
     */
    public void filterScenariosforloss(){
        List<ScenarioSchedule> allschedule = ConfigData.instance().getScenarioScheduleList();
        for (ScenarioSchedule s : allschedule) {
            String key = s.cno+s.begtime;
            int len = 0;
            for (ScenarioSchedule s2 : allschedule){
                if(key.equals(s2.cno+s2.begtime))
                    len++ ;
            }
            if(len != 2){
                MQTTScenarioScheduleSet.publishRemove(s);
                ConfigData.instance().removeScenarioSchedule(s.cno+":"+s.begtime+":"+s.enable);
            }

        }
    }

    /**
     * Adds schedules from the ConfigData map to the day's list, but only when the list size
     * differs from half the map size, since each schedule takes two map entries. For example, a
     * map of 6 entries means 3 pairs, so a list of 2 starts the scan. The scan adds each entry
     * with "1" at this day's index that the list does not already hold with the same cno, begtime
     * and smtwtfs.
     */
    public void addScenario(){
        Map<String,ScenarioSchedule> schedule_map = ConfigData.instance().getmScenarioSchedules();
        int len = schedule_map.size();
        Object[] arr_key = schedule_map.keySet().toArray();

            int index = getDayType(mWeekdayScenario.dayType);
            Log.d(TAG,"isfix:"+isfix);

                if (mWeekdayScenario.schedules.size() != len/2) {
                    Log.d(TAG, "size:" + len);
                    for (int i = 0; i < len; i++) {
                        ScenarioSchedule desSchedule = schedule_map.get(arr_key[i].toString());
                        if (desSchedule.smtwtfs.substring(index, index + 1).equals("1")) {
                            Log.d(TAG, "src:" + desSchedule.smtwtfs + ":" + desSchedule.cno + ":" + desSchedule.begtime);
                            boolean is = false;
                            for (ScenarioSchedule scheduleInfo : mWeekdayScenario.schedules) {
                                Log.d(TAG, "des:" + scheduleInfo.smtwtfs + ":" + scheduleInfo.cno + ":" + scheduleInfo.begtime);
                                if (scheduleInfo.cno.equals(desSchedule.cno) && scheduleInfo.begtime.equals(desSchedule.begtime) &&
                                        scheduleInfo.smtwtfs.equals(desSchedule.smtwtfs)) {
                                    is = true;
                                    break;
                                }
                            }
                            if (!is)
                                mWeekdayScenario.schedules.add(desSchedule);
                        }
                    }
                }




    }

    /**
     * Tapping a row does nothing; each action is bound to a child view of the row in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * OK publishes before it navigates back, so the toggles collected by SetEnable are sent before
     * this page is left.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.button_add) {
            openItemAdd();
        } else if (id == R.id.button_ok) {
            publishAll();
            onBackPress();
        }
    }

    public void setWeekdayScenario(WeekdayScenario weekdayScenario) {
        mWeekdayScenario = weekdayScenario;
    }

    @Override
    public boolean onBackPress() {
        // Switches to the previous page and returns true to report that the back press was
        // handled.
        setCurrentPageToBackFragment();
        return true;
    }

    /**
     * Opens the setup page for a new schedule, with a mask that has "1" only at this day's index.
     * For example, dayType 0x10 gives index 2 and the mask "0010000". The "entry" argument passes
     * this fragment's name to the setup page.
     */
    public void openItemAdd() {

        int weekDay = getDayType(mWeekdayScenario.dayType);
        StringBuffer weekday = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            if (weekDay == i) {
                weekday.append("1");
            } else {
                weekday.append("0");
            }
        }
        try {
            TabBaseFragment setFragment =
                    EnvControlSchduleSetupMainFragment.create(weekday.toString(), mWeekdayScenario);

            Bundle bdl = new Bundle();
            bdl.putString("entry", "EnvControlSchduleMainItemDetialFragment");
            setFragment.setArguments(bdl);
            setCurrentPage(setFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through every schedule in ConfigData, not only this day's, and publishes each one that
     * SetEnable marked. It clears the flag so that a second OK does not send it again.
     */
    protected void publishAll() {
        List<ScenarioSchedule> scenarioScheduleList = ConfigData.instance().getScenarioScheduleList();
        for (ScenarioSchedule scheduleInfo : scenarioScheduleList) {
            if (scheduleInfo.isChanged) {
                MQTTScenarioScheduleSet.publish(scheduleInfo);
                scheduleInfo.isChanged = false;
            }
        }
    }

    /**
     * Only the schedules in the current day list are reset. Flags on other schedules stay set and
     * would still be sent by publishAll.
     */
    protected void restoreChangeState() {
        for (ScenarioSchedule scheduleInfo : mWeekdayScenario.schedules) {
            if (scheduleInfo.isChanged) {
                scheduleInfo.isChanged = false;
            }
        }
    }

    /**
     * Builds the day header again from nothing each time, so repeated calls do not stack views.
     * Its width is 64% of the container. Tapping the header goes back, and its remove icon clears
     * the whole day through RemoveWeekDay.
     */
    protected void refreshScenarioItem() {

        mLayoutSchedul.removeAllViews();

        View view = EnvControlWeekdayScenarioItemHelper.getViewBack(mWeekdayScenario, getActivity(), 0.64f * mLayoutSchedul.getWidth());
        view.setOnClickListener(new ClickBack());

        mLayoutSchedul.addView(view);
        view.findViewById(R.id.imageview_remove).setOnClickListener(new RemoveWeekDay(mWeekdayScenario));
    }

    public class ClickBack implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPress();
        }
    }

    /**
     * Maps a single dayType bit to an index in the smtwtfs string: 0x40 gives 0, and each lower
     * bit gives the next index, down to 0x01 giving 6. This matches the bit order that parseInt
     * gives in initWeekdayScenarios. Any other value, including combined bits, gives -1.
     */
    public int getDayType(int weekDay) {
        int day = 0;
        switch (weekDay) {
            case 0x01:
                day = 6;
                break;
            case 0x02:
                day = 5;
                break;
            case 0x04:
                day = 4;
                break;
            case 0x08:
                day = 3;
                break;
            case 0x10:
                day = 2;
                break;
            case 0x20:
                day = 1;
                break;
            case 0x40:
                day = 0;
                break;
            default:
                day = -1;
                break;
        }
        return day;
    }

    /**
     * Row adapter over the day's list. Each row is drawn from the schedule's active and greyed
     * pair in the fragment's map, not from the list item alone.
     */
    protected class ScenarioListAdapter extends ArrayAdapter<ScenarioSchedule> {
        private LayoutInflater mInflater;

        private WeekdayScenario mWeekdayScenario;

        public ScenarioListAdapter(Context context, List<ScenarioSchedule> list,
                                   WeekdayScenario weekdayScenario) {
            super(context, 0, list);
            mWeekdayScenario = weekdayScenario;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * One list reused for every row. It is cleared before each row fills it, so it holds only
         * the row being drawn.
         */
        private List<TextView> weekdayList = new ArrayList<>();

        //重载getView绘制每一列
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                ScenarioSchedule scheduleInfo = getItem(position);
                List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(scheduleInfo);
                ScenarioSchedule schedule1 = map.get(keyList.get(0) + ":" + scheduleInfo.begtime + ":" + 1 );
                ScenarioSchedule schedule2 = map.get(keyList.get(1) + ":" + scheduleInfo.begtime + ":" + 0 );
                if(!PerfSettingHelper.instance(getActivity()).loadTablet()){
                    view = mInflater.inflate(R.layout.item_list_3_3_1_item_detial_env, null);
                }else{
                    view = mInflater.inflate(R.layout.item_list_3_3_1_item_detial_env_panel, null);
                }
                try {
                     // Row parts are sized from fixed fractions of the screen: height 12%, remove
                     // icon 11%, middle 50% and right 12.5% of the width. If any of these views is
                     // missing from the layout, the unfilled row is returned.
                     int btnHeight = (int)(dm.heightPixels*0.12);
                     int Width = (int)(dm.widthPixels*0.11);
                     int midWidth = (int)(dm.widthPixels*0.50);
                    int rightWidth = (int)(dm.widthPixels*0.125);
                     LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Width,btnHeight);
                    ImageView btn_1 = (ImageView)view.findViewById(R.id.imageview_remove);
                    btn_1.setLayoutParams(lp);
                    LinearLayout btn_5 = (LinearLayout)view.findViewById(R.id.layout_mid);
                    btn_5.setLayoutParams(new LinearLayout.LayoutParams(midWidth,btnHeight));
                    LinearLayout btn_6 = (LinearLayout)view.findViewById(R.id.layout_right);
                    btn_6.setLayoutParams(new LinearLayout.LayoutParams(rightWidth,btnHeight));



                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return view;
                }
                // When the exact pair is not in the map, a list request is sent, and each half
                // falls back to the first map key that starts with its key prefix, whatever its
                // begtime and enable are. If a half is still missing, a blank placeholder row is
                // shown until refresh redraws the list.
                if(schedule1 == null || schedule2 == null){
                    MQTTScenarioScheduleList.publish();
                    if(schedule1 == null){
                        String key ="";
                        for (Object i : map.keySet().toArray()){
                            if(i.toString().startsWith(keyList.get(0))){
                                key = i.toString();
                                break;
                            }
                        }
                        if(!TextUtils.isEmpty(key)){
                            schedule1 = map.get(key);
                        }
                    }
                    if(schedule2 == null){
                        String key ="";
                        for (Object i : map.keySet().toArray()){
                            if(i.toString().startsWith(keyList.get(1))){
                                key = i.toString();
                                break;
                            }
                        }
                        if(!TextUtils.isEmpty(key)){
                            schedule2 = map.get(key);
                        }
                    }

                    if(schedule1 == null || schedule2 == null){
                        MQTTScenarioScheduleList.publish();
                        view = mInflater.inflate(R.layout.item_empty_view,null);
                        return view;
                    }

                }
                ScenarioInfo scenarioInfo = null;
                if (!TextUtils.isEmpty(scheduleInfo.cno)) {
                    scenarioInfo = ConfigData.instance().getScenarioInfo(scheduleInfo.cno);
                }

                int day = getDayType(mWeekdayScenario.dayType);
                // The active half's character at this day's index decides the checkbox, the image
                // selection and the row colours.
                String isEnable = schedule1.smtwtfs.substring(day, day + 1);
                view.findViewById(R.id.imageview_checkbox).setSelected(isEnable.equals("1"));

                Utils.setOnClickListener(view, R.id.layout_mid, new SetEnable(scheduleInfo));
                Utils.setOnClickListener(view, R.id.imageview_remove, new RemoveSchedule(scheduleInfo, mWeekdayScenario));
                Utils.setOnClickListener(view, R.id.imageview_detail, new ClickSchedule(scheduleInfo, mWeekdayScenario));
                Utils.setText(view, R.id.textview_time, TimeFormateHelper.instance().getTimeText(scheduleInfo.begtime));
                if(scenarioInfo != null && scenarioInfo.description!= null){
                    Utils.setText(view, R.id.textview_scenario, scenarioInfo.description);
                }else{
                    Utils.setText(view, R.id.textview_scenario, "");
                }

                // The labels are added Sunday first, so mask index 0 is drawn on Sunday. A day
                // shows orange when the active mask has "1" there, grey when only the greyed mask
                // has "1", and is hidden otherwise. Example: active "0100000" and greyed "0000010"
                // give an orange Monday, a grey Friday, and no other labels.
                weekdayList.clear();
                TextView mon =  view.findViewById(R.id.textwiew_mon);
                TextView tue =  view.findViewById(R.id.textwiew_tue);
                TextView wed =  view.findViewById(R.id.textwiew_wed);
                TextView thu =  view.findViewById(R.id.textwiew_thu);
                TextView fri =  view.findViewById(R.id.textwiew_fri);
                TextView sat =  view.findViewById(R.id.textwiew_sat);
                TextView sun =  view.findViewById(R.id.textwiew_sun);
                weekdayList.add(sun);
                weekdayList.add(mon);
                weekdayList.add(tue);
                weekdayList.add(wed);
                weekdayList.add(thu);
                weekdayList.add(fri);
                weekdayList.add(sat);
                for(int i = 0; i < weekdayList.size(); i++){
                    String show = schedule1.smtwtfs.substring(i,i + 1);
                    String hide = schedule2.smtwtfs.substring(i,i + 1);
                    if(show.equals("1")){
                        weekdayList.get(i).setTextColor(enableColor);
                    }else if(hide.equals("1")){
                        weekdayList.get(i).setTextColor(disableEnableColor);
                    }else{
                        weekdayList.get(i).setVisibility(View.GONE);
                    }
                }

                    View scenarioImage;
                    if (scenarioInfo != null) {
                        scenarioImage = Utils.setImage(view, R.id.imageview_scenario, scenarioInfo.rid);
                    } else {
                        scenarioImage = Utils.setImage(requireActivity(), view, R.id.imageview_scenario, null);
                    }

                scenarioImage.setSelected(isEnable.equals("1"));

                if (isEnable.equals("1")) {
                    Utils.setTextColor(view, R.id.textview_time, enableColor);
                    Utils.setTextColor(view, R.id.textview_scenario, enableColor);
                } else {
                    Utils.setTextColor(view, R.id.textview_time, disableEnableColor);
                    Utils.setTextColor(view, R.id.textview_scenario, disableEnableColor);
                }

                return view;

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return view;
        }

    }

    /**
     * Orders rows by begtime and then by cno, using String comparison on both. For example, two
     * rows at "0800" with cno "A" and "B" sort A first.
     */
    public class ScenarioScheduleComparator implements Comparator<ScenarioSchedule> {
        @Override
        public int compare(ScenarioSchedule o1, ScenarioSchedule o2) {
            if(o1.begtime.compareTo(o2.begtime) == 0){
                return o1.cno.compareTo(o2.cno);
            }
            return o1.begtime.compareTo(o2.begtime);
        }

    }
    /**
     * Removes one schedule from this day only. The day's bit is cleared in both halves, which
     * changes the shared ConfigData objects. If any day is still set in either mask, both halves
     * are republished; otherwise both are published for removal along with their old masks.
     * Example at index 1: active "0100000" and greyed "0000000" both become all zeros, so removal
     * is sent with "0100000" and "0000000".
     */
    protected class RemoveSchedule implements View.OnClickListener {
        private ScenarioSchedule schedule;
        private WeekdayScenario weekday;

        public RemoveSchedule(ScenarioSchedule schedule, WeekdayScenario weekday) {
            this.schedule = schedule;
            this.weekday = weekday;
        }

        @Override
        public void onClick(View view) {
            int index = getDayType(weekday.dayType);
            Map<String, ScenarioSchedule> map = ConfigData.instance().getmScenarioSchedules();
            List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(schedule);
            ScenarioSchedule schedule1 = map.get(keyList.get(0) + ":" + schedule.begtime + ":" + 1);
            ScenarioSchedule schedule2 = map.get(keyList.get(1) + ":" + schedule.begtime + ":" + 0);
            String old1 = schedule1.smtwtfs;
            String old2 = schedule2.smtwtfs;
            schedule1.smtwtfs = replaceString(schedule1.smtwtfs, index, "0");
            schedule2.smtwtfs = replaceString(schedule2.smtwtfs, index, "0");
            boolean exist = false;
            for (int n = 0; n < schedule1.smtwtfs.length(); n++) {
                if (schedule1.smtwtfs.substring(n, n + 1).equals("1") || schedule2.smtwtfs.substring(n, n + 1).equals("1")) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                MQTTScenarioScheduleSet.publish(schedule1);
                MQTTScenarioScheduleSet.publish(schedule2);
            } else {
                MQTTScenarioScheduleSet.publishRemove(schedule1, old1);
                MQTTScenarioScheduleSet.publishRemove(schedule2, old2);
            }

            // The row is also removed from the local list straight away, without waiting for the
            // broadcast that follows.
            mWeekdayScenario.schedules.remove(schedule);
            mScenarioListAdapter.notifyDataSetChanged();
            refreshScenarioItem();
        }

    }

    protected class ClickSchedule implements View.OnClickListener {
        private ScenarioSchedule schedule;
        private WeekdayScenario weekday;

        public ClickSchedule(ScenarioSchedule schedule, WeekdayScenario weekday) {
            this.schedule = schedule;
            this.weekday = weekday;
        }

        /**
         * Fills the setup page's shared static keyList with "<key>:<begtime>" for each key of the
         * pair before creating the page. If the clicked schedule is the greyed half (enable 0),
         * the active half, found as keyList[0] + ":1", is passed instead, so the editor always
         * starts from the active half.
         */
        @Override
        public void onClick(View view) {
            EnvControlSchduleSetupMainFragment.keyList.clear();
            List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(schedule);
            for(String s : keyList){
                EnvControlSchduleSetupMainFragment.keyList.add(s+":"+schedule.begtime);
            }
            if(schedule.enable == 0){
                schedule = ConfigData.instance().getmScenarioSchedules().get(EnvControlSchduleSetupMainFragment.keyList.get(0)+":"+"1");
            }
            TabBaseFragment setFragment = EnvControlSchduleSetupMainFragment.create(schedule, weekday);

            Bundle bdl = new Bundle();
            bdl.putBoolean("isAmend", true);
            bdl.putString("entry", "EnvControlSchduleMainItemDetialFragment");
            bdl.putString("begtime", schedule.begtime);
            bdl.putString("cno", schedule.cno);
            bdl.putString("smtwtfs", schedule.smtwtfs);
            setFragment.setArguments(bdl);
            setCurrentPage(setFragment);
        }

    }

    protected class SetEnable implements View.OnClickListener {
        private ScenarioSchedule schedule;

        public SetEnable(ScenarioSchedule schedule) {
            this.schedule = schedule;
        }

        /**
         * Moves this day's bit between the two halves. Example at index 1: active "0100000" and
         * greyed "0000000" become "0000000" and "0100000", and the opposite happens when the day
         * is inactive. Nothing is published here: both halves are only marked changed, and
         * publishAll sends them when OK is pressed.
         */
        @Override
        public void onClick(View view) {
            List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(schedule);
            ScenarioSchedule schedule1 = map.get(keyList.get(0) + ":" + schedule.begtime + ":" + 1 );
            ScenarioSchedule schedule2 = map.get(keyList.get(1) + ":" + schedule.begtime + ":" + 0 );
            int day = getDayType(mWeekdayScenario.dayType);
            boolean isExist = schedule1.smtwtfs.substring(day, day + 1).equals("1");
            if (isExist) {
                schedule1.smtwtfs = replaceString(schedule1.smtwtfs,day,"0");
                schedule2.smtwtfs = replaceString(schedule2.smtwtfs,day,"1");
            } else {
                schedule1.smtwtfs = replaceString(schedule1.smtwtfs,day,"1");
                schedule2.smtwtfs = replaceString(schedule2.smtwtfs,day,"0");

            }

            refreshScenarioItem();
            schedule1.isChanged = true;
            schedule2.isChanged = true;
            mScenarioListAdapter.notifyDataSetChanged();
        }
    }
    protected class RemoveWeekDay implements View.OnClickListener{
        private WeekdayScenario weekday;

        public RemoveWeekDay(WeekdayScenario weekday) {
            this.weekday = weekday;
        }

        /**
         * Clears this day from every schedule in ConfigData that has the day's bit set. Each pair
         * is republished or removed by the same rule as RemoveSchedule, and then the page goes
         * back. This day's list and the adapter are not updated first.
         */
        @Override
        public void onClick(View view) {
            int day = getDayType(weekday.dayType);
            List<ScenarioSchedule> allSchedule = ConfigData.instance().getScenarioScheduleList();
            Map<String, ScenarioSchedule> ini_map = ConfigData.instance().getmScenarioSchedules();
            for(ScenarioSchedule s : allSchedule){
                if (s.smtwtfs.substring(day, day + 1).equals("1")) {
                    List<String> keyList = TabBaseFragment.getScnoKeyListBySchedule(s);
                    ScenarioSchedule schedule1 = ini_map.get(keyList.get(0) + ":" + s.begtime + ":" + 1);
                    ScenarioSchedule schedule2 = ini_map.get(keyList.get(1) + ":" + s.begtime + ":" + 0);
                    String old1 = schedule1.smtwtfs;
                    String old2 = schedule2.smtwtfs;
                    schedule1.smtwtfs = replaceString(schedule1.smtwtfs, day, "0");
                    schedule2.smtwtfs = replaceString(schedule2.smtwtfs, day, "0");
                    boolean exist = false;
                    for (int n = 0; n < schedule1.smtwtfs.length(); n++) {
                        if (schedule1.smtwtfs.substring(n, n + 1).equals("1") || schedule2.smtwtfs.substring(n, n + 1).equals("1")) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        MQTTScenarioScheduleSet.publish(schedule1);
                        MQTTScenarioScheduleSet.publish(schedule2);
                    } else {
                        MQTTScenarioScheduleSet.publishRemove(schedule1, old1);
                        MQTTScenarioScheduleSet.publishRemove(schedule2, old2);
                    }
                }
            }
            onBackPress();
        }
    }

}
