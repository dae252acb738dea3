/*
 * Shows the details of one group of call records: a header with the first record's date and time,
 * the caller's name, a count or call-state icon, and favorite and call buttons, above a list of
 * each record's state and time. The group is handed in through create() before the fragment is
 * attached. onActivityCreated binds the views, marks every record in the group as read and saves
 * that through PhoneStateMgr, then setHeader fills the header and the list. FacePhoneBookMgr owns
 * the call and favorite clicks and reports favorite changes back through onModifyFavorite. Both
 * the back button and system back replace this page with a new record list.
 */
package com.belnorix.access;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.FacePhoneBookMgr;
import com.belnorix.common.util.FacePhoneBookMgr.OnModifyFavorite;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.PhoneStateMgr;
import com.belnorix.common.util.PhoneStateMgr.PhoneStateInfo;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.PhonebookTask.Phonebook;

import java.text.SimpleDateFormat;
import java.util.List;

public class VideoTalkRecordDetialFragment extends TabBaseFragment implements OnModifyFavorite {
    public static final String KEY_BUNDLE_PHONEINFO = "VideoTalkRecordInfoFragment.KEY_BUNDLE_PHONEINFO";
    private PhoneAdapter mPhoneAdapter;
    /**
     * The group being shown, in the order the list page built it; the first element drives the
     * whole header.
     */
    private List<PhoneStateInfo> mPhoneDatas;
    private ListView mListviewPhoneState;
    private ImageView mImageviewFavorite;
    /**
     * Number of the group's first record, used to find a favorite phonebook entry and as the name
     * when the record has none.
     */
    private String mSip;

    /**
     * The list is kept in a plain field, not in the arguments bundle, so a fragment recreated by
     * the system starts with mPhoneDatas null.
     */
    public static VideoTalkRecordDetialFragment create(List<PhoneStateInfo> listPhoneInfo) {
        VideoTalkRecordDetialFragment fragment = new VideoTalkRecordDetialFragment();
        fragment.setphoneDatas(listPhoneInfo);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tablet flag picks the panel layout; PhoneAdapter makes the same choice for each row.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_1_1_2_video_talk_record_info_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_1_1_2_video_talk_record_info, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the ConfigData singleton is missing, it is initialised, the thread waits one
        // second, and the activity is finished and MainActivity started again.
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
        // getView() is non-null here because onCreateView always returns an inflated view.
        this.mListviewPhoneState = (ListView) this.getView().findViewById(R.id.listview_phonestate);
        this.mImageviewFavorite = (ImageView) this.getView().findViewById(R.id.imageview_favorite);
        setOnClickListener(R.id.button_prev);
        // A fragment recreated by the system has no record list, so go back to the record list page.
        if (this.mPhoneDatas == null) {
            this.onBackPress();
            return;
        }
        // Marking as read comes first so the flags are saved before the header is drawn; setHeader
        // requires a non-empty list, since it reads element 0.
        this.setAllReaded();
        this.setHeader();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.button_prev:
            this.onBackPress();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onBackPress() {
        // A new list fragment regroups the records from PhoneStateMgr, so read flags saved here
        // show up on return.
        setCurrentPage(new VideoTalkRecordFragment());
        return true;
    }

    @Override
    public void onModifyFavorite(Phonebook book) {
        if (book != null && this.mImageviewFavorite != null) {
            this.mImageviewFavorite.setSelected(book.isFavorite);
        }
    }

    public void setphoneDatas(List<PhoneStateInfo> phoneDatas) {
        this.mPhoneDatas = phoneDatas;
    }

    public void setHeader() {
        Phonebook phonebook = null;
        // An empty list throws IndexOutOfBoundsException here; a null first element skips the
        // header and the button wiring.
        PhoneStateInfo infoTmpInfo = mPhoneDatas.get(0);
        if (infoTmpInfo != null) {
            // dateInComing is formatted as epoch milliseconds in the device's default time zone,
            // with the date and the time on two lines.
            SimpleDateFormat sdr = new SimpleDateFormat("yy/MM/dd");
            SimpleDateFormat sdrTime = new SimpleDateFormat("HH:mm");
            String date = sdr.format(Long.valueOf(infoTmpInfo.dateInComing));
            String time = sdrTime.format(Long.valueOf(infoTmpInfo.dateInComing));
            this.setText(R.id.textview_date, date + "\n" + time);
            this.mSip = infoTmpInfo.phoneNumber;
            String name = this.mSip;
            if (infoTmpInfo.name != null && !infoTmpInfo.name.isEmpty()) {
                name = infoTmpInfo.name;
            }
            TextView textview = Utils.setText(this.getView(), R.id.textview_number, "");
            // A group of several records shows the generic call icon and its size in the
            // call-state colour (three records show "3"); a single record shows its own state icon
            // and hides the count.
            if (mPhoneDatas.size() > 1) {
                Utils.setImage(this.getView(), R.id.imageview_phonestate, R.drawable.ic_call);
                int color = getActivity().getResources().getColor(infoTmpInfo.getCallStateColorRid());
                textview.setText(String.valueOf(mPhoneDatas.size()));
                textview.setTextColor(color);
            } else {
                Utils.setImage(this.getView(), R.id.imageview_phonestate, infoTmpInfo.getCallStateIcon());
                textview.setVisibility(View.INVISIBLE);
            }
            this.setText(R.id.textview_name, Utils.getDoorPhonename(name));
            // The adapter wraps the same list object that was marked read.
            this.mPhoneAdapter = new PhoneAdapter(getActivity(), this.mPhoneDatas);
            this.mListviewPhoneState.setAdapter(mPhoneAdapter);

            phonebook = FacePhoneBookMgr.getPhoneBookInFavoriteList(this.mSip);
            if (phonebook == null) {
                phonebook = new Phonebook();
                phonebook.sip = mSip;
                phonebook.name = infoTmpInfo.name;
                phonebook.uid = String.valueOf(infoTmpInfo.id);
                phonebook.section = "other";
            }
        }
        if (phonebook != null) {
            // The clickable area is button_favorite, while the selected state is shown on
            // imageview_favorite.
            View favoriteimageView = this.getView().findViewById(R.id.button_favorite);
            this.mImageviewFavorite.setSelected(phonebook.isFavorite);
            FacePhoneBookMgr.instance(this.getActivity()).setOnPhoneCall(phonebook.sip, this.getView(), R.id.button_call);
            // Passing this as the listener routes favorite changes back to onModifyFavorite.
            FacePhoneBookMgr.instance(this.getActivity()).setOnClickModifyFavorite(favoriteimageView, phonebook, this);
        }
    }

    /**
     * Sets readed to 1 on every record in the group, then saves the whole list in one update call.
     */
    public void setAllReaded() {
        for (PhoneStateInfo info : mPhoneDatas) {
            info.readed = 1;
        }
        PhoneStateMgr.instance().updatePhoneBook(mPhoneDatas);
    }

    /**
     * One row per record in the group; recycled row views are reused and only their icon and text
     * are rewritten.
     */
    protected class PhoneAdapter extends ArrayAdapter<PhoneStateInfo> {
        private LayoutInflater mInflater;

        public PhoneAdapter(Context context, List<PhoneStateInfo> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PhoneStateInfo info = getItem(position);
            if (convertView == null) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    convertView = mInflater.inflate(R.layout.item_list_1_1_2_phonestate_panel, null);
                } else {
                    convertView = mInflater.inflate(R.layout.item_list_1_1_2_phonestate, null);
                }
            }
            // Rows use a longer date pattern with literal year, month and day markers, and a time
            // with an AM/PM marker before 24-hour time; time is shown above date.
            SimpleDateFormat sdr = new SimpleDateFormat("yyyy年MM月dd日");
            SimpleDateFormat sdrTime = new SimpleDateFormat("a HH:mm");
            String date = sdr.format(Long.valueOf(info.dateInComing));
            String time = sdrTime.format(Long.valueOf(info.dateInComing));
            Utils.setImage(convertView, R.id.imageview_phonestate, info.getCallStateIcon());
            Utils.setText(convertView, R.id.textview_date, time + "\n" + date);

            return convertView;
        }

    }
}
