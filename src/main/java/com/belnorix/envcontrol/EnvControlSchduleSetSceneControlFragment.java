/*
 * Lets the user pick which scenario a schedule runs, as one step of the schedule setup flow. The
 * pick is held in mSelectCno and mDesc, starting from the passed schedule; tapping a row only
 * changes these and redraws the radio marks. Confirm copies them into the ScenarioSchedule and
 * then leaves through onBackPress, while back alone leaves the schedule unchanged. Leaving always
 * rebuilds the setup main screen with the same schedule and weekday. It forwards the amend flag,
 * entry and, when amending, the original begtime, cno and smtwtfs, so that screen keeps its
 * editing context.
 */
package com.belnorix.envcontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioInfo;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

import java.util.List;

public class EnvControlSchduleSetSceneControlFragment extends
        EnvControlSchduleSetBaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListviewEnvControl;
    private ListAdapter mListAdapter;

    /**
     * Current pick. It is filled from the schedule in onActivityCreated and written back only by
     * setupSceneControl.
     */
    private String mSelectCno = "";
    private String mDesc = "";
    private boolean isAmend = false;
    /**
     * Read from the arguments only when isAmend is set, and passed back unchanged by onBackPress.
     */
    private String originalBegtime;
    private String originalCno;
    private String originalSmtwtfs;
    private String entry = "";

    public static EnvControlSchduleSetSceneControlFragment create(ScenarioSchedule schedule) {
        EnvControlSchduleSetSceneControlFragment schSetupFragment = new EnvControlSchduleSetSceneControlFragment();
        schSetupFragment.setScenarioSchedule(schedule);
        return schSetupFragment;
    }

    public static EnvControlSchduleSetSceneControlFragment create(ScenarioSchedule schedule, WeekdayScenario scenario) {
        EnvControlSchduleSetSceneControlFragment schSetupFragment = new EnvControlSchduleSetSceneControlFragment();
        schSetupFragment.setScenarioSchedule(schedule);
        schSetupFragment.setWeekdayScenario(scenario);
        return schSetupFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet())
            return inflater.inflate(R.layout.fragment_3_3_5_schedule_selector_envcontrol_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_3_3_5_schedule_selector_envcontrol, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without ConfigData it initialises it, sleeps one second on the main thread, finishes the
        // activity and starts MainActivity. It still runs the setup below.
        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        // Any exception in this block is caught without logging, and later steps such as attaching
        // the adapter are left undone. A null schedule makes the read of selects.cno throw.
        try {
            if (getArguments() != null) {
                Bundle bundle = getArguments();
                isAmend = bundle.getBoolean("isAmend", false);
                // getString returns null when the caller set no entry, and that null is forwarded
                // as is.
                entry = bundle.getString("entry");

                if (isAmend) {
                    originalBegtime = bundle.getString("begtime");
                    originalCno = bundle.getString("cno");
                    originalSmtwtfs = bundle.getString("smtwtfs");
                }
            }

            setOnClickListener(R.id.button_back);
            setOnClickListener(R.id.button_confrim);

            ScenarioSchedule selects = this.getScenarioSchedule();
            mSelectCno = selects.cno;
            mDesc = selects.desc;

            mListviewEnvControl = (ListView) getView().findViewById(R.id.listview_modes);

            mListAdapter = new ListAdapter(getActivity(), ConfigData.instance()
                    .getScenarioList());
            mListviewEnvControl.setAdapter(mListAdapter);
            mListviewEnvControl.setOnItemClickListener(this);

        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPress();
                break;
            // The choice is written into the schedule first, so the setup screen built by
            // onBackPress receives it.
            case R.id.button_confrim:
                setupSceneControl();
                onBackPress();
                break;
        }
    }

    @Override
    public boolean onBackPress() {
        Bundle bundle = null;
        // The schedule from getScenarioSchedule, possibly just changed by setupSceneControl, is
        // handed on together with the weekday.
        TabBaseFragment fragment = EnvControlSchduleSetupMainFragment.create(this.getScenarioSchedule(), this.getWeekdayScenario());
        bundle = new Bundle();
        bundle.putBoolean("isAmend", isAmend);
        bundle.putString("entry", entry);
        if (isAmend) {
            bundle.putString("begtime", originalBegtime);
            bundle.putString("cno", originalCno);
            bundle.putString("smtwtfs", originalSmtwtfs);
        }
        fragment.setArguments(bundle);
        setCurrentPage(fragment);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScenarioInfo envInfo = mListAdapter.getItem(position);

        // A position with no item is ignored, and the current pick is kept.
        if (envInfo == null) return;

        mSelectCno = envInfo.cno;
        mDesc = envInfo.description;
        mListAdapter.notifyDataSetChanged();
    }

    public void setupSceneControl() {
        this.getScenarioSchedule().cno = mSelectCno;
        this.getScenarioSchedule().desc = mDesc;
    }

    protected class ListAdapter extends ArrayAdapter<ScenarioInfo> {

        private LayoutInflater mInflater;

        public ListAdapter(Context context, List<ScenarioInfo> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    view = mInflater.inflate(R.layout.item_list_3_3_5_select_envctol_panel, null);
                    // Tablet rows get a fixed height of 0.1035 times dm.heightPixels, truncated to
                    // an int; 1000 gives 103.
                    int panelheight = (int) ((dm.heightPixels * 0.1035));
                    AbsListView.LayoutParams panel = new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            panelheight);
                    FrameLayout fl = (FrameLayout) view.findViewById(R.id.FrameLayout1);
                    fl.setLayoutParams(panel);
                } else
                    view = mInflater.inflate(R.layout.item_list_3_3_5_select_envctol, null);
            } else {
                // Recycled rows are rebound below, so the icon, text and radio match the new
                // position.
                view = convertView;
            }
            ScenarioInfo info = getItem(position);

            ImageView iv = (ImageView) view.findViewById(R.id.imageview_icon);
            iv.setImageResource(info.rid);
            iv.setSelected(true);
            Utils.setText(view, R.id.textview_item, info.description);
            View radio = view.findViewById(R.id.imageview_radio);
            // The radio is on only for rows whose cno equals the current pick, so the redraw after
            // a tap moves the mark.
            radio.setSelected(info.cno.equals(mSelectCno));

            return view;
        }

    }
}
