package com.belnorix.temp;

import android.content.Context;
import android.provider.Settings;

import com.belnorix.common.util.PerfSettingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's shared state: the login (statics), the home configuration that initConfig reads
 * from the configuration JSON, and what the MQTT and HTTP replies report afterwards.
 *
 * Configuration JSON (every key optional):
 * <pre>
 * { "uid", "mqtt_service_url", "community_ip", "ixdavo_talk", "5in1", "last_alertMsg", "home_cno",
 *   "buttons": {"away_mode", "home_scenario", "community_door", "elevator"},
 *   "gas_intercepting": {"cid", "value"},
 *   "extensions": [{"ext", "ip", "port"}],
 *   "door_machines": {number: name}, "home_doors": {url setting key: label},
 *   "url_settings": {key: value},
 *   "inside_menu": {menu id: level}, "outside_menu": {menu id: level},
 *   "id_arrays": [[{"id", "desc", "clientID"}], ...] (a level's menu items are id_arrays[level]),
 *   "devices": [{"tag_id", "cid", "ext", "tab", "desc", "type" (disaster, theft, envcontrol,
 *               envsense or community), "value", "default_value", "nstatus",
 *               "buttons": [{"label", "type", "value", "min", "visible"}]}],
 *   "security": {"password", "alerttime", "countdown", "detect_list": [{"tag_id", "desc", "pic_url"}]},
 *   "gas_detectors": [{"tag_id", "tagtype", "desc", "detect", "delay" (alarm time, seconds)}],
 *   "scenarios": [{"cno", "desc", "enable", "actions": [{"tag_id", "value", "interval", "desc",
 *                 "controllable", "extra": {"tagtype": "NonDIO" or "DO", "tagunit"}}]}],
 *   "link_interactions": [{"lno", "cid", "desc", "tag_id", "ub_value", "lb_value", "scale",
 *                 "max_ub", "min_lb", "default_ub", "default_lb", "ub_enable", "lb_enable",
 *                 "links": [{"tag_type", "tag_id"}]}],
 *   "smart_labels": {"air_onoff", "air_mode", "air_speed", "air_nanoe", "air_timing",
 *                 "dehum_onoff", "dehum_mode", "dehum_speed", "dehum_humidity", "dehum_nanoe",
 *                 "dehum_timing", "washing_state": {value: label}} }
 * </pre>
 * The indoor and the outdoor configuration have the same shape.
 */
public class ConfigData {
	private static ConfigData sInstance;
	private static Context sContext;
	private static String sUid;
	private static String sAccessToken;
	private static String sOutdoorip = "";
	private static String sLogin = "out";
	private static String sAccount = "";
	private static String sPassword = "";
	private static String sOtpRequestToken;
	private static String sAuthRequestToken;
	private static String sPushMsgKey;
	private static String sPushMsgID;

	/** Null until init. */
	public static ConfigData instance() { return sInstance; }

	/**
	 * Starts a fresh state; the SIP account comes from the saved settings.
	 */
	public static void init(Context context) {
		sContext = context.getApplicationContext();
		ConfigData cd = new ConfigData();
		PerfSettingHelper prefs = PerfSettingHelper.instance(sContext);
		cd.setSipData(prefs.loadFacetonePBXIP(), prefs.loadFacetoneAcc(), prefs.loadFacetonePSWD());
		sInstance = cd;
	}

	public static Context getContext() { return sContext; }
	public static String getUID() { return sUid; }
	public static void setUid(String uid) { sUid = uid; }
	public static String getAccessToken() { return sAccessToken; }
	public static void setAccessToken(String token) { sAccessToken = token; }
	public static String getOutdoorip() { return sOutdoorip; }
	public static void setOutdoorip(String ip) { sOutdoorip = ip; }
	/** "in" once the indoor configuration is read, "out" before that and after logout. */
	public static String getLogin() { return sLogin; }
	public static void setLogin(String login) { sLogin = login; }
	/** This build always asks for an account. */
	public static boolean isNoLogin() { return false; }
	public static boolean isOutSide() { return sInstance != null && sInstance.mCurSide == SideType.outSide; }
	public static String getAccount() { return sAccount; }
	public static void setAccount(String account) { sAccount = account; }
	public static String getPassword() { return sPassword; }
	public static void setPassword(String password) { sPassword = password; }
	public static String getotpRequestToken() { return sOtpRequestToken; }
	public static void setotpRequestToken(String token) { sOtpRequestToken = token; }
	public static String getAuthRequestToken() { return sAuthRequestToken; }
	public static void setAuthRequestToken(String token) { sAuthRequestToken = token; }
	public static String getpushmsgkey() { return sPushMsgKey; }
	public static void setpushmsgkey(String key) { sPushMsgKey = key; }
	public static String getpushmsgID() { return sPushMsgID; }
	public static void setpushmsgID(String id) { sPushMsgID = id; }

	public enum SideType { inSide, outSide }

	public static class SipData {
		public String pbxIp = "";
		public String acc = "";
		public String pd = "";
	}

	public static class Extenstion {
		public String ip;
		public int port;
	}

	public static class UrlSetting {
		public String key;
		public String value;
	}

	public static class subMenuItem {
		private final String mId;
		private final String mDesc;
		private final String mClientID;

		subMenuItem(JSONObject j) {
			mId = j.optString("id");
			mDesc = j.optString("desc");
			mClientID = j.optString("clientID");
		}

		public String getId() { return mId; }
		public String getDesc() { return mDesc; }
		public String getCliendID() { return mClientID; }

	}

	public class ButtonStatus {
		private String mLabel;
		private String mType;
		private int mValue;
		private int mMinValue;
		private boolean mVisible = true;
		private String mTagId;

		public String getLabel() { return mLabel; }
		public void setLabel(String label) { mLabel = label; }
		/** "Button" or "Slider". */
		public String getType() { return mType; }
		public void setType(String type) { mType = type; }
		public int getValue() { return mValue; }
		public void setValue(int value) { mValue = value; }
		public int getminValue() { return mMinValue; }
		public boolean getVisible() { return mVisible; }
		public String getTagId() { return mTagId; }
	}

	public static class DeviceState {
		public String tagId;
		public int cid;
		public int ext;
		public String tab;
		public String desc;
		public Double value = 0.0;
		public int defaultValue = -1;
		/** The detector's value in its normal state. */
		public String NSTATUS;
		public int buttonCount;
		public int seekBarCount;
		public List<ButtonStatus> buttonStatusList = new ArrayList<ButtonStatus>();

		public boolean isOpen() { return value != null && value.intValue() != 0; }
	}

	public static class SecurityDetectData {
		public String tagId;
		public boolean detect;
		public int value;
		public String desc;
		public String pic_url = "";
	}

	public static class SecurityData {
		public boolean onOff;
		public String password = "";
		public int alertTime;
		public int countDown;
		/** The end of the arming countdown, in epoch milliseconds; 0 for none. */
		public long finishCountDown;
		public List<SecurityDetectData> detectList = new ArrayList<SecurityDetectData>();
	}

	public static class AlertData {
		public String tagId;
		public int alertTime;
		public boolean isGasAlert;
	}

	public static class GatewayAlertData {
		public String desc;
		public String time;
		public boolean releasePSNeedPSW;
	}

	public static class GasDetectData {
		public String tagId;
		public String tagType;
		public String desc;
		public boolean detectOnOff;
		public int gasOnOff;
		public int alertTime;
		public int countDown;
	}

	public static class Circumstances {
		public String tagid;
		public Double value = 0.0;
		public int interval;
		public int controllable;

		public String getUnit() { return ""; }

		public String getValueDesc() { return value.intValue() + getUnit(); }
	}

	public static class CircumstancesND extends Circumstances {
		public String unit = "";

		@Override
		public String getUnit() { return unit; }
	}

	public static class CircumstancesDO extends Circumstances {
		public String attrdesc;
	}

	public static class ScenarioInfo {
		public String cno;
		public String description;
		public int rid;
		public int enable;
		public List<CircumstancesND> circumstancesNDs = new ArrayList<CircumstancesND>();
		public List<CircumstancesDO> circumstancesDOs = new ArrayList<CircumstancesDO>();

		public Circumstances getCircumstances(String tagId) {
			for (Circumstances c : circumstancesNDs)
				if (c.tagid.equals(tagId))
					return c;
			for (Circumstances c : circumstancesDOs)
				if (c.tagid.equals(tagId))
					return c;
			return null;
		}
	}

	public static class ScenarioSchedule {
		public String scno;
		public String cno;
		public String desc;
		/** Seven "0"/"1" characters, Sunday first. */
		public String smtwtfs;
		/** "HH:MM". */
		public String begtime;
		public int enable;
		public boolean isChanged;
	}

	public static class LinkDeviceData {
		/** "SA" for a smart appliance, else a plain device. */
		public String tag_type;
		public String tagId;
	}

	public static class LinkInteraction implements Cloneable {
		public int lno;
		public int cid;
		public String desc;
		public String tagId;
		public int ubValue;
		public int lbValue;
		public int scale;
		public int maxUb;
		public int minLb;
		public int defaultUb;
		public int defaultLb;
		public boolean ubEnable;
		public boolean lbEnable;
		public List<LinkDeviceData> links = new ArrayList<LinkDeviceData>();

		@Override
		public LinkInteraction clone() {
			try {
				LinkInteraction copy = (LinkInteraction) super.clone();
				copy.links = new ArrayList<LinkDeviceData>(links);
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static class Mailbox {
		public String content;
		public String time;
	}

	public static class ServiceListItem {
		public String name;
		public String ip;
		public boolean service;
	}

	public static class SmartApplianceData {
		public String tagid;
		/** "01" air conditioner, "03" washing machine, "04" dehumidifier. */
		public String type;
		public String desc;
		public String alive;
		public Map<String, String> service = new ConcurrentHashMap<String, String>();
	}

	public static class IntelligentListData {
		public String dongle_id;
		/** "01" air conditioner, "0f" fan, "04" dehumidifier. */
		public String type_id;
		public String time;
	}

	public static class IntelligentAirData {
		public boolean onoff;
		public byte mode;
		public byte speed;
		public byte airTemp;
		public byte indoorTemp;
	}

	public static class IntelligentFanData {
		public boolean onoff;
		public byte mode;
		public byte speed;
		public byte indoorTemp;
	}

	public static class IntelligentDehumData {
		public boolean onoff;
		public byte mode;
		public byte time;
	}

	public static class IntelligentAuthData {
		public String user_id;
		public String host;
		public String client_id;
		public String username;
		public String password;
	}

	// ---- connection and session state ----
	private SideType mCurSide;
	private boolean mInOut;
	private boolean mIsMQTTConnected;
	private boolean mIsCommunityConnected;
	private boolean mRegistSip;
	private boolean mTablet;
	private SipData mSipData = new SipData();
	private List<ServiceListItem> mServiceList = new ArrayList<ServiceListItem>();

	// ---- from the configuration ----
	private String mMQTTServiceUrl = "";
	private String mCommunityIP = "";
	private boolean mUseIxdavoTalk;
	private boolean m5in1;
	private boolean mLastAlertMsg;
	private String mHomeCno = "";
	private boolean mButtonAwayMode;
	private boolean mButtonHomeScenario;
	private boolean mButtonCommunityDoor;
	private boolean mButtonElevator;
	private String mGasInterceptingCid = "";
	private String mGasInterceptingValue = "";
	private Map<Integer, Extenstion> mExtenstions = new LinkedHashMap<Integer, Extenstion>();
	private Map<String, String> mDoorMachines = new LinkedHashMap<String, String>();
	private Map<String, String> mHomeDoorMap = new LinkedHashMap<String, String>();
	private Map<String, UrlSetting> mUrlSettings = new LinkedHashMap<String, UrlSetting>();
	private JSONObject mInsideMenu = new JSONObject();
	private JSONObject mOutsideMenu = new JSONObject();
	private List<ArrayList<subMenuItem>> mIdArrays = new ArrayList<ArrayList<subMenuItem>>();
	private List<DeviceState> mDevices = new ArrayList<DeviceState>();
	private Map<String, DeviceState> mDeviceDisaster = new LinkedHashMap<String, DeviceState>();
	private Map<String, DeviceState> mDeviceTheft = new LinkedHashMap<String, DeviceState>();
	private Map<String, DeviceState> mDeviceEnvControl = new LinkedHashMap<String, DeviceState>();
	private Map<String, DeviceState> mDeviceEnvSense = new LinkedHashMap<String, DeviceState>();
	private List<DeviceState> mDeviceCommunityList = new ArrayList<DeviceState>();
	private SecurityData mSecurityData = new SecurityData();
	private List<GasDetectData> mGasDetectList = new ArrayList<GasDetectData>();
	private List<ScenarioInfo> mScenarioList = new ArrayList<ScenarioInfo>();
	private Map<Integer, LinkInteraction> mLinkInteraction = new LinkedHashMap<Integer, LinkInteraction>();
	private Map<String, Map<String, String>> mSmartLabels = new ConcurrentHashMap<String, Map<String, String>>();

	// ---- reported at run time ----
	private Map<String, Integer> mDisasterValue = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Long> mCountdowns = new ConcurrentHashMap<String, Long>();
	private Map<String, Float> mCurrentElec = new ConcurrentHashMap<String, Float>();
	private final List<AlertData> mAlertList = new ArrayList<AlertData>();
	private final List<AlertData> mGasAlertList = new ArrayList<AlertData>();
	private final List<GatewayAlertData> mGatewayAlertList = new ArrayList<GatewayAlertData>();
	private final List<AlertData> mEmergencyAlertList = new ArrayList<AlertData>();
	private String mWdesc = "";
	private String mWdate = "";
	private boolean mWpw;
	private final Map<String, ScenarioSchedule> mScenarioSchedules = new ConcurrentHashMap<String, ScenarioSchedule>();
	private Map<String, JSONArray> mElecDay = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mElecWeek = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mElecMonth = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mElecYear = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mWaterDay = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mWaterWeek = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mWaterMonth = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, JSONArray> mWaterYear = new ConcurrentHashMap<String, JSONArray>();
	private boolean mWaterShowToday;
	private final Mailbox mMailBoxNMC = new Mailbox();
	private final Mailbox mMailBoxNAC = new Mailbox();
	private final List<SmartApplianceData> mSmartAirList = new ArrayList<SmartApplianceData>();
	private final List<SmartApplianceData> mSmartDehumList = new ArrayList<SmartApplianceData>();
	private final List<SmartApplianceData> mSmartWashingList = new ArrayList<SmartApplianceData>();
	private final Map<String, String> mAirAllDeviceMap = new ConcurrentHashMap<String, String>();
	private final List<IntelligentListData> mIntelligentAirList = new ArrayList<IntelligentListData>();
	private final List<IntelligentListData> mIntelligentFanList = new ArrayList<IntelligentListData>();
	private final List<IntelligentListData> mIntelligentDehumList = new ArrayList<IntelligentListData>();
	private final Map<String, IntelligentAirData> mAirMap = new ConcurrentHashMap<String, IntelligentAirData>();
	private final Map<String, IntelligentFanData> mFanMap = new ConcurrentHashMap<String, IntelligentFanData>();
	private final Map<String, IntelligentDehumData> mDehumMap = new ConcurrentHashMap<String, IntelligentDehumData>();
	private IntelligentAuthData mIntelligentAuthData = new IntelligentAuthData();

	/**
	 * Replaces the home configuration with the one in json (see the class comment).
	 */
	public void initConfig(JSONObject json, boolean isOutdoor) throws JSONException {
		mMQTTServiceUrl = json.optString("mqtt_service_url");
		mCommunityIP = json.optString("community_ip");
		mUseIxdavoTalk = json.optBoolean("ixdavo_talk");
		m5in1 = json.optBoolean("5in1");
		mLastAlertMsg = json.optBoolean("last_alertMsg");
		mHomeCno = json.optString("home_cno");
		JSONObject buttons = obj(json, "buttons");
		mButtonAwayMode = buttons.optBoolean("away_mode");
		mButtonHomeScenario = buttons.optBoolean("home_scenario");
		mButtonCommunityDoor = buttons.optBoolean("community_door");
		mButtonElevator = buttons.optBoolean("elevator");
		JSONObject gas = obj(json, "gas_intercepting");
		mGasInterceptingCid = gas.optString("cid");
		mGasInterceptingValue = gas.optString("value");

		Map<Integer, Extenstion> extenstions = new LinkedHashMap<Integer, Extenstion>();
		JSONArray a = arr(json, "extensions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Extenstion e = new Extenstion();
			e.ip = j.getString("ip");
			e.port = j.optInt("port");
			extenstions.put(j.getInt("ext"), e);
		}
		mExtenstions = extenstions;
		mDoorMachines = strings(obj(json, "door_machines"));
		mHomeDoorMap = strings(obj(json, "home_doors"));
		Map<String, UrlSetting> urlSettings = new LinkedHashMap<String, UrlSetting>();
		for (Map.Entry<String, String> e : strings(obj(json, "url_settings")).entrySet()) {
			UrlSetting u = new UrlSetting();
			u.key = e.getKey();
			u.value = e.getValue();
			urlSettings.put(u.key, u);
		}
		mUrlSettings = urlSettings;

		mInsideMenu = obj(json, "inside_menu");
		mOutsideMenu = obj(json, "outside_menu");
		List<ArrayList<subMenuItem>> idArrays = new ArrayList<ArrayList<subMenuItem>>();
		a = arr(json, "id_arrays");
		for (int i = 0; i < a.length(); i++) {
			ArrayList<subMenuItem> items = new ArrayList<subMenuItem>();
			JSONArray ja = a.getJSONArray(i);
			for (int k = 0; k < ja.length(); k++)
				items.add(new subMenuItem(ja.getJSONObject(k)));
			idArrays.add(items);
		}
		mIdArrays = idArrays;
		readDevices(arr(json, "devices"));

		SecurityData sd = new SecurityData();
		JSONObject sec = obj(json, "security");
		sd.password = sec.optString("password");
		sd.alertTime = sec.optInt("alerttime");
		sd.countDown = sec.optInt("countdown");
		a = arr(sec, "detect_list");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			SecurityDetectData d = new SecurityDetectData();
			d.tagId = j.getString("tag_id");
			d.desc = j.optString("desc");
			d.pic_url = j.optString("pic_url");
			sd.detectList.add(d);
		}
		mSecurityData = sd;

		List<GasDetectData> gasList = new ArrayList<GasDetectData>();
		a = arr(json, "gas_detectors");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			GasDetectData g = new GasDetectData();
			g.tagId = j.getString("tag_id");
			g.tagType = j.optString("tagtype");
			g.desc = j.optString("desc");
			g.detectOnOff = j.optBoolean("detect");
			g.alertTime = j.optInt("delay");
			gasList.add(g);
		}
		mGasDetectList = gasList;

		List<ScenarioInfo> scenarios = new ArrayList<ScenarioInfo>();
		a = arr(json, "scenarios");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			ScenarioInfo s = new ScenarioInfo();
			s.cno = j.getString("cno");
			s.description = j.optString("desc");
			s.rid = ScenarioIconInfo.getIcon(s.description);
			s.enable = j.optInt("enable", 1);
			JSONArray actions = arr(j, "actions");
			for (int k = 0; k < actions.length(); k++) {
				JSONObject act = actions.getJSONObject(k);
				JSONObject extra = obj(act, "extra");
				Circumstances c;
				if (DeviceParam.TYPE_DO.equals(extra.optString("tagtype"))) {
					CircumstancesDO d = new CircumstancesDO();
					d.attrdesc = act.optString("desc");
					s.circumstancesDOs.add(d);
					c = d;
				} else {
					CircumstancesND n = new CircumstancesND();
					n.unit = extra.optString("tagunit");
					s.circumstancesNDs.add(n);
					c = n;
				}
				c.tagid = act.getString("tag_id");
				c.value = act.optDouble("value", 0);
				c.interval = act.optInt("interval");
				c.controllable = act.optInt("controllable", 1);
			}
			scenarios.add(s);
		}
		mScenarioList = scenarios;

		Map<Integer, LinkInteraction> links = new LinkedHashMap<Integer, LinkInteraction>();
		a = arr(json, "link_interactions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			LinkInteraction l = new LinkInteraction();
			l.lno = j.getInt("lno");
			l.cid = j.optInt("cid");
			l.desc = j.optString("desc");
			l.tagId = j.optString("tag_id");
			l.ubValue = j.optInt("ub_value");
			l.lbValue = j.optInt("lb_value");
			l.scale = j.optInt("scale", 1);
			l.maxUb = j.optInt("max_ub");
			l.minLb = j.optInt("min_lb");
			l.defaultUb = j.optInt("default_ub");
			l.defaultLb = j.optInt("default_lb");
			l.ubEnable = j.optBoolean("ub_enable");
			l.lbEnable = j.optBoolean("lb_enable");
			JSONArray ja = arr(j, "links");
			for (int k = 0; k < ja.length(); k++) {
				LinkDeviceData d = new LinkDeviceData();
				d.tag_type = ja.getJSONObject(k).optString("tag_type");
				d.tagId = ja.getJSONObject(k).optString("tag_id");
				l.links.add(d);
			}
			links.put(l.lno, l);
		}
		mLinkInteraction = links;

		JSONObject labels = obj(json, "smart_labels");
		for (Iterator<String> it = labels.keys(); it.hasNext(); ) {
			String key = it.next();
			mSmartLabels.put(key, strings(labels.getJSONObject(key)));
		}
	}

	private void readDevices(JSONArray a) throws JSONException {
		List<DeviceState> devices = new ArrayList<DeviceState>();
		Map<String, DeviceState> disaster = new LinkedHashMap<String, DeviceState>();
		Map<String, DeviceState> theft = new LinkedHashMap<String, DeviceState>();
		Map<String, DeviceState> envControl = new LinkedHashMap<String, DeviceState>();
		Map<String, DeviceState> envSense = new LinkedHashMap<String, DeviceState>();
		List<DeviceState> community = new ArrayList<DeviceState>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			DeviceState d = new DeviceState();
			d.tagId = j.getString("tag_id");
			d.cid = j.getInt("cid");
			d.ext = j.optInt("ext");
			d.desc = j.optString("desc");
			d.tab = j.optString("tab", d.desc);
			d.value = j.optDouble("value", 0);
			d.defaultValue = j.optInt("default_value", -1);
			d.NSTATUS = j.optString("nstatus", "0");
			JSONArray buttons = arr(j, "buttons");
			for (int k = 0; k < buttons.length(); k++) {
				JSONObject jb = buttons.getJSONObject(k);
				ButtonStatus b = new ButtonStatus();
				b.mLabel = jb.optString("label");
				b.mType = jb.optString("type", "Button");
				b.mValue = jb.optInt("value");
				b.mMinValue = jb.optInt("min");
				b.mVisible = jb.optBoolean("visible", true);
				b.mTagId = d.tagId;
				d.buttonStatusList.add(b);
				if ("Slider".equals(b.mType))
					d.seekBarCount++;
				else
					d.buttonCount++;
			}
			devices.add(d);
			String type = j.optString("type");
			if (type.equals("disaster"))
				disaster.put(d.tagId, d);
			else if (type.equals("theft"))
				theft.put(d.tagId, d);
			else if (type.equals("envcontrol"))
				envControl.put(d.tagId, d);
			else if (type.equals("envsense"))
				envSense.put(d.tagId, d);
			else if (type.equals("community"))
				community.add(d);
		}
		mDevices = devices;
		mDeviceDisaster = disaster;
		mDeviceTheft = theft;
		mDeviceEnvControl = envControl;
		mDeviceEnvSense = envSense;
		mDeviceCommunityList = community;
	}

	private static JSONObject obj(JSONObject json, String key) {
		JSONObject o = json.optJSONObject(key);
		return o != null ? o : new JSONObject();
	}

	private static JSONArray arr(JSONObject json, String key) {
		JSONArray a = json.optJSONArray(key);
		return a != null ? a : new JSONArray();
	}

	private static Map<String, String> strings(JSONObject o) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String key = it.next();
			map.put(key, o.optString(key));
		}
		return map;
	}

	// ---- session ----
	public SideType getCurSide() { return mCurSide; }
	public void setCurSide(SideType side) { mCurSide = side; }
	/** Whether the last community request went through. */
	public boolean getInOut() { return mInOut; }
	public void setInOut(boolean inOut) { mInOut = inOut; }
	public boolean isMQTTConnected() { return mIsMQTTConnected; }
	public void setIsMQTTConnected(boolean connected) { mIsMQTTConnected = connected; }
	public boolean isCommunityConnected() { return mIsCommunityConnected; }
	public void setIsCommunityConnected(boolean connected) { mIsCommunityConnected = connected; }
	public boolean allConnectOK() { return mIsMQTTConnected && mIsCommunityConnected; }
	public boolean getRegistSip() { return mRegistSip; }
	public void setRegistSip(boolean regist) { mRegistSip = regist; }
	public boolean getTablet() { return mTablet; }
	public void setTablet(boolean tablet) { mTablet = tablet; }
	public SipData getSipData() { return mSipData; }

	public void setSipData(String pbxIp, String acc, String pd) {
		SipData s = new SipData();
		s.pbxIp = pbxIp;
		s.acc = acc;
		s.pd = pd;
		mSipData = s;
	}

	public List<ServiceListItem> getServiceList() { return mServiceList; }
	public void setServiceList(List<ServiceListItem> list) { mServiceList = list; }

	/** The device's Android id, which stands for the IMEI that apps may no longer read. */
	public String getIMEINumber() {
		return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// ---- configuration ----
	public String getMQTTServiceUrl() { return mMQTTServiceUrl; }
	public String getCommunityIP() { return mCommunityIP; }
	public boolean useIxdavoTalk() { return mUseIxdavoTalk; }
	public boolean get5in1() { return m5in1; }
	/** Whether to ask the controller for its last alert after the configuration is read. */
	public boolean getLastAlertMsg() { return mLastAlertMsg; }
	public String getHomeCno() { return mHomeCno; }
	public boolean getButtonAwayMode() { return mButtonAwayMode; }
	public boolean getButtonHomeScenario() { return mButtonHomeScenario; }
	public boolean getButtonCommunityDoor() { return mButtonCommunityDoor; }
	public boolean getButtonElevator() { return mButtonElevator; }
	public String getGasInterceptingCid() { return mGasInterceptingCid; }
	public String getGasInterceptingValue() { return mGasInterceptingValue; }
	/** Null for an extension the configuration does not list. */
	public Extenstion getExtenstion(int ext) { return mExtenstions.get(ext); }
	public Map<String, String> getHomeDoorMap() { return mHomeDoorMap; }

	/** The door phone's name for a number, or "". */
	public String getDoorMachineName(String number) {
		String name = mDoorMachines.get(number);
		return name != null ? name : "";
	}

	/** Null for a key the configuration does not hold. */
	public UrlSetting getUrlSetting(String key) { return mUrlSettings.get(key); }

	/** The settings that name device cids: keys "cid..." and the home-door keys. */
	public List<UrlSetting> getCidUrlSettings() {
		List<UrlSetting> list = new ArrayList<UrlSetting>();
		for (UrlSetting u : mUrlSettings.values())
			if (u.key.startsWith("cid") || mHomeDoorMap.containsKey(u.key))
				list.add(u);
		return list;
	}

	/** The menu's level for getIdArray, or -1. */
	public int getInsideMenu(String id) { return mInsideMenu.optInt(id, -1); }
	public int getOutsideMenu(String id) { return mOutsideMenu.optInt(id, -1); }

	/** The outside menu's ids, in the configuration's order. */
	public List<String> getOutsideMenuArray() {
		List<String> ids = new ArrayList<String>();
		for (Iterator<String> it = mOutsideMenu.keys(); it.hasNext(); )
			ids.add(it.next());
		return ids;
	}

	/** The level's menu items; empty for a level the configuration does not hold. */
	public ArrayList<subMenuItem> getIdArray(int level) {
		return level >= 0 && level < mIdArrays.size() ? mIdArrays.get(level) : new ArrayList<subMenuItem>();
	}

	// ---- devices ----
	public DeviceState getDevice(String tagId) {
		for (DeviceState d : mDevices)
			if (d.tagId.equals(tagId))
				return d;
		return null;
	}

	public List<DeviceState> getAllDeviceFromCID(int cid) {
		List<DeviceState> list = new ArrayList<DeviceState>();
		for (DeviceState d : mDevices)
			if (d.cid == cid)
				list.add(d);
		return list;
	}

	public DeviceState getFirstDeviceFromCID(int cid) {
		List<DeviceState> list = getAllDeviceFromCID(cid);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Slots 1 to 8 hold the meters with cids 40501 to 40508 on this extension. */
	public DeviceState[] getElectricClocks(int ext) {
		DeviceState[] clocks = new DeviceState[DeviceParam.ELECTRIC_CLOCKS.length + 1];
		for (DeviceState d : mDevices) {
			int slot = d.cid - DeviceParam.ELEC_CLOCK + 1;
			if (d.ext == ext && slot >= 1 && slot < clocks.length)
				clocks[slot] = d;
		}
		return clocks;
	}

	public List<DeviceState> getMDeviceCommunityList() { return mDeviceCommunityList; }
	public Map<String, DeviceState> getDeviceDisaster() { return mDeviceDisaster; }
	public Map<String, DeviceState> getDeviceTheft() { return mDeviceTheft; }
	public Map<String, DeviceState> getDeviceEnvControl() { return mDeviceEnvControl; }
	public void setDeviceEnvControl(String tagId, DeviceState d) { mDeviceEnvControl.put(tagId, d); }
	public Map<String, DeviceState> getDeviceEnvSense() { return mDeviceEnvSense; }
	public void setDeviceEnvSense(String tagId, DeviceState d) { mDeviceEnvSense.put(tagId, d); }

	public DeviceState getDeviceEnvSense(int cid) {
		for (DeviceState d : mDeviceEnvSense.values())
			if (d.cid == cid)
				return d;
		return null;
	}

	public Map<String, Integer> getDisasterValue() { return mDisasterValue; }
	public void setDisasterValue(Map<String, Integer> values) { mDisasterValue = values; }
	public Map<String, Float> getCurrentElec() { return mCurrentElec; }
	public void setCurrentElec(Map<String, Float> values) { mCurrentElec = values; }

	// ---- security and alerts ----
	public SecurityData getSecurityData() { return mSecurityData; }
	public void setSecurityData(SecurityData data) { mSecurityData = data; }
	/** Seconds still to run of a detector's arming countdown, counted from its report; 0 once armed. */
	public int getCountdown(String tagId) {
		Long end = mCountdowns.get(tagId);
		return end != null ? (int) Math.max(0, (end - System.currentTimeMillis() + 999) / 1000) : 0;
	}
	public void setCountdown(String tagId, int countdown) { mCountdowns.put(tagId, System.currentTimeMillis() + countdown * 1000L); }

	/** Arms the countdown end: now plus seconds, or none for 0. */
	public void tempFinishCountDown(int seconds) {
		mSecurityData.finishCountDown = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}

	/** The password that relieves an alert: the security password. */
	public String getAlertPswd(String tagId) { return mSecurityData.password; }

	public List<AlertData> getAlertList() { return mAlertList; }
	public void addAlertData(AlertData ad) { mAlertList.add(ad); }
	public void removeAlertData() { mAlertList.clear(); }
	public List<AlertData> getGasAlertList() { return mGasAlertList; }
	public void addGasAlertData(AlertData ad) { mGasAlertList.add(ad); }
	public void removeGasAlertData() { mGasAlertList.clear(); }
	public List<GatewayAlertData> getGatewayAlertList() { return mGatewayAlertList; }
	public void addGatewayAlertData(GatewayAlertData ad) { mGatewayAlertList.add(ad); }
	public void removeGatewayAlertData() { mGatewayAlertList.clear(); }
	public List<AlertData> getEmergencyAlertList() { return mEmergencyAlertList; }
	public void addEmergencyAlertData(AlertData ad) { mEmergencyAlertList.add(ad); }
	public void removeEmergencyAlertData() { mEmergencyAlertList.clear(); }
	public String getWdesc() { return mWdesc; }
	public void setWdesc(String desc) { mWdesc = desc; }
	public String getWdate() { return mWdate; }
	public void setWdate(String date) { mWdate = date; }
	public boolean getWpw() { return mWpw; }
	public void setWpw(boolean pw) { mWpw = pw; }

	// ---- gas detectors ----
	public List<GasDetectData> getGasDetectList() { return mGasDetectList; }
	public GasDetectData getGasDetectData(int index) { return mGasDetectList.get(index); }
	public void setGasDetectData(int index, GasDetectData data) { mGasDetectList.set(index, data); }

	/** The gas detector's index, or 100 for a tag that is none. */
	public int findTagIdIndex(String tagId) {
		for (int i = 0; i < mGasDetectList.size(); i++)
			if (mGasDetectList.get(i).tagId.equals(tagId))
				return i;
		return 100;
	}

	public boolean isGasAlertOrNot(String tagId) { return findTagIdIndex(tagId) != 100; }

	// ---- scenarios and schedules ----
	public List<ScenarioInfo> getScenarioList() { return mScenarioList; }

	public List<ScenarioInfo> getCustomScenarioList() {
		List<ScenarioInfo> list = new ArrayList<ScenarioInfo>();
		for (ScenarioInfo s : mScenarioList)
			if (s.description.contains("自訂"))
				list.add(s);
		return list;
	}

	public ScenarioInfo getScenarioInfo(String cno) {
		for (ScenarioInfo s : mScenarioList)
			if (s.cno.equals(cno))
				return s;
		return null;
	}

	/** Keyed "scno:begtime:enable". */
	public Map<String, ScenarioSchedule> getmScenarioSchedules() { return mScenarioSchedules; }
	/** A copy, in begtime order. */
	public List<ScenarioSchedule> getScenarioScheduleList() {
		List<ScenarioSchedule> list = new ArrayList<ScenarioSchedule>(mScenarioSchedules.values());
		Collections.sort(list, new Comparator<ScenarioSchedule>() {
			@Override
			public int compare(ScenarioSchedule a, ScenarioSchedule b) { return a.begtime.compareTo(b.begtime); }
		});
		return list;
	}
	public void replaceScenarioSchedule(String key, ScenarioSchedule s) { mScenarioSchedules.put(key, s); }
	public void removeScenarioSchedule(String key) { mScenarioSchedules.remove(key); }
	public void clearScenarioSchedule() { mScenarioSchedules.clear(); }

	/** One more than the highest schedule number held. */
	public int getNextScno() {
		int max = 0;
		for (ScenarioSchedule s : mScenarioSchedules.values())
			max = Math.max(max, Integer.parseInt(s.scno));
		return max + 1;
	}

	/** Keyed by lno. */
	public Map<Integer, LinkInteraction> getLinkInteraction() { return mLinkInteraction; }
	public LinkInteraction getLinkInteractionBylno(int lno) { return mLinkInteraction.get(lno); }
	public void setLinkInteractionBylno(int lno, LinkInteraction link) { mLinkInteraction.put(lno, link); }

	// ---- meters ----
	public Map<String, JSONArray> getElecDay() { return mElecDay; }
	public void setElecDay(Map<String, JSONArray> m) { mElecDay = m; }
	public Map<String, JSONArray> getElecWeek() { return mElecWeek; }
	public void setElecWeek(Map<String, JSONArray> m) { mElecWeek = m; }
	public Map<String, JSONArray> getElecMonth() { return mElecMonth; }
	public void setElecMonth(Map<String, JSONArray> m) { mElecMonth = m; }
	public Map<String, JSONArray> getElecYear() { return mElecYear; }
	public void setElecYear(Map<String, JSONArray> m) { mElecYear = m; }
	public Map<String, JSONArray> getWaterDay() { return mWaterDay; }
	public void setWaterDay(Map<String, JSONArray> m) { mWaterDay = m; }
	public Map<String, JSONArray> getWaterWeek() { return mWaterWeek; }
	public void setWaterWeek(Map<String, JSONArray> m) { mWaterWeek = m; }
	public Map<String, JSONArray> getWaterMonth() { return mWaterMonth; }
	public void setWaterMonth(Map<String, JSONArray> m) { mWaterMonth = m; }
	public Map<String, JSONArray> getWaterYear() { return mWaterYear; }
	public void setWaterYear(Map<String, JSONArray> m) { mWaterYear = m; }
	public boolean getWaterShowToday() { return mWaterShowToday; }
	public void setWaterShowToday(boolean today) { mWaterShowToday = today; }

	// ---- mailbox ----
	public Mailbox getMailBoxNMC() { return mMailBoxNMC; }
	public Mailbox getMailBoxNAC() { return mMailBoxNAC; }

	// ---- smart appliances (controller) ----
	public List<SmartApplianceData> getSmartAirList() { return mSmartAirList; }
	public List<SmartApplianceData> getSmartDehumList() { return mSmartDehumList; }
	public List<SmartApplianceData> getSmartWashingList() { return mSmartWashingList; }

	/** Files the appliance under its type; other types are dropped. */
	public void addSmartListData(SmartApplianceData data) {
		if ("01".equals(data.type))
			mSmartAirList.add(data);
		else if ("04".equals(data.type))
			mSmartDehumList.add(data);
		else if ("03".equals(data.type))
			mSmartWashingList.add(data);
	}

	/** The appliance's index in its list, or -1. */
	public int findSmartAirIndex(String tagid) { return findSmart(mSmartAirList, tagid); }
	public int findSmartDehumIndex(String tagid) { return findSmart(mSmartDehumList, tagid); }
	public int findSmartWashingIndex(String tagid) { return findSmart(mSmartWashingList, tagid); }

	private static int findSmart(List<SmartApplianceData> list, String tagid) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).tagid.equals(tagid))
				return i;
		return -1;
	}

	/** Air conditioner names by tagid. */
	public Map<String, String> getAirAllDeviceMap() { return mAirAllDeviceMap; }
	public void setAirDeviceMap(String desc, String tagId) { mAirAllDeviceMap.put(tagId, desc); }

	private Map<String, String> labels(String key) {
		Map<String, String> m = mSmartLabels.get(key);
		return m != null ? m : new LinkedHashMap<String, String>();
	}

	public Map<String, String> getAirOnOffMap() { return labels("air_onoff"); }
	public Map<String, String> getAirModeMap() { return labels("air_mode"); }
	public Map<String, String> getAirSpeedMap() { return labels("air_speed"); }
	public Map<String, String> getAirNanoeMap() { return labels("air_nanoe"); }
	public Map<String, String> getAirTimingMap() { return labels("air_timing"); }
	public Map<String, String> getDehumOnOffMap() { return labels("dehum_onoff"); }
	public Map<String, String> getDehumModeMap() { return labels("dehum_mode"); }
	public Map<String, String> getDehumSpeedMap() { return labels("dehum_speed"); }
	public Map<String, String> getDehumHumidityMap() { return labels("dehum_humidity"); }
	public Map<String, String> getDehumNanoeMap() { return labels("dehum_nanoe"); }
	public Map<String, String> getDehumTimingMap() { return labels("dehum_timing"); }
	public Map<String, String> getWashingStateMap() { return labels("washing_state"); }

	// ---- intelligent appliances (cloud) ----
	public List<IntelligentListData> getIntelligentAirList() { return mIntelligentAirList; }
	public List<IntelligentListData> getIntelligentFanList() { return mIntelligentFanList; }
	public List<IntelligentListData> getIntelligentDehumList() { return mIntelligentDehumList; }

	/** Files the appliance under its type, once per dongle (a later fetch replaces it); other types are dropped. */
	public void addIntelligentListData(IntelligentListData data) {
		List<IntelligentListData> list = "01".equals(data.type_id) ? mIntelligentAirList
				: "0f".equals(data.type_id) ? mIntelligentFanList : "04".equals(data.type_id) ? mIntelligentDehumList : null;
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).dongle_id.equals(data.dongle_id)) {
				list.set(i, data);
				return;
			}
		list.add(data);
	}

	/** The appliance's state by dongle id; a new one (all off) when none is held. */
	public IntelligentAirData getAirMap(String id) {
		IntelligentAirData d = mAirMap.get(id);
		if (d == null)
			mAirMap.put(id, d = new IntelligentAirData());
		return d;
	}
	public void setAirMap(String id, IntelligentAirData d) { mAirMap.put(id, d); }

	public IntelligentFanData getFanMap(String id) {
		IntelligentFanData d = mFanMap.get(id);
		if (d == null)
			mFanMap.put(id, d = new IntelligentFanData());
		return d;
	}
	public void setFanMap(String id, IntelligentFanData d) { mFanMap.put(id, d); }

	public IntelligentDehumData getDehumMap(String id) {
		IntelligentDehumData d = mDehumMap.get(id);
		if (d == null)
			mDehumMap.put(id, d = new IntelligentDehumData());
		return d;
	}
	public void setDehumMap(String id, IntelligentDehumData d) { mDehumMap.put(id, d); }
	public boolean hasDehumMap(String id) { return mDehumMap.containsKey(id); }

	public IntelligentAuthData getIntelligentAuthData() { return mIntelligentAuthData; }
	public void setIntelligentAuthData(IntelligentAuthData d) { mIntelligentAuthData = d; }
}
