// Stand-in: the vendor's account service (the "AS" host of CloudServicesConfig), which hands out
// the access tokens of the second client generation, cannot be had. Every session request fails.
package com.ixnotec.dragon.toolkit.cloudservices;

public class AccountManager {
    public static final int SERVICE_NOT_AVAILABLE = 1;

    public void getSession(ASSession.SessionListener listener) {
        listener.onGetSessionFailed(new ASError(SERVICE_NOT_AVAILABLE, "Account service not available"));
    }
}
