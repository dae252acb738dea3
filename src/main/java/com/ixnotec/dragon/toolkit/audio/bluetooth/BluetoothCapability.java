package com.ixnotec.dragon.toolkit.audio.bluetooth;

/**
 * Detects device-specific Bluetooth capabilities
 */
public final class BluetoothCapability{

	/**
	 * <code>true</code> if the device can receive a notification that it's Bluetooth headset is disconnected, not just that it's "not connected".
	 */
    @Deprecated
	public static boolean REPORTS_DEVICE_CONNECTION = reportsDeviceConnection();
	/**
	 * <code>true</code> if the device needs the adapter to be enabled before the audio connection can be made, not just registered.
	 */
	public static boolean REQUIRES_ADAPTER_ENABLED = requiresAdapterEnabled();

    /**
     * Fixed result, so REPORTS_DEVICE_CONNECTION starts false; the field is not final and can be
     * reassigned.
     */
    private static boolean reportsDeviceConnection(){
        return false;
    }

	/**
	 * Fixed result, so REQUIRES_ADAPTER_ENABLED starts true.
	 */
	private static boolean requiresAdapterEnabled(){
		return true;
	}
}
