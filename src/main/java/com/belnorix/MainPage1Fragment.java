/*
 * Builds the home page from ConfigData and keeps it current. onActivityCreated wires the section
 * grid, the quick buttons and the system light, registers mReceiver and runs refreshUI. refreshUI
 * filters SECTIONS by the current side's menu levels, slices them for this page and ends with
 * refreshLight, which redraws the two status lights. Broadcasts rerun one of the two refreshes,
 * onResume repaints the lights, and onDestroyView unregisters the receiver. Grid taps open the
 * section's activity; other clicks go to the system detail page or on to the hosting activity.
 */
package com.belnorix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.access.AccessMainActivity;
import com.belnorix.appliances.IntelligentAppliancesMainActivity;
import com.belnorix.common.layout.SystemDetialActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.envcontrol.EnvControlMainActivity;
import com.belnorix.envsaving.EnvSavingMainActivity;
import com.belnorix.farglory.FargloryMainActivity;
import com.belnorix.infoservice.InfoServiceMainActivity;
import com.belnorix.mqtt.MQTTSecurityOnOff;
import com.belnorix.security.SecurityMainActivity;
import com.belnorix.setup.SetupMainActivity;
import com.belnorix.smartappliances.SmartApplianceMainActivity;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

/**
 * First home page: the security and system status lights (the system light opens the connection
 * list), on phones the quick buttons, and the section buttons of the menus that ConfigData lists
 * for the current side. A phone page holds
 * PAGE_SIZE sections and MainPage2Fragment the rest; the tablet page holds them all.
 */
public class MainPage1Fragment extends TabBaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "MainPage1Fragment";
	/**
	 * Broadcast actions this page listens for: UIREFRESH rebuilds sections and quick buttons,
	 * LIGHTREFRESH repaints only the lights.
	 */
	public static final String RECEIVE_UIREFRESH = "MainPage1Fragment.RECEIVE_UIREFRESH";
	public static final String RECEIVE_LIGHTREFRESH = "MainPage1Fragment.RECEIVE_LIGHTREFRESH";
	/**
	 * Phone pages split the listed sections at this count; with 9 listed, page one shows indexes
	 * 0-5 and MainPage2Fragment shows 6-8.
	 */
	protected static final int PAGE_SIZE = 6;

	/** One home-menu section: the ConfigData menu that lists it and the activity it opens. */
	protected static class Section {
		/**
		 * Key passed to ConfigData's inside or outside menu lookup; a negative level there leaves
		 * the section out.
		 */
		final String menu;
		/**
		 * icon is drawn on phones and iconPanel on tablets; text, textCn and textUs are string
		 * resources chosen by the language code in SectionAdapter.getView.
		 */
		final int icon, iconPanel, text, textCn, textUs;
		final Class<?> activity;

		Section(String menu, int icon, int iconPanel, int text, int textCn, int textUs, Class<?> activity) {
			this.menu = menu;
			this.icon = icon;
			this.iconPanel = iconPanel;
			this.text = text;
			this.textCn = textCn;
			this.textUs = textUs;
			this.activity = activity;
		}
	}

	/**
	 * Screen order follows this array, and the split at PAGE_SIZE counts in this order after
	 * unlisted sections are removed.
	 */
	protected static final Section[] SECTIONS = {
		new Section("Intercom", R.drawable.btn_01a, R.drawable.btn_01a_panel, R.string.text_main_menu_function01,
				R.string.text_main_menu_function01_cn, R.string.text_main_menu_function01_us, AccessMainActivity.class),
		new Section("Security", R.drawable.btn_02a, R.drawable.btn_02a_panel, R.string.text_main_menu_function02,
				R.string.text_main_menu_function02_cn, R.string.text_main_menu_function02_us, SecurityMainActivity.class),
		new Section("EnvControl", R.drawable.btn_03a, R.drawable.btn_03a_panel, R.string.text_main_menu_function03,
				R.string.text_main_menu_function03_cn, R.string.text_main_menu_function03_us, EnvControlMainActivity.class),
		new Section("Energy", R.drawable.btn_04a, R.drawable.btn_04a_panel, R.string.text_main_menu_function04,
				R.string.text_main_menu_function04_cn, R.string.text_main_menu_function04_us, EnvSavingMainActivity.class),
		new Section("InformationService", R.drawable.btn_05a, R.drawable.btn_05a_panel, R.string.text_main_menu_function05,
				R.string.text_main_menu_function05_cn, R.string.text_main_menu_function05_us, InfoServiceMainActivity.class),
		new Section("SystemInfo", R.drawable.btn_06a, R.drawable.btn_06a_panel, R.string.text_main_menu_function06,
				R.string.text_main_menu_function06_cn, R.string.text_main_menu_function06_us, SetupMainActivity.class),
		new Section("FargloryPlatform", R.drawable.btn_07a, R.drawable.btn_07a_panel, R.string.text_main_menu_function07,
				R.string.text_main_menu_function07_cn, R.string.text_main_menu_function07_us, FargloryMainActivity.class),
		new Section("SmartAppliance", R.drawable.btn_08a, R.drawable.btn_08a_panel, R.string.text_main_menu_function08,
				R.string.text_main_menu_function08_cn, R.string.text_main_menu_function08_us, SmartApplianceMainActivity.class),
		new Section("IntelligentAppliances", R.drawable.btn_09a, R.drawable.btn_09a_panel, R.string.text_main_menu_function09,
				R.string.text_main_menu_function09_cn, R.string.text_main_menu_function09_us, IntelligentAppliancesMainActivity.class),
	};

	/** The quick buttons of the phone page; MainActivity.onClick handles their images. */
	private static final int[][] QUICK_BUTTONS = {
		{ R.id.button_select_01, R.id.imageview_select_01 },
		{ R.id.button_select_02, R.id.imageview_select_02 },
		{ R.id.button_select_03, R.id.imageview_select_03 },
		{ R.id.button_select_04, R.id.imageview_select_04 },
	};

	/**
	 * Created in onActivityCreated; refreshUI and onItemClick use it without a check, so they must
	 * not run before that.
	 */
	private SectionAdapter mAdapter;

	/**
	 * Handles the actions registered in onActivityCreated; the isAdded check means no view work is
	 * done once the fragment is no longer attached to its activity.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded()) {
				return;
			}
			// The security action string is MQTTSecurityOnOff's class toString, so the sender and
			// the filter must build it the same way.
			if (RECEIVE_UIREFRESH.equals(intent.getAction())) {
				refreshUI();
			} else if (RECEIVE_LIGHTREFRESH.equals(intent.getAction())
					|| MQTTSecurityOnOff.class.toString().equals(intent.getAction())) {
				// A security on/off change only moves the lights, so the section grid is left as
				// it is.
				refreshLight();
			}
		}
	};

	/**
	 * Read on every call, so the tablet flag in force at each call decides icons and paging.
	 */
	protected boolean isTablet() {
		return PerfSettingHelper.instance(getActivity()).loadTablet();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tablet and phone layouts differ; the later null checks allow for quick button and system
		// light ids that one layout lacks.
		return inflater.inflate(isTablet() ? R.layout.fragment_main1_panel : R.layout.fragment_main1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SectionAdapter(getActivity());
		GridView grid = (GridView) getView().findViewById(R.id.gridview_menu);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		// Only quick buttons whose image exists in this layout are wired.
		for (int[] button : QUICK_BUTTONS) {
			if (getView().findViewById(button[1]) != null) {
				setOnClickListener(button[1]);
			}
		}
		if (getView().findViewById(R.id.imageview_system) != null) {
			setOnClickListener(R.id.imageview_system);
		}
		// Registered here and unregistered in onDestroyView, so the receiver lives as long as the
		// view.
		IntentFilter filter = new IntentFilter(RECEIVE_UIREFRESH);
		filter.addAction(RECEIVE_LIGHTREFRESH);
		filter.addAction(MQTTSecurityOnOff.class.toString());
		Utils.registerIntentToReceiver(mReceiver, getActivity(), filter);
		// Fills the grid and quick buttons before the page is first shown; refreshUI ends with
		// refreshLight, so the lights are drawn too.
		refreshUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repaints the lights on every return to the page, since security or connection state may
		// change while another screen is shown.
		refreshLight();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unregisterReceiver throws if the receiver is not registered, and requireActivity throws
		// when detached; either is only logged so view teardown goes on.
		try {
			requireActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e(TAG, "onDestroyView: " + e.getMessage());
		}
	}

	/** The sections this page shows, out of those listed (see getListedSections). */
	protected List<Section> getPageSections(List<Section> listed) {
		// Phones keep the first PAGE_SIZE; min keeps subList in range when fewer are listed, so 4
		// listed gives subList(0, 4). The result is a view backed by listed, not a copy.
		return isTablet() ? listed : listed.subList(0, Math.min(PAGE_SIZE, listed.size()));
	}

	/** The sections whose menu ConfigData has on the current side, in SECTIONS order. */
	protected static List<Section> getListedSections() {
		List<Section> listed = new ArrayList<Section>();
		ConfigData cd = ConfigData.instance();
		// With no ConfigData the list is empty, so the grid shows nothing rather than failing.
		if (cd == null) {
			return listed;
		}
		for (Section s : SECTIONS) {
			// isOutSide picks the menu table; the level is only compared with zero, so any value
			// from 0 up shows the section.
			int level = ConfigData.isOutSide() ? cd.getOutsideMenu(s.menu) : cd.getInsideMenu(s.menu);
			if (level >= 0) {
				listed.add(s);
			}
		}
		return listed;
	}

	/** Rebuilds the section buttons and the quick buttons from the configuration. */
	protected void refreshUI() {
		// clear then addAll rebuilds in place, so repeated broadcasts never duplicate sections,
		// and ArrayAdapter notifies the grid on each change by default.
		mAdapter.clear();
		mAdapter.addAll(getPageSections(getListedSections()));
		ConfigData cd = ConfigData.instance();
		// Without ConfigData the quick buttons and lights keep whatever state they had.
		if (cd == null) {
			return;
		}
		// Same rules as MainActivity.initView for the tablet's buttons: 02 serves both the away
		// mode and the home scenario.
		boolean[] shown = { cd.getButtonAwayMode(), cd.getButtonAwayMode() || cd.getButtonHomeScenario(),
				cd.getButtonCommunityDoor(), cd.getButtonElevator() };
		// shown[i] pairs with QUICK_BUTTONS[i], so both arrays must keep the same order and
		// length. INVISIBLE keeps a hidden button's space in the layout.
		for (int i = 0; i < QUICK_BUTTONS.length; i++) {
			View button = getView().findViewById(QUICK_BUTTONS[i][0]);
			if (button != null) {
				button.setVisibility(shown[i] ? View.VISIBLE : View.INVISIBLE);
			}
		}
		refreshLight();
	}

	/** Security light: armed or not; system light: every connection up (hidden outside). */
	protected void refreshLight() {
		ConfigData cd = ConfigData.instance();
		ImageView security = (ImageView) getView().findViewById(R.id.imageview_security);
		// The whole method returns early when there is no security data or the layout lacks the
		// security light, so the system light is then also left unchanged.
		if (cd == null || cd.getSecurityData() == null || security == null) {
			return;
		}
		// true gives the green light with the open text, false the red light with the close text.
		boolean onOff = cd.getSecurityData().onOff;
		security.setImageResource(onOff ? R.drawable.ic_green_light : R.drawable.ic_red_light);
		Utils.setText(getView(), R.id.textview_security, onOff ? R.string.security_open : R.string.security_close);
		boolean connectOK = cd.allConnectOK();
		ImageView system = (ImageView) getView().findViewById(R.id.imageview_system);
		TextView systemText = (TextView) getView().findViewById(R.id.textview_system);
		// system and systemText are used without null checks, so every layout with
		// imageview_security must also have both. Outside they are GONE, taking no space, yet
		// still receive their image and text.
		system.setVisibility(ConfigData.isOutSide() ? View.GONE : View.VISIBLE);
		systemText.setVisibility(ConfigData.isOutSide() ? View.GONE : View.VISIBLE);
		system.setImageResource(connectOK ? R.drawable.ic_green_light : R.drawable.ic_red_light);
		systemText.setText(connectOK ? R.string.system_open : R.string.system_close);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes this adapter, which holds only this page's sections, so the second
		// page's first cell is listed index PAGE_SIZE.
		startActivity(mAdapter.getItem(position).activity);
	}

	@Override
	public void onClick(View v) {
		// The system light opens SystemDetialActivity; any other click, such as a quick button
		// image, goes to the activity when it is a click listener and is dropped otherwise.
		if (v.getId() == R.id.imageview_system) {
			startActivity(SystemDetialActivity.class);
		} else if (getActivity() instanceof View.OnClickListener) {
			((View.OnClickListener) getActivity()).onClick(v);
		}
	}

	/**
	 * Feeds the section grid: each cell shows the tablet or phone icon and the label chosen by the
	 * device language.
	 */
	protected class SectionAdapter extends ArrayAdapter<Section> {
		private final LayoutInflater mInflater;

		public SectionAdapter(Context context) {
			super(context, 0, new ArrayList<Section>());
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are; the image and label are both rewritten below,
			// so nothing stale remains.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_main_function, parent, false);
			}
			Section s = getItem(position);
			// Read per cell; zhCN picks textCn, enUS picks textUs, and zhTW falls through to text.
			String lang = PerfSettingHelper.instance(getContext()).loadMultiLang();
			((ImageView) convertView.findViewById(R.id.imageview_function)).setImageResource(isTablet() ? s.iconPanel : s.icon);
			((TextView) convertView.findViewById(R.id.textview_function)).setText(
					"zhCN".equals(lang) ? s.textCn : "enUS".equals(lang) ? s.textUs : s.text);
			return convertView;
		}
	}
}
