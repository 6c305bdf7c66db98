/*
 * Callbacks that report updated credentials, a failed token request, or a failed refresh together
 * with the credentials involved.
 */
package com.obdaren.fcaclient.data.oauth;

public interface UserOAuthCredentialsListener {

    void onOAuthCredentialsUpdated(UserOAuthCredentials userOAuthCredentials);

    void onOAuthCredentialsRequestFailed(Exception reason);

    void onOAuthCredentialsRefreshFailed(UserOAuthCredentials userOAuthCredentials, Exception reason);

}
