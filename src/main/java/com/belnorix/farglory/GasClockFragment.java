/*
 * Shows the gas meter's past readings in a list and, when the fragment was built with showInput
 * true, lets the user send this period's reading. onActivityCreated reads the flag from the
 * arguments, shows or hides the input layout and starts up to two GasTask requests whose callbacks
 * fill the screen. loadCurrentPeriod stores mCurrentPeriod and enables the send button only for an
 * open period, and loadPeriodList sets the list adapter. onClick needs mCurrentPeriod from the
 * first request and reloads the list after a successful send. Every callback first checks isAdded,
 * since a reply may arrive after the fragment has left its activity.
 */
package com.belnorix.farglory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.webservice.GasTask;

import java.util.List;

/**
 * Gas meter: the readings of the last periods (period, degree, money) and, when created with
 * true, the current period with a field to report this period's reading (GasTask.addGas).
 */
public class GasClockFragment extends TabBaseFragment {

    /**
     * Argument key for the showInput flag, kept in the arguments bundle so the value survives the
     * framework recreating the fragment through the no-argument constructor.
     */
    private static final String KEY_SHOW_INPUT = "GasClockFragment.KEY_SHOW_INPUT";

    private GasTask mGasTask;
    /**
     * Null until the current-period request answers; onClick ignores the send button while it is
     * null.
     */
    private GasTask.CurrentGasPeriodData mCurrentPeriod;

    /**
     * Used by the framework when it recreates the fragment; with no arguments, showInput reads as
     * false and no input is shown.
     */
    public GasClockFragment() {
    }

    /**
     * Stores the flag in the arguments rather than in a field, so it is restored along with the
     * fragment.
     */
    public GasClockFragment(boolean showInput) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOW_INPUT, showInput);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved tablet setting picks the panel layout; both layouts must hold every view id
        // looked up below.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_7_3_gas_clock_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_7_3_gas_clock, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGasTask = new GasTask(getActivity());
        boolean showInput = getArguments() != null && getArguments().getBoolean(KEY_SHOW_INPUT);
        getView().findViewById(R.id.layout_input).setVisibility(showInput ? View.VISIBLE : View.GONE);
        if (showInput) {
            // Disabled so that no reading can be sent before loadCurrentPeriod has found an open
            // period.
            setOnClickListener(R.id.button_send).setEnabled(false);
            loadCurrentPeriod();
        }
        // The list loads in both modes and does not wait for the current-period request.
        loadPeriodList();
    }

    private void loadCurrentPeriod() {
        mGasTask.getGetCurrentPeriod(new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // A null object means the request gave no body, and the send button then stays
                // disabled; isAdded guards getView, which no longer returns the view once the
                // fragment is detached.
                if (!isAdded() || object == null) {
                    return;
                }
                mCurrentPeriod = GasTask.convertToCurrentPeriodData(object);
                // Only a payment notice has a period to report a reading for.
                boolean open = GasTask.CurrentGasPeriodData.RESULT_PAYMENT_NOTICE.equals(mCurrentPeriod.result);
                setText(R.id.textview_current_period, open ? mCurrentPeriod.dateBegin + " ~ " + mCurrentPeriod.dateEnd : "");
                // Follows the open flag, so a period that is not a payment notice leaves the
                // button disabled.
                getView().findViewById(R.id.button_send).setEnabled(open);
            }
        });
    }

    private void loadPeriodList() {
        mGasTask.getGetPeriodList(new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                if (!isAdded() || object == null) {
                    return;
                }
                ListView listView = (ListView) getView().findViewById(R.id.listview_gas);
                // Each reply installs a new adapter, so the reload after a send rebuilds the whole
                // list.
                listView.setAdapter(new PeriodAdapter(getActivity(), GasTask.convertToPeriodList(object)));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the send button is handled, and a tap before the current period has arrived does
        // nothing.
        if (v.getId() != R.id.button_send || mCurrentPeriod == null) {
            return;
        }
        final EditText degree = (EditText) getView().findViewById(R.id.edittext_degree);
        // Trimmed, so a field holding only spaces counts as empty and sends nothing.
        String value = degree.getText().toString().trim();
        if (value.isEmpty()) {
            return;
        }
        // Disabled for the length of the request so that a second tap cannot send the same reading
        // twice.
        v.setEnabled(false);
        // The reading is filed under the current period's dateBegin.
        mGasTask.addGas(mCurrentPeriod.dateBegin, value, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                if (!isAdded()) {
                    return;
                }
                // Re-enabled on every reply, success or failure, so the user can try again.
                getView().findViewById(R.id.button_send).setEnabled(true);
                // A null reply counts as failure; otherwise the reply is parsed like a
                // current-period reply and only a result of "000" counts as done.
                boolean done = object != null && "000".equals(GasTask.convertToCurrentPeriodData(object).result);
                Toast.makeText(getActivity(), done ? R.string.setting_complete : R.string.failed,
                        Toast.LENGTH_SHORT).show();
                if (done) {
                    // Cleared only on success, so a failed reading stays in the field for another
                    // try; the list then reloads to show the new period row.
                    degree.setText("");
                    loadPeriodList();
                }
            }
        });
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own rows.
     */
    protected class PeriodAdapter extends ArrayAdapter<GasTask.PeriodListItem> {
        private final LayoutInflater mInflater;

        public PeriodAdapter(Context context, List<GasTask.PeriodListItem> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the layout chosen when it was first inflated; only new rows
            // read the tablet setting.
            if (convertView == null) {
                convertView = mInflater.inflate(PerfSettingHelper.instance(getContext()).loadTablet()
                        ? R.layout.item_list_7_3_panel : R.layout.item_list_7_3, parent, false);
            }
            GasTask.PeriodListItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.textview_period)).setText(item.period);
            ((TextView) convertView.findViewById(R.id.textview_degree)).setText(item.degree);
            ((TextView) convertView.findViewById(R.id.textview_money)).setText(item.money);
            return convertView;
        }
    }
}
