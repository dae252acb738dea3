/*
 * Exercises the call log held by PhoneStateMgr. It opens the database helper on the test
 * application and adds two calls. It then checks ordering, read state, colour, update and removal.
 */
package com.belnorix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnorix.database.DataBaseOpebHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateMgrTest {
	/**
	 * Builds a call record whose name and number are the same string; every record gets id 1.
	 */
	private static PhoneStateMgr.PhoneStateInfo call(String number, long time, int state) {
		PhoneStateMgr.PhoneStateInfo info = new PhoneStateMgr.PhoneStateInfo();
		info.id = 1;
		info.name = number;
		info.phoneNumber = number;
		info.dateInComing = time;
		info.state = state;
		return info;
	}

	@Test
	public void callLogAddUpdateRemove() {
		DataBaseOpebHelper.init(RuntimeEnvironment.getApplication());
		PhoneStateMgr mgr = PhoneStateMgr.instance();
		mgr.addPhoneBook(call("99998101", 1000, PhoneStateMgr.STATE_MISSED));
		mgr.addPhoneBook(call("1002", 2000, PhoneStateMgr.STATE_ANSWERED));

		List<PhoneStateMgr.PhoneStateInfo> all = mgr.getAll();
		assertEquals(2, all.size());
		// The call at time 2000 comes back first, so getAll lists newer calls ahead of older ones.
		assertEquals("1002", all.get(0).phoneNumber);
		PhoneStateMgr.PhoneStateInfo missed = all.get(1);
		assertFalse(missed.isReaded());
		assertEquals(android.R.color.holo_red_dark, missed.getCallStateColorRid());

		missed.readed = 1;
		// Only the missed call is passed in, after being marked read; afterwards it reads as read
		// while the answered call stays unread.
		mgr.updatePhoneBook(all.subList(1, 2));
		assertTrue(mgr.getAll().get(1).isReaded());
		assertFalse(mgr.getAll().get(0).isReaded());

		mgr.remove(all.get(0));
		all = mgr.getAll();
		assertEquals(1, all.size());
		assertEquals("99998101", all.get(0).phoneNumber);
	}
}
