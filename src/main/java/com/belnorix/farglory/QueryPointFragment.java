/*
 * Lists the household's reward point transactions. onActivityCreated creates the FargloryTask and
 * asks FargloryHawsRelatedHelper for the house and case IDs and the dt and md5 values, which the
 * helper hands back through onHawsRelatedCatch. That method sends the point query; its callback
 * parses the reply into PointInfo items and sets a PointAdapter on the list, with a no-data view
 * for an empty result. The task is created before the helper starts, so it exists by the time the
 * IDs arrive.
 */
package com.belnorix.farglory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.webservice.FargloryHawsRelatedHelper;
import com.belnorix.webservice.FargloryTask;

import java.util.List;

/**
 * Reward points of the household: the case and house IDs and the signed arguments come from
 * FargloryHawsRelatedHelper, then one point query fills the list (time, memo, points used and
 * points received).
 */
public class QueryPointFragment extends TabBaseFragment implements FargloryHawsRelatedHelper.OnHawsRelatedCatch {

    /**
     * Set in onActivityCreated before the helper is started, and used only once the helper has
     * answered.
     */
    private FargloryTask mFargloryTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_7_4_query_point_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_7_4_query_point, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFargloryTask = new FargloryTask(getActivity());
        // The helper reports back to this fragment through onHawsRelatedCatch, which carries on
        // the loading.
        new FargloryHawsRelatedHelper().load(this);
    }

    @Override
    public void onHawsRelatedCatch(String houseID, String caseID, String dt, String md5) {
        // The IDs may arrive after the fragment has left its activity; in that case no query is
        // sent.
        if (!isAdded()) {
            return;
        }
        // getFargloryPointQuery sends its first argument as "houseid" and its second as "caseid".
        mFargloryTask.getFargloryPointQuery(houseID, caseID, dt, md5, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // The activity is read once and reused for the adapter, so the null check and its
                // use see the same object.
                FragmentActivity activity = getActivity();
                // Also stops when the fragment was detached while the query ran, since getView
                // would then return no view, and when the request gave no body.
                if (activity == null || !isAdded() || object == null) {
                    return;
                }
                List<FargloryTask.PointInfo> points = FargloryTask.convertToPointList(object);
                ListView listView = (ListView) getView().findViewById(R.id.listview_points);
                listView.setAdapter(new PointAdapter(activity, points));
                // Shown in place of the list when the parsed reply holds no points.
                listView.setEmptyView(getView().findViewById(R.id.textview_nodata));
            }
        });
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own rows; each row shows one
     * PointInfo's time, memo and both point counts.
     */
    protected class PointAdapter extends ArrayAdapter<FargloryTask.PointInfo> {
        private final LayoutInflater mInflater;

        public PointAdapter(Context context, List<FargloryTask.PointInfo> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the layout chosen when it was first inflated; only new rows
            // read the tablet setting.
            if (convertView == null) {
                convertView = mInflater.inflate(PerfSettingHelper.instance(getContext()).loadTablet()
                        ? R.layout.item_list_7_4_panel : R.layout.item_list_7_4, parent, false);
            }
            FargloryTask.PointInfo info = getItem(position);
            ((TextView) convertView.findViewById(R.id.textview_time)).setText(info.trandtime);
            ((TextView) convertView.findViewById(R.id.textview_memo)).setText(info.memo);
            ((TextView) convertView.findViewById(R.id.textview_opoint)).setText(info.opoint);
            ((TextView) convertView.findViewById(R.id.textview_rpoint)).setText(info.rpoint);
            return convertView;
        }
    }
}
