/*
 * Opens a logical channel to a SIM applet through the SIMalliance Open Mobile API and exchanges
 * raw APDUs on it. The constructor creates an SEService; once it calls back serviceConnected, a
 * background thread tries a fixed AID and then the caller's AID on every reader. That thread
 * verifies the channel with CardUtil.dataBytes and posts MSG_OK or MSG_FAIL to resultHandler,
 * which reports to SessionCallback. The session and channel live in channelHolder, and the opened
 * AID is saved as the "omaAid" preference. OtiManager.debugMode decides whether closeChannel tears
 * everything down or keeps the session so transmitApdu can reopen a channel per command.
 */
package com.lanbemex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OmaChannelManager implements SEService.CallBack {

	private ChannelHolder channelHolder = null;
	private SEService seService = null;
	/**
	 * These values are the reverse of CarrierChannelManager's MSG_OK and MSG_FAIL, so messages
	 * must not be passed between the two classes.
	 */
	public static final int MSG_OK = 0;
	public static final int MSG_FAIL = 1;
	private Context context = null;
	private SessionCallback listener = null;
	private String aid = null;
	private ApduState apduState;

	private final static String LOG_TAG = "OTI";

	/**
	 * Bound to the Looper of the thread that constructs the manager, so callbacks run there. A
	 * failure also closes the channel before notifying.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAIL: {
				closeChannel();

				if (listener == null)
					return;
				listener.onOpenResult(false);
				break;
			}
			case MSG_OK: {
				if (listener == null)
					return;
				listener.onOpenResult(true);
			}
			}
		}
	};

	/**
	 * Pairs a session with the channel opened on it; channel stays null when the open fails.
	 */
	private class ChannelHolder {
		Session session = null;
		Channel channel = null;
	}

	public OmaChannelManager(Context context, String aid,
			SessionCallback callback) {
		this.context = context;
		this.listener = callback;
		this.aid = aid;


		channelHolder = null;
		seService = null;
		apduState = new ApduState();

		initSeService();
	}

	/**
	 * First closes all existing sessions on every reader. It then makes up to two passes over the
	 * readers, opening a session and a logical channel for target on each, until one succeeds.
	 * Returns the holder of the reader that succeeded. Otherwise it returns the last reader's
	 * holder with a null channel, or null when there are no readers.
	 */
	private ChannelHolder openChannel(SEService s, String target) {
		int time;

		ChannelHolder ch = null;

		CardUtil.logDebug("OMA Open AID=" + target);

		Reader[] readers = null;

		// Errors reading the reader list are only logged; a null list skips opening and returns
		// null.
		try {
			readers = s.getReaders();
		} catch (NullPointerException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e)
		{
			CardUtil.logStackTrace(e.getStackTrace());
		}


		closeSessions(readers);

		if (readers != null && readers.length > 0) {

			for (time = 0; time < 2; time++) {

				CardUtil.logDebug("open channel round " + time);

				for (Reader r : readers) {
					ch = new ChannelHolder();
					String rName = r.getName();
					try {

						CardUtil.logDebug(r.getName() + " open session");
						ch.session = r.openSession();
						if (ch.session != null) {

							CardUtil.logDebug(rName + " open logic channel");
							CardUtil.logDebug("ATR="
									+ CardUtil.bytesToHex(ch.session.getATR()));
							ch.channel = ch.session
									.openLogicalChannel(CardUtil
											.hexToBytes(target));

							if (ch.channel != null) {
								CardUtil.logDebug(rName
										+ " open logic channel success");
								saveAid(target);
								break;
							}
							CardUtil.logDebug(rName
									+ " logic channel closed!!");
							// A session whose channel open returned null still has its ATR
							// inspected, which can disable features.
							checkAtr(ch, rName);
						}
					} catch (Exception e) {
						checkAtr(ch,rName);

						CardUtil.logDebug(rName + " open fail");
						if (ch.channel != null)
							ch.channel.close();
						CardUtil.logStackTrace(e.getStackTrace());
					}
				}

				// ch belongs to the last reader attempted, so the rounds end here only when the
				// inner loop broke on success.
				if (ch.channel != null) {
					break;
				}
			} // end for time
		} // end if reader != null

		return ch;
	}

	/**
	 * Acts only on readers whose name contains SIM, ignoring case. An ATR containing one of the
	 * listed fragments clears enableAdnExt; any other ATR turns off SMS and ADN while enableAdnExt
	 * is still set. A null session or an ATR read failure is caught and only logged.
	 */
	private void checkAtr(ChannelHolder ch, String rName)
	{
		try
		{
			String atr = CardUtil.bytesToHex(ch.session.getATR());
			if(atr != null && rName.toUpperCase().indexOf("SIM") >= 0)
			{
				if ((atr.indexOf("8031E073FA211B67") >= 0)
						|| (atr.indexOf("8031E073FA210067") >= 0)
						|| (atr.indexOf("8031E073FA211063") >= 0)
						|| (atr.indexOf("8031E073FA211363") >= 0)
						|| (atr.indexOf("8031E073FE211363") >= 0))
				{
					OtiManager.enableAdnExt = false;
				} else {
					if(OtiManager.enableAdnExt)
					{
						OtiManager.enableSms = false;
						OtiManager.enableAdn = false;
					}
				}
				CardUtil.logDebug(rName + " ATR: " + atr);
			}
		}
		catch (Exception ee)
		{
			CardUtil.logDebug(rName + " get ATR fail");
		}
	}
	private void saveAid(String aid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("omaAid", aid).commit();
	}

	/**
	 * An error closing one reader's sessions is ignored, so the remaining readers are still
	 * closed.
	 */
	private void closeSessions(Reader[] readers) {
		if (readers != null) {
			CardUtil.logDebug("OMA close session");

			for (Reader r : readers) {
				try {
					r.closeSessions();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * On success the open continues in serviceConnected; a thrown exception reports failure at
	 * once through the handler.
	 */
	private void initSeService() {
		CardUtil.logDebug("init Smartcard Service");
		try {
			seService = new SEService(context, this);
			return;

		} catch (SecurityException se) {
			CardUtil.logStackTrace(se.getStackTrace());

		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}

		notifyFailure();
	}
	private void notifyFailure()
	{
		Message msg = Message.obtain(resultHandler, MSG_FAIL);
		msg.sendToTarget();
	}
	/**
	 * Applies the same rule as the carrier path: the reply must end in 9000, and ApduState must
	 * not parse the body to status -1.
	 */
	private boolean sendSelectCheck() {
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

	private class OmaOpenThread extends Thread {
		private Handler resultHandler;
		private SEService seService;
		private String aid;

		public OmaOpenThread(Handler resultHandler, SEService service,
								String aid) {
			this.resultHandler = resultHandler;
			this.seService = service;
			this.aid = aid;
		}

		/**
		 * The caller's AID is tried only when the fixed AID yields no channel; a channel that
		 * opens but fails the check reports failure without that fallback.
		 */
		public void run() {
			Message msg = Message.obtain(resultHandler, MSG_FAIL);
			boolean rc = false;

			channelHolder = openChannel(seService, "A000000701000104000601");

			if (channelHolder == null || channelHolder.channel == null) {
				channelHolder = openChannel(seService, this.aid);
				if (channelHolder != null && channelHolder.channel != null) {
					rc = sendSelectCheck();
				}
			} else {
				// Switching the outer aid field makes debug-mode transmitApdu reopen the fixed
				// AID.
				OmaChannelManager.this.aid = "A000000701000104000601";
				rc = sendSelectCheck();
			}

			if (rc) {
				msg = Message.obtain(resultHandler, MSG_OK);
			}
			msg.sendToTarget();
		}
	}


	public static abstract interface SessionCallback {
		void onOpenResult(boolean paramBoolean);
	}

	public boolean isChannelClosed() {
		if (channelHolder == null || channelHolder.channel == null)
			return true;

		return channelHolder.channel.isClosed();
	}

	/**
	 * Drops the final two status bytes only for status 9000; any other status, or a null input,
	 * yields null.
	 */
	public byte[] stripStatusWord(byte[] fullPack) {
		// get status word
		byte[] res = null;
		if (fullPack == null)
			return null;
		String stw = CardUtil.getStatusWord(fullPack);
		if (stw.equals("9000")) {
			res = new byte[fullPack.length - 2];
			System.arraycopy(fullPack, 0, res, 0, res.length);
		}

		return res;
	}

	/**
	 * Outside debug mode it closes the channel, shuts down the SEService and drops both fields, so
	 * this manager cannot transmit again. In debug mode only the channel is closed and nulled,
	 * keeping the session and service for transmitApdu to reopen.
	 */
	public void closeChannel() {
		CardUtil.logDebug("OMA close channel");
		try {
			if (seService != null && seService.isConnected()) {
				if (channelHolder != null) {
					if (!isChannelClosed())
						channelHolder.channel.close();
					if (!OtiManager.debugMode)
						channelHolder.session = null;
					channelHolder.channel = null;
				}
				if (!OtiManager.debugMode)
					seService.shutdown();
			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			channelHolder.channel = null;
			if (!OtiManager.debugMode) {
				channelHolder.session = null;
				seService.shutdown();
			}
		}

		if (!OtiManager.debugMode) {
			channelHolder = null;
			seService = null;
		}

	}

	/**
	 * Sends the APDU bytes unchanged and returns the full response, status word included. It
	 * returns null when no channel is open or any exception occurs.
	 */
	public byte[] transmitApdu(byte[] SEND) {
		byte[] res = null;

		try {
			// In debug mode, a channel closed after the previous command is reopened on the kept
			// session with the current aid.
			if (OtiManager.debugMode) {
				if (channelHolder != null && channelHolder.channel == null) {
					channelHolder.channel = channelHolder.session
							.openLogicalChannel(CardUtil.hexToBytes(aid));
					if (channelHolder.channel == null)
						return null;
					saveAid(aid);
				}
			}
			if (channelHolder != null && channelHolder.channel != null) {
				res = channelHolder.channel.transmit(SEND);
				if (OtiManager.debugMode) {
					// Compares the first response byte with '\141', which is 0x61; any other
					// value, or a null reply, closes the channel again.
					if (res == null || res[0] != '\141') {
						closeChannel();
					}
				}
			}
		} catch (IOException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}

		return res;
	}

	public int getApduStatus() {

		return apduState.getStatus();
	}

	public ApduState getApduState() {
		return apduState;
	}



	/**
	 * Reads the AID saved by the last successful open, or null if none was saved.
	 */
	public String getSavedAid() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("omaAid", null);
	}

	/**
	 * Called by SEService once it is bound. A null service reports failure; otherwise the open
	 * proceeds on a separate thread.
	 */
	public void serviceConnected(SEService service) {
		seService = service;
		if (service != null) {
			Thread omaOpenThread = new OmaOpenThread(resultHandler, service,
					aid);
			omaOpenThread.start();
		}
		else
		{
			notifyFailure();
		}
	}
}
