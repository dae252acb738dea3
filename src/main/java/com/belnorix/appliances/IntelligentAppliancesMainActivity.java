package com.belnorix.appliances;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

public class IntelligentAppliancesMainActivity extends TabBaseActivity {

	/** The appliance cloud's HTTP service (HttpConnectionHelper reaches https only). */
	public static final String URL_CLOUD = "https://" + System.getProperty("belnorix.host.web", "appliance.service.example") + "/appliance/";
	public static final String URL_DEVICE_LIST = URL_CLOUD + "device_list";
	public static final String URL_MQTT_AUTH = URL_CLOUD + "mqtt_auth";
	public static final String URL_DEVICE_WRITE = URL_CLOUD + "device_write";
	public static final String URL_DEVICE_MULTIREAD = URL_CLOUD + "device_multiread";

	/** Writes one service value (hex) of an appliance through the cloud. */
	public static void write(String dongleId, String typeId, String serviceId, int value) {
		HttpDeviceWrite.getHttp(URL_DEVICE_WRITE, ConfigData.getAccessToken(), dongleId, typeId, serviceId, Integer.toHexString(value));
	}

	/** Reads an appliance's state through the cloud: the services (comma-separated) that its screen shows. */
	public static void read(String dongleId, String typeId) {
		HttpDeviceMultiread.getHttp(URL_DEVICE_MULTIREAD, ConfigData.getAccessToken(), dongleId, typeId,
				"01".equals(typeId) ? "00,01,02,03,04" : "0f".equals(typeId) ? "00,01,02,03" : "00,01,02");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both tabs are added before super.onCreate is called. Their order here is the order they
		// are registered.
		addTabInfo(new DeviceControl(R.drawable.drawable_3_1_btn02, "電器控制"));
		addTabInfo(new DeviceChart(R.drawable.drawable_5_1_btn05, "電量圖表"));

		super.onCreate(savedInstanceState);
		// The devices and the MQTT credentials come from the cloud; with them the reports are subscribed.
		HttpDeviceList.getHttp(URL_DEVICE_LIST, ConfigData.getAccessToken());
		HttpMqttAuth.getHttp(URL_MQTT_AUTH, ConfigData.getAccessToken());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each TabInfo subclass supplies its tab's fragment through createFragment.
	 */
	public static class DeviceControl extends TabInfo {

		public DeviceControl(int resId, String str) {
			super(resId, str);
		}

		public TabBaseFragment createFragment() {
			return new IntelligentAppliancesControl();
		}

	}

	public static class DeviceChart extends TabInfo {

		public DeviceChart(int resId, String str) {
			super(resId, str);
		}

		public TabBaseFragment createFragment() {
			return new IntelligentAppliancesDehumidifierMainFragment();
		}
	}
}
