/*
 * Sends open and close commands to a DP3000 door controller from background AsyncTasks. A lazily
 * created singleton holds the context and the most recent DP3000 connection: each task replaces
 * that connection, and isConnected inspects it. Both tasks connect from the device's current Wi-Fi
 * IPv4 address with a timeout of TIMEOUT_CONNECTION. The open task targets the address the caller
 * passes, and the close task targets COMMUNITY_IP. A DP3000Exception becomes the task's text
 * result instead of propagating.
 */
package com.belnorix.dp3000;

import PeldaRo.DP3000;
import PeldaRo.DP3000Exception;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DP3000Helper 
{
	/**
	 * Read from the belnorix.host system property, falling back to the literal default. Only
	 * CloseDoorTask uses it.
	 */
	private static final String COMMUNITY_IP = System.getProperty("belnorix.host", "10.1.1.242");
	private static final String IP_FRONTDOOR = "10.1.1.11";
	private static final String IP_ENTRANCE  = "192.168.100.11";
	private static final int DOOR_CHOICE = 1;
	private static final int TIMEOUT_CONNECTION = 5000;
	

	private static DP3000Helper sIstance;
	private DP3000 mConv;
	private Context mContext;
	
	
	
	public static DP3000Helper instance(Context context)
	{
		if (sIstance == null)
		{
			sIstance = new DP3000Helper(context);
		}
		return sIstance;
	}
	
	private DP3000Helper(Context context)
	{
		mContext = context;
	}
	
	public boolean isConnected()
	{
		// Copies the field first, so a task reassigning mConv on another thread cannot swap it
		// between the null check and the call.
		DP3000 conv = mConv;
		return conv != null && conv.isConnected();
	}
	
	/**
	 * Both open methods start the same task, so which door opens depends only on com_ip.
	 */
	public void openFrontDoor(String com_ip)
	{
		new OpenDoorTask(com_ip).execute();
	}
	
	public void openEntranceDoor(String com_ip)
	{
		new OpenDoorTask(com_ip).execute();
	}
	
	public void closeDoor()
	{
		new CloseDoorTask().execute();
	}
	
	//获取当前的本地ip
	private String getWifiIp()
	{
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo packs the first octet into the lowest byte, so masking from the low end outward
		// gives dotted order. For example, 0x0501010A yields 10.1.1.5.
		int ipAddress = wifiInfo.getIpAddress();
		
		String ip = String.format("%d.%d.%d.%d", 
				(ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), 
				(ipAddress >> 16 & 0xff), 
				(ipAddress >> 24 & 0xff));
		
		return ip;
	}
	
	private class OpenDoorTask extends AsyncTask<Void, Integer, String>
	{
		String ip;
		public OpenDoorTask(String ip)
		{
			this.ip = ip;
		}
		
		@Override
		protected String doInBackground(Void... arg0) 
		{
			String local = "";
			try 
			{
				local = getWifiIp();
				String dir = Environment.getExternalStorageDirectory().toString();
				
				if (ip.contains(":"))
				{
					int index = ip.indexOf(":");
					ip = ip.substring(0, index);
				}
				// Replaces the shared connection before connecting, so isConnected reflects this
				// attempt.
				mConv = new DP3000(local, ip, DOOR_CHOICE, dir, false);
				mConv.Connect(TIMEOUT_CONNECTION);
				mConv.OpenDoor();
			} 
			catch (DP3000Exception e) 
			{
				String ret = "";
				
				StringWriter sw = new StringWriter ();
				e.printStackTrace(new PrintWriter (sw));
				
				// The failure text records both endpoints along with the stack trace.
				ret += "local = " + local + "\n";
				ret += "target = " + ip + "\n";
				ret += sw.toString();
				
				return ret;
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
		}
	}
	
	private class CloseDoorTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected String doInBackground(Void... arg0) 
		{
			try 
			{
				// Uses the data directory, whereas the open task uses external storage.
				String dir = Environment.getDataDirectory().toString();
				mConv = new DP3000(getWifiIp(), COMMUNITY_IP, DOOR_CHOICE, 
						dir, false);
				
				mConv.Connect(TIMEOUT_CONNECTION);
				mConv.CloseDoor();
			} 
			catch (DP3000Exception e) 
			{
				StringWriter sw = new StringWriter ();
				e.printStackTrace(new PrintWriter (sw));
				return sw.toString();
			}
			
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
		}
	}
}
