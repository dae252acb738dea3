/*
 * Holds SIP connection settings: the transport type, server host and port, a proxy and whether to
 * use it, a forking flag, an assigned name, an imspd value, and the account names derived from
 * them. Only the constructor derives username, auth_username and displayname from assignName. The
 * setters each store a single value and re-derive nothing.
 */
package com.norvato.tlsipsdk.object;

import com.norvato.tlsipsdk.util.Log;

public class SipParameter {
    private String logTag = "SipSDK_SipParameter";
    private int protocolType;
    private String assignName;
    private String serverhost;
    private int serverPort;
    private String sipproxy;
    private boolean isUsingProxy;
    private boolean isForking;
    private String imspd;
    /**
     * These three defaults survive only when the object is built with isForking true. Otherwise
     * the constructor replaces them.
     */
    private String username = "1412";
    private String displayname = "1412";
    private String auth_username = "1412";

    private int minRTPPort = 10000;
    private int maxRTPPort = 65530;

    public SipParameter(int protocolType, boolean isUsingProxy, boolean isForking, String assignName, String imspd,
                        String serverhost, String sipproxy, int serverPort) {
        this.protocolType = protocolType;
        this.isUsingProxy = isUsingProxy;
        this.isForking = isForking;
        this.assignName = assignName;
        this.imspd = imspd;
        this.serverhost = serverhost;
        this.sipproxy = sipproxy;
        this.serverPort = serverPort;

        // The forking case only logs and keeps the defaults. The non-forking case copies
        // assignName into username and auth_username and builds displayname by replacing every
        // "+886" with "0", so "+88612" becomes "012". A null assignName throws
        // NullPointerException at replace.
        if(isForking) {
            Log.e(logTag, "Forking號碼,待處理");
        }else{
            Log.e(logTag, "非Forking號碼");
            username = assignName;
            auth_username = assignName;
            displayname = assignName.replace("+886","0");
        }

    }

    public String getAssignName() {
        return assignName;
    }

    public String getAuth_username() {
        return auth_username;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getImspd() {
        return imspd;
    }

    public boolean getIsForking() {
        return isForking;
    }

    public boolean getIsUsingProxy() {
        return isUsingProxy;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerhost() {
        return serverhost;
    }

    public String getSipproxy() {
        return sipproxy;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Changing assignName or isForking later does not update username, auth_username or
     * displayname, so those must be set separately.
     */
    public void setAssignName(String assignName) {
        this.assignName = assignName;
    }



    public void setAuth_username(String auth_username) {
        this.auth_username = auth_username;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setImspd(String imspd) {
        this.imspd = imspd;
    }

    public void setIsForking(boolean isForking) {
        this.isForking = isForking;
    }

    public void setIsUsingProxy(boolean isUsingProxy) {
        this.isUsingProxy = isUsingProxy;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setServerhost(String serverhost) {
        this.serverhost = serverhost;
    }

    public void setSipproxy(String sipproxy) {
        this.sipproxy = sipproxy;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
