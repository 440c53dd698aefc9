package com.unicom.xiaowo.login;

/** Stand-in for China Unicom's one-key SDK (called members only). */
public interface ResultListener {

    void onResult(String result);
}
