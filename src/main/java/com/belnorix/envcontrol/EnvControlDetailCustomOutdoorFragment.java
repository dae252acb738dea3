/*
 * Screen that shows each circumstance of one scenario as a list row whose controls depend on the
 * device it drives. create stores the scenario, and onActivityCreated merges its circumstancesNDs
 * and circumstancesDOs into one adapter list. The adapter maps each row's device cid through
 * getBtnState to a two-button, three-button or seek-bar layout. The click and seek-bar listeners
 * write the chosen value straight into the shared Circumstances object, then refresh the row's
 * button selection, state text and value text. onStart shows a mask when ConfigData reports being
 * outside, and the back button replaces the page with EnvControlMainFragment.
 */
package com.belnorix.envcontrol;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

public class EnvControlDetailCustomOutdoorFragment extends TabBaseFragment {
	private ConfigData.ScenarioInfo			mInfo;
	private ConfigData.DeviceState     		mCustomDeviceState;
	private ListView						mListviewEnvControl;
	private ListAdapter						mListAdapter;
	
	/**
	 * The scenario must be set before onActivityCreated runs, because that method dereferences
	 * mInfo.
	 */
	public static EnvControlDetailCustomOutdoorFragment 
	create (ConfigData.ScenarioInfo info)
	{
		EnvControlDetailCustomOutdoorFragment 
		f = new EnvControlDetailCustomOutdoorFragment ();
		f.setScenarioInfo(info);
		return f;
	}
	
	/**
	 * Maps a device cid, given as a string, to its row layout. For example, "30100" gives three
	 * buttons and "50101" a seek bar with buttons. Any unlisted id gives none, which the adapter
	 * renders as an empty View.
	 */
	public EnvControlSignalControlFragment.BtnState getBtnState (String id) {
		EnvControlSignalControlFragment.BtnState state = EnvControlSignalControlFragment.BtnState.none;
		
		switch (id)
		{
		case "20100":
		case "20101":
		case "20200":
		case "20201":
		case "20300":
		case "20301":
		case "20400":
		case "20401":
			state = EnvControlSignalControlFragment.BtnState.btn_btn; 
			break;			
		case "30100":
		case "30101":
			state = EnvControlSignalControlFragment.BtnState.btn_btn_btn;
			break;
		case "50101":
		case "50102":
			state = EnvControlSignalControlFragment.BtnState.sb_btn_btn;
			break;	
		case "60101":
		case "60102":
		case "60103":
		case "60104":
			state = EnvControlSignalControlFragment.BtnState.btn_btn;
			break;			
		default:
			break;
		}
		
		return state;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_3_1_2_envcontrol_custom, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setOnClickListener(R.id.button_back);
		
		mListviewEnvControl = (ListView) getView().findViewById(R.id.listview_envcontrol);
		List<ConfigData.Circumstances> circumstancesList = new ArrayList<ConfigData.Circumstances>();
		// The ND entries come before the DO entries, so rows keep that order. The list holds the
		// scenario's own Circumstances objects.
		circumstancesList.addAll(mInfo.circumstancesNDs);
		circumstancesList.addAll(mInfo.circumstancesDOs);
		
		ConfigData.instance().getCustomScenarioList ();
		
		mListAdapter = new ListAdapter(getActivity(), circumstancesList);
		mListviewEnvControl.setAdapter(mListAdapter);
		
		setText(R.id.textview_name, mInfo.description);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		int visible;
		// Evaluated on every start, so coming back to this screen picks up a changed outside
		// state.
		visible = ConfigData.isOutSide() ? View.VISIBLE : View.GONE;
		mAQuery.id(R.id.layout_mask).getView().setVisibility(visible);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back)
		{
			onBackPress();
		}
	}

	/**
	 * Collects whichever of the 0, 50 and 100 buttons the inflated row has, in that order. A row
	 * lacking some of them yields a shorter list.
	 */
	private ArrayList<View> getButtons(View root)
	{
		ArrayList<View> buttons = new ArrayList<View>();
		if (root.findViewById(R.id.button_value0) != null)
		{
			buttons.add(root.findViewById(R.id.button_value0));
		}
		if (root.findViewById(R.id.button_value50) != null)
		{
			buttons.add(root.findViewById(R.id.button_value50));
		}
		if (root.findViewById(R.id.button_value100) != null)
		{
			buttons.add(root.findViewById(R.id.button_value100));
		}
		return buttons;
	}
	
	/**
	 * Serves both two-button and three-button rows, because getButtons only returns the buttons
	 * the layout actually has.
	 */
	public void init3Btn(
			View root, 
			ConfigData.Circumstances cnd,
			ConfigData.DeviceState device)
	{
		// Any nonzero value selects the first label and zero selects the second.
		String state = cnd.value != 0d ? "開啟" : "關閉";
		Utils.setText(root, R.id.textview_state, state);
		Utils.setText(root, R.id.textview_name, device.desc);
		// intValue truncates, so 37.8 shows as 37.
		Utils.setText(root, R.id.textview_value, String.valueOf(cnd.value.intValue()));
		
		List<View> buttons = getButtons(root);
		
		// One listener is shared by every button of the row, and it holds that row's Circumstances
		// and views.
		SetDeviceValue3Btn action = new SetDeviceValue3Btn(cnd, root, buttons);
		for (View v : buttons)
		{
			v.setOnClickListener(action);
		}
		
		//根据值刷新按钮状态
		SetDeviceValue3Btn.refreshViews(cnd, buttons);
	}
	
	public void initSbBtn(View root, 
			ConfigData.Circumstances cnd,
			ConfigData.DeviceState device)
	{
		String state = cnd.value != 0d ? "開啟" : "關閉";
		Utils.setText(root, R.id.textview_state, state);
		Utils.setText(root, R.id.textview_name, device.desc);
		Utils.setText(root, R.id.textview_value, String.valueOf(cnd.value.intValue()));
		
		List<View> buttons = getButtons(root);

		SeekBar seekbar = (SeekBar) root.findViewById(R.id.seekbar_value);
		
		// The same object listens to the buttons and the seek bar, so both edit one Circumstances.
		SetDeviceValueSBBtn action = new SetDeviceValueSBBtn(cnd, root, buttons, seekbar);
		for (View v : buttons)
		{
			v.setOnClickListener(action);
		}
		
		SetDeviceValueSBBtn.refreshViews(cnd, buttons);
		
		seekbar.setOnSeekBarChangeListener(action);
		// Because this runs after the listener is attached, onProgressChanged fires whenever the
		// value differs from the bar's current progress.
		seekbar.setProgress(cnd.value.intValue());
		
	}
	
	@Override
	public boolean onBackPress() {
		setCurrentPage(new EnvControlMainFragment());
		// Always returns true, reporting the press as handled.
		return true;
	}
	
	public void setScenarioInfo (ConfigData.ScenarioInfo info)
	{
		mInfo = info;
	}

	protected  class ListAdapter extends ArrayAdapter<ConfigData.Circumstances>
	{

		private LayoutInflater mInflater;	

		public ListAdapter(Context context, List<ConfigData.Circumstances> objects) {
			// Passes 0 as the resource because getView inflates its own row layout.
			super (context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConfigData.Circumstances item = getItem(position);
			ConfigData.DeviceState device = ConfigData.instance().getDevice(item.tagid);
			
			EnvControlSignalControlFragment.BtnState btnState;
			// The device's cid decides the layout, not the circumstance itself.
			btnState = getBtnState(String.valueOf(device.cid));
			
			View root = null;
			switch (btnState)
			{
			case btn_btn_btn:
			{
				root = mInflater.inflate(R.layout.item_list_3_2_item_bbb, null);
				init3Btn(root, item, device);
			}
			break;			
				
			case sb_btn_btn:
			{
				root =  mInflater.inflate(R.layout.item_list_3_2_item_sbb, null);
				initSbBtn(root, item, device);
			}
			break;
			
			case btn_btn:
			{
				root =  mInflater.inflate(R.layout.item_list_3_2_item_bb, null);
				init3Btn(root, item, device);
			}
			break;
						
			default:
			{
				// Unmapped devices get an empty placeholder View, so the list still has one view
				// per item.
				root = new View (getContext());
			}
			
			break;
			}
			
			return root;
		}
	}

	protected static class SetDeviceValue3Btn implements View.OnClickListener
	{
		private ConfigData.Circumstances cnd;
		private View root;
		private List<View> buttons;
		
		public SetDeviceValue3Btn (ConfigData.Circumstances cnd, View root, List<View> buttons)
		{
			this.cnd = cnd;
			this.root = root;
			this.buttons = buttons;
		}
		
		@Override
		public void onClick(View v) {
			// Starts at -1, so an unrecognised view id stores -1. No button then reads as
			// selected, and the state text shows the nonzero label.
			Double value = -1d;
			int id = v.getId();
			if (id == R.id.button_value0)
			{
				value = 0d;
			}
			else if (id == R.id.button_value50)
			{
				value = 50d;
			}
			else if (id == R.id.button_value100)
			{
				value = 100d;
				
			}
			// Writes into the shared object, so the change lands in the scenario the fragment was
			// built from.
			cnd.value = value;
			refreshViews(cnd, buttons);
			
			String state = cnd.value != 0d ? "開啟" : "關閉";
			Utils.setText(root, R.id.textview_state, state);
			Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
		}
		
		public static void refreshViews(
				ConfigData.Circumstances cnd, 
				List<View> buttons)
		{
			
			for (View v : buttons)
			{
				int id = v.getId();
				if (id == R.id.button_value0)
				{
					// cnd.value is a Double, so == 0d unboxes it and compares numerically. Only
					// the values 0, 50 and 100 select a button; for example, 30 leaves all three
					// unselected.
					v.setSelected(cnd.value == 0d);
				}
				else if (id == R.id.button_value50)
				{
					v.setSelected(cnd.value == 50d);
				}
				else if (id == R.id.button_value100)
				{
					v.setSelected(cnd.value == 100d);
				}
			}
		}
	}
	
	protected static class SetDeviceValueSBBtn 
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
	{
		private ConfigData.Circumstances cnd;
		private View root;
		private List<View> buttons;
		private SeekBar seekbar;

		private TextView tvvalue;
		public SetDeviceValueSBBtn 
		(ConfigData.Circumstances circumstances, View root, List<View> buttons, SeekBar seekbar)
		{
			this.cnd = circumstances;
			this.root   = root;
			this.buttons = buttons;
			this.seekbar = seekbar;
			// Keeps the returned TextView, so progress updates can change its text without
			// searching the row again.
			tvvalue = Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
		}
		
		@Override
		public void onClick(View v) {
			// Only the 0 and 100 buttons are recognised here, and any other id stores -1.
			Double value = -1d;
			int id = v.getId();
			if (id == R.id.button_value0)
			{
				value = 0d;
			}
			else if (id == R.id.button_value100)
			{
				value = 100d;
				
			}
			cnd.value = value;
			refreshViews(cnd, buttons);
			
			String state = cnd.value != 0d ? "開啟" : "關閉";
			Utils.setText(root, R.id.textview_state, state);
			Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
			
			// Moves the bar to match the new value; SeekBar clamps -1 to its minimum.
			seekbar.setProgress(cnd.value.intValue());
		}
		
		public static void refreshViews(
				ConfigData.Circumstances cnd, 
				List<View> buttons)
		{
			for (View v : buttons)
			{
				int id = v.getId();
				if (id == R.id.button_value0)
				{
					v.setSelected(cnd.value == 0d);
				}
				else if (id == R.id.button_value100)
				{
					// The 100 button stands for on: it stays selected for any positive value. For
					// example, 40 selects it and deselects 0.
					v.setSelected(cnd.value > 0);
				}
			}
		}
				
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// Only the text follows the drag, and it also fires for programmatic setProgress
			// calls. The stored value changes once per gesture, in onStopTrackingTouch.
			tvvalue.setText(String.valueOf (seekBar.getProgress()) + cnd.getUnit());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Commits the final position. For example, releasing at 65 stores 65.0, selects the
			// 100 button and shows the nonzero label.
			cnd.value = (double) seekBar.getProgress();
			refreshViews(cnd, buttons);
			Utils.setText(root, R.id.textview_state, cnd.value != 0d ? "開啟" : "關閉");
			Utils.setText(root, R.id.textview_value, cnd.getValueDesc());
		}

	}


}
