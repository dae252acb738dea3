/*
 * Lists the call history as groups, each a run of consecutive PhoneStateMgr records with the same
 * number and call-state icon. initTalkRecord builds the groups, and PhoneAdapter draws one row per
 * group from its first record, with a count for larger groups and highlighted buttons while
 * unread. Each row's info button opens VideoTalkRecordDetialFragment with that group, its call
 * button dials the number, and its delete button removes every record in the group. After a
 * delete, the groups are rebuilt and a new adapter replaces the old one.
 */
package com.belnorix.access;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.FacePhoneBookMgr;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.PhoneStateMgr;
import com.belnorix.common.util.PhoneStateMgr.PhoneStateInfo;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class VideoTalkRecordFragment extends TabBaseFragment implements OnItemClickListener {

    /**
     * Replaced by ClickDelete after each delete, so it always wraps the latest grouping.
     */
    private PhoneAdapter mAdapter;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_1_1_2_video_talk_record, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same recovery as the detail page: when ConfigData is missing it is initialised, then
        // after a one-second wait MainActivity is restarted.
        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.getActivity().finish();
            this.getActivity().startActivity(new Intent(this.getActivity(), MainActivity.class));
        }
        // Grouping runs once per attach; after that only a delete rebuilds it.
        this.mAdapter = new PhoneAdapter(getActivity(), this.initTalkRecord());
        this.mListView = (ListView) getView().findViewById(R.id.listView_videotalk_record);
        this.mListView.setAdapter(mAdapter);
    }

    /**
     * Groups consecutive records that share the same number and call state.
     */
    public List<List<PhoneStateInfo>> initTalkRecord() {

        // Each inner list added here has at least one record.
        List<List<PhoneStateInfo>> info = new ArrayList<List<PhoneStateInfo>>();
        try {
            // Record order from getAll is kept, and only neighbouring records can share a group.
            List<PhoneStateInfo> allPhonebook = PhoneStateMgr.instance().getAll();
            List<PhoneStateInfo> dosomthingSameSip = null;
            // Start values for the first comparison, so the first record with a number opens the
            // first group.
            String sameSip = "@null@";
            int sameCallState = -1;
            for (PhoneStateInfo record : allPhonebook) {
                // A record with no number is skipped without closing the open group, so numbers A,
                // none, A with one state form one group of two.
                if (record.phoneNumber == null) {
                    continue;
                }
                // A change of number or of call-state icon starts a new group: numbers A, A, B, A
                // with the same state give [A, A], [B], [A], and A as missed then A as answered
                // gives two groups.
                if (!record.phoneNumber.equals(sameSip) || record.getCallStateIcon() != sameCallState) {
                    // The group being closed is added only now, once a different record shows it
                    // has ended.
                    if (dosomthingSameSip != null) {
                        info.add(dosomthingSameSip);
                    }
                    dosomthingSameSip = new ArrayList<PhoneStateInfo>();
                    sameSip = record.phoneNumber;
                    sameCallState = record.getCallStateIcon();
                }
                if (dosomthingSameSip != null && record != null) {
                    dosomthingSameSip.add(record);
                }
            }
            // The last open group is never closed inside the loop, so it is added here.
            if (dosomthingSameSip != null && !dosomthingSameSip.isEmpty()) {
                info.add(dosomthingSameSip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    protected class PhoneAdapter extends ArrayAdapter<List<PhoneStateInfo>> {
        private LayoutInflater mInflater;

        public PhoneAdapter(Context context, List<List<PhoneStateInfo>> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Date, name, unread state and number all come from the group's first record.
            final List<PhoneStateInfo> info_list = getItem(position);
            PhoneStateInfo info = info_list.get(0);
            if (convertView == null) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    convertView = mInflater.inflate(R.layout.item_list_1_1_2_panel, null);
                } else {
                    convertView = mInflater.inflate(R.layout.item_list_1_1_2, null);
                }
            }
            convertView.setSelected(true);
            SimpleDateFormat sdr = new SimpleDateFormat("yy/MM/dd");
            SimpleDateFormat sdrTime = new SimpleDateFormat("HH:mm");
            String date = sdr.format(Long.valueOf(info.dateInComing));
            String time = sdrTime.format(Long.valueOf(info.dateInComing));
            String name = getName(info);
            // The count text is cleared on every bind, because rows are recycled.
            TextView textview = Utils.setText(convertView, R.id.textview_number, "");
            // Groups of more than one record show a generic call icon, in a tablet or phone
            // variant, and the group size in the call-state colour.
            if (info_list.size() > 1) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    Utils.setImage(convertView, R.id.imageview_phonestate, R.drawable.ic_call_panel);
                } else {
                    Utils.setImage(convertView, R.id.imageview_phonestate, R.drawable.ic_call);
                }

                int color = getContext().getResources().getColor(info.getCallStateColorRid());
                textview.setText(String.valueOf(info_list.size()));
                textview.setTextColor(color);
                // a recycled row may have hidden the count
                textview.setVisibility(View.VISIBLE);
            }
            else {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    Utils.setImage(convertView, R.id.imageview_phonestate, info.getCallStateIconPanel());
                } else {
                    Utils.setImage(convertView, R.id.imageview_phonestate, info.getCallStateIcon());
                }
                textview.setVisibility(View.INVISIBLE);
            }
            Utils.setText(convertView, R.id.textview_name, name);
            Utils.setText(convertView, R.id.textview_date, date + "\n" + time);
            View delete = Utils.setOnClickListener(convertView, R.id.button_delete, new ClickDelete(info_list));
            View call = convertView.findViewById(R.id.button_call);
            View detial = Utils.setOnClickListener(convertView, R.id.button_info, new ClickInfo(info_list));
            // Backgrounds are restored before the unread check, so a recycled row that was
            // highlighted loses the highlight when it is bound to a read group.
            resetBackground(delete);
            resetBackground(call);
            resetBackground(detial);
            // Unread status is taken only from the first record; the detail page marks the whole
            // group read.
            if (!info.isReaded()) {
                if(PerfSettingHelper.instance(getActivity()).loadTablet()){
                    delete.setBackgroundResource(R.drawable.bar_style_b01_click_new_panel);
                    call.setBackgroundResource(R.drawable.bar_style_b02_click_new_panel);
                    detial.setBackgroundResource(R.drawable.bar_style_b03_click_new_panel);
                }else{
                    delete.setBackgroundResource(R.drawable.bg_1_1_2_record_list_item_1_new);
                    call.setBackgroundResource(R.drawable.bg_1_1_2_record_list_item_2_new);
                    detial.setBackgroundResource(R.drawable.bg_1_1_2_record_list_item_3_down_new);
                }
            }

            // The call button dials the number of the group's first record.
            FacePhoneBookMgr.instance(this.getContext()).setOnPhoneCall(info.phoneNumber, convertView, R.id.button_call);
            return convertView;
        }

        /**
         * The label comes only from the number through Utils.getDoorPhonename; a stored record
         * name is not used here.
         */
        private String getName(PhoneStateInfo info) {
            return Utils.getDoorPhonename(info.phoneNumber);
        }

        /**
         * Remembers a button's layout background on first use, and restores it on later uses.
         */
        private void resetBackground(View v) {
            // The button_delete id is only a tag key, and each view keeps its own tag. The first
            // call saves the layout's background before any highlight is applied, and later calls
            // put that background back.
            Object original = v.getTag(R.id.button_delete);
            if (original == null) {
                v.setTag(R.id.button_delete, v.getBackground());
            } else {
                v.setBackgroundDrawable((Drawable) original);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Passes the same group list object to the detail page, so the read flags it sets land on
     * these records.
     */
    public class ClickInfo implements View.OnClickListener {

        private List<PhoneStateInfo> mPhoneDatas;

        public ClickInfo(List<PhoneStateInfo> listPhoneInfo) {
            this.mPhoneDatas = listPhoneInfo;
        }

        @Override
        public void onClick(View v) {
            setCurrentPage(VideoTalkRecordDetialFragment.create(mPhoneDatas));
        }
    }

    /**
     * Removes the group's records one by one, then regroups from PhoneStateMgr; groups that become
     * neighbours can merge, so deleting [B] from [A], [B], [A] leaves one group [A, A].
     */
    public class ClickDelete implements View.OnClickListener {
        private List<PhoneStateInfo> mPhoneDatas;

        public ClickDelete(List<PhoneStateInfo> listPhoneInfo) {
            this.mPhoneDatas = listPhoneInfo;
        }

        @Override
        public void onClick(View v) {
            for (PhoneStateInfo data : mPhoneDatas) {
                PhoneStateMgr.instance().remove(data);
            }
            mAdapter = new PhoneAdapter(getActivity(), initTalkRecord());
            mListView.setAdapter(mAdapter);
        }

    }
}
