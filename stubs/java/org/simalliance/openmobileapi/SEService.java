/*
 * Stand-in for the SIM Alliance Open Mobile API library (org.simalliance.openmobileapi), which no
 * package registry serves. Only the members com.lanbemex.sms calls; each hands on to the
 * platform's android.se.omapi (API 28+).
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private final android.se.omapi.SEService service;

	/** listener hears on the main thread once the secure element service is bound. */
	public SEService(Context context, final CallBack listener) {
		service = new android.se.omapi.SEService(context, context.getMainExecutor(),
				new android.se.omapi.SEService.OnConnectedListener() {
					@Override
					public void onConnected() {
						listener.serviceConnected(SEService.this);
					}
				});
	}

	public Reader[] getReaders() {
		android.se.omapi.Reader[] readers = service.getReaders();
		Reader[] result = new Reader[readers.length];
		for (int i = 0; i < readers.length; i++) {
			result[i] = new Reader(readers[i]);
		}
		return result;
	}

	public boolean isConnected() {
		return service.isConnected();
	}

	public void shutdown() {
		service.shutdown();
	}
}
