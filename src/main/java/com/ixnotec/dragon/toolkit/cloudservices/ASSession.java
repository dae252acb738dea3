/*
 * Holds a user id and an access token as given. SessionListener reports either a session or an
 * ASError, matching the getSessionSucceeded and getSessionFailed steps of Transaction.State.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** A session of the account service: the user and the access token that commands carry. */
public class ASSession {
    public interface SessionListener {
        void onGetSessionSucceeded(ASSession sess);

        void onGetSessionFailed(ASError error);
    }

    public final String NuanceUserId;
    public final String AccessToken;

    public ASSession(String userId, String accessToken) {
        NuanceUserId = userId;
        AccessToken = accessToken;
    }
}
