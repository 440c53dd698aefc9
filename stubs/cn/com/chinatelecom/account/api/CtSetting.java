package cn.com.chinatelecom.account.api;

/** Stand-in for China Telecom's one-key SDK: the request's timeouts in milliseconds. */
public class CtSetting {
    final int connectTimeout;
    final int readTimeout;
    final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
