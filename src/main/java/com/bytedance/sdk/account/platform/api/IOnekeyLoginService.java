/*
 * The one-key login service API; callbacks deliver the phone info and the token, and cancel stops
 * a pending request.
 */
package com.bytedance.sdk.account.platform.api;

import com.bytedance.sdk.account.platform.base.AuthorizeCallback;

/**
 * Carrier one-key login: the carrier of the SIM, the network state, the masked line number and
 * the carrier's login token.
 */
public interface IOnekeyLoginService {

    String getCarrier();

    int getNetworkStatus();

    void getPhoneInfo(AuthorizeCallback callback);

    void getAuthToken(AuthorizeCallback callback);

    void cancel();
}
