/*
 * Runs the screen for one link-interaction entry. It edits the entry's upper and lower bounds,
 * toggles both enables, saves the entry over MQTT and drives the linked devices on or off.
 * onActivityCreated binds the views and clones the stored entry for the subclass's getlinklno into
 * mCunstomLink, and every later edit, display and save works on that copy. refresh redraws from
 * the copy and the current sensor reading; it runs on start, after every click and whenever a
 * subclass receiver fires. Subclasses supply the link number, a device CID and the state text, and
 * they create the receiver that unregisterReceiver removes.
 */
package com.belnorix.envsaving;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.Utils;
import com.belnorix.envcontrol.EnvControlMainActivity;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.mqtt.MQTTLinkInteraction;
import com.belnorix.mqtt.MQTTSmartDeviceWrite;
import com.belnorix.temp.ConfigData;

import java.text.NumberFormat;

public abstract class EnvSavingInteractionBaseFragment extends TabBaseFragment {
    protected TextView mTextviewTitle;
    protected TextView mTextviewValue;
    protected TextView mTextviewState;
    protected TextView mTextviewMin;
    protected TextView mTextviewMax;

    protected CheckBox mCheckboxEnable;
    protected TextView mTextviewCheckmsg;

    protected BroadcastReceiver mReceiver;

    /**
     * Filled once in onActivityCreated from the copy's limits; the arrow clicks check maxUb and
     * minLb on the copy directly, not these fields.
     */
    public int mLbMax;
    public int mLbMin;
    public int mUbMax;
    public int mUbMin;

    private final static String TAG = "EnvSavingInteractionBaseFragment";

    // -------------------------[getconfig]---------------------------------

    abstract public int getlinklno();

    /**
     * Read only by getDevice; refresh finds its sensor by the link's tagId instead.
     */
    abstract public int getDeviceCID();

    /**
     * Receives the value refresh shows, which is 0 when no sensor reading is found, and returns
     * the text for textview_state.
     */
    abstract public String getStateInfo(Double value);

    // --------------------------[oncreate]-----------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("xyz", "inter base");

        // Any exception here is logged, and a view assigned after the failing step stays null
        // for the life of the fragment.
        try {
            setOnClickListener(R.id.button_circuitAll);
            setOnClickListener(R.id.textview_current);

            // The stored entry for this tab's link number is only read here; all edits go to the
            // clone below.
            ConfigData.LinkInteraction link = getLink();

            // 複製一份，避免直接修改原本的連動資料
            mCunstomLink = link.clone();

            mTextviewTitle = (TextView) getView().findViewById(
                    R.id.textview_title);
            // setText fills the view and returns it, so each field is bound and reset in one step.
            mTextviewValue = setText(R.id.textview_value, "");
            mTextviewState = setText(R.id.textview_state, "--");
            mTextviewMin = setText(R.id.textview_min, "");
            mTextviewMax = setText(R.id.textview_max, "");
            mCheckboxEnable = (CheckBox) getView().findViewById(
                    R.id.checkbox_enable);
            mTextviewCheckmsg = (TextView) getView().findViewById(R.id.textbiew_checkmsg);
            mTextviewCheckmsg.setText("我要啟動"+link.desc+"連動設定");


            setOnClickListener(R.id.checkbox_enable);
            setOnClickListener(R.id.textbiew_checkmsg);
            setOnClickListener(R.id.imageview_max_btn_up);
            setOnClickListener(R.id.imageview_max_btn_down);
            setOnClickListener(R.id.imageview_min_btn_up);
            setOnClickListener(R.id.imageview_min_btn_down);
            setOnClickListener(R.id.button_force_open);
            setOnClickListener(R.id.button_force_close);
            setOnClickListener(R.id.button_envctrl);
            setOnClickListener(R.id.button_save);
            setOnClickListener(R.id.layout_check);
            // These getters read mCunstomLink, so they must come after the clone above, or they
            // throw and end up in the catch.
            mLbMax = getLbMax();
            mLbMin = getLbMin();
            mUbMax = getUbMax();
            mUbMin = getUbMin();

            // --------------------------[set data]-----------------------------
            mCheckboxEnable.setChecked(mCunstomLink.ubEnable && mCunstomLink.lbEnable);
        } catch (Exception e) {
            Log.e(TAG, "link setup failed for lno " + getlinklno(), e);
        }
    }

    // --------------------------[onstart]-----------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Redraws each time the fragment becomes visible, so values that changed while it was
        // stopped show up.
        refresh();
    }


    // --------------------------[onclick]-----------------------------
	private ConfigData.LinkInteraction mCunstomLink ;

    @Override
    public void onClick(View v) {
        // Each arrow moves one bound by scale and drops the move if it would break minLb <=
        // lbValue < ubValue <= maxUb. Example with lbValue 20, ubValue 22, scale 1: upper-down
        // gives 21, which is allowed since 21 > 20; a second press gives 20, which is rejected, so
        // the bounds never meet.
        int id = v.getId();
        if (id == R.id.imageview_max_btn_up) {
            int value = mCunstomLink.ubValue + mCunstomLink.scale;
            if (value <= mCunstomLink.maxUb)
                mCunstomLink.ubValue = value;
        } else if (id == R.id.imageview_max_btn_down) {
            int value = mCunstomLink.ubValue - mCunstomLink.scale;
            if (value > mCunstomLink.lbValue)
                mCunstomLink.ubValue = value;
        } else if (id == R.id.imageview_min_btn_up) {
            int value = mCunstomLink.lbValue + mCunstomLink.scale;
            if (value < mCunstomLink.ubValue)
                mCunstomLink.lbValue = value;
        } else if (id == R.id.imageview_min_btn_down) {
            int value = mCunstomLink.lbValue - mCunstomLink.scale;
            if (value >= mCunstomLink.minLb)
                mCunstomLink.lbValue = value;
        } else if (id == R.id.button_force_open) {
            forceOpen();
        } else if (id == R.id.button_force_close) {
            forceClose();
        } else if (id == R.id.button_envctrl) {
            openEnvControl();
        } else if (id == R.id.button_save) {
            // Publishes first, then stores a copy locally under this tab's link number.
            MQTTLinkInteraction.publish(mCunstomLink);
			// Stores a clone, so further arrow presses on this screen don't change the saved entry
			// until the next save.
			ConfigData.instance().setLinkInteractionBylno(getlinklno(), mCunstomLink.clone());
        } else if (id == R.id.checkbox_enable || id == R.id.textbiew_checkmsg || id == R.id.layout_check) {
            // checkbox 與文字視為一體，一起切換上下限啟用
            mCunstomLink.ubEnable = !mCunstomLink.ubEnable;
            mCunstomLink.lbEnable = !mCunstomLink.lbEnable;
            // Checked only when both flags are on. Each flag flips on its own, so with ubEnable
            // true and lbEnable false a click swaps them and the box stays unchecked.
            mCheckboxEnable.setChecked(mCunstomLink.ubEnable && mCunstomLink.lbEnable);
        }
        // Runs after every click, even when nothing changed.
        refresh();
    }


    protected void openEnvControl() {
        // The receiver is removed before leaving, and onDestroy calls unregisterReceiver again
        // later.
        unregisterReceiver();
        Utils.startTabActivity(getActivity(), EnvControlMainActivity.class, 2, 0);
    }

    // --------------------------[refresh]-----------------------------
    protected void refresh() {
        // Called from onStart, onClick and the subclass receivers; views must not be touched once
        // the fragment is no longer added.
        if (!isAdded())
            return;

        try {
            // the copy made in onActivityCreated: bounds moved here stay unsaved until button_save
            ConfigData.LinkInteraction link = mCunstomLink;

            // Zero counts as unset and is replaced by the entry's default; link and mCunstomLink
            // are the same object, so this writes to the copy.
            if (link.ubValue == 0)
                mCunstomLink.ubValue = link.defaultUb;
            if (link.lbValue == 0)
                mCunstomLink.lbValue = link.defaultLb;


            // The sensor is looked up by the link's tagId; with no match, value is 0 and the title
            // keeps its last text.
            ConfigData.DeviceState dev = ConfigData.instance().getDeviceEnvSense().get(link.tagId);
            double value = dev == null ? 0 : dev.value;
            // Default-locale format with at most one decimal: 23.46 shows as 23.5, and 0 shows as
            // 0.
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(1);
            String strValue = format.format(value);
            if (dev != null)
                mTextviewTitle.setText(dev.desc);
            mTextviewValue.setText(strValue);
            mTextviewState.setText(getStateInfo((double) value));
            mTextviewMin.setText(String.valueOf(mCunstomLink.lbValue));
            mTextviewMax.setText(String.valueOf(mCunstomLink.ubValue));
            mCheckboxEnable.setChecked(mCunstomLink.ubEnable && mCunstomLink.lbEnable);
        } catch (Exception e) {
        }
    }

    /**
     * All four read the copy's maxUb or minLb, so mCunstomLink must already be set.
     */
    public int getLbMax(){ return mCunstomLink.maxUb; }
    public int getLbMin(){ return mCunstomLink.minLb; }
    public int getUbMax(){ return mCunstomLink.maxUb; }
    public int getUbMin(){ return mCunstomLink.minLb; }
    // --------------------------[get data]----------------------------
    public ConfigData.LinkInteraction getLink() {

        // Returns the stored entry, not the copy being edited.
        return ConfigData.instance().getLinkInteractionBylno(getlinklno());
    }

    public ConfigData.DeviceState getDevice() {
        return ConfigData.instance().getDeviceEnvSense(getDeviceCID());
    }

    /**
     * Walks the stored entry's device list. SA entries are found in the smart air list by tagId
     * and sent "00" with "1"; every other device is written 100.
     */
    private void forceOpen() {
        ConfigData.LinkInteraction link = getLink();
        for (ConfigData.LinkDeviceData ld : link.links) {
            if (ld.tag_type.equals("SA")) {
                int index = ConfigData.instance().findSmartAirIndex(ld.tagId);
                ConfigData.SmartApplianceData saDt = ConfigData.instance().getSmartAirList().get(index);
                MQTTSmartDeviceWrite.publish(saDt,"00","1") ;
            } else {
                MQTTDeviceWrite.publish(ld.tagId, 100);
            }
        }
    }
    /**
     * Mirrors forceOpen: SA entries get "0" and other devices are written 0.
     */
    private void forceClose() {
        ConfigData.LinkInteraction link = getLink();
        for (ConfigData.LinkDeviceData ld : link.links) {
            if (ld.tag_type.equals("SA")) {
                int index = ConfigData.instance().findSmartAirIndex(ld.tagId);
                ConfigData.SmartApplianceData saDt = ConfigData.instance().getSmartAirList().get(index);
                MQTTSmartDeviceWrite.publish(saDt,"00","0") ;
            } else {
                MQTTDeviceWrite.publish(ld.tagId, 0);
            }
        }
    }

    protected void unregisterReceiver() {
        // Removing a receiver that is not registered throws, and so does requireActivity on a
        // detached fragment; either exception is only logged, so a second call from onDestroy
        // after openEnvControl goes no further.
        try {
            if (mReceiver != null) {
                requireActivity().unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
