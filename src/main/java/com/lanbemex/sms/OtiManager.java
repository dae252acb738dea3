/*
 * Opens a link to a card applet by trying transports in turn (carrier channel, OMA channel, SMS,
 * ADN, extended ADN) and then routes commands through the first one that opens. The constructor
 * checks that a SIM slot is ready and starts the chain. Each step either skips itself (switched
 * off, service absent, manufacturer blocked, permissions missing) or creates its channel and waits
 * for the open callback, which posts MSG_CONNECTED or advances. If nothing opens, ResultCallback
 * gets false. currentChannel records the live transport, and every send or query switches on it,
 * so they are meaningful only after success.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class OtiManager {

	/**
	 * Receives true once a transport opens, or false when none opens or no SIM is ready; it is
	 * called on the handler's thread.
	 */
	public interface ResultCallback {
        void onResult(boolean success);
    }

	// 啟用/停用狀態
	public static boolean enableOti = true;
	/**
	 * These switches are static, so they apply to every instance, and each is read only when its
	 * step starts; set them before construction, because the constructor starts the chain.
	 */
	public static boolean enableSim = true;
	public static boolean enableSms = true;
	public static boolean enableAdn = true;
	public static boolean enableAdnExt = true;
	public static void setEnableOti(boolean enable) {
		enableOti = enable;
	}
	public static void setEnableSim(boolean enable) {
		enableSim = enable;
	}

	public static void setEnableSms(boolean enable) {
		enableSms = enable;
	}
	public static void setEnableAdn(boolean enable) {
		enableAdn = enable;
	}

	// 流程步驟

	public static final int STEP_OTI     = 0;
	public static final int STEP_SIM     = 1;
	public static final int STEP_SMS     = 2;
	public static final int STEP_ADN     = 3;
	public static final int STEP_ADN_EXT = 4;

	/**
	 * Sets the attempt order: the carrier channel is tried before the OMA one, then SMS, ADN and
	 * extended ADN; stepIndex points into this array.
	 */
	private int[] STEP_ORDER = new int[] { STEP_SIM, STEP_OTI, STEP_SMS, STEP_ADN, STEP_ADN_EXT};
	private int stepIndex;

	public static final int MSG_CONNECTED = 0;
	public static final int MSG_FAILED = 1;
	public static final int MSG_APDU_RESULT = 10;
	public static final int MSG_TIMEOUT = 20;

	/**
	 * Held in currentChannel until a step connects; the connected values 0–4 match the STEP
	 * constants, one per transport.
	 */
	public static final int NO_CHANNEL = -1;

	private int currentChannel = NO_CHANNEL;

	private BytesResponse responseCallback;
	private ResultCallback callback;
	private Context context;
	private String appId;
	private String appletAid;

	public static boolean debugMode;
	private OmaChannelManager otiChannel;
	private CarrierChannelManager simChannel;
	private SmsChannel smsChannel;
	private AdnChannel adnChannel;
	private AdnExtChannel adnExtChannel;
	private byte[] pendingApdu;
	private Object lock = new Object();

	public static int sdkVersion;
	public static String model;
	public static String manufacturer;

	/**
	 * Holds lowercase substrings of the manufacturer name; null means no manufacturer is blocked.
	 */
	private String[] blockedOperators=null;


	/**
	 * Probes for ActivityCompat by name so that the permission checks run only when that class can
	 * be loaded.
	 */
	private boolean hasAndroidX() {
		try {
			Class.forName("androidx.core.app.ActivityCompat");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * readDeviceInfo runs first because isBlockedOperator reads manufacturer. When
	 * getSimReadyState reports no ready slot, failure is posted through the handler and no step
	 * runs.
	 */
	public OtiManager(Context context, String appId, String appletAid,
                      ResultCallback cb) {
		this.context = context;
		this.appId = appId;
		this.appletAid = appletAid;
		this.callback = cb;
		CardUtil.simStatus = 0;
		stepIndex = 0;
		// 取得手機型號 Android 版本 廠商
		readDeviceInfo();
		int simState = CardUtil.getSimReadyState(context);
		if (simState > 0) {
			runCurrentStep();
		} else {
			CardUtil.logDebug("no sim");
			handler.sendEmptyMessage(MSG_FAILED);
		}
	}
	/**
	 * Once every step has been tried, the index rewinds to 0 and failure is reported once.
	 */
	private void runCurrentStep() {
		if (stepIndex >= STEP_ORDER.length) {
			stepIndex = 0;
			Message.obtain(handler, MSG_FAILED).sendToTarget();
			return;
		}

		switch (STEP_ORDER[stepIndex]) {

			case STEP_OTI:
				startOtiStep();
				break;
			case STEP_SIM:
				startSimStep();
				break;
			case STEP_SMS:
				startSmsStep();
				break;
			case STEP_ADN:
				startAdnStep();
				break;
			case STEP_ADN_EXT:
				startAdnExtStep();
				break;
		}
	}

	/**
	 * Skipped and failed steps call this, so the chain moves on by recursion until a step waits on
	 * a callback or the list runs out.
	 */
	private void advanceStep() {
		stepIndex++;
		runCurrentStep();
	}


	// 廠商黑名單
	private boolean isBlockedOperator() {
		// Reads the static manufacturer set by readDeviceInfo; a match on any entry skips the OMA
		// step.
		if (blockedOperators == null) return false;
		for (int i = 0; i < blockedOperators.length; i++) {
			if (manufacturer.toLowerCase().contains(blockedOperators[i])) {
				return true;
			}
		}
		return false;
	}



	/* ===== 步驟實作 ===== */
	private void startOtiStep() {
		// 透過廠商黑名單停用 OTI
		if (!enableOti || !CardUtil.hasSmartCardService(context) || isBlockedOperator()) {

			advanceStep();
			return;
		}
		// A failed open closes and drops the half-made channel before moving on; an exception from
		// the constructor also moves on, after its stack is logged.
		try {
			otiChannel = new OmaChannelManager(
					context, appId,
					new OmaChannelManager.SessionCallback() {
						@Override
						public void onOpenResult(boolean success) {
							if (success) {
								currentChannel = 0;
								Message.obtain(handler, MSG_CONNECTED)
										.sendToTarget();
							} else {
								if (otiChannel != null) {
									otiChannel.closeChannel();
								}
								otiChannel = null;
								advanceStep();
							}
						}
					});
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			advanceStep();
		}
	}

	private void startSimStep() {
		if (!enableSim) {
			advanceStep();
			return;
		}
		// Success selects channel 1; failure closes and discards the manager, then tries the next
		// step.
		simChannel = new CarrierChannelManager(
				context, appId,
				new CarrierChannelManager.OpenCallback() {
					@Override
					public void onOpenResult(boolean success) {
						if (success) {
							currentChannel = 1;
							Message.obtain(handler, MSG_CONNECTED)
									.sendToTarget();
						} else {
							simChannel.closeChannel();
							simChannel = null;
							advanceStep();
						}
					}
				});
	}

	private void startSmsStep() {
		if(!enableSms) {
			advanceStep();
			return;
		}
		// Stays true when AndroidX is absent, so the step proceeds without a permission check. The
		// & operator evaluates all four terms, and the result equals that of &&.
		boolean hasRuntimePermission=true;
		// On API 23 and later the WRITE_SMS term is true without a check, so only the other three
		// permissions decide there.
		if (hasAndroidX()) {
			hasRuntimePermission = (ActivityCompat.checkSelfPermission(
					context,
					"android.permission.READ_SMS") ==
					PackageManager.PERMISSION_GRANTED)
					&
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							|| ActivityCompat.checkSelfPermission(context,
							"android.permission.WRITE_SMS") ==
							PackageManager.PERMISSION_GRANTED)
					&
					(ActivityCompat.checkSelfPermission(context,
							"android.permission.SEND_SMS") ==
							PackageManager.PERMISSION_GRANTED)
					&
					(ActivityCompat.checkSelfPermission(context,
							"android.permission.RECEIVE_SMS") ==
							PackageManager.PERMISSION_GRANTED);
		}
		if (!hasRuntimePermission) {
			CardUtil.logDebug("NO SMS Permission");
			advanceStep();
		} else {

			// A failed SMS open only drops the reference and moves on, with no close call.
			smsChannel = new SmsChannel(
					context, appletAid,new SmsChannel.SmsCallback() {
						@Override
						public void onOpenResult(boolean success) {
							if (success) {
								currentChannel = 2;
								Message.obtain(handler, MSG_CONNECTED)
										.sendToTarget();
							} else {
								smsChannel = null;
								advanceStep();
							}
						}
					});
		}
	}
	private void startAdnStep() {
		if (!enableAdn) {
			advanceStep();
			return;
		}
		boolean hasRuntimePermission=true;
		//       跨 minSdk 判斷 ActivityCompat 是否存在。
		//		•	存在就用 AndroidX 判斷
		//		•	不存在就直接放行，不丟例外
		if (hasAndroidX()) {
			// All three permissions must be granted; a missing one moves on to the extended ADN
			// step.
			hasRuntimePermission =
					(ActivityCompat.checkSelfPermission(context, "android.permission.READ_SMS")
							== PackageManager.PERMISSION_GRANTED)
							& (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
							== PackageManager.PERMISSION_GRANTED)
							& (ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS")
							== PackageManager.PERMISSION_GRANTED);
		}

		if (!hasRuntimePermission) {
			CardUtil.logDebug("NO ADN Permission");
			advanceStep();
		} else {
			AdnChannel.setConfig(14);
			adnChannel = new AdnChannel(context, appletAid,new AdnChannel.AdnCallback() {
						@Override
						public void onOpenResult(boolean success) {
							Message.obtain(handler, MSG_FAILED);
							// Success selects channel 3; failure closes the channel and moves to
							// the next step.
							if (success) {
								currentChannel = 3;
								Message.obtain(handler, MSG_CONNECTED)
										.sendToTarget();
							} else {

								adnChannel.close();
								adnChannel = null;
								advanceStep();
							}
						}
					});
		}
	}
	private void startAdnExtStep() {
		if (!enableAdnExt) {
			advanceStep();
			return;
		}
		boolean hasRuntimePermission=true;
//       跨 minSdk 判斷 ActivityCompat 是否存在。
//		•	存在就用 AndroidX 判斷
//		•	不存在就直接放行，不丟例外
		if (hasAndroidX()) {
			// Requires the same three permissions as the ADN step; since this is the last step,
			// missing them ends the list and failure is reported.
			hasRuntimePermission =
					(ActivityCompat.checkSelfPermission(context, "android.permission.READ_SMS")
							== PackageManager.PERMISSION_GRANTED)
							& (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
							== PackageManager.PERMISSION_GRANTED)
							& (ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS")
							== PackageManager.PERMISSION_GRANTED);
		}
		if (!hasRuntimePermission) {
			advanceStep();
		} else {
			AdnExtChannel.setConfig(14);
			adnExtChannel = new AdnExtChannel(context, appletAid,new AdnExtChannel.AdnExtCallback() {
				@Override
				public void onOpenResult(boolean success) {
					Message.obtain(handler, MSG_FAILED);
					// Success selects channel 4.
					if (success) {
						currentChannel = 4;
						Message.obtain(handler, MSG_CONNECTED)
								.sendToTarget();
					} else {

						adnExtChannel.close();
						adnExtChannel = null;
						advanceStep();
					}
				}
			});
		}
	}


	/**
	 * Fills the static device fields shared by all instances and logs them at info level, whatever
	 * debugEnabled is set to.
	 */
	private void readDeviceInfo() {
		manufacturer = Build.MANUFACTURER;
 		model = Build.MODEL;
		sdkVersion=Build.VERSION.SDK_INT;
		Log.i(CardUtil.LOG_TAG,"Manufacturer=" + manufacturer);
		Log.i(CardUtil.LOG_TAG,"Modal=" + model);
		Log.i(CardUtil.LOG_TAG,"SDK=" + sdkVersion);

	}


	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the OtiManager, so
	 * ResultCallback and BytesResponse run there rather than on a channel or worker thread.
	 * MSG_APDU_RESULT carries the reply bytes, possibly null, in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			CardUtil.logDebug("Message What=" + msg.what);
			switch (msg.what) {
				case MSG_CONNECTED:
					if (callback != null) {
						callback.onResult(true);
					}
					break;
				case MSG_FAILED:
					if (callback != null) {
						callback.onResult(false);
					}
					break;
				case MSG_APDU_RESULT:
					if (responseCallback != null) {
						responseCallback.bytesResponse((byte[])msg.obj);
					}
					break;
			}

		}
	};

	/**
	 * Asks whichever channel is selected; before any connection, or after every step fails, it
	 * returns NO_CHANNEL.
	 */
	public int getStatus() {
		switch (currentChannel) {
			case 0:
				return otiChannel.getApduStatus();
			case 1:
				return simChannel.getApduStatus();
			case 2:
				return smsChannel.getStatus();
			case 3:
				return adnChannel.getStatus();
			case 4:
				return adnExtChannel.getStatus();
		}
		return OtiManager.NO_CHANNEL;
	}

	public void sendApdu(byte[] apdu) {
		// wrap the command for the OTI applet
		if (getStatus() == 1 && (getChannel() == 1 || getChannel() == 0)) {
			// The wrapped form is the fixed header, one length byte, appletAid and then the
			// command; the length counts the command bytes plus three, e.g. a 5-byte command gives
			// "08". Only status 1 on channels 0 or 1 triggers it.
			String rawData = CardUtil.bytesToHex(apdu);
			String otiApdu = "90FF0301"
					+ CardUtil.intToHex(rawData.length() / 2 + 3) + appletAid + rawData;
			apdu = CardUtil.hexToBytes(otiApdu);
		}

		// Any reply from the channel is discarded here; transceive returns it instead.
		switch (currentChannel) {
			case 0:
				if (otiChannel != null) {
					otiChannel.transmitApdu(apdu);
				}
				break;
			case 1:
				if (simChannel != null) {
					simChannel.transmitApdu(apdu);
				}
				break;
			case 2:
				if (smsChannel != null) {
					smsChannel.send(apdu);
				}
				break;
			case 3:
				if (adnChannel != null) {
					adnChannel.send(apdu);
				}
				break;
			case 4:
				if (adnExtChannel != null) {
					adnExtChannel.send(apdu);
				}
				break;

		}
	}

	/**
	 * Channels 0 and 1 answer synchronously, with wrapping, on the caller's thread. Other channels
	 * run on ApduSendThread without wrapping and reply through the handler; only one BytesResponse
	 * is kept, so a second call before the first reply replaces it. With no channel selected, the
	 * thread still posts a null reply.
	 */
	public void sendApduAsync(byte[] cmdBytes,BytesResponse cb) {
		if (currentChannel == 0 || currentChannel == 1) {
			cb.bytesResponse(transceive(true, cmdBytes));
		} else {
			responseCallback = cb;
			new ApduSendThread(handler, cmdBytes).start();
		}
	}

	/**
	 * Blocking send that wraps like sendApdu, but only when isEncrypt is true. Returns null when
	 * no channel is selected or its object has been dropped.
	 */
	public byte[] transceive(boolean isEncrypt, byte[] cmdBytes) {
		if (getStatus() == 1 && isEncrypt && (getChannel() == 1 || getChannel() == 0)) {
			String rawData = CardUtil.bytesToHex(cmdBytes);
			String otiApdu = "90FF0301"
					+ CardUtil.intToHex(rawData.length() / 2 + 3) + appletAid + rawData;
			cmdBytes = CardUtil.hexToBytes(otiApdu);
		}

		switch (currentChannel) {
			case 0:
				if (otiChannel != null) {
					return otiChannel.transmitApdu(cmdBytes);
				}
				break;
			case 1:
				if (simChannel != null) {
					return simChannel.transmitApdu(cmdBytes);
				}
				break;
			case 2:
				if (smsChannel != null) {
					return smsChannel.transmit(cmdBytes);
				}
				break;
			case 3:
				if (adnChannel != null) {
					return adnChannel.transmit(cmdBytes);
				}
				break;
			case 4:
				if (adnExtChannel != null) {
					return adnExtChannel.transmit(cmdBytes);
				}
				break;

		}
		return null;
	}



	/**
	 * Returns null when nothing is connected.
	 */
	public ApduState getCardInfo() {
		switch (currentChannel) {
			case 0:
				return otiChannel.getApduState();
			case 1:
				return simChannel.getApduState();
			case 2:
				return smsChannel.getCardInfo();
			case 3:
				return adnChannel.getCardInfo();
			case 4:
				return adnExtChannel.getCardInfo();

		}
		return null;
	}

	public int getChannel() {
		return currentChannel;
	}

	/**
	 * Returns -1 unless an ADN channel (3 or 4) is selected; getAdnSw2 follows the same rule.
	 */
	public int getAdnSw1() {
		if (currentChannel == 3) {
			return adnChannel.getSw1();
		} else if (currentChannel == 4) {
			return adnExtChannel.getSw1();
		}
		return -1;
	}

	public int getAdnSw2() {
		if (currentChannel == 3) {
			return adnChannel.getSw2();
		} else if (currentChannel == 4) {
			return adnExtChannel.getSw2();
		}
		return -1;
	}

	/**
	 * Channels 0 and 1 keep no pending bytes and give null, as does a missing channel.
	 */
	public byte[] readPendingBytes() {
		if ( currentChannel== 0 || currentChannel == 1) {
			return null;
		} else if (currentChannel == 2) {
			if (smsChannel != null) {
				return smsChannel.readPendingBytes();
			}
		} else if (currentChannel == 3) {
			if (adnChannel != null) {
				return adnChannel.readPendingBytes();
			}
		} else if (currentChannel == 4) {
			if (adnExtChannel != null) {
				return adnExtChannel.readPendingBytes();
			}
		}
		return null;
	}

	/**
	 * debugMode is static, so this setting is shared by every instance.
	 */
	public void setDebugMode(boolean isDebugMode) {
		this.debugMode = isDebugMode;
	}

	/**
	 * Returns -1 unless the SMS channel is selected.
	 */
	public int getSmsRecordCount() {
		if (currentChannel == 2) {
			return smsChannel.getRecordCount();
		}
		return -1;
	}

	/**
	 * Only the SMS and extended ADN channels report this; any other selection gives -1.
	 */
	public int getSecondaryStatus() {
		if (currentChannel == 2) {
			return smsChannel.getSecondaryStatus();
		} else if (currentChannel == 4) {
			return adnExtChannel.getSecondaryStatus();
		}
		return -1;
	}

	/**
	 * Does nothing unless an ADN channel is selected.
	 */
	public void releaseAdn() {
		if (currentChannel == 3) {
			adnChannel.release();
		} else if (currentChannel == 4) {
			adnExtChannel.release();
		}
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Closes whichever of the OMA, carrier, ADN and extended ADN channels exist; the SMS channel
	 * is not closed here.
	 */
	public void closeAll() {

		if (otiChannel != null) {
			otiChannel.closeChannel();
		}
		if (simChannel != null) {
			simChannel.closeChannel();
		}
		if (adnChannel != null) {
			adnChannel.close();
		}
		if (adnExtChannel != null) {
			adnExtChannel.close();
		}
	}

	// ----------------- inner thread --------------------

	private class ApduSendThread extends Thread {
		private Handler handler;
		private byte[] apdu;

		public ApduSendThread(Handler handler, byte[] apdu) {
			this.handler = handler;
			this.apdu = apdu;
		}

		@Override
		public void run() {
			// Reads currentChannel and the channel fields of the outer instance when it runs, so a
			// channel change after start is seen here. The reply is posted as MSG_APDU_RESULT even
			// when it is null, as it is for channels 0 and 1 or a missing channel.
			synchronized (this) {
				Message msg = Message.obtain(handler,MSG_APDU_RESULT);
				byte[] responseBytes = null;
				if (currentChannel == 2) {
					if (smsChannel != null) {
						responseBytes = smsChannel.transmit(apdu);
					}
				} else if (currentChannel == 3) {
					if (adnChannel != null) {
						responseBytes = adnChannel.transmit(apdu);
					}
				} else if (currentChannel == 4) {
					if (adnExtChannel != null) {
						responseBytes = adnExtChannel.transmit(apdu);
					}
				}
				msg.obj = responseBytes;
				msg.sendToTarget();
			}
		}
	}
}
