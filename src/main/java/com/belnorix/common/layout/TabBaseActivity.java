/*
 * Hosts a tab bar whose tabs are TabInfo entries registered through addTabInfo, and swaps the
 * matching TabBaseFragment into the content area when a tab is picked. On phones the tabs are laid
 * out four to a page in a ViewPager driven by TabAdapter, and onPageSelected shows or hides the
 * previous/next arrows. On tablets they are stacked in a scrolling column built in onCreate.
 * Clicks go through SelectTab to setCurrentSelectItem, which records mCurrentSelectIndex, runs the
 * tab's hooks, replaces the fragment and refreshes the highlight. onStart picks the starting tab
 * and page from intent extras, a push message key, or values saved per instance in onPause, and a
 * MSG_FORCE_FINISH broadcast closes the activity.
 */
package com.belnorix.common.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TabBaseActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private static final String TAG = "TabBaseActivity";

	/**
	 * Broadcast action that mFinishReceiver answers by finishing this activity; the receiver is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	public static final String MSG_FORCE_FINISH = "TabBaseActivity.ForceFinish";

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MSG_FORCE_FINISH.equals(intent.getAction())) {
				finish();
			}
		}
	};

	/**
	 * One row per slot on a tab page, each holding the text, image and root view ids; the row
	 * count (4) sets how many tabs fit on one ViewPager page.
	 */
	private static final int[][] MAX_TAB_ITEM = { { R.id.text_select_01, R.id.imageview_select_01, R.id.button_select_01 },
			{ R.id.text_select_02, R.id.imageview_select_02, R.id.button_select_02 },
			{ R.id.text_select_03, R.id.imageview_select_03, R.id.button_select_03 },
			{ R.id.text_select_04, R.id.imageview_select_04, R.id.button_select_04 }
	};

	/**
	 * Column indexes into each MAX_TAB_ITEM row.
	 */
	private static int TAB_ITEM_INDEX_TEXT = 0;

	private static int TAB_ITEM_INDEX_IMAGE = 1;

	private static int TAB_ITEM_INDEX_ROOT = 2;

	/**
	 * Pages the tab list for the phone layout: page p shows tabs p*4 to p*4+3 of mAllTabs. Because
	 * it reads mAllTabs and mCurrentSelectIndex from the activity, notifyDataSetChanged redraws
	 * the current selection.
	 */
	class TabAdapter extends PagerAdapter {
		public static final int DURATION_BANNER_SWITCH = 2000;
		public static final int DURATION_BANNER_SCROLL = 500;

		private Context mContext;
		private LayoutInflater mInflater;
		private ViewPager mViewPager;

		public TabAdapter(ViewPager viewPager) {
			mContext = viewPager.getContext();
			mInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			mViewPager = viewPager;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager viewPager = (ViewPager) container;
			View view;
			// The stored tablet flag picks the panel variant of the page layout.
			if (PerfSettingHelper.instance(mContext).loadTablet()) {
				view = mInflater.inflate(R.layout.item_tab_bg_panel, null);
			} else {
				view = mInflater.inflate(R.layout.item_tab_bg, null);
			}

			// Slice of mAllTabs for this page, capped at the list end; e.g. with 6 tabs page 1
			// covers indexes 4 and 5, and the loop fills slots 0 and 1.
			int startIndex = position * MAX_TAB_ITEM.length;
			int endIndex = startIndex + MAX_TAB_ITEM.length;
			endIndex = mAllTabs.size() > endIndex ? endIndex : mAllTabs.size();
			int index = 0;
			for (int i = startIndex; i < endIndex; i++, index++) {
				TabInfo item = mAllTabs.get(i);
				TextView text = (TextView) view.findViewById(MAX_TAB_ITEM[index][TAB_ITEM_INDEX_TEXT]);
				ImageView selectImage = (ImageView) view.findViewById(MAX_TAB_ITEM[index][TAB_ITEM_INDEX_IMAGE]);
				View root = (View) view.findViewById(MAX_TAB_ITEM[index][TAB_ITEM_INDEX_ROOT]);
				root.setVisibility(View.VISIBLE);
				text.setText(item.textString);
				selectImage.setImageResource(item.icon);
				// i indexes mAllTabs, so the highlight follows the tab chosen in
				// setCurrentSelectItem, while index counts the slot within the page.
				selectImage.setSelected(mCurrentSelectIndex == i);
				selectImage.setOnClickListener(new SelectTab(item, i));
			}
			// Unfilled slots are hidden only on the first page; on later pages they keep the
			// visibility the inflated layout gives them.
			if (position == 0) {
				for (; index < MAX_TAB_ITEM.length; index++) {
					View root = (View) view.findViewById(MAX_TAB_ITEM[index][TAB_ITEM_INDEX_ROOT]);
					root.setVisibility(View.GONE);
				}
			}

			viewPager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Ceiling of tab count over 4: 1 to 4 tabs give 1 page and 5 give 2; with no tabs,
			// (-1)/4 truncates to 0 in Java, so the result is 1.
			int num = (mAllTabs.size() - 1) / MAX_TAB_ITEM.length + 1;
			return num >= 0 ? num : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-instantiate every page on
			// notifyDataSetChanged, which is how a new selection gets redrawn.
			return POSITION_NONE;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Moves the pager one item forward; the upper bound checked here is the size of mAllTabs.
		 */
		public void nextPage() {
			int index = mViewPager.getCurrentItem() + 1;
			if (index >= mAllTabs.size())
				return;
			mViewPager.setCurrentItem(index);
		}

		public void prevPage() {
			int index = mViewPager.getCurrentItem() - 1;
			if (index < 0)
				return;
			mViewPager.setCurrentItem(index);
		}

		/**
		 * Replaces the pager's private mScroller through reflection with a FixedSpeedScroller, so
		 * page changes animate over the given milliseconds; if the field lookup or assignment
		 * fails the error is logged and the existing scroller stays.
		 */
		public void setScrollDuration(int duration) {
			try {
				Field scroller = ViewPager.class.getDeclaredField("mScroller");
				// mScroller is private in ViewPager
				scroller.setAccessible(true);
				FixedSpeedScroller mScroller = new FixedSpeedScroller(mContext, new AccelerateInterpolator(), duration);
				scroller.set(mViewPager, mScroller);
			} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		/**
		 * The four-argument startScroll uses the stored duration (1000 ms with the context-only
		 * constructor), so callers that pass no duration get the fixed speed; the five-argument
		 * form keeps the caller's duration.
		 */
		public class FixedSpeedScroller extends Scroller {
			private int duration;

			public FixedSpeedScroller(Context context) {
				super(context);
				duration = 1000;
			}

			public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel,
					int duration) {
				super(context, interpolator, flywheel);
				this.duration = duration;
			}

			public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
				super(context, interpolator);
				this.duration = duration;
			}

			@Override
			public void startScroll(int startX, int startY, int dx, int dy) {
				super.startScroll(startX, startY, dx, dy, duration);
			}

			@Override
			public void startScroll(int startX, int startY, int dx, int dy, int duration) {
				super.startScroll(startX, startY, dx, dy, duration);
			}
		}
	}

	/**
	 * Tabs in display order; positions in this list are the indexes used by mCurrentSelectIndex,
	 * SelectTab and the saved preferences.
	 */
	protected ArrayList<TabInfo> mAllTabs = new ArrayList<TabInfo>();
	/**
	 * -1 means nothing selected yet, so a first call with any non-negative index passes the
	 * same-index check in setCurrentSelectItem.
	 */
	protected int mCurrentSelectIndex = -1;
	protected int mCurrentSelectPage = -1;
	protected ViewPager mViewPagerTab;
	protected View mButtonPagePrev;
	protected View mButtonPageNext;
	protected TabBaseFragment mCurrentFragment;
	protected TabAdapter mTabAdapter;

	/**
	 * Push message key and id read in onStart; msgID is handed to the next created fragment once
	 * and then cleared.
	 */
	protected String msgKey = null;
	protected String msgID = null;

	// 平板
	protected ScrollView scrollView;
	protected LinearLayout linearLayout;
	protected List<LinearLayout> imageViewList = new ArrayList<>();

	/**
	 * Chooses the tablet or phone layout from the stored tablet flag; an exception during setup is
	 * only logged, and the activity continues with whatever views were set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "onCreate");
			super.onCreate(savedInstanceState);
			if (PerfSettingHelper.instance(getApplication()).loadTablet()) {
				setContentView(R.layout.activity_tabs_panel);
				initTabletView();
			} else {
				setContentView(R.layout.activity_tabs);
				initPhoneView();
			}
			Utils.registerIntentToReceiver(mFinishReceiver, this, new IntentFilter(MSG_FORCE_FINISH));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 初始化手机视图
	 */
	private void initPhoneView() {
		mViewPagerTab = (ViewPager) findViewById(R.id.viewpager_tab);
		mTabAdapter = new TabAdapter(mViewPagerTab);
		mViewPagerTab.setAdapter(mTabAdapter);
		mButtonPagePrev = findViewById(R.id.button_page_prev);
		mButtonPageNext = findViewById(R.id.button_page_next);
		mButtonPagePrev.setVisibility(View.GONE);
		mButtonPageNext.setVisibility(View.GONE);
		mViewPagerTab.setOnPageChangeListener(this);
	}

	/**
	 * 初始化平板视图
	 */
	private void initTabletView() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Column width is 13.3% of the screen width; e.g. 1920 px gives 255 px.
		int width = (int) (dm.widthPixels * 0.133);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(params);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		imageViewList.clear();
		// Each tab is 95% of the column wide with a 195:149 width-to-height ratio and a 40-unit
		// gap on the same scale; at column width 255 that gives 242 wide, 184 high and a 49 px
		// gap.
		int layoutWidth = (int) (width * 0.95);
		int layoutHeight = (int) (149.0 * (layoutWidth / 195.0));
		int space_height = (int) (40.0 * (layoutWidth / 195.0));
		// Only tabs already in mAllTabs at this point get a view; each is followed by a spacer,
		// and the icon containers collected in imageViewList are what setCurrentSelectItem
		// toggles.
		for (int i = 0; i < mAllTabs.size(); i++) {
			TabInfo info = mAllTabs.get(i);
			LinearLayout layout = new LinearLayout(this);
			LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
			layout.setLayoutParams(linear_params);
			layout.setOrientation(LinearLayout.VERTICAL);
			View view_item = getLayoutInflater().inflate(R.layout.tab_icon_panel, null);
			LinearLayout imageView = view_item.findViewById(R.id.menu_icon);
			TextView textView = view_item.findViewById(R.id.menu_text);
			imageView.setBackgroundResource(info.icon);
			// 创建间隔Layout
			LinearLayout space = new LinearLayout(this);
			LinearLayout.LayoutParams space_params = new LinearLayout.LayoutParams(layoutWidth, space_height);
			space.setLayoutParams(space_params);
			space.setOrientation(LinearLayout.VERTICAL);
			imageViewList.add(imageView);
			// With nothing selected yet, the first tab is highlighted.
			if (mCurrentSelectIndex == i || (i == 0 && mCurrentSelectIndex == -1)) {
				imageView.setSelected(true);
			}
			textView.setText(info.textString);
			layout.addView(view_item);
			layout.setOnClickListener(new SelectTab(info, i));
			linearLayout.addView(layout);
			linearLayout.addView(space);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is consumed when there is no current fragment or when the fragment reports it
		// handled it; only otherwise does the default back action run.
		if (mCurrentFragment == null || mCurrentFragment.onBackPress()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Click handler bound to a tab position; it selects by the stored index and does not read the
	 * stored TabInfo.
	 */
	public class SelectTab implements View.OnClickListener {

		private TabInfo tabsInfo;
		private int index;

		public SelectTab(TabInfo tabsInfo, int index) {
			this.tabsInfo = tabsInfo;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			setCurrentSelectItem(index);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		try {
			int initSelectTabIndex;
			int initSelectTabPage;
			// The extras are read once and removed from the intent, and the tab and page saved for
			// this instance are discarded.
			if (getIntent() != null && getIntent().getExtras() != null) {
				initSelectTabIndex = getIntent().getExtras().getInt("TabBaseActivity.MSG_ENTER_TAB_INDEX", 0);
				initSelectTabPage = getIntent().getExtras().getInt("TabBaseActivity.MSG_ENTER_TAB_PAGE", 0);
				getIntent().removeExtra("TabBaseActivity.MSG_ENTER_TAB_INDEX");
				getIntent().removeExtra("TabBaseActivity.MSG_ENTER_TAB_PAGE");
				PerfSettingHelper.instance(this).removeEnterTabIndex(hashCode());
				PerfSettingHelper.instance(this).removeEnterTabPage(hashCode());
				Log.d(TAG, "getIntent");
				// The push message key and ID are taken once, from the notification's intent when it
				// carries them, and cleared in ConfigData, so only this entry acts on them.
				boolean pushed = getIntent().hasExtra("TabBaseActivity.MSG_KEY");
				msgKey = pushed ? getIntent().getStringExtra("TabBaseActivity.MSG_KEY") : ConfigData.getpushmsgkey();
				msgID = pushed ? getIntent().getStringExtra("TabBaseActivity.MSG_ID") : ConfigData.getpushmsgID();
				getIntent().removeExtra("TabBaseActivity.MSG_KEY");
				getIntent().removeExtra("TabBaseActivity.MSG_ID");
				ConfigData.setpushmsgkey(null);
				ConfigData.setpushmsgID(null);
				Log.d(TAG, "msgKey:" + msgKey);
				Log.d(TAG, "msgID:" + msgID);
				// A push key overrides the tab index, and the target depends on
				// ConfigData.isOutSide: "Car" maps to tab 1 when it is true and to tab 2
				// otherwise, where "Mes" maps to tab 1.
				if (msgKey != null) {
					if (ConfigData.isOutSide()) {
						if (msgKey.equals("Car")) {
							initSelectTabIndex = 1;
						}
					} else {
						if (msgKey.equals("Car")) {
							initSelectTabIndex = 2;
						}
						if (msgKey.equals("Mes")) {
							initSelectTabIndex = 1;
						}
					}
				}
			} else {
				Log.d(TAG, "No getIntent");
				// Without extras, the tab and page saved under this instance's hashCode in onPause
				// are restored.
				initSelectTabIndex = PerfSettingHelper.instance(this).loadEnterTabIndex(hashCode());
				initSelectTabPage = PerfSettingHelper.instance(this).loadEnterTabPage(hashCode());
			}
			Log.d(TAG, "index:" + String.valueOf(initSelectTabIndex));
			// Selecting first lets the created fragment receive msgID; onPageSelected then sets
			// the arrows for the restored page.
			setCurrentSelectItem(initSelectTabIndex);
			onPageSelected(initSelectTabPage);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keyed by hashCode so each activity instance restores its own tab and page in onStart;
		// onDestroy removes these entries.
		PerfSettingHelper.instance(this).saveEnterTabIndex(hashCode(), mCurrentSelectIndex);
		PerfSettingHelper.instance(this).saveEnterTabPage(hashCode(), mCurrentSelectPage);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		try {
			// Any exception here is logged, so super.onDestroy still runs.
			unregisterReceiver(mFinishReceiver);
			PerfSettingHelper.instance(this).removeEnterTabIndex(hashCode());
			PerfSettingHelper.instance(this).removeEnterTabPage(hashCode());
			PerfSettingHelper.instance(this).removeEnterHeaderTabIndex(hashCode());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected void addTabInfo(TabInfo item) {
		mAllTabs.add(item);
	}

	/**
	 * Re-selecting the current index returns at once; otherwise the tab's onClickItem runs, its
	 * fragment (if any) replaces the content, the title changes and the highlight is redrawn.
	 */
	protected void setCurrentSelectItem(int index) {
		if (mCurrentSelectIndex == index)
			return;
		mCurrentSelectIndex = index;
		TabInfo info = mAllTabs.get(index);
		if (info == null)
			return;
		info.onClickItem();
		TabBaseFragment fragment = info.createFragment();
		if (fragment != null) {
			// msgID goes only to the first fragment created after it is set, then is cleared so
			// later tabs do not get it.
			if (msgID != null) {
				Bundle mBundle = new Bundle();
				mBundle.putString("msgID", msgID);
				fragment.setArguments(mBundle);
				msgID = null;
			}
			setCurPage(TabBaseActivity.this, fragment);
		}
		setTitle(info.textString);
		// Tablets toggle the icon containers directly; phones rebuild the pager pages, which
		// redraw the highlight through POSITION_NONE.
		if (PerfSettingHelper.instance(this).loadTablet()) {
			for (int i = 0; i < imageViewList.size(); i++) {
				if (i == index) {
					imageViewList.get(i).setSelected(true);
				} else {
					imageViewList.get(i).setSelected(false);
				}
			}
		} else {
			mTabAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Records the page, then shows the next arrow unless this is the last page and the previous
	 * arrow unless this is page 0; e.g. with 3 pages, page 1 shows both.
	 */
	@Override
	public void onPageSelected(int position) {
		mButtonPageNext.setVisibility(View.GONE);
		mButtonPagePrev.setVisibility(View.GONE);
		mCurrentSelectPage = position;
		if (position == mTabAdapter.getCount() - 1)
			mButtonPageNext.setVisibility(View.GONE);
		else
			mButtonPageNext.setVisibility(View.VISIBLE);
		if (position == 0)
			mButtonPagePrev.setVisibility(View.GONE);
		else
			mButtonPagePrev.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces whatever is in content_fragment and keeps the new fragment for back handling; a
	 * null fragment leaves the current one in place. If commit throws (for example after state has
	 * been saved) the error is logged and mCurrentFragment keeps its old value.
	 */
	public void setCurPage(TabBaseFragment fragment) {
		if (fragment == null)
			return;
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_fragment, fragment);
			transaction.commit();
			mCurrentFragment = fragment;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Static form called by setCurrentSelectItem and by fragments through setCurrentRootPage.
	 */
	public static void setCurPage(TabBaseActivity act, TabBaseFragment fragment) {
		act.setCurPage(fragment);
	}
}
