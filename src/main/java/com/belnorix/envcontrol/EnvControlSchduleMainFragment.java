/*
 * Shows seven weekday rows and a grid of scenarios, and keeps the rows in step with the schedules
 * held in ConfigData. initWeekdayScenarios puts each ScenarioSchedule into every row whose bit is
 * set in its binary smtwtfs string, and refresh reruns it and redraws the list. A receiver is
 * registered after the views are built and unregistered in onDestroy. It calls refresh when
 * schedule-list or schedule-set broadcasts arrive. Tapping a row opens its detail screen. A row's
 * remove icon clears that day from paired schedules and publishes the change.
 */
package com.belnorix.envcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTScenarioScheduleList;
import com.belnorix.mqtt.MQTTScenarioScheduleSet;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioInfo;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

import java.util.List;
import java.util.Map;

public class EnvControlSchduleMainFragment extends TabBaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "EnvControlSchduleMainFragment";
    private GridView mGridviewScenario;
    private ListView mListviewAllenv;
    private WeekdayListAdapter mListAdapter;
    /**
     * Actions are matched against the toString of the two MQTT classes, the same strings
     * registerReceiver adds to its filter. After a set, it also publishes a new list request,
     * whose answer comes back as a list broadcast and refreshes the rows again.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            if (ACTION.equals(MQTTScenarioScheduleSet.class.toString())) {
                MQTTScenarioScheduleList.publish();
                refresh();
            }
            if (ACTION.equals(MQTTScenarioScheduleList.class.toString())) {
                refresh();
            }
        }
    };
    /**
     * One row per bit, in list order from 0x20 down to 0x01 and then 0x40. getDayType maps each
     * bit to one position of smtwtfs.
     */
    private WeekdayScenario[] weekdayScenarios = {

            new WeekdayScenario(0x20),
            new WeekdayScenario(0x10),
            new WeekdayScenario(0x08),
            new WeekdayScenario(0x04),
            new WeekdayScenario(0x02),
            new WeekdayScenario(0x01),
            new WeekdayScenario(0x40)
    };
    TabBaseFragment mainFragment;

    // Replaces the character at idx of a 7-character weekday string.
    public String replaceString(String orig, int idx, String newstring) {

        // orig must have at least 7 characters because every branch slices up to index 7, and idx
        // must be 0 to 6. Example: replaceString("0110000", 2, "0") keeps "01", inserts "0" and
        // appends "0000", giving "0100000".
        if (idx == 0 || idx == 6) {
            if (idx == 0)
                return newstring + orig.substring(idx + 1, 7);
            else
                return orig.substring(0, idx) + newstring;
        } else {
            return orig.substring(0, idx) + newstring + orig.substring(idx + 1, 7);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain the button, list and grid ids that onActivityCreated looks up.
        if (PerfSettingHelper.instance(getActivity()).loadTablet())
            return inflater.inflate(R.layout.fragment_3_3_1_schedule_main_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_3_3_1_schedule_main, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Kept so setCurrentPage can be given this fragment as its second argument when a child
        // screen opens.
        mainFragment = this;
        super.onActivityCreated(savedInstanceState);

        // Without ConfigData it initialises it, sleeps one second on the main thread, then
        // finishes this activity and starts MainActivity. Execution still continues into the block
        // below.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            (this.requireActivity()).finish();
            this.requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        // An exception anywhere here is logged, and the remaining steps are skipped, including
        // registering the receiver and requesting the list.
        try {
            setOnClickListener(R.id.button_add);

            mListviewAllenv = (ListView) getView().findViewById(R.id.listview_allenv);
            mListviewAllenv.setOnItemClickListener(this);
            Log.d(TAG, "main1111");
            // Rows are filled before the adapter is built, because the adapter is backed by this
            // same weekdayScenarios array.
            initWeekdayScenarios();
            mListAdapter = new WeekdayListAdapter(getActivity(), weekdayScenarios);
            mListviewAllenv.setAdapter(mListAdapter);

            mGridviewScenario = (GridView) getView().findViewById(R.id.gridview_scenario);

            List<ScenarioInfo> infos = ConfigData.instance().getScenarioList();
            mGridviewScenario.setAdapter(new ScenarioListAdapter(getActivity(), infos));
            registerReceiver();
            // asked once the receiver listens: the answer refreshes the rows
            MQTTScenarioScheduleList.publish();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                openItemAdd();
                break;
        }
    }


    public void openItemAdd() {
        TabBaseFragment fragment = EnvControlSchduleSetupMainFragment.create("", null);
        Bundle bundle = new Bundle();
        bundle.putString("entry", "EnvControlSchduleMainFragment");
        fragment.setArguments(bundle);
        setCurrentPage(fragment, mainFragment);
    }

    /**
     * Schedules are expected in pairs that share cno and begtime. Each entry counts every entry
     * with its key, itself included, so a lone entry counts 1. Any count other than 2 removes the
     * entry over MQTT and from ConfigData, using the key cno:begtime:enable.
     */
    public void filterScenariosforloss() {

        List<ScenarioSchedule> recvSchList = ConfigData.instance().getScenarioScheduleList();
        for (ScenarioSchedule scchf : recvSchList) {
            String key_1 = scchf.cno + scchf.begtime;
            int keycout = 0;
            for (ScenarioSchedule sch : recvSchList) {

                String key_2 = sch.cno + sch.begtime;
                if (key_1.equals(key_2)) {
                    keycout += 1;
                }
            }
            if (keycout != 2) {
                MQTTScenarioScheduleSet.publishRemove(scchf);
                String key3 = scchf.cno + ":" + scchf.begtime + ":" + scchf.enable;
                ConfigData.instance().removeScenarioSchedule(key3);
            }
        }
    }

    /**
     * Rebuilds every row from scratch. Each row is cleared, then receives every schedule whose
     * smtwtfs, read as a base-2 number, shares its bit. Example: "0000011" parses to 3 and lands
     * in both the 0x02 and the 0x01 rows. A smtwtfs that is not a binary string makes parseInt
     * throw NumberFormatException.
     */
    public void initWeekdayScenarios() {
        for (int j = 0; j < weekdayScenarios.length; j++) {
            WeekdayScenario tasn = weekdayScenarios[j];
            tasn.schedules.clear();
            List<ScenarioSchedule> schList = ConfigData.instance().getScenarioScheduleList();
            Log.d(TAG, "schList:" + String.valueOf(schList.size()));
            for (ScenarioSchedule sch : schList) {

                Log.d(TAG, "Mainsrc:" + sch.smtwtfs + "#" + sch.cno + "#" + sch.begtime);
                int type = 0;
                type = type | Integer.parseInt(sch.smtwtfs, 2);
                if ((type & tasn.dayType) != 0) {
                    tasn.schedules.add(sch);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's WeekdayScenario goes to the detail screen, and entry names this
        // fragment as the caller.
        TabBaseFragment fragment = EnvControlSchduleMainItemDetialFragment.create(mListAdapter.getItem(position));
        Bundle bundle = new Bundle();
        bundle.putString("entry", "EnvControlSchduleMainFragment");
        fragment.setArguments(bundle);
        setCurrentPage(fragment, mainFragment);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MQTTScenarioScheduleSet.class.toString());
        intentFilter.addAction(MQTTScenarioScheduleList.class.toString());
        Utils.registerIntentToReceiver(mReceiver, this.requireActivity(), intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // setup failed early. requireActivity throws if the fragment is detached. In both
            // cases the error is only logged.
            if (null != mReceiver) {
                this.requireActivity().unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Rows are refilled in place inside the adapter's own array, so a notify is enough to redraw
     * them.
     */
    private void refresh() {
        initWeekdayScenarios();
        mListAdapter.notifyDataSetChanged();
    }

    // Maps a weekday bit to its position in the smtwtfs string.
    public int getDayType(int dayType) {
        // Position i of smtwtfs holds bit 1 << (6 - i), as parseInt reads it. So 0x40 maps to 0
        // and 0x01 maps to 6. Any other value returns -1, which is not a usable index for
        // replaceString or substring.
        int i = -1;
        switch (dayType) {
            case 0x20:
                i = 1;
                break;
            case 0x10:
                i = 2;
                break;
            case 0x08:
                i = 3;
                break;
            case 0x04:
                i = 4;
                break;
            case 0x02:
                i = 5;
                break;
            case 0x01:
                i = 6;
                break;
            case 0x40:
                i = 0;
                break;
        }
        return i;
    }

    protected class WeekdayListAdapter extends ArrayAdapter<WeekdayScenario> {

        private LayoutInflater mInflater;

        public WeekdayListAdapter(Context context, WeekdayScenario[] objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WeekdayScenario scenario = getItem(position);
            // Phone rows get an image width of 64% of the list's current width; a width of 1000 px
            // gives 640.
            float imgwidth = (float) (mListviewAllenv.getWidth() * 0.64F);
            View view;
            if (PerfSettingHelper.instance(getActivity()).loadTablet())
                view = EnvControlWeekdayScenarioItemHelper.getView(scenario, getContext(), dm);
            else {
                view = EnvControlWeekdayScenarioItemHelper.getView(scenario, getContext(), imgwidth);
            }
            ImageView iv = (ImageView) view.findViewById(R.id.imageview_remove);
            iv.setOnClickListener(new Remove(scenario));
            return view;
        }

    }

    /**
     * Clears this row's day from every schedule pair that runs on it. The pair is looked up in
     * ConfigData's map under cno:begtime:1 and cno:begtime:0, using the two cno values from
     * getScnoKeyListBySchedule.
     */
    protected class Remove implements View.OnClickListener {

        private WeekdayScenario weekday;

        public Remove(WeekdayScenario weekday) {
            this.weekday = weekday;
        }

        @Override
        public void onClick(View v) {

            int type = getDayType(weekday.dayType);
            List<ScenarioSchedule> schList = ConfigData.instance().getScenarioScheduleList();
            Map<String, ScenarioSchedule> snsMap = ConfigData.instance().getmScenarioSchedules();
            for (ScenarioSchedule sch : schList) {
                if (sch.smtwtfs.substring(type, type + 1).equals("1")) {
                    List<String> scno = EnvControlSchduleMainFragment.getScnoKeyListBySchedule(sch);
                    ScenarioSchedule ssc1 = snsMap.get(scno.get(0) + ":" + sch.begtime + ":1");
                    ScenarioSchedule ssc2 = snsMap.get(scno.get(1) + ":" + sch.begtime + ":0");
                    // The strings are saved before clearing because publishRemove is sent the days
                    // as they were before the change.
                    String ssc1sott = ssc1.smtwtfs;
                    String ssc2sott = ssc2.smtwtfs;
                    ssc1.smtwtfs = replaceString(ssc1.smtwtfs, type, "0");
                    ssc2.smtwtfs = replaceString(ssc2.smtwtfs, type, "0");
                    // needpub stays true only if neither string has any day left. Example: with
                    // type 1, "0100001" becomes "0000001", which still has a 1, so both entries
                    // are republished. Had both been "0100000", both would become all zeros and be
                    // removed instead.
                    boolean needpub = true;
                    for (int d = 0; d < ssc1.smtwtfs.length(); d++) {
                        if ((ssc1.smtwtfs.substring(d, d + 1).equals("1")) ||
                                (ssc2.smtwtfs.substring(d, d + 1).equals("1"))) {
                            needpub = false;
                            break;
                        }
                    }
                    if (needpub) {
                        MQTTScenarioScheduleSet.publishRemove(ssc1, ssc1sott);
                        MQTTScenarioScheduleSet.publishRemove(ssc2, ssc2sott);
                    } else {

                        MQTTScenarioScheduleSet.publish(ssc1);
                        MQTTScenarioScheduleSet.publish(ssc2);
                    }
                }
            }
            // Rows are regrouped from ConfigData at once; the receiver refreshes them again when
            // the broadcasts arrive.
            refresh();
        }

    }

    protected class ScenarioListAdapter extends ArrayAdapter<ScenarioInfo> {

        private LayoutInflater mInflater;

        public ScenarioListAdapter(Context context, List<ScenarioInfo> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // A new item is inflated on each call. The icon shows as selected when the scenario's
            // enable is nonzero.
            if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                view = mInflater.inflate(R.layout.item_list_3_3_1_grid_item_env_panel, null);
            } else
                view = mInflater.inflate(R.layout.item_list_3_3_1_grid_item_env, null);
            ScenarioInfo info = getItem(position);

            ImageView iv = (ImageView) view.findViewById(R.id.imageview_scenario);
            TextView tv = (TextView) view.findViewById(R.id.textview_scenario);
            iv.setImageResource(info.rid);
            iv.setSelected(info.enable != 0);
            tv.setText(info.description);

            return view;
        }

    }
}
