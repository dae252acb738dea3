/*
 * Wraps java.net lookups that report IP addresses and host names for the local machine, for either
 * end of a socket, or for a given address. Each method is static and needs no setup. The string
 * methods never pass an exception on: any failure comes back as an empty string. The name lookup
 * returns null on failure instead.
 */
package com.api;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class hostapi {
	
		/*****************************************************/
	    /*  取得本機的IP Address                             */
	    /*****************************************************/
	    public static final String getLocalIPAddress()
	    {
	     // On UnknownHostException the local address cannot be resolved, and the method returns ""
	     // rather than throwing.
	     try{
	    	 return InetAddress.getLocalHost().getHostAddress();
	     } catch(UnknownHostException Error)
	     {
	       return "";
	     }             
	    }
		
		/*****************************************************/
	    /*  取得本機的Host Name                             */
	    /*****************************************************/
	    public static final String getLocalHostName()
	    {
	     try{
	    	 // getHostName may need a reverse name lookup, so this call can block on the network.
	    	 return InetAddress.getLocalHost().getHostName();
	     } catch(UnknownHostException Error)
	     {
	       return "";
	     }             
	    }
		
		/*****************************************************/
	    /*  取得Socket的Local IP Address                     */
	    /*****************************************************/
	    public static final String getSocketLocalIPAddress(Socket Sock)
	    {
	     try{
	    	 // Catching Exception also covers a null Sock, whose NullPointerException becomes "".
	    	 return Sock.getLocalAddress().getHostAddress();
	     } catch(Exception Error)
	     {
	       return "";
	     }             
	    }
		
		/*****************************************************/
	    /*  取得Socket的Remote IP Address                    */
	    /*****************************************************/
	    public static final String getSocketRemoteIPAddress(Socket Sock)
	    {
	     try{
	    	 // An unconnected socket has no remote address, so getInetAddress returns null; the
	    	 // NullPointerException that follows is caught and gives "".
	    	 return Sock.getInetAddress().getHostAddress();
	     } catch(Exception Error)
	     {
	       return "";
	     }             
	    }
		
		/*****************************************************/
	    /*  取得Socket的Local Host Name                      */
	    /*****************************************************/
	    public static final String getSocketLocalHostName(Socket Sock)
	    {
	     try{
	    	 // This is the socket's local bound address resolved to a name, so a reverse lookup
	    	 // can make it slower than getSocketLocalIPAddress.
	    	 return Sock.getLocalAddress().getHostName();
	     } catch(Exception Error)
	     {
	       return "";
	     }             
	    }
		
		/*****************************************************/
	    /*  取得Socket的Remote Host Name                     */
	    /*****************************************************/
	    public static final String getSocketRemoteHostName(Socket Sock)
	    {
	     try{
	    	 return Sock.getInetAddress().getHostName();
	     } catch(Exception Error)
	     {
	       return "";
	     }             
	    }	
		
		/*****************************************************/
	    /*  取得Inet Address的IP Address                     */
	    /*****************************************************/
	    public static final String getHostAddressByInetAddress(InetAddress Inet)
	    {
	     try{
	    	 // A null Inet throws NullPointerException here, which is caught and turned into "".
	    	 return Inet.getHostAddress();
	     } catch(Exception Error)
	     {
	      return "";
	     }           
	    }
		
		/*****************************************************/
	    /*  取得指定網址的名稱                              */
	    /*****************************************************/
	    public static final InetAddress getNameByIP(String hostname)
	    {
	     try
	     {                     
	      InetAddress Inet;
	      Inet=InetAddress.getByName(hostname);
	      return Inet;
	     } catch(Exception Error)
	     {
	      // Unlike the string helpers, failure here yields null, so callers must check the result
	      // before using it.
	      return null;
	     }     
	    }	
	
}
