/*
 * A thin singleton over the database helper: add, list, delete and update go straight to
 * DataBaseOpebHelper, and PhoneStateInfo carries one row plus the icon and colour used to draw it.
 */
package com.belnorix.common.util;

import com.belnorix.R;
import com.belnorix.database.DataBaseOpebHelper;

import java.util.List;

/**
 * The call log, kept in DataBaseOpebHelper's PHONE_BOOK table (DataBaseOpebHelper.init must have
 * run). getAll lists the newest call first.
 */
public class PhoneStateMgr {
	public static final int STATE_OUTGOING = 1;
	public static final int STATE_ANSWERED = 2;
	public static final int STATE_MISSED = 3;

	/**
	 * Built eagerly with the class and holds no state, so all call data lives in the database.
	 */
	private static final PhoneStateMgr sInstance = new PhoneStateMgr();

	public static PhoneStateMgr instance() {
		return sInstance;
	}

	public void addPhoneBook(PhoneStateInfo info) {
		DataBaseOpebHelper.instance().insertPhoneBook(info);
	}

	public List<PhoneStateInfo> getAll() {
		return DataBaseOpebHelper.instance().loadPhoneBook();
	}

	/** Deletes the stored row with info's id. */
	public void remove(PhoneStateInfo info) {
		// Only info.id is used; the other fields are ignored.
		DataBaseOpebHelper.instance().deletePhoneBook(info.id);
	}

	/** Writes name, state and read flag back to the rows with the same number and time. */
	public void updatePhoneBook(List<PhoneStateInfo> infos) {
		DataBaseOpebHelper.instance().updatePhoneBook(infos);
	}

	/**
	 * One call: state 1 outgoing, 2 answered, 3 missed; readed 1 once its detail page was seen.
	 */
	public static class PhoneStateInfo {
		public int id;
		public String name;
		public String phoneNumber;
		/**
		 * updatePhoneBook matches stored rows by this time together with phoneNumber.
		 */
		public long dateInComing;
		public int state;
		public int readed;

		public boolean isReaded() {
			return readed == 1;
		}

		/** The call-state art comes in one size, so phone and tablet share it. */
		public int getCallStateIcon() {
			return getCallStateIconPanel();
		}

		public int getCallStateIconPanel() {
			switch (state) {
				case STATE_OUTGOING: return R.drawable.calls_dialled01_panel;
				case STATE_ANSWERED: return R.drawable.calls_received01_panel;
				case STATE_MISSED: return R.drawable.calls_missed01_panel;
				// Any other state, including the 0 of a freshly created PhoneStateInfo, gets the
				// plain call icon.
				default: return R.drawable.ic_call_panel;
			}
		}

		public int getCallStateColorRid() {
			// Missed calls are red; every other state, unknown ones included, is green.
			return state == STATE_MISSED ? android.R.color.holo_red_dark : android.R.color.holo_green_dark;
		}
	}
}
