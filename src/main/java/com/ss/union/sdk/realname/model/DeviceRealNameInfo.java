/*
 * Mutable holder for the device's verification. toJsonObject serializes it with the keys
 * RealNameManager reads back.
 */
package com.ss.union.sdk.realname.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's real-name verification, for visitors.
 */
public class DeviceRealNameInfo {
    public String did;
    public boolean isIdentifyValidated;
    public boolean isAdult;

    public JSONObject toJsonObject() {
        try {
            // A null did leaves its key out, because JSONObject.put with a null value removes the
            // mapping.
            return new JSONObject().put("did", did).put("is_identify_validated", isIdentifyValidated).put("is_adult", isAdult);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
