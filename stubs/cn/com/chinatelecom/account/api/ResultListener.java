package cn.com.chinatelecom.account.api;

/** Stand-in for China Telecom's one-key SDK (called members only). */
public interface ResultListener {

    void onResult(String result);
}
