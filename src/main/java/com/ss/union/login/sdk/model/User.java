/*
 * Converts an account between its server JSON form, a Java object and a Parcel, always going
 * through JSON. fromJson reads the fields, toJson writes them, and both toString and parceling
 * reuse toJson, so all three forms always use the same keys.
 */
package com.ss.union.login.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account as the account server gives it.
 */
public class User implements Parcelable {
    public String token;
    public String open_id;
    public String login_type;
    public String mobile;
    public boolean is_identify_validated;
    public boolean is_adult;
    public boolean mIsLogin;

    public User() {
    }

    /**
     * json must not be null. Missing string keys become "" and missing booleans become false, so a
     * partial answer still yields a User.
     */
    public static User fromJson(JSONObject json) {
        User user = new User();
        user.token = json.optString("token");
        user.open_id = json.optString("open_id");
        user.login_type = json.optString("login_type");
        user.mobile = json.optString("mobile");
        user.is_identify_validated = json.optBoolean("is_identify_validated");
        user.is_adult = json.optBoolean("is_adult");
        // The server key is "is_login" while the field is mIsLogin; toJson writes it back under
        // "is_login".
        user.mIsLogin = json.optBoolean("is_login");
        return user;
    }

    public JSONObject toJson() {
        try {
            // Android's JSONObject.put drops a key when its value is null, so a null token is left
            // out here and comes back as "" after fromJson.
            return new JSONObject().put("token", token).put("open_id", open_id).put("login_type", login_type)
                    .put("mobile", mobile).put("is_identify_validated", is_identify_validated)
                    .put("is_adult", is_adult).put("is_login", mIsLogin);
        } catch (JSONException e) {
            // These puts have non-null names and no numbers, so this branch is not expected to
            // run; the checked exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole user is written as one JSON string, so the parcel layout always follows
        // toJson.
        dest.writeString(toJson().toString());
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            try {
                // Reading back goes through fromJson, so null string fields return as "" after a
                // parcel round trip.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
