package com.ixnotec.speechkit;

public class DeviceManager {
}
