/*
 * Shows the indoor devices of one scenario as a list and lets the user edit each device's target
 * before sending the scenario. The adapter chooses a row layout and init method for each
 * circumstance from its device's button and seek bar counts. The row listeners write the choice
 * straight into the shared Circumstances object (value and controllable). The send button
 * publishes the scenario number. A broadcast with the MQTTScenarioConfigSet action rebuilds the
 * list from those same objects. setScenarioInfo must run before onActivityCreated, which create
 * does.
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTScenarioConfigSet;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnvControlDetailCustomIndoorFragment extends TabBaseFragment {
    private final static String TAG = "EnvControlDetailCustomIndoorFragment";
    /**
     * Set by initBtn to the circumstance of the last custom row it built, so it holds only the
     * most recent row.
     */
    ConfigData.Circumstances data2;

    private ConfigData.DeviceState mCustomDeviceState;
    private ConfigData.ScenarioInfo mInfo;
    private ListAdapter mListAdapter;

    private ListView mListviewEnvControl;
    /**
     * Listens for the action string MQTTScenarioConfigSet.class.toString(), the same string used
     * in the IntentFilter registered in onActivityCreated.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 情境設定更新後重新整理列表
            if (MQTTScenarioConfigSet.class.toString().equals(intent.getAction())) {
                Log.d(TAG, "refresh - 1");

                // The adapter is null until onActivityCreated has built the list, so a broadcast
                // that arrives earlier is ignored.
                if (mListAdapter != null) {
                    refreshList();
                    Log.d(TAG, "refresh - 2");
                }
            }
        }
    };

    /**
     * This is a single field shared by every AC row. Each AC listener copies it when created, so
     * it keeps the value its own row set. If a row has no Slider entry, the previous
     * value stays.
     */
    int minValue = 0; // Seekbar min value;

    /**
     * Builds a new adapter over the normal circumstances followed by the DO circumstances. Each
     * row is initialised again from the current cnd values, so edits already made stay visible. A
     * failure, such as mInfo or getView() being null, is only logged.
     */
    public void refreshList() {
        try {
            mListviewEnvControl = (ListView) getView().findViewById(R.id.listview_envcontrol);
            List<ConfigData.Circumstances> nds = new ArrayList<>();
            nds.addAll(mInfo.circumstancesNDs);
            nds.addAll(mInfo.circumstancesDOs);
            mListAdapter = new ListAdapter(getActivity(), nds);
            mListviewEnvControl.setAdapter(mListAdapter);
        } catch (Exception e) {
            Log.e(TAG, "refreshList");
        }
    }

    /**
     * The only path shown that sets mInfo, so fragments built another way have a null scenario and
     * fail inside the try in onActivityCreated.
     */
    public static EnvControlDetailCustomIndoorFragment create(ConfigData.ScenarioInfo pInfo) {
        EnvControlDetailCustomIndoorFragment f = new EnvControlDetailCustomIndoorFragment();
        f.setScenarioInfo(pInfo);
        return f;
    }

    /**
     * Maps the device's control counts to a row kind. Three buttons gives btn_btn_btn. Two buttons
     * gives sb_btn_btn with one seek bar and btn_btn otherwise. One button with one seek bar gives
     * ac_btn. Any other mix, such as 1 button and 0 seek bars, gives none, which the adapter sends
     * to the custom button row.
     */
    public EnvControlSignalControlFragment.BtnState getBtnState(ConfigData.DeviceState deviceState) {
        if ((deviceState.buttonCount == 3))
            return EnvControlSignalControlFragment.BtnState.btn_btn_btn;
        else if (deviceState.buttonCount == 2) {
            if (deviceState.seekBarCount == 1)
                return EnvControlSignalControlFragment.BtnState.sb_btn_btn;
            return EnvControlSignalControlFragment.BtnState.btn_btn;
        } else if (deviceState.buttonCount == 1 && deviceState.seekBarCount == 1)
            return EnvControlSignalControlFragment.BtnState.ac_btn;
        return EnvControlSignalControlFragment.BtnState.none;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        // Tablets get the panel layout. The other views looked up later (listview_envcontrol,
        // textview_name, layout_item) are read from whichever layout was inflated.
        if (PerfSettingHelper.instance(getActivity()).loadTablet())
            return inflater.inflate(R.layout.fragment_3_1_2_envcontrol_custom_panel, parent, false);
        else
            return inflater.inflate(R.layout.fragment_3_1_2_envcontrol_custom, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no ConfigData loaded, it starts initialisation, blocks the main thread for one
        // second, then finishes this activity and starts MainActivity. Execution still continues
        // into the try below.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null in");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            requireActivity().finish();
            requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        try {
            // Registers both clicks with the base class, which routes them to onClick below.
            setOnClickListener(R.id.button_back);
            setOnClickListener(R.id.btn_send_cmd);

            mListviewEnvControl = (ListView) getView().findViewById(R.id.listview_envcontrol);
            List<ConfigData.Circumstances> nds = new ArrayList<>();

            nds.addAll(mInfo.circumstancesNDs);
            nds.addAll(mInfo.circumstancesDOs);
            mListAdapter = new ListAdapter(getActivity(), nds);
            mListviewEnvControl.setAdapter(mListAdapter);
            setText(R.id.textview_name, mInfo.description);

            if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                // On tablets the header is resized to 13% of the screen height. For example, 1920
                // px gives 249 px, and the back button takes weight 0.16 beside the item's weight
                // 1.
                int itemHeight = (int) (dm.heightPixels * 0.13);
                ((LinearLayout) getView().findViewById(R.id.layout_item)).setLayoutParams(new LinearLayout.LayoutParams(0, itemHeight, 1));
                ((Button) getView().findViewById(R.id.button_back)).setLayoutParams(new LinearLayout.LayoutParams(0, itemHeight, 0.16f));
            }

            // Registered last, so a failure earlier in the try skips registration; onDestroy then
            // hits the catch when it unregisters.
            Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(MQTTScenarioConfigSet.class.toString()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        int mask_visibility;
        // The mask covers the screen whenever ConfigData reports the outside state, and it is
        // hidden otherwise.
        if (ConfigData.isOutSide())
            mask_visibility = View.VISIBLE;
        else
            mask_visibility = View.GONE;
        mAQuery.id(R.id.layout_mask).getView().setVisibility(mask_visibility);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // mReceiver is final and never null. unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, and the catch logs
            // that.
            if (mReceiver != null)
                requireActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_back) {
            onBackPress();
        } else if (id == R.id.btn_send_cmd) {
            // Sends the scenario by number. Row edits have already been written into the
            // Circumstances objects held by mInfo.
            MQTTScenarioConfigSet.publish(mInfo.cno);
        }
    }

    /**
     * Collects the row's controls in a fixed order: value0, value50 and value100, each only if the
     * layout has it, then button_disable, which is added unconditionally.
     */
    private ArrayList<View> getButtons(View v) {
        ArrayList<View> btns = new ArrayList<>();
        if (v.findViewById(R.id.button_value0) != null)
            btns.add(v.findViewById(R.id.button_value0));
        if (v.findViewById(R.id.button_value50) != null)
            btns.add(v.findViewById(R.id.button_value50));
        if (v.findViewById(R.id.button_value100) != null)
            btns.add(v.findViewById(R.id.button_value100));
        btns.add(v.findViewById(R.id.button_disable));
        return btns;
    }

    // 室內控制 - 滑桿與開關
    public void initACBtn(View v, ConfigData.Circumstances cnd, ConfigData.DeviceState deviceState) {
        // Comparing the Double with 0 unboxes it, so any nonzero value, including -1, shows the on
        // label.
        String desc = (cnd.value != 0) ? "開啟" : "關閉";

        Utils.setText(v, R.id.textview_state, desc);
        Utils.setText(v, R.id.textview_name, deviceState.desc);

        // 取 Slider 的最小設定值
        for (int i = 0; i < deviceState.buttonStatusList.size(); i++) {
            if (deviceState.buttonStatusList.get(i).getType().equals("Slider")) {
                this.minValue = deviceState.buttonStatusList.get(i).getminValue();
                // Only the first Slider entry counts; later Slider entries are ignored.
                break;
            }
        }

        // The stored value is shown as an integer, so 24.0 is displayed as 24 followed by the
        // degree sign.
        Utils.setText(v, R.id.textview_value, String.valueOf(cnd.value.intValue()) + "度");

        ArrayList<View> btns = getButtons(v);
        SeekBar seekbarValue = (SeekBar) v.findViewById(R.id.seekbar_value);
        // Constructed after the Slider loop, so the listener's copy of minValue is the one this
        // row just set.
        SetDeviceValueACBtn listener = new SetDeviceValueACBtn(cnd, v, btns, seekbarValue);
        for (View btn : btns) {
            btn.setOnClickListener(listener);
        }
        // Sets the selected state of the buttons from cnd before any click, using the outer
        // refreshViews rules.
        refreshViews(cnd, btns);
        seekbarValue.setOnSeekBarChangeListener(listener);
        // The listener is attached before the progress is set. Because SeekBar clamps progress to
        // 0..max, setMax must come first.
        seekbarValue.setMax(12); // Seekbar 的範圍 0 ~ 12
        // Progress is offset by the minimum. For example, with minValue 16 and value 24 the
        // progress is 8. A value of 40 would clamp to 12, and a value below 16 clamps to 0.
        seekbarValue.setProgress(cnd.value.intValue() - this.minValue); // 設定當前 Seekbar 的值
    }

    /**
     * These three fields are shared by all custom rows. The one "不控制" ButtonStatus is reused in
     * every row's list, and the two lists are cleared and rebuilt on each initBtn call.
     */
    private ConfigData.ButtonStatus newbutton = ConfigData.instance().new ButtonStatus();
    private List<Button> buttonList = new ArrayList<>();
    private List<ConfigData.ButtonStatus> sortButtonStatusList = new ArrayList<>();


    // 室內控制 - 客製化
    public void initBtn(View v, final ConfigData.Circumstances cnd, ConfigData.DeviceState deviceState) {
        this.data2 = cnd;
        Utils.setText(v, R.id.textview_name, deviceState.desc);

        // A pseudo option with value -1 that, when chosen, marks the circumstance as not
        // controlled.
        newbutton.setLabel("不控制");
        newbutton.setType("Button");
        newbutton.setValue(-1);

        final LinearLayout ll_btn_base = (LinearLayout) v.findViewById(R.id.ll_btn_base);
        List<ConfigData.ButtonStatus> button_status_list = new ArrayList<>();
        button_status_list.addAll(deviceState.buttonStatusList);
        // Starts empty so that the "關閉" option, if present, becomes the first entry ahead of the
        // sorted rest.
        sortButtonStatusList.clear();

        //把"關閉"從新選項中移除，放在第一個
        for (ConfigData.ButtonStatus buttonStatus : button_status_list) {
            if (buttonStatus.getLabel().equals("關閉")) {
                // The break directly after remove is needed, because continuing a for-each loop
                // over a list just modified would throw ConcurrentModificationException.
                button_status_list.remove(buttonStatus);
                sortButtonStatusList.add(buttonStatus);
                break;
            }
        }
        button_status_list.add(newbutton);
        // Sorts the remaining options together with the no-control option by type and then label,
        // and appends them after "關閉".
        Collections.sort(button_status_list, new ButtonStateComparator());
        sortButtonStatusList.addAll(button_status_list);

        buttonList.clear();

        final int textColor = this.getResources().getColor(R.color.white);
        final int textColor2 = this.getResources().getColor(R.color.orange);
        int ll_btn_id = 0;
        // Only entries of type Button get a view. Their ids run 0, 1, 2... within this row's
        // ll_btn_base.
        for (final ConfigData.ButtonStatus buttonStatus : sortButtonStatusList) {
            if (!buttonStatus.getType().equals("Button"))
                continue;

            Button btnBtn = new Button(getActivity());
            // Buttons are 15% of the screen width wide. The height is 100 px on screens at least
            // 1080 px wide and 60 px otherwise; for example, a 1080 px screen gives 162 x 100.
            int screenWidth = dm.widthPixels;
            int buttonHeight = 60;
            if (screenWidth >= 1080)
                buttonHeight = 100;

            btnBtn.setText(buttonStatus.getLabel());
            btnBtn.setLayoutParams(new LinearLayout.LayoutParams((int) (screenWidth * 0.15), buttonHeight));
            btnBtn.setId(ll_btn_id);
            btnBtn.setTextColor(textColor);
            btnBtn.setTextSize(14f);
            btnBtn.setPadding(0, 0, 0, 0);
            btnBtn.setBackgroundResource(PerfSettingHelper.instance(getActivity()).loadTablet() ? R.drawable.drawable_control_btn_selgray_panel : R.drawable.drawable_control_btn_selgray);
            // Each listener captures its own buttonStatus and the row's cnd, so a tap writes only
            // this row's circumstance.
            btnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped child takes its own row's status and circumstance.
                    for (int i = 0; i < ll_btn_base.getChildCount(); i++) {
                        View child = ll_btn_base.getChildAt(i);
                        if (child == v) {
                            child.setSelected(true);
                            // findViewById on a view checks the view itself first, so this returns
                            // the tapped button.
                            Button btn = (Button) child.findViewById(v.getId());
                            btn.setTextColor(textColor2);
                            // The no-control option sets controllable to 0 with value -1. Any
                            // other option stores its value and sets controllable to 1.
                            if (buttonStatus.getValue() == -1) {
                                cnd.controllable = 0;
                                cnd.value = -1.0;
                            } else {
                                cnd.value = (double) buttonStatus.getValue();
                                cnd.controllable = 1;
                            }
                        } else {
                            child.setSelected(false);
                            Button b = (Button) child.findViewById(child.getId());
                            b.setTextColor(textColor);
                        }
                    }
                }
            });
            buttonList.add(btnBtn);
            ll_btn_base.addView(btnBtn);
            ll_btn_id++;
        }
        // Marks the button that matches the current cnd once all buttons exist, pairing child i
        // with entry i of sortButtonStatusList.
        refreshButtonView(cnd, sortButtonStatusList, ll_btn_base);
    }

    /**
     * Highlights a child, with the selected state and orange text, when its entry's value equals
     * cnd.value while controlled, or when it is the -1 entry while not controlled. All other
     * children get white text.
     */
    public void refreshButtonView(ConfigData.Circumstances cnd, List<ConfigData.ButtonStatus> buttonStatusList, LinearLayout layout_btn_base) {
        final int textColor = this.getResources().getColor(R.color.white);
        final int textColor2 = this.getResources().getColor(R.color.orange);
        for (int i = 0; i < layout_btn_base.getChildCount(); i++) {
            View child = layout_btn_base.getChildAt(i);
            if (cnd.value.intValue() == buttonStatusList.get(i).getValue() && cnd.controllable == 1) {
                child.setSelected(true);
                Button btn = (Button) child.findViewById(child.getId());
                btn.setTextColor(textColor2);
            } else if (buttonStatusList.get(i).getValue() == -1 && cnd.controllable == 0) {
                child.setSelected(true);
                Button btn = (Button) child.findViewById(child.getId());
                btn.setTextColor(textColor2);
            } else {
                child.setSelected(false);
                Button b = (Button) child.findViewById(child.getId());
                b.setTextColor(textColor);
            }
        }
    }

    // 室內控制 - 多段按鈕
    public void init3Btn(View v, ConfigData.Circumstances cnd, ConfigData.DeviceState deviceState) {
        // Shared by the three-button and two-button rows. Which of value0, value50 and value100
        // exist depends on the inflated layout.
        String desc = (cnd.value != 0) ? "開啟" : "關閉";

        Utils.setText(v, R.id.textview_state, desc);
        Utils.setText(v, R.id.textview_name, deviceState.desc);
        // Shows the raw Double, for example "50.0". A click then replaces it with getValueDesc().
        Utils.setText(v, R.id.textview_value, String.valueOf(cnd.value));

        ArrayList<View> btns = getButtons(v);

        SetDeviceValue3Btn listener = new SetDeviceValue3Btn(cnd, v, btns);
        for (View btn : btns) {
            btn.setOnClickListener(listener);
        }
        refreshViews(cnd, btns);
    }

    // 室內控制 - 滑桿與按鈕
    public void initSbBtn(View v, ConfigData.Circumstances cnd, ConfigData.DeviceState deviceState) {
        String desc = (cnd.value != 0) ? "開啟" : "關閉";

        Utils.setText(v, R.id.textview_state, desc);
        Utils.setText(v, R.id.textview_name, deviceState.desc);
        Utils.setText(v, R.id.textview_value, String.valueOf(cnd.value));

        ArrayList<View> btns = getButtons(v);
        SeekBar seekbarValue = (SeekBar) v.findViewById(R.id.seekbar_value);
        SetDeviceValueSBBtn listener = new SetDeviceValueSBBtn(cnd, v, btns, seekbarValue);
        for (View btn : btns) {
            btn.setOnClickListener(listener);
        }
        refreshViews(cnd, btns);
        seekbarValue.setOnSeekBarChangeListener(listener);
        // Unlike the AC row, no max is set here and no offset is applied. A negative value such as
        // -1 clamps to progress 0.
        seekbarValue.setProgress(cnd.value.intValue());
    }

    // 依類型排序，類型相同時依標籤排序
    public class ButtonStateComparator implements Comparator<ConfigData.ButtonStatus> {

        @Override
        public int compare(ConfigData.ButtonStatus left, ConfigData.ButtonStatus right) {
            // String.compareTo orders lexicographically by UTF-16 code units, so equal types fall
            // back to label order.
            if (left.getType().compareTo(right.getType()) == 0)
                return left.getLabel().compareTo(right.getLabel());
            else
                return left.getType().compareTo(right.getType());
        }
    }

    @Override
    public boolean onBackPress() {
        // Always reports the back press as handled after switching the page to the main
        // env-control list.
        setCurrentPage(new EnvControlMainFragment());
        return true;
    }

    public void setScenarioInfo(ConfigData.ScenarioInfo pInfo) {
        mInfo = pInfo;
    }

    protected class ListAdapter extends ArrayAdapter<ConfigData.Circumstances> {
        private LayoutInflater mInflater;

        public ListAdapter(Context pContext, List<ConfigData.Circumstances> data) {
            // Resource id 0 is acceptable because getView is overridden and never uses the default
            // item layout.
            super(pContext, 0, data);
            mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call inflates a new row and runs its init method
            // again against the current cnd.
            View v = null;
            ConfigData.Circumstances cnd = getItem(position);
            // Looks up the device by the circumstance's tag id in the global ConfigData, and its
            // counts decide the row kind.
            ConfigData.DeviceState deviceState = ConfigData.instance().getDevice(cnd.tagid);

            EnvControlSignalControlFragment.BtnState btnstate = getBtnState(deviceState);
            switch (btnstate) {
                case ac_btn:
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_ac_panel, null);
                        // Tablet rows are fixed at 10.5% of the screen height; for example, 1920
                        // px gives 201 px.
                        int itemHeight = (int) (dm.heightPixels * 0.105);
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                    } else
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_ac, null);
                    initACBtn(v, cnd, deviceState);
                    break;
                case sb_btn_btn:
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_sbb_panel, null);
                        int itemHeight = (int) (dm.heightPixels * 0.105);
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                    } else
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_sbb, null);
                    initSbBtn(v, cnd, deviceState);
                    break;
                case btn_btn_btn:
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_bbb_panel, null);
                        int itemHeight = (int) (dm.heightPixels * 0.105);
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                    } else
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_bbb, null);
                    init3Btn(v, cnd, deviceState);
                    break;
                case btn_btn:
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_bb_panel, null);
                        int itemHeight = (int) (dm.heightPixels * 0.105);
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                    } else
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_bb, null);
                    // Two-button rows share init3Btn. getButtons adds only the buttons that the bb
                    // layout contains.
                    init3Btn(v, cnd, deviceState);
                    break;
                // Covers BtnState.none and builds the custom button row from the device's
                // ButtonStatus list.
                default:
                    if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_default_panel, null);
                        int itemHeight = (int) (dm.heightPixels * 0.105);
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                    } else
                        v = mInflater.inflate(R.layout.item_list_3_2_item_indoor_default, null);
                    initBtn(v, cnd, deviceState);
                    break;
            }

            return v;
        }
    }

    /**
     * Selects a value button only when cnd is controlled and its integer value matches 0, 50 or
     * 100. Disable is selected exactly when controllable is 0.
     */
    public void refreshViews(ConfigData.Circumstances cnd, List<View> btns) {
        for (View btn : btns) {
            if (btn.getId() == R.id.button_value0) {
                btn.setSelected(cnd.value.intValue() == 0 && cnd.controllable == 1);
            } else if (btn.getId() == R.id.button_value50) {
                btn.setSelected(cnd.value.intValue() == 50 && cnd.controllable == 1);
            } else if (btn.getId() == R.id.button_value100) {
                btn.setSelected(cnd.value.intValue() == 100 && cnd.controllable == 1);
            } else if (btn.getId() == R.id.button_disable) {
                btn.setSelected(cnd.controllable == 0);
            }
        }
    }


    /**
     * Click handler for the preset rows. Each instance is bound to one row's cnd, root view and
     * buttons.
     */
    protected class SetDeviceValue3Btn implements View.OnClickListener {
        private ConfigData.Circumstances cnd;
        private List<View> buttons;
        private View root;

        public SetDeviceValue3Btn(ConfigData.Circumstances cnd, View root, List<View> buttons) {
            this.cnd = cnd;
            this.root = root;
            this.buttons = buttons;
        }

        @Override
        public void onClick(View v) {
            Double value = -1.0;
            int id = v.getId();
            if (id == R.id.button_value0) {
                cnd.value = 0.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_value50) {
                cnd.value = 50.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_value100) {
                cnd.value = 100.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_disable) {
                // Disable leaves cnd.value as it was, so the state text still reflects the last
                // value.
                cnd.controllable = 0;
            }
            refreshViews(cnd, buttons);
            String desc = (cnd.value != 0) ? "開啟" : "關閉";
            Utils.setText(root, R.id.textview_state, desc);
            Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
        }

        public void refreshViews(ConfigData.Circumstances cnd, List<View> btns) {
            for (View btn : btns) {
                if (btn.getId() == R.id.button_value0) {
                    btn.setSelected(cnd.value.intValue() == 0 && cnd.controllable == 1);
                } else if (btn.getId() == R.id.button_value50) {
                    btn.setSelected(cnd.value.intValue() == 50 && cnd.controllable == 1);
                } else if (btn.getId() == R.id.button_value100) {
                    btn.setSelected(cnd.value.intValue() == 100 && cnd.controllable == 1);
                } else if (btn.getId() == R.id.button_disable) {
                    btn.setSelected(cnd.controllable == 0);
                }
            }
        }
    }

    /**
     * Handles both the preset buttons and the seek bar of an AC row. Seek bar progress maps to a
     * value of progress + minValue.
     */
    public class SetDeviceValueACBtn implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private ConfigData.Circumstances cnd;
        private List<View> buttons;
        private View root;
        private SeekBar seekbar;
        private TextView tvvalue;
        /**
         * Fixed when the instance is created, so later rows changing the outer field do not affect
         * this row.
         */
        private final int minValue = EnvControlDetailCustomIndoorFragment.this.minValue;

        public SetDeviceValueACBtn(ConfigData.Circumstances cnd, View root, List<View> buttons, SeekBar seekbar) {
            this.cnd = cnd;
            this.root = root;
            this.buttons = buttons;
            this.seekbar = seekbar;
            // Holds the view returned by Utils.setText for textview_value; onProgressChanged
            // writes to it while dragging.
            tvvalue = Utils.setText(root, R.id.textview_value, cnd.value + "度");
        }

        @Override
        public void onClick(View v) {
            Double value = -1.0;
            int id = v.getId();
            if (id == R.id.button_value0) {
                cnd.value = 0.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_value100) {
                cnd.value = 100.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_disable) {
                // Disable also zeroes the value, so the state label switches to off.
                cnd.controllable = 0;
                cnd.value = 0.0;
            }
            refreshViews(cnd, buttons);
            String desc = (cnd.value != 0) ? "開啟" : "關閉";
            Utils.setText(root, R.id.textview_state, desc);
            // A zero value is shown as the minimum temperature. For example, with minValue 16 the
            // label reads 16 degrees instead of 0.
            if (cnd.value.intValue() == 0) {
                Utils.setText(root, R.id.textview_value, (cnd.value.intValue() + minValue) + "度");
            } else {
                Utils.setText(root, R.id.textview_value, cnd.value.intValue() + "度");
            }
            // For example, with minValue 16, value 100 gives 84, which the SeekBar clamps to its
            // max of 12. Value 0 gives -16, which is clamped to 0.
            seekbar.setProgress(cnd.value.intValue() - minValue); // 扣除 seekbar 最小值
        }

        /**
         * Here value100 is selected for any positive value, whatever controllable is. Value0 needs
         * both a value of 0 and controllable set to 1.
         */
        public void refreshViews(ConfigData.Circumstances cnd, List<View> btns) {
            for (View btn : btns) {
                if (btn.getId() == R.id.button_value0) {
                    if (cnd.value.intValue() == 0 && cnd.controllable == 1) {
                        btn.setSelected(true);
                    } else {
                        btn.setSelected(false);
                    }
                } else if (btn.getId() == R.id.button_value100) {
                    if (cnd.value.intValue() > 0) {
                        btn.setSelected(true);
                    } else {
                        btn.setSelected(false);
                    }
                } else if (btn.getId() == R.id.button_disable) {
                    if (cnd.controllable == 0)
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the offset value live during a drag; cnd is only updated when the touch stops.
            tvvalue.setText(String.valueOf(seekBar.getProgress() + minValue) + "度");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // For example, progress 8 with minValue 16 stores 24.0.
            this.cnd.value = seekBar.getProgress() + Double.valueOf(minValue);

            // Only positive values mark the row as controlled. Otherwise controllable keeps its
            // previous value, such as 0 after disable.
            if (this.cnd.value > 0.0)
                this.cnd.controllable = 1;
            refreshViews(cnd, buttons);
            Utils.setText(root, R.id.textview_state, (cnd.value != 0) ? "開啟" : "關閉");
            Utils.setText(root, R.id.textview_value, String.valueOf(cnd.value.intValue()) + "度");
        }
    }

    /**
     * Seek bar row without an offset, where progress is stored directly as the value and the unit
     * comes from cnd.getUnit().
     */
    public class SetDeviceValueSBBtn implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private ConfigData.Circumstances cnd;
        private List<View> buttons;
        private View root;
        private SeekBar seekbar;
        private TextView tvvalue;

        public SetDeviceValueSBBtn(ConfigData.Circumstances cnd, View root, List<View> buttons, SeekBar seekbar) {
            this.cnd = cnd;
            this.root = root;
            this.buttons = buttons;
            this.seekbar = seekbar;

            // A negative value, such as -1 for a row that is not controlled, is shown as 0 with
            // the unit instead of its description.
            if (cnd.value < 0)
                tvvalue = Utils.setText(root, R.id.textview_value, "0" + cnd.getUnit());
            else
                tvvalue = Utils.setText(root, R.id.textview_value, String.valueOf(cnd.getValueDesc()));
        }

        @Override
        public void onClick(View v) {
            Double value = -1.0;
            int id = v.getId();
            if (id == R.id.button_value0) {
                cnd.value = 0.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_value100) {
                cnd.value = 100.0;
                cnd.controllable = 1;
            } else if (id == R.id.button_disable) {
                cnd.controllable = 0;
                cnd.value = 0.0;
            }
            refreshViews(cnd, buttons);
            String desc = (cnd.value != 0) ? "開啟" : "關閉";
            Utils.setText(root, R.id.textview_state, desc);
            Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
            // Moves the bar to match the button. For example, 100 sets progress 100, clamped to
            // the layout's max if that is smaller.
            seekbar.setProgress(cnd.value.intValue());

        }

        /**
         * Value0 is selected whenever the integer value is 0, whatever controllable is, so after
         * disable both value0 and disable appear selected.
         */
        public void refreshViews(ConfigData.Circumstances cnd, List<View> btns) {
            for (View btn : btns) {
                if (btn.getId() == R.id.button_value0) {
                    btn.setSelected(cnd.value.intValue() == 0);
                } else if (btn.getId() == R.id.button_value100) {
                    btn.setSelected(cnd.value.intValue() > 0);
                } else if (btn.getId() == R.id.button_disable) {
                    btn.setSelected(cnd.controllable == 0);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Live label during a drag, written as the raw progress followed by the circumstance's
            // unit.
            tvvalue.setText(String.valueOf(seekBar.getProgress()) + cnd.getUnit());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Stores the progress directly. For example, progress 35 stores 35.0, and the label
            // then uses getValueDesc().
            this.cnd.value = (double) seekBar.getProgress();

            if (this.cnd.value > 0.0)
                this.cnd.controllable = 1;
            refreshViews(cnd, buttons);
            Utils.setText(root, R.id.textview_state, (cnd.value != 0) ? "開啟" : "關閉");
            Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
        }
    }
}
