/*
 * Shows the scenario grid. onActivityCreated binds ConfigData's scenario list to a grid and
 * registers this fragment for both tap and long press. A tap passes the scenario's cno to
 * MQTTScenarioCnoSet.publish. A long press replaces the current page with a custom detail fragment
 * for that scenario, indoor or outdoor by the current side. The adapter draws each cell from the
 * scenario's icon, enable flag and description.
 */
package com.belnorix.envcontrol;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.mqtt.MQTTScenarioCnoSet;
import com.belnorix.temp.ConfigData;
import com.belnorix.temp.ConfigData.ScenarioInfo;

import java.util.List;

/**
 * The scenarios of ConfigData in a grid. A tap runs the scenario (scenario_cno_set); a long press
 * opens it for editing, in the indoor or outdoor custom detail page by the current side.
 */
public class EnvControlMainFragment extends TabBaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Holds the list ConfigData returned at creation; the grid shows that list.
     */
    private ScenarioListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tablet and phone use separate layouts, and both must contain gridview_scenario.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_3_1_2_envcontrol_preview_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_3_1_2_envcontrol_preview, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ArrayAdapter wraps the given list directly, so add or remove through the adapter would
        // change ConfigData's list too; ConfigData.instance must be non-null here.
        mAdapter = new ScenarioListAdapter(getActivity(), ConfigData.instance().getScenarioList());
        GridView grid = (GridView) getView().findViewById(R.id.gridview_scenario);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid is not redrawn on tap; a cell's enabled look follows info.enable only when the
        // cell is drawn again.
        MQTTScenarioCnoSet.publish(mAdapter.getItem(position).cno);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ScenarioInfo info = mAdapter.getItem(position);
        // The side is checked at press time, so the detail page matches the side in force then.
        setCurrentPage(ConfigData.isOutSide() ? EnvControlDetailCustomOutdoorFragment.create(info)
                : EnvControlDetailCustomIndoorFragment.create(info));
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    protected class ScenarioListAdapter extends ArrayAdapter<ScenarioInfo> {
        private final LayoutInflater mInflater;

        public ScenarioListAdapter(Context context, List<ScenarioInfo> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is chosen only when a new cell is inflated; recycled cells keep the
                // layout they were built with.
                convertView = mInflater.inflate(PerfSettingHelper.instance(getContext()).loadTablet()
                        ? R.layout.item_list_3_3_1_grid_item_env_panel : R.layout.item_list_3_3_1_grid_item_env, parent, false);
            }
            ScenarioInfo info = getItem(position);
            ImageView iv = (ImageView) convertView.findViewById(R.id.imageview_scenario);
            // rid is used as a drawable resource id.
            iv.setImageResource(info.rid);
            // Any non-zero enable sets the selected state, which the cell's drawable can use to
            // show the scenario as enabled.
            iv.setSelected(info.enable != 0);
            ((TextView) convertView.findViewById(R.id.textview_scenario)).setText(info.description);
            return convertView;
        }
    }
}
