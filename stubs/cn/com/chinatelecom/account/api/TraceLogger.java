package cn.com.chinatelecom.account.api;

/** Stand-in for China Telecom's one-key SDK: the logger it writes to. */
public interface TraceLogger {

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);
}
