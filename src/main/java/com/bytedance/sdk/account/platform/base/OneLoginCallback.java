/*
 * Extends AuthorizeCallback, so it goes wherever that is accepted, with onSendEvent added.
 */
package com.bytedance.sdk.account.platform.base;

import org.json.JSONObject;

/**
 * A callback that adds its own keys to every monitor event of its request.
 */
public interface OneLoginCallback extends AuthorizeCallback {

    JSONObject onSendEvent();
}
