/*
 * Dial pad tab for intercom calls. The digit, dash, back and clear keys edit a number of at most
 * 12 characters through KeyboardInputHelper and show it in one TextView. The call key passes that
 * text to IxdavoCallManager.parseSipNumber and starts the call if it parses. The manager reports
 * progress back through the showMsg handler, whose codes replace or extend the same TextView, so
 * the view holds either the typed number or a status line.
 */
package com.ixdavo.v700;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.KeyboardInputHelper;

public class VideoTalkIxdavoFragment extends TabBaseFragment {

	private KeyboardInputHelper mInputHelper;
	private TextView mTextviewInput; // 显示输入已输入号码
	private IxdavoCallManager mIxdavoCallMgr;

	/**
	 * Last code received by showMsg; it stays -1 until the first message arrives.
	 */
	private int mSetState = -1;// use to show the message;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.network_video_call_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInputHelper = new KeyboardInputHelper(12/* 最大输入长度设置为12 */);
		mTextviewInput = setText(R.id.video_call_no, "");

		setOnClickListener(R.id.button_num1);
		setOnClickListener(R.id.button_num2);
		setOnClickListener(R.id.button_num3);
		setOnClickListener(R.id.button_num4);
		setOnClickListener(R.id.button_num5);
		setOnClickListener(R.id.button_num6);
		setOnClickListener(R.id.button_num7);
		setOnClickListener(R.id.button_num8);
		setOnClickListener(R.id.button_num9);
		setOnClickListener(R.id.button_num0);
		setOnClickListener(R.id.button_building);
		setOnClickListener(R.id.button_center);
		setOnClickListener(R.id.button_numback);
		setOnClickListener(R.id.button_numcall);
		setOnClickListener(R.id.button_clear);

		// The manager needs the activity, so it is built here; showMsg already exists as an
		// initialised field and becomes its progress channel.
		mIxdavoCallMgr = new IxdavoCallManager(getActivity(),showMsg,PreferenceManager.getDefaultSharedPreferences(getActivity()));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_num1) {
			addNum("1");
		} else if (id == R.id.button_num2) {
			addNum("2");

		} else if (id == R.id.button_num3) {
			addNum("3");

		} else if (id == R.id.button_num4) {
			addNum("4");

		} else if (id == R.id.button_num5) {
			addNum("5");

		} else if (id == R.id.button_num6) {
			addNum("6");

		} else if (id == R.id.button_num7) {
			addNum("7");

		} else if (id == R.id.button_num8) {
			addNum("8");

		} else if (id == R.id.button_num9) {
			addNum("9");

		} else if (id == R.id.button_num0) {
			addNum("0");

		} else if (id == R.id.button_building) {
			String oldTxt = mTextviewInput.getText().toString();
			String[] s = oldTxt.split("-");
			int count = 0;
			for (int i = 0; i < oldTxt.length(); i++) {
				char c = oldTxt.charAt(i);
				if (c == '-') {
					count++;
				}
			}
			// Only one dash is allowed, and only after a first part of 1 to 4 characters: "12"
			// becomes "12-", while "12345" or "12-3" stay as they are.
			if (count == 0 && s.length > 0 && s[0].length() > 0 && s[0].length() <= 4) {
				addNum("-");
			}
		} else if (id == R.id.button_center) {
			mIxdavoCallMgr.callCenter();
		}

		else if (id == R.id.button_numback) {
			removeNum();

		} else if (id == R.id.button_numcall) {
			callUser();
		} else if (id == R.id.button_clear) {
			clear();
		}
	}

	public void addNum(String num) {
		String text = mInputHelper.addNum(num);
		mTextviewInput.setText(text);
	}

	public void removeNum() {
		String text = mInputHelper.removeNum();
		if (text.isEmpty()) {
			// An empty result is shown as a single space, the same as after clear().
			text = " ";
		}
		mTextviewInput.setText(text);
	}

	public void clear() {
		mInputHelper.clear();
		mTextviewInput.setText(" ");
	}

	public void callUser() {
		String text = mTextviewInput.getText().toString();
		String[] number = mIxdavoCallMgr.parseSipNumber(text);
		// A null result marks the text as not callable. Either way the outcome is appended after
		// the typed text with a space.
		if (number == null) {
			mTextviewInput.setText(text + " " + getString(R.string.input_error));
		} else {
			mTextviewInput.setText(text + " " + getString(R.string.searching));
			mIxdavoCallMgr.callUser();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Uses the no-argument Handler constructor, so messages run on the thread that built the
	 * fragment. Codes 0, 2 and 4 replace the text with the search_failed, success and busy
	 * strings; 1 appends the ring string; 3 shows center, msg.obj and searching. Other codes only
	 * update mSetState.
	 */
	private Handler showMsg = new Handler() {
		public void handleMessage(Message msg) {
			mSetState = msg.what;// save for show the right state.
			Log.e(this.getClass().getSimpleName(), "[Handler shwMsg] mSetState: " + mSetState);
			switch (msg.what) {
			case 0:
				// isAdded guards getString, which needs an attached fragment, because manager
				// messages can arrive after the fragment is detached.
				if (isAdded()) {
					mTextviewInput.setText(getString(R.string.search_failed));
				}
				break;
			case 1:
				if (isAdded()) {
					mTextviewInput.setText(mTextviewInput.getText().toString() + " " + getString(R.string.ring));
				}
				break;
			case 2:
				if (isAdded()) {
					mTextviewInput.setText(getString(R.string.success));
				}
				break;
			case 3:
				if (isAdded()) {
					String msgName = getString(R.string.center) + msg.obj.toString() + getString(R.string.searching);
					mTextviewInput.setText(msgName);
				}
				break;
			case 4:
				if (isAdded()) {
					mTextviewInput.setText(getString(R.string.busy));
				}
				break;
			}
		}
	};

}
