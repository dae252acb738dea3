/*
 * Loads one fixed JSON configuration into ConfigData before each test and checks what its getters
 * derive from it. That covers devices grouped by type, cid and extension, the menu levels and URL
 * settings. It also covers scenarios, link interactions, gas detectors, schedule numbering and the
 * security countdown. CONFIG uses single-quoted JSON, which org.json accepts.
 */
package com.belnorix.temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnorix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {
	private static final String CONFIG = "{'uid':'U1','mqtt_service_url':'ehome/U1','community_ip':'10.0.0.5',"
			+ "'extensions':[{'ext':11,'ip':'127.0.0.11','port':7779}],"
			+ "'url_settings':{'cidDoor':'60103','AwayScenarioID':'2','CloseHomeDoor':'60104'},"
			+ "'home_doors':{'CloseHomeDoor':'關閉大門'},"
			+ "'inside_menu':{'Intercom':1},'outside_menu':{'Intercom':0},"
			+ "'id_arrays':[[{'id':'VideoMessage','desc':'留言','clientID':'3'}],"
			+ "  [{'id':'VideoPhone','desc':'影像電話','clientID':'23'},{'id':'LockAndElevator','desc':'門禁','clientID':'2'}]],"
			+ "'devices':[{'tag_id':'L1','cid':70101,'desc':'燈','type':'envcontrol','buttons':["
			+ "  {'label':'關閉','value':0},{'label':'開啟','value':100},{'label':'亮度','type':'Slider','min':10}]},"
			+ " {'tag_id':'T1','cid':40101,'desc':'溫度','type':'envsense','value':21.5},"
			+ " {'tag_id':'E3','cid':40503,'ext':51,'desc':'冷氣迴路'},"
			+ " {'tag_id':'D1','cid':60103,'ext':11,'desc':'大門','type':'community'},"
			+ " {'tag_id':'W1','cid':50101,'desc':'窗','type':'theft','nstatus':'1'}],"
			+ "'security':{'password':'$1$x','alerttime':30,'detect_list':[{'tag_id':'W1','desc':'窗','pic_url':'Window'}]},"
			+ "'gas_detectors':[{'tag_id':'G1','tagtype':'NonDIO','desc':'瓦斯'}],"
			+ "'scenarios':[{'cno':'1','desc':'回家','actions':["
			+ "  {'tag_id':'T1','value':25,'interval':0,'controllable':1,'extra':{'tagtype':'NonDIO','tagunit':'度'}},"
			+ "  {'tag_id':'L1','value':100,'desc':'開啟','controllable':0,'extra':{'tagtype':'DO'}}]}],"
			+ "'link_interactions':[{'lno':1,'cid':40101,'desc':'溫度連動','tag_id':'T1','ub_value':28,'ub_enable':true,"
			+ "  'links':[{'tag_type':'SA','tag_id':'AC1'}]}]}";

	private ConfigData cd;

	@Before
	public void setUp() throws Exception {
		ConfigData.init(RuntimeEnvironment.getApplication());
		cd = ConfigData.instance();
		cd.initConfig(new JSONObject(CONFIG), false);
	}

	@Test
	public void initConfigReadsDevicesAndSettings() {
		assertEquals("ehome/U1", cd.getMQTTServiceUrl());
		assertEquals("10.0.0.5", cd.getCommunityIP());
		assertEquals("127.0.0.11", cd.getExtenstion(11).ip);
		assertNull(cd.getExtenstion(12));

		ConfigData.DeviceState light = cd.getDeviceEnvControl().get("L1");
		// The light's three entries split by type: the two without a type count as buttons and the
		// Slider counts as a seek bar. All three stay in buttonStatusList in config order, each
		// tagged with the device's tag_id.
		assertEquals(2, light.buttonCount);
		assertEquals(1, light.seekBarCount);
		assertEquals(10, light.buttonStatusList.get(2).getminValue());
		assertEquals("L1", light.buttonStatusList.get(0).getTagId());
		assertEquals(21.5, cd.getDeviceEnvSense(40101).value, 0);
		// The device with ext 51 is found in slot 3 of that extension's array; extension 52 has no
		// device, so the same slot is null.
		assertEquals("E3", cd.getElectricClocks(51)[3].tagId);
		assertNull(cd.getElectricClocks(52)[3]);
		assertEquals("D1", cd.getMDeviceCommunityList().get(0).tagId);
		assertEquals("1", cd.getDeviceTheft().get("W1").NSTATUS);
		// No device has cid 60102 (the door is 60103), so the lookup returns null rather than a
		// nearby entry.
		assertNull(cd.getFirstDeviceFromCID(60102));
		assertEquals("W1", cd.getSecurityData().detectList.get(0).tagId);

		// each side's menu names a level of id_arrays
		List<ConfigData.subMenuItem> inside = cd.getIdArray(cd.getInsideMenu("Intercom"));
		// Inside, Intercom is 1, which selects the second level: VideoPhone, then LockAndElevator.
		// Outside it is 0, which selects the VideoMessage level. A name absent from the menu
		// yields an empty list.
		assertEquals("LockAndElevator", inside.get(1).getId());
		assertEquals("23", inside.get(0).getCliendID());
		assertEquals("VideoMessage", cd.getIdArray(cd.getOutsideMenu("Intercom")).get(0).getId());
		assertTrue(cd.getIdArray(cd.getInsideMenu("Security")).isEmpty());

		List<String> cidKeys = new ArrayList<String>();
		for (ConfigData.UrlSetting u : cd.getCidUrlSettings())
			cidKeys.add(u.key);
		// AwayScenarioID is left out of the cid settings while the other two keep their config
		// order; a key missing from url_settings gives null.
		assertEquals("[cidDoor, CloseHomeDoor]", cidKeys.toString());
		assertEquals("2", cd.getUrlSetting("AwayScenarioID").value);
		assertNull(cd.getUrlSetting("TelecomOnOff"));
	}

	@Test
	public void initConfigReadsScenariosLinksAndGasDetectors() {
		ConfigData.ScenarioInfo home = cd.getScenarioInfo("1");
		assertEquals(R.drawable.drawable_ic_scene_01, home.rid);
		// The action's value and the tagunit from its extra object join into "25度", and the DO
		// action's desc becomes its attrdesc.
		assertEquals("25度", home.getCircumstances("T1").getValueDesc());
		assertEquals("開啟", home.circumstancesDOs.get(0).attrdesc);
		assertEquals(0, home.getCircumstances("L1").controllable);

		ConfigData.LinkInteraction link = cd.getLinkInteraction().get(1);
		assertEquals("AC1", link.links.get(0).tagId);
		// Changing the copy's ubValue and clearing its links leaves the original at 28 with one
		// link, so clone copies the links list rather than sharing it.
		ConfigData.LinkInteraction copy = link.clone();
		copy.ubValue = 30;
		copy.links.clear();
		assertEquals(28, link.ubValue);
		assertEquals(1, link.links.size());

		// G1 is the first gas detector, so its index is 0. T1 is not one, so it gets 100 and is
		// not treated as a gas alert.
		assertEquals(0, cd.findTagIdIndex("G1"));
		assertEquals(100, cd.findTagIdIndex("T1"));
		assertFalse(cd.isGasAlertOrNot("T1"));
	}

	@Test
	public void schedulesNumberOnAndCountdownEnds() {
		// With no schedules the next number is 1; after schedules 7 and 3 it is 8, one past the
		// highest. The keys passed in join scno, begin time and a flag with colons.
		assertEquals(1, cd.getNextScno());
		ConfigData.ScenarioSchedule s = new ConfigData.ScenarioSchedule();
		s.scno = "7";
		s.begtime = "07:30";
		s.enable = 1;
		cd.replaceScenarioSchedule("7:07:30:1", s);
		ConfigData.ScenarioSchedule early = new ConfigData.ScenarioSchedule();
		early.scno = "3";
		early.begtime = "06:00";
		cd.replaceScenarioSchedule("3:06:00:1", early);
		assertEquals(8, cd.getNextScno());
		// Schedule 3, which is both lower-numbered and earlier, comes first in the list.
		assertEquals("3", cd.getScenarioScheduleList().get(0).scno);

		long before = System.currentTimeMillis();
		// A count of 30 seconds sets the end to at least now plus 30000 ms, and a count of 0
		// clears it to 0.
		cd.tempFinishCountDown(30);
		assertTrue(cd.getSecurityData().finishCountDown >= before + 30000);
		cd.tempFinishCountDown(0);
		assertEquals(0, cd.getSecurityData().finishCountDown);
	}
}
