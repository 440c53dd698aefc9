package carrierstub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Stand-in support, shared by the three carriers' one-key SDK stand-ins: the device's own line
 * number and network as Android reports them. The real SDKs ask the carrier's gateway; the
 * stand-ins answer from this.
 */
public final class DeviceLine {
    public final String number;
    public final boolean online;

    private DeviceLine(String number, boolean online) {
        this.number = number;
        this.online = online;
    }

    @SuppressWarnings("deprecation")
    public static DeviceLine of(Context context) {
        String number = null;
        try {
            number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            // without READ_PHONE_STATE the line stays unknown
        }
        NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return new DeviceLine(number == null || number.isEmpty() ? null : number, active != null && active.isConnected());
    }

    /** Why no number can be given, or null when it can. */
    public String error() {
        if (!online) {
            return "no network";
        }
        return number == null ? "no line number" : null;
    }

    /** The number with its middle four digits hidden: 138****5678. */
    public String masked() {
        String digits = number.replaceAll("\\D", "");
        if (digits.length() > 11) {
            digits = digits.substring(digits.length() - 11);
        }
        return digits.length() < 7 ? digits : digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    }

    public static String newCode(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
