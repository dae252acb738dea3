/*
 * Keeps one process-wide MQTT connection for appliance reports. init stores the context and broker
 * URL, then builds a Paho client with the client id from ConfigData's auth data, connects with
 * that data's credentials and subscribes to the user's report topic. Each arriving message is
 * split by its topic tail into an appliance key, a type and a service. Its hex payload is then
 * decoded into the air ("01") or fan ("0f") record in ConfigData, which is written back and
 * announced by broadcast so that the open screen refreshes. On a lost connection a new client is
 * built against the auth host. The class also holds a registry of callbacks keyed by class.
 */
package com.belnorix.appliances;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnorix.mqtt.MQTTMsgArriveCallBack;
import com.belnorix.temp.ConfigData;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTIntelligentHelper implements MqttCallback {
	private static final String TAG = "MqttService";

	/**
	 * Created eagerly; init must run before any message arrives, since the refresh broadcasts use
	 * mContext.
	 */
	private static MQTTIntelligentHelper sInstance = new MQTTIntelligentHelper();

	private String mUrl;
	private Context mContext;
	private Thread mWatchThread;
	private Thread mReconnectThread;
	public static final String MQTTHOST = "tcp://" + System.getProperty("belnorix.host", "mqtt-test.example") + ":1883";
	private String applianceUuid = "YOUR-APPLIANCE-UUID";
	/**
	 * Static and replaced by each newMqttConnect, so isConnected and subscribeTopic act on the
	 * latest client.
	 */
	private static MqttClient mClient;
	private MqttConnectOptions conOpt = null;
	/**
	 * Holds one callback per class key; regist replaces an earlier entry for the same class.
	 */
	private Map<Class<?>, MQTTMsgArriveCallBack> mMapInterface = new HashMap<Class<?>, MQTTMsgArriveCallBack>();
	public static String REPLY_ID;

	/**
	 * Synchronized so that two init calls cannot interleave their context, URL and connect steps.
	 */
	public static synchronized void init(Context context, String url) {
		sInstance.setContext(context);
		sInstance.setUrl(url);
		sInstance.newMqttConnect(url);
	}

	public static MQTTIntelligentHelper instance() {
		return sInstance;
	}

	private MQTTIntelligentHelper() {
	}

	private void setContext(Context context) {
		this.mContext = context;
	}

	private void setUrl(String url) {
		this.mUrl = url;
	}

	private static final int CLIENT_SUBSRIBE_SIZE = 1;

	private class ClientData {
		public MqttClient[] subsribe = new MqttClient[CLIENT_SUBSRIBE_SIZE];

		/**
		 * Returns false if any slot is empty; otherwise the loop keeps only the last slot's state,
		 * which, with one slot, is that client's.
		 */
		boolean isConnected() {
			boolean isConnected = false;
			for (int i = 0; i < CLIENT_SUBSRIBE_SIZE; ++i) {
				final MqttClient c = subsribe[i];
				if (c == null) {
					return false;
				}
				isConnected = c.isConnected();
			}
			return isConnected;
		}
	}

	public MQTTMsgArriveCallBack getInterface(Class<?> c) {
		return mMapInterface.get(c);
	}

	public void regist(Class<?> c, MQTTMsgArriveCallBack callback) {
		mMapInterface.put(c, callback);
	}

	public void unregist(Class<?> c) {
		mMapInterface.remove(c);
	}

	public void unregistAll() {
		Log.d("xyz", "unregistall");
		mMapInterface.clear();
	}

	/**
	 * The client's callback is mqttCallback, which mqttConnect sets, not this object.
	 */
	@Override
	public void connectionLost(Throwable cause) {
	}

	private MqttCallback mqttCallback = new MqttCallback() {
		// Reconnects with a new client on the host from the auth data at port 1883, not on the URL
		// passed to init.
		@Override
		public void connectionLost(Throwable cause) {
			Log.i(TAG, "connectionLost begin. " + cause.getMessage());

			Log.e("MQTT", "MQTT disconnedted!");

			// Empty worker thread, joined before reconnecting
			Thread hdlConnLost = new Thread(new Runnable() {
				@Override
				public void run() {
				}
			});

			hdlConnLost.start();

			try {
				hdlConnLost.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Reconnect
			sInstance.newMqttConnect("tcp://" + ConfigData.instance().getIntelligentAuthData().host + ":1883");
		}

		// The topic's tail is read at fixed offsets from its end: for a topic ending in "0f/02",
		// characters len-5 to len-3 give type "0f" and the last two give service "02". The 12
		// characters ending 21 before the end are the key into the air or fan map. Other types are
		// only logged.
		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			String type_id;

			Log.d("messageArived", topic + "->" + message);

			// A topic shorter than 33 characters makes subSequence throw out of this method.
			int topicLen = topic.length();
			type_id = topic.subSequence(topicLen - 33, topicLen - 21).toString();

			String type_id2 = topic.subSequence(topicLen - 5, topicLen - 3).toString();
			String service_id = topic.subSequence(topicLen - 2, topicLen).toString();
			Log.d("type_idservice_id", type_id + "->" + type_id2 + "->" + service_id);
			if (type_id2.equals("01")) {
				ConfigData.IntelligentAirData mAir = ConfigData.instance().getAirMap(type_id);
				switch (service_id) {
				case "00": // Power
					// Only the exact payload "0001" turns power on; any other payload turns it
					// off.
					if (message.toString().equals("0001"))
						mAir.onoff = true;
					else
						mAir.onoff = false;
					break;
				case "01": // Mode
					// Payloads are hex. "00ff" is treated as mode 0, and values above "007f"
					// keep their low byte and become negative.
					mAir.mode = (byte) Integer.parseInt(message.toString().equals("00ff") ? "0000" : message.toString(), 16);
					break;
				case "02": // Wind
					mAir.speed = (byte) Integer.parseInt(message.toString(), 16);
					break;
				case "03": // Temperature
					// A "ffff" reading is replaced by "001e", so the stored setpoint becomes 30.
					mAir.airTemp = (byte) Integer.parseInt(message.toString().equals("ffff") ? "001e" : message.toString(), 16);
					break;
				case "04": // Room Temperature
					mAir.indoorTemp = (byte) Integer.parseInt(message.toString(), 16);
					break;
				}
				// The record is stored before the broadcast, so receivers that reread ConfigData
				// see the new value.
				ConfigData.instance().setAirMap(type_id, mAir);
				airDataRefresh();
			} else if (type_id2.equals("0f")) {
				ConfigData.IntelligentFanData mFan = ConfigData.instance().getFanMap(type_id);
				switch (service_id) {
				case "00": // Power
					if (message.toString().equals("0001"))
						mFan.onoff = true;
					else
						mFan.onoff = false;
					break;
				case "01": // Mode
					// Decoded as for the air mode: "0002" gives 2 and "00ff" gives 0.
					mFan.mode = (byte) Integer.parseInt(message.toString().equals("00ff") ? "0000" : message.toString(), 16);
					break;
				case "02": // Wind
					// The fan screen shows a stored speed of 0 as automatic.
					mFan.speed = (byte) Integer.parseInt(message.toString(), 16);
					break;
				case "03": // Room Temperature
					mFan.indoorTemp = (byte) Integer.parseInt(message.toString(), 16);
					break;
				}
				ConfigData.instance().setFanMap(type_id, mFan);
				fanDataRefresh();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	};

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

		try {
			System.out.println(" deliveryComplete  IMqttDeliveryToken.toString()" + token.toString().replace("\n", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string before ConfigData exists; while REPLY_ID is unset, the path ends in
	 * "null".
	 */
	protected static final String getReportTo() {
		if (ConfigData.instance() == null)
			return "";

		return ConfigData.instance().getMQTTServiceUrl() + "/replyTo/" + REPLY_ID;
	}

	/**
	 * Requires newMqttConnect to have created mClient first.
	 */
	public boolean isConnected() {
		return mClient.isConnected();
	}

	/**
	 * A failure to build the client is only logged, and mClient keeps its earlier value.
	 */
	public void newMqttConnect(String url) {
		try {

			String client_id = ConfigData.instance().getIntelligentAuthData().client_id;

			// Create the MQTT client, using in-memory persistence.

			mClient = new MqttClient(url, client_id, new MemoryPersistence());

			mqttConnect(url);

		} catch (MqttException e) {
			Log.e(TAG, "mqttService.onCreate: Error creating MqttClient.", e);
		}
	}

	public void mqttConnect(final String url) throws MqttException {
		Log.i(TAG, "mqttConnect: begin");

		try {
			// With a clean session the broker drops the subscription on disconnect, which is why
			// each connect subscribes again below.
			conOpt = new MqttConnectOptions();

			// The basic client information
			conOpt.setCleanSession(true);
			conOpt.setUserName(ConfigData.instance().getIntelligentAuthData().username);
			conOpt.setPassword(ConfigData.instance().getIntelligentAuthData().password.toCharArray());

			mClient.setCallback(mqttCallback);

			// If connect throws, the subscribe is skipped and the error is only logged.
			mClient.connect(conOpt);

			subscribeTopic(reportTopic());

		} catch (MqttException e) {
			Log.e(TAG, "mqttConnect: Error connecting to MQTT broker.", e);
			e.printStackTrace();
		}

		Log.i(TAG, "mqttConnect: end");
		return;
	}

	public void subscribeTopic(String topic) {

		try {
			// QoS 1 delivers each report at least once; a repeated report simply rewrites the same
			// value.
			mClient.subscribe(topic, 1);
			Log.d("subscribe", "YYY");
		} catch (MqttException e) {
			Log.e(TAG, "Error subscribing topics.", e);
			e.printStackTrace();
		}
	}

	public String reportTopic() {
		// "+" matches any single level and "#" all remaining levels, so every report under this
		// user id arrives here.
		return "CHT_TAISEIA" + "/" + ConfigData.instance().getIntelligentAuthData().user_id + "/+/report/rawdata/#";
	}

	private void airDataRefresh() {
		Intent intent = new Intent();
		intent.setAction("IntelligentAppliancesAirFragment.RECEIVER_AIRDATA_REFRESH");
		Log.d("airdatafresh", "YYY");
		// Sent with a receiver permission, so only receivers that hold
		// com.belnorix.IN_APP_BROADCAST get it.
		mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
	}

	private void fanDataRefresh() {
		Intent intent = new Intent();
		intent.setAction(IntelligentAppliancesFanFragment.RECEIVER_FANDATA_REFRESH);
		Log.d("fandatafresh", "YYY");
		mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
	}

	private void dehumDataRefresh() {
		Intent intent = new Intent();
		intent.setAction("IntelligentAppliancesDehumidifierFragment.RECEIVER_DEHUMDATA_REFRESH");
		Log.d("dehumdatafresh", "YYY");
		mContext.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
	}
}
