/*
 * Reuses AdnChannel's phonebook exchange unchanged as a second low-speed path; neither the class
 * nor its callback type adds behaviour of its own.
 */
package com.lanbemex.sms;

import android.content.Context;

/**
 * Low-speed path 2 for the cards whose ATR OmaChannelManager.checkAtr leaves enableAdnExt on: the
 * same phonebook exchange as AdnChannel, tried after it.
 */
public class AdnExtChannel extends AdnChannel {

	public interface AdnExtCallback extends AdnCallback {
	}

	public AdnExtChannel(Context context, String appletAid, AdnExtCallback callback) {
		super(context, appletAid, callback);
	}
}
