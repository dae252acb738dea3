/*
 * Holds process-wide gateway relay settings in static fields: the header names, the relay host and
 * its lookup URL, and mutable state for whether to use the relay, the target host, the uid and the
 * token. Callers read and change the state through the static accessors, and every caller sees the
 * same values.
 */
package com.belnorix.webservice;

public class GatewayRelay{
	public static final String HEADER_TK = "X-Ehome-Token";
	public static final String HEADER_UID = "X-Ehome-UID";

	public static final String HOST_GATEWAY_RELAY = "gateway-proxy.example";
	public static final String NOT_TO_USE_RELAY = "norelay";
	public static final String API_PATH_GET_RELAY_HOST = "/api/GetRelayHost";
	/**
	 * Built once from the https scheme, the host and the API path; changing either constant
	 * changes this URL.
	 */
	public static final String URL_GET_RELAY_HOST = "https://" + HOST_GATEWAY_RELAY + API_PATH_GET_RELAY_HOST;

	/**
	 * Starts as true, so the relay is used until setUseRelay(false) is called.
	 */
	protected static boolean useRelay = true;	// set to Default: use GateWay Relay
	/**
	 * These three start empty; because the fields are protected, classes in the same package can
	 * also write them directly, bypassing the setters.
	 */
	protected static String  targetRelayHost = "";
	protected static String uid = "";
	protected static String tk = "";
	
	public static boolean getUseRelay(){ return useRelay; }
	public static void setUseRelay(boolean use){ useRelay = use; }
	
	public static String getTargetRelayHost() { return targetRelayHost; }
	public static void setTargetRelayHost(String host) { targetRelayHost = host; }
	public static String getUid() { return uid; }
	public static void setUid(String id) { uid = id; }
	public static String getToken() { return tk; }
	public static void setToken(String _tk) { tk = _tk; }

}
