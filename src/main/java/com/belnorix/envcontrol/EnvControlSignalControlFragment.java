/*
 * Lists environment-control devices from ConfigData, one row per DeviceState, and sends the user's
 * choices as MQTTDeviceWrite publishes of a tag id and a value. onActivityCreated builds
 * ListAdapter over the device map's values, calls MQTTDeviceList.publish, and registers mReceiver
 * so that a broadcast carrying MQTTDeviceWrite's class string redraws the rows through
 * refreshDeviceState. For each row, getBtnState picks a shape from the counts of buttons and seek
 * bars, and getView inflates a tablet or phone layout for that shape and passes it to one of the
 * init methods. Those methods set labels, state text and colours, and attach SendDeviceValue or
 * SendSeekDeviceValue listeners. Row binding also overwrites the fragment fields minValue,
 * buttonList and sortButtonStatusList, so their contents reflect the last row that was bound.
 */
package com.belnorix.envcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.mqtt.MQTTDeviceList;
import com.belnorix.mqtt.MQTTDeviceWrite;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnvControlSignalControlFragment extends TabBaseFragment
{
	private final static String TAG = "EnvControlSignalControlFragment";
	/**
	 * refreshDeviceState needs this to be set; onActivityCreated assigns it before it registers
	 * the receiver that calls refreshDeviceState.
	 */
	private ListAdapter mListAdapter;

	private ListView mListviewEnvControl;

	/**
	 * Registered at the end of onActivityCreated and unregistered in onDestroy; it acts only on
	 * intents whose action is MQTTDeviceWrite's class string, the same string used for the
	 * IntentFilter.
	 */
	public BroadcastReceiver	mReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (MQTTDeviceWrite.class.toString().equals(intent.getAction())) {
				refreshDeviceState();
			}
		}
	};

    private List<Button> buttonList = new ArrayList<>();
    /**
     * Filled by initBtn with the row's first entry labelled "關閉", followed by the remaining
     * entries in ButtonStateComparator order.
     */
    private List<ConfigData.ButtonStatus> sortButtonStatusList = new ArrayList<>();

    /**
     * Each value selects a pair of item layouts (a panel variant for tablets) and the init method
     * that ListAdapter.getView calls for a row.
     */
    enum BtnState {
        none,
        btn_btn_btn,
        sb_btn_btn,
        btn_btn,
        ac_btn,
    }

    /**
     * The two-argument SendSeekDeviceValue constructor reads this when it runs; it stays 0 until
     * initACBtn binds a row that has a "Slider" entry.
     */
    int minValue = 0;

    /**
     * Three buttons give btn_btn_btn whatever the seek bar count. Two buttons with exactly one
     * seek bar give sb_btn_btn, and two buttons with any other seek bar count give btn_btn. One
     * button with one seek bar gives ac_btn. Anything else, such as one button with no seek bar or
     * no buttons at all, gives none, which uses the default layout built by initBtn.
     */
    public BtnState getBtnState(ConfigData.DeviceState s) {
        if (s.buttonCount == 3) {
            return BtnState.btn_btn_btn;
        } else if (s.buttonCount == 2) {
            if (s.seekBarCount == 1) {
                return BtnState.sb_btn_btn;
            } else {
                return BtnState.btn_btn;
            }
        } else if (s.buttonCount == 1 && s.seekBarCount == 1) {
            return BtnState.ac_btn;
        } else {
            return BtnState.none;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getView checks the same tablet flag for every row, so the main layout and the row
        // layouts agree.
        if (PerfSettingHelper.instance(getActivity()).loadTablet())
        {
            return inflater.inflate(R.layout.fragment_3_1_1_envcontrol_main_panel, container, false);
        }
        else
        {
            return inflater.inflate(R.layout.fragment_3_1_1_envcontrol_main, container, false);
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        // When ConfigData has no instance, it is initialised and the activity is restarted through
        // MainActivity after a one-second sleep on the calling thread. The code below still runs
        // afterwards, and any exception it throws is only logged.
        if (ConfigData.instance() == null) {
            Log.d("xyz","start ConfigData null");
            ConfigData.init(getActivity());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(getActivity(), MainActivity.class);
            getActivity().finish();
            getActivity().startActivity(i);
        }


		try
		{
            setOnClickListener(R.id.button_back);

			mListviewEnvControl = (ListView) getView().findViewById(R.id.listview_envcontrol);

			// The new ArrayList holds the same DeviceState objects as the map values; devices
			// added to the map later are not in the adapter's list.
			Collection<ConfigData.DeviceState> stateCollection = ConfigData.instance().getDeviceEnvControl().values();

			mListAdapter = new ListAdapter(getActivity(), new ArrayList<>(stateCollection));
			mListviewEnvControl.setAdapter(mListAdapter);


            MQTTDeviceList.publish();
			// Registration comes after setAdapter, so mListAdapter is already set whenever the
			// receiver fires.
			Utils.registerIntentToReceiver(mReceiver, requireActivity(), new IntentFilter(MQTTDeviceWrite.class.toString()));
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// If registration never happened because an earlier step threw, unregisterReceiver
			// throws IllegalArgumentException, which the catch below logs.
			if (mReceiver != null)
			{
				requireActivity().unregisterReceiver(mReceiver);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

    /**
     * Orders rows by the signed bytes of desc in the platform charset, so bytes of 0x80 and above
     * sort before ASCII. A longer desc sharing the prefix returns 1 ("abc" vs "ab"), but a shorter
     * one returns 0 ("ab" vs "abc") because the loop runs over o1 only.
     */
    private ArrayList<ConfigData.DeviceState> sortString(ArrayList<ConfigData.DeviceState> buttonData) {
        Collections.sort(buttonData, new Comparator<ConfigData.DeviceState>() {

            @Override
            public int compare(ConfigData.DeviceState o1, ConfigData.DeviceState o2) {
                int i;
                for (i = 0; i < o1.desc.getBytes().length; i++) {

                    if (i >= o2.desc.getBytes().length) {
                        return 1;
                    }
                    if (o1.desc.getBytes()[i] > o2.desc.getBytes()[i]) {
                        return 1;
                    } else if (o1.desc.getBytes()[i] < o2.desc.getBytes()[i]) {
                        return -1;
                    }
                }
                return 0;
            }
        });
        return buttonData;
    }

	protected class ListAdapter extends ArrayAdapter<ConfigData.DeviceState>
	{
		private LayoutInflater mInflater;

		public ListAdapter(Context context, List<ConfigData.DeviceState> dataList)
		{
			// The resource id is 0 because getView inflates its own layout for every row.
			super(context, 0, dataList);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ConfigData.DeviceState s = getItem(position);


            // convertView is not reused, so every call builds a new row; listeners and the buttons
            // that initBtn adds start from an empty view each time.
            if (PerfSettingHelper.instance(getActivity()).loadTablet())
            {
                View view;

                switch (getBtnState(s)) {
                    case btn_btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_bbb_panel, null);
                        initBtnBtnBtn(view, s);
                        break;
                    case sb_btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_sbb_panel, null);
                        initSbBtnBtn(view, s);
                        break;
                    case btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_bb_panel, null);
                        initBtnBtn(view, s);
                        break;
                    case ac_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_ac_panel, null);
                        initACBtn(view, s);
                        break;
                    case none:
                    default:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_default_panel, null);
                        initBtn(view, s);
                        break;
                }

                return view;
            }
            else
            {
                View view;

                switch (getBtnState(s)) {
                    case btn_btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_bbb, null);
                        initBtnBtnBtn(view, s);
                        break;
                    case sb_btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_sbb, null);
                        initSbBtnBtn(view, s);
                        break;
                    case btn_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_bb, null);
                        initBtnBtn(view, s);
                        break;
                    case ac_btn:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_ac, null);
                        initACBtn(view, s);
                        break;
                    case none:
                    default:
                        view = mInflater.inflate(R.layout.item_list_3_2_item_default, null);
                        initBtn(view, s);
                        break;
                }
                return view;
            }
		}

	}

    /**
     * notifyDataSetChanged makes the ListView call getView again for the visible rows, rebuilding
     * them from the current DeviceState fields.
     */
    public void refreshDeviceState()
    {
        mListAdapter .notifyDataSetChanged();
    }

    /**
     * Button labels are matched by entry value 0, 50 or 100; entries with other values are
     * ignored, and a later entry with the same value overwrites an earlier label. All three
     * buttons get a SendDeviceValue, which derives the value it sends from the clicked button's
     * id.
     */
    public void initBtnBtnBtn(View view, ConfigData.DeviceState s)
    {
        Utils.setText(view, R.id.textview_name, s.desc);
        for( int i = 0 ; i < s.buttonStatusList.size() ; i++) {
            if (s.buttonStatusList.get(i).getValue() == 0) {
                Utils.setText(view, R.id.button_value0, s.buttonStatusList.get(i).getLabel());
            }else if (s.buttonStatusList.get(i).getValue() == 50) {
                Utils.setText(view, R.id.button_value50, s.buttonStatusList.get(i).getLabel());
            }else if (s.buttonStatusList.get(i).getValue() == 100) {
                Utils.setText(view, R.id.button_value100, s.buttonStatusList.get(i).getLabel());
            }
        }


        String valueText = "開啟";

        // For example, value 0 shows "關閉", -1 clears the text, and 40 shows "開啟".
        if (s.value.doubleValue() == 0) {
            valueText = "關閉";
        } else if (s.value.doubleValue() == -1) {
            valueText = "";
        }
        Utils.setText(view, R.id.textview_state, valueText);

        Utils.setTextColor(view, R.id.textview_state, Color.WHITE);

        initBtnSelect(view, R.id.button_value0, s, 0);
        initBtnSelect(view, R.id.button_value50, s, 50);
        initBtnSelect(view, R.id.button_value100, s, 100);
    }

    /**
     * Only "Button" entries with value 0 or 100 set labels. The text shows the value with "%", or
     * with "度" for cid 70102. For that cid the seek bar is offset by the first Slider's minimum.
     * Example: minimum 16 and value 20 give progress 4 and "20度".
     */
    public void initSbBtnBtn(final View view, ConfigData.DeviceState s)
    {
        Utils.setText(view, R.id.textview_name, s.desc);
        for( int i = 0 ; i < s.buttonStatusList.size() ; i++) {
            if (s.buttonStatusList.get(i).getType().equals("Button") && s.buttonStatusList.get(i).getValue() == 0) {
                Utils.setText(view, R.id.button_value0, s.buttonStatusList.get(i).getLabel());
            }else if (s.buttonStatusList.get(i).getType().equals("Button") && s.buttonStatusList.get(i).getValue() == 100) {
                Utils.setText(view, R.id.button_value100, s.buttonStatusList.get(i).getLabel());
            }
        }



        TextView seekBarValue = Utils.setText(view, R.id.textview_value, String.valueOf(s.value.intValue()+"%"));

        if (s.cid == 70102) {
            seekBarValue = Utils.setText(view, R.id.textview_value, String.valueOf(s.value.intValue()+"度"));
        }


        checkBtnStateClose(view, R.id.button_value0, s);
        checkBtnStateOpen(view, R.id.button_value100, s);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar_value);

        // For any other cid, sliderMin stays 0 and the bar's max comes from the layout, so
        // progress equals the value and the listener's rowMinValue is 0.
        int sliderMin = 0;
        if (s.cid == 70102) {
            seekBar.setMax(12);
            for (ConfigData.ButtonStatus b : s.buttonStatusList) {
                if ("Slider".equals(b.getType())) {
                    sliderMin = b.getminValue();
                    break;
                }
            }
        }


        // The progress is set before the listener is attached, so binding does not go through
        // onProgressChanged.
        seekBar.setProgress(s.value.intValue() - sliderMin);
        seekBar.setOnSeekBarChangeListener(new SendSeekDeviceValue(s, seekBarValue, sliderMin));

        Log.d(TAG, "sbb");
    }

    /**
     * Compares by type, then by label, using String.compareTo. Example: ("Button","B") sorts
     * before ("Button","C"), which sorts before ("Slider","A").
     */
    public class ButtonStateComparator implements Comparator<ConfigData.ButtonStatus> {

        @Override
        public int compare(ConfigData.ButtonStatus list1, ConfigData.ButtonStatus list2) {
            return list1.getType().compareTo(list2.getType()) == 0 ? list1.getLabel().compareTo(list2.getLabel())
                    : list1.getType().compareTo(list2.getType());
        }
    }

    /**
     * Labels are set by entry value 0 or 100. An entry labelled "關閉" controls button0's visibility
     * and one labelled "開啟" controls button100's. The state is derived from value: 0 gives "關閉",
     * -1 gives empty text, 25 gives "關閉中" (all white), and any other value gives "開啟" in yellow.
     */
    public void initBtnBtn(final View view, ConfigData.DeviceState s)
    {
        Utils.setText(view, R.id.textview_name, s.desc);

        String valueText = "開啟";
        int color = Color.WHITE;


        Button button0 = (android.widget.Button)view.findViewById(R.id.button_value0);
        Button button100 = (android.widget.Button)view.findViewById(R.id.button_value100);


        for( int i = 0 ; i < s.buttonStatusList.size() ; i++) {
            if (s.buttonStatusList.get(i).getValue() == 0) {
                Utils.setText(view, R.id.button_value0, s.buttonStatusList.get(i).getLabel());
            }else if (s.buttonStatusList.get(i).getValue() == 100) {
                Utils.setText(view, R.id.button_value100, s.buttonStatusList.get(i).getLabel());
            }

            // INVISIBLE, not GONE, so a hidden button keeps its space and the other button does
            // not move.
            if (s.buttonStatusList.get(i).getLabel().equals("關閉")) {
                if (s.buttonStatusList.get(i).getVisible()) {
                    button0.setVisibility(View.VISIBLE);
                } else {
                    button0.setVisibility(View.INVISIBLE);

                }
            }else if (s.buttonStatusList.get(i).getLabel().equals("開啟")) {
                if (s.buttonStatusList.get(i).getVisible()) {
                    button100.setVisibility(View.VISIBLE);
                } else {
                    button100.setVisibility(View.INVISIBLE);
                }
            }
        }


        // Every branch attaches SendDeviceValue to both buttons; the helpers differ only in name,
        // and the value sent comes from the button id.
        if (s.value.doubleValue() == 0) {
            valueText = "關閉";
            checkBtnStateClose(view, R.id.button_value0, s);
            checkBtnStateOpen(view, R.id.button_value100, s);
        } else if (s.value.doubleValue() == -1) {
            valueText = "";
            initBtnSelect(view, R.id.button_value0, s, 0);
            initBtnSelect(view, R.id.button_value100, s, 100);
        } else if (s.value.doubleValue() == 25) {
            valueText = "關閉中";
            checkBtnStateClose(view, R.id.button_value0, s);
            checkBtnStateOpen(view, R.id.button_value100, s);
        } else {
            checkBtnStateClose(view, R.id.button_value0, s);
            checkBtnStateOpen(view, R.id.button_value100, s);
            color = Color.YELLOW;
        }
        Utils.setText(view, R.id.textview_state, valueText);
        Utils.setTextColor(view, R.id.textview_state, color);


        // This runs after the label loop, so it overrides that loop's visibility for the row whose
        // cid matches getGasInterceptingCid. A gas intercepting value of "100" hides button100,
        // and any other value hides button0.
        if (ConfigData.isOutSide()) {
            if(String.valueOf(s.cid).equals(ConfigData.instance().getGasInterceptingCid())) {
                if (ConfigData.instance().getGasInterceptingValue().equals("100")) {
                    button100.setVisibility(View.INVISIBLE);
                } else {
                    button0.setVisibility(View.INVISIBLE);
                }
            }
        }


    }

    /**
     * The label of button_value0 comes from a "Button" entry with value 0. The state is derived
     * from value: -1 gives empty text, 0 gives "關閉", and any other value gives the integer in
     * yellow. Only the -1 and 0 branches attach a click listener to button_value0 here.
     */
    public void initACBtn(final View view, ConfigData.DeviceState s)
    {
        Utils.setText(view, R.id.textview_name, s.desc);
        for( int i = 0 ; i < s.buttonStatusList.size() ; i++) {
            if (s.buttonStatusList.get(i).getType().equals("Button") && s.buttonStatusList.get(i).getValue() == 0) {
                Utils.setText(view, R.id.button_value0, s.buttonStatusList.get(i).getLabel());
            }
        }
        Log.d("xyz","123");

        String valueText = "";

        int color = Color.WHITE;
        if (s.value.doubleValue() == -1) {
            valueText = "";
            initBtnSelect(view, R.id.button_value0, s, 0);
        }else if (s.value.doubleValue() != 0) {
            color = Color.YELLOW;
            valueText = String.valueOf(s.value.intValue());
        }
         else {
            valueText = "關閉";
            checkBtnStateClose(view, R.id.button_value0, s);
        }
        Utils.setText(view, R.id.textview_state, valueText);
        Utils.setTextColor(view, R.id.textview_state, color);


        // minValue comes from the first "Slider" entry. It is one field for the whole fragment, and
        // each bar's listener keeps the value it held when that bar was bound.
        for( int i = 0 ; i < s.buttonStatusList.size() ; i++) {
            if (s.buttonStatusList.get(i).getType().equals("Slider")) {
                minValue = s.buttonStatusList.get(i).getminValue();
                break;
            }
        }

        // The text starts at the minimum, not at the device value, because the bar's progress is
        // never set from s.value; the listener updates it once the bar moves.
        TextView minValueText = Utils.setText(view, R.id.textview_value, String.valueOf(minValue)+"度");

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar_value);
        seekBar.setMax(12);
        // The two-argument constructor takes minValue as it stands now, which is this row's Slider
        // minimum if the loop above found one, or otherwise the value left by an earlier row.
        seekBar.setOnSeekBarChangeListener(new SendSeekDeviceValue(s, minValueText));
    }

    /**
     * Builds one Button per "Button" entry into ll_btn_base. The first "關閉" entry comes first and
     * the rest follow in ButtonStateComparator order. device_value shows the value with "度" only
     * when the value is at least 18 and defaultValue is not -1; a value of -1 clears it, and any
     * other value turns the state text yellow.
     */
    public void initBtn(View view, ConfigData.DeviceState s)
    {
        Utils.setText(view, R.id.textview_name, s.desc);

        if (s.value.intValue() >= 18 && s.defaultValue != -1) {
            Utils.setText(view, R.id.device_value, String.valueOf(s.value.intValue())+"度");
        }


        if (s.value.doubleValue() == -1) {
            Utils.setText(view, R.id.device_value, "");
        }  else {
            Utils.setTextColor(view, R.id.textview_state, Color.YELLOW);
        }

        LinearLayout layout = (android.widget.LinearLayout) view.findViewById(R.id.ll_btn_base);


        List<ConfigData.ButtonStatus> buttonStatusListTmp = new ArrayList<ConfigData.ButtonStatus>();
        buttonStatusListTmp.addAll(s.buttonStatusList);
        sortButtonStatusList.clear();

        // The break right after remove ends the for-each before its iterator advances again, so
        // removing from the list being iterated does not raise ConcurrentModificationException.
        for (ConfigData.ButtonStatus tmpBtn : buttonStatusListTmp) {
            if (tmpBtn.getLabel().equals("關閉")) {
                buttonStatusListTmp.remove(tmpBtn);
                sortButtonStatusList.add(tmpBtn);
                break;
            }
        }

        // Non-"Button" entries are sorted too, but the loop below skips them.
        Collections.sort(buttonStatusListTmp, new ButtonStateComparator());

        sortButtonStatusList.addAll(buttonStatusListTmp);

        int color0 = getResources().getColor(R.color.white);

        // Both lists are fragment fields and are cleared on every initBtn call, so a click uses
        // its own row's status.
        buttonList.clear();
        // Buttons are 13% of the screen width wide and 60 px high, or 100 px high once the width
        // is at least 1080. Example: width 1080 gives 140 x 100, and width 720 gives 93 x 60.
        int height = 60;
        for (final ConfigData.ButtonStatus btn : sortButtonStatusList) {
            if (btn.getType().equals("Button")) {
                Button button = new Button(getActivity());

                int width = dm.widthPixels;
                if(width >= 1080) {
                    height = 100;
                }
                Log.d(TAG, "aa:" + String.valueOf(width));
                Log.d(TAG, "bb:" + String.valueOf(height));
                button.setText(btn.getLabel());
                LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams((int)(width*0.13), height);

                button.setLayoutParams(btnLayoutParams);

                button.setTextColor(color0);
                button.setTextSize(14);
                button.setPadding(0, 0, 0, 0);
                button.setBackgroundResource(R.drawable.drawable_control_btn_selgray);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The selected state is set and cleared within this one call, so the click
                        // leaves no lasting highlight; the publish sends the entry's own tag id
                        // and value.
                        v.setSelected(true);
                        ConfigData.ButtonStatus btnAtion = btn;
                        MQTTDeviceWrite.publish(btnAtion.getTagId(), btnAtion.getValue());

                        v.setSelected(false);

                        LinearLayout tmpView = (android.widget.LinearLayout) v.getParent();
                        HorizontalScrollView tmpHsv = (HorizontalScrollView)tmpView.getParent();
                        LinearLayout layout = (android.widget.LinearLayout)tmpHsv.getParent();
                        LinearLayout parentLayout = (android.widget.LinearLayout) layout.getParent();
                    }
                });

                buttonList.add(button);

                View v = new View(getActivity());

                layout.addView(button);
                layout.addView(v);
            }
        }
    }

    /**
     * Each bound seek bar gets its own instance, so the row state, text view and minimum are fixed
     * when the row is bound and are not affected by later rows.
     */
    protected class SendSeekDeviceValue implements SeekBar.OnSeekBarChangeListener {
        private ConfigData.DeviceState    state;
        private TextView textview_value;
        private final int rowMinValue;

        public SendSeekDeviceValue(ConfigData.DeviceState s, TextView textviewValue)
        {
            // Uses the fragment's minValue as it is at construction, so the listener keeps that
            // number even if minValue changes later.
            this(s, textviewValue, minValue);
        }

        public SendSeekDeviceValue(ConfigData.DeviceState s, TextView textviewValue, int rowMin)
        {
            state = s;
            textview_value = textviewValue;
            rowMinValue = rowMin;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // A max of 12 marks degree mode and adds the row's minimum. Any other max shows the raw
            // progress as a percentage.
            if (seekBar.getMax() == 12) {
                textview_value.setText(String.valueOf(progress+ rowMinValue)+"度");
            } else {
                textview_value.setText(String.valueOf(progress)+"%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        /**
         * The value is published only when the finger lifts, not on every progress step.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (seekBar.getMax() == 12) {
                // Example: rowMinValue 16 and progress 12 publish 28.
                MQTTDeviceWrite.publish(state.tagId, seekBar.getProgress() + rowMinValue);
            } else {
                MQTTDeviceWrite.publish(state.tagId, seekBar.getProgress());
            }
        }
    }

    /**
     * All three helpers attach the same kind of listener; which value is sent depends only on
     * viewId, through the switch in SendDeviceValue.onClick.
     */
    private void initBtnSelect(View view, int viewId, ConfigData.DeviceState s, final int  defaultValue)
    {
        Utils.setOnClickListener(view, viewId, new SendDeviceValue(s));
    }

    private void checkBtnStateOpen(View view, int viewId, ConfigData.DeviceState s)
    {
        Utils.setOnClickListener(view, viewId, new SendDeviceValue(s));
    }

    private void checkBtnStateClose(View view, int viewId, ConfigData.DeviceState s)
    {
        Utils.setOnClickListener(view, viewId, new SendDeviceValue(s));
    }

    /**
     * Shared by every fixed-value button; the value sent comes from the button id, not from stored
     * data.
     */
    protected class SendDeviceValue implements View.OnClickListener
    {
        private ConfigData.DeviceState state;

        public SendDeviceValue(ConfigData.DeviceState s)
        {
            state = s;
        }

        @Override
        public void onClick(View v)
        {
            int value = -1;
            // button_value0, button_value50 and button_value100 map to 0, 50 and 100; any other id
            // sends -1 with the row's tag id.
            switch(v.getId()) {
                case R.id.button_value0:
                    value = 0;
                    break;
                case R.id.button_value50:
                    value = 50;
                    break;
                case R.id.button_value100:
                    value = 100;
                    break;
            }
            MQTTDeviceWrite.publish(state.tagId, value);
            Log.d(TAG, "statetagid: " + state.tagId + "/" + value);
        }

    }

}
