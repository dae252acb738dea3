/*
 * Opens a logical channel to a SIM applet through TelephonyManager's carrier-privilege calls and
 * exchanges APDUs on it. The constructor immediately starts a background thread that checks
 * privileges, tries a fixed AID and then the caller's AID, and verifies the channel by sending
 * CardUtil.dataBytes. The outcome reaches OpenCallback on the Handler's thread. The open channel
 * number is kept both in the logicalChannel field and in shared preferences ("csChannel",
 * "csAid"); transmitApdu and closeChannel later rely on the persisted value. Open results also
 * change the static OtiManager flags that enable or disable SMS and ADN features.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CarrierChannelManager {

	private static final int MSG_FAIL = 0;
	private static final int MSG_OK = 1;
	private TelephonyManager telephonyManager = null;
	/**
	 * -1 means no channel is open. The open thread writes this field and transmitApdu reads it
	 * from the caller's thread.
	 */
	private int logicalChannel = -1;
	/**
	 * Switched to the fixed AID when that one opens, and reused by transmitApdu to reopen the
	 * channel in debug mode.
	 */
	private String currentAid = null;
	private Context context = null;
	private OpenCallback listener = null;

	/**
	 * Holds the parsed reply to the check APDU, which getApduStatus and getApduState expose.
	 */
	private ApduState apduState;

	public CarrierChannelManager(Context context, String aid,
			OpenCallback listener) {
		this.context = context;
		this.currentAid = aid;
		this.listener = listener;
		logicalChannel = -1;

		apduState = new ApduState();

		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		// The constructor must run on a thread with a Looper, because openChannelAsync creates a
		// Handler bound to the current thread.
		openChannelAsync(aid);
	}

	/**
	 * Only recognized statuses are logged; any other value returns without output.
	 */
	private void logStatusCode(int status) {
		String statusString;
		switch (status) {
		case 4:
			statusString = "STATUS_UNKNOWN_ERROR";
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
			statusString = "STATUS_NO_ERROR";
			break;
		case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
			statusString = "STATUS_MISSING_RESOURCE";
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
			statusString = "STATUS_NO_SUCH_ELEMENT";
			break;
		case -1: // INVALID_CHANNEL
			statusString = "INVALID_CHANNEL";
			break;
		default:
			return;
		}
		CardUtil.logDebug(statusString);
	}

	private class CarrierOpenThread extends Thread {
		private Handler resultHandler;
		private String aid;

		public CarrierOpenThread(Handler resultHandler, String aid) {
			this.resultHandler = resultHandler;
			this.aid = aid;
		}

		/**
		 * The message defaults to MSG_FAIL, so every path without a passing check reports false.
		 * The caller's AID is tried only when the fixed AID's channel cannot be opened, not when
		 * it opens but the check APDU fails.
		 */
		public void run() {
			boolean rc = false;

			Message msg = Message.obtain(resultHandler, MSG_FAIL);
			// Its return value is ignored: this call only logs the privilege status, and the
			// decision comes from hasCarrierPrivileges on the next line.
			checkCarrierPrivilege();
			if (!telephonyManager.hasCarrierPrivileges()) {
				logicalChannel = -1;
			} else {
			logicalChannel = openCsChannel("A000000701000104000601");
			if (logicalChannel >= 0) {
				currentAid = "A000000701000104000601";
				if (sendApduCheck()) {
					rc = true;

				} // end if select OK
			}else{
				logicalChannel = openCsChannel(this.aid);
				if (logicalChannel >= 0) {
					if (sendApduCheck()) {
						rc = true;
					} // end if select OK
				} // end if logical channel open OK
			}  //open tys card ap fail
			} //has carrier privilege ok

			if (rc) {
				msg = Message.obtain(resultHandler, MSG_OK);
			}
			msg.sendToTarget();
		}
	}

	private void openChannelAsync(String aid) {

		// Created on the constructing thread, so onOpenResult runs there rather than on the open
		// thread. A null listener drops the result.
		Handler resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_FAIL:

					if(listener == null)
						return;
					listener.onOpenResult(false);

					break;
				case MSG_OK:
					if(listener == null)
						return;

					listener.onOpenResult(true);

					break;
				}

			}
		};
		Thread carrierOpenThread = new CarrierOpenThread(resultHandler, aid);
		carrierOpenThread.start();
	}

	public static interface OpenCallback {
		public void onOpenResult(boolean rc);
	}

	/**
	 * Before opening, closes any channel persisted by an earlier open, so at most one saved
	 * channel exists. Returns the channel number or -1. It always persists the outcome: the
	 * channel and its AID on success, or -1 and null after any failure or exception.
	 */
	private int openCsChannel(String aid) {

		int channel = -1;
		CardUtil.logDebug("CS Open AID=" + aid);
		CardUtil.logDebug("CS Open Channel");

		try {
			// This also overwrites the logicalChannel field with the saved value; the caller then
			// replaces it with the return value.
			logicalChannel = getSavedChannel();
			if (logicalChannel >= 0) {
				CardUtil.logDebug("CS prv no close channel=" + logicalChannel);
				telephonyManager.iccCloseLogicalChannel(logicalChannel);
				saveChannel(-1);
				saveAid(null);
			}

			IccOpenLogicalChannelResponse response = telephonyManager
					.iccOpenLogicalChannel(aid, OMAP1P2);

			if (response != null) {
				CardUtil.logDebug("Carrier Response Status="
						+ response.getStatus());
				logStatusCode(response.getStatus());
				CardUtil.logDebug("CS select response="
						+ CardUtil.bytesToHex(response.getSelectResponse()));

				if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					channel = response.getChannel();
					CardUtil.logDebug("CS Channel=" + channel);
				} else {

					// A missing applet turns off SMS and ADN only while enableAdnExt is still set.
					// A successful open clears that flag below, so later failures leave the
					// features alone.
					if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT) {
						if(OtiManager.enableAdnExt){
							OtiManager.enableSms = false;
							OtiManager.enableAdn = false;
						}
					}


					CardUtil.logDebug("CS Response=" + response.getStatus());
					// Releases the channel carried by the failed response before reporting -1.
					telephonyManager.iccCloseLogicalChannel(response
							.getChannel());
					aid = null;
					channel = -1;
				}
			} else {
				aid = null;
				channel = -1;
				CardUtil.logDebug("Carrier Response Status is NULL");
			}
			if(channel >= 0)
			{
				OtiManager.enableAdnExt = false;
			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			channel = -1;
			aid = null;
		}
		saveChannel(channel);
		saveAid(aid);

		return channel;
	}

	private void saveChannel(int channel) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("csChannel", channel).commit();
	}

	private void saveAid(String aid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("csAid", aid).commit();
	}

	/**
	 * Looks up checkCarrierPrivilegesForPackage(String) by reflection and falls back to
	 * hasCarrierPrivileges(String). Returns -99 when neither exists or reflection fails; otherwise
	 * returns the status the method yields. Reflection exceptions are swallowed.
	 */
	private int checkCarrierPrivilege() {
		int status = -99;
		try {
			Class TelephonyManagerObj = Class
					.forName("android.telephony.TelephonyManager");


			Method mthHasCp = null;
			try {
				mthHasCp = TelephonyManagerObj.getMethod(
						"checkCarrierPrivilegesForPackage", String.class);
			} catch (NoSuchMethodException e) {
				try {
					mthHasCp = TelephonyManagerObj.getMethod(
							"hasCarrierPrivileges", String.class);
				} catch (NoSuchMethodException e1) {
				}
			}

			if (mthHasCp != null) {
				status = (int) mthHasCp.invoke(telephonyManager, this.context.getPackageName());
				CardUtil.logDebug("Carrier Privilege status=" + status);

				String privilegeStatus = "";

				switch (status) {
				case -2: // CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES
					privilegeStatus = "CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES";
					break;

				case 1: // CARRIER_PRIVILEGE_STATUS_HAS_ACCESS
					privilegeStatus = "CARRIER_PRIVILEGE_STATUS_HAS_ACCESS";
					break;
				case 0: // CARRIER_PRIVILEGE_STATUS_NO_ACCESS
					privilegeStatus = "CARRIER_PRIVILEGE_STATUS_NO_ACCESS";
					break;
				case -1: // CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED
					privilegeStatus = "CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED";
					break;
				default:
					privilegeStatus = "CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR";
					break;
				}
				CardUtil.logDebug(privilegeStatus);
			}
		} catch (ClassNotFoundException e1) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		}

		return status;
	}

	/**
	 * Succeeds only when the reply ends with status word 9000 and ApduState parses the remaining
	 * body to a status other than -1.
	 */
	private boolean sendApduCheck() {
		CardUtil.logDebug("CS Send Apdu="
				+ CardUtil.bytesToHex(CardUtil.dataBytes));
		byte[] res = transmitApdu(CardUtil.dataBytes);
		res = stripStatusWord(res);

		if (res == null) {
			return false;
		} else {
			apduState.parse(res);
			if (apduState.getStatus() == -1) {
				return false;
			}
		}
		return true;
	}

	public int getApduStatus() {
		return apduState.getStatus();
	}

	// --------------------- for smart card apdu API -------------//
	public byte[] stripStatusWord(byte[] fullPack) {
		// get status word
		byte[] res = null;

		// Returns the response without its last two bytes only when the status word is 9000,
		// otherwise null. For example, 01 02 90 00 becomes 01 02, while 01 02 6F 00 gives null.
		if (fullPack == null)
			return null;

		CardUtil.logDebug("CS Slimduet:" + CardUtil.bytesToHex(fullPack));
		String stw = CardUtil.getStatusWord(fullPack);
		if (stw.equals("9000")) {
			res = new byte[fullPack.length - 2];
			System.arraycopy(fullPack, 0, res, 0, res.length);
		}

		return res;
	}

	public ApduState getApduState() {
		return apduState;
	}

	/**
	 * Splits a raw APDU into CLA, INS, P1, P2, P3 and a hex data string, because
	 * iccTransmitApduLogicalChannel takes them separately. For example, 80 CA 00 00 02 12 34 gives
	 * cla 0x80, p3 2 and data "1234". Input under five bytes returns null, and exactly five bytes
	 * sends null data. The result is the whole response including its status word, or null on
	 * failure.
	 */
	public byte[] transmitApdu(byte[] dataIn) {
		byte[] res = null;
		String resp = null;

		// shorter than a command header
		if(dataIn.length < 5)
			return res;

		int cla = dataIn[0] & 0xff;
		int ins = dataIn[1] & 0xff;
		int p1 = dataIn[2] & 0xff;
		int p2 = dataIn[3] & 0xff;
		int p3 = dataIn[4] & 0xff;

		String data = null;

		if (dataIn.length > 5) {
			byte[] newArray = new byte[dataIn.length - 5];

			System.arraycopy(dataIn, 5, newArray, 0, newArray.length);
			data = CardUtil.bytesToHex(newArray);
		}

		// In debug mode the channel is closed after most commands, so a missing saved channel
		// means it is reopened with currentAid before sending.
		if(OtiManager.debugMode)
		{
			int savedLogicalChannel = getSavedChannel();

			if(savedLogicalChannel < 0)
			{
				closeChannel();

				logicalChannel = openCsChannel(currentAid);

				if (logicalChannel < 0) {
					return res;
				}

			}
		}

		try {
			resp  = telephonyManager.iccTransmitApduLogicalChannel(logicalChannel,
					cla, ins, p1, p2, p3, data);



			// A reply of 0000 triggers one retry with CLA bits 0x70 cleared; for example, 0xC1 &
			// 0x8f gives 0x81.
			if((resp != null) && (resp.equals("0000"))){
				int claToUse = cla & 0x8f;
				resp = telephonyManager.iccTransmitApduLogicalChannel(logicalChannel,
						claToUse, ins, p1, p2, p3, data);
			}

			if(OtiManager.debugMode)
			{
				// Keeps the channel open only when the last four hex digits begin with 61; a null
				// reply or any other status closes it. A reply shorter than four digits makes
				// substring throw, and the catch turns that into null.
				if((resp == null) || resp.substring(resp.length()-4).startsWith("61") == false)
				{
					closeChannel();
				}
			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			resp = null;
		}

		if (resp != null) {
			res = CardUtil.hexToBytes(resp);
		}

		return res;
	}

	/**
	 * Closes the channel id stored in preferences, not the field. It clears the saved channel and
	 * AID only when the close reports success, and leaves logicalChannel unchanged.
	 */
	public void closeChannel() {
		boolean isChannelClosed = false;

		CardUtil.logDebug("CarrierService close channel");

		if (getSavedChannel() != -1) {
			try {
				isChannelClosed = telephonyManager
						.iccCloseLogicalChannel(getSavedChannel());
				if (isChannelClosed) {
					saveChannel(-1);
					saveAid(null);
				}
			} catch (Exception e) {
				CardUtil.logStackTrace(e.getStackTrace());
			}
		}

	}

	/**
	 * Returns -1 when no channel has been saved.
	 */
	public int getSavedChannel() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"csChannel", -1);
	}

	public String getSavedAid() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("csAid", null);
	}

	final private int OMAP1P2 = 0;
}
