/*
 * Checks that PerfSettingHelper keeps its values separately per key and per setting kind, and that
 * its login settings read back what was saved.
 */
package com.belnorix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerfSettingHelperTest {
	@Test
	public void tabPositionsRoundTripPerInstanceKey() {
		PerfSettingHelper p = PerfSettingHelper.instance(RuntimeEnvironment.getApplication());
		p.saveEnterTabIndex(101, 2);
		p.saveEnterTabIndex(202, 3);
		p.saveEnterHeaderTabIndex(101, 4);
		assertEquals(2, p.loadEnterTabIndex(101));
		assertEquals(3, p.loadEnterTabIndex(202));
		assertEquals(4, p.loadEnterHeaderTabIndex(101));

		// Removing key 101's tab index leaves 202's tab index and 101's header tab index intact,
		// and the removed entry reads back as 0.
		p.removeEnterTabIndex(101);
		assertEquals(0, p.loadEnterTabIndex(101));
		assertEquals(3, p.loadEnterTabIndex(202));
		assertEquals(4, p.loadEnterHeaderTabIndex(101));
		// a later call without a context gets the same settings
		assertEquals(3, PerfSettingHelper.instance(null).loadEnterTabIndex(202));
	}

	@Test
	public void loginSettingsRoundTrip() {
		PerfSettingHelper p = PerfSettingHelper.instance(RuntimeEnvironment.getApplication());
		// Fresh settings give an empty account and auto-login off. The account string comes back
		// exactly as stored, with its percent sequence not decoded.
		assertEquals("", p.loadAccount());
		assertFalse(p.loadAutoLogin());
		p.saveAccount("user%40mail");
		p.saveAutoLogin(true);
		assertEquals("user%40mail", p.loadAccount());
		assertTrue(p.loadAutoLogin());
	}
}
