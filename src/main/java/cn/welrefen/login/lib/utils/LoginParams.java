/*
 * Builds MD5 request signatures for login, password recovery and authorization by joining fixed
 * app fields, the device ID, a local IPv4 address and per-request values with "|" and appending
 * key. get() lazily creates one instance from the application context, and its constructor fills
 * the static facility_id, so get() must run before any sign method, or facility_id stays null
 * inside the joined string. ip is resolved once, when the class is initialized. Each sign method
 * overwrites the shared sign field and returns the MD5.MD5Encode result of its joined string.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.welrefen.login.lib.ContextApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 得出 LoginParams 中的参数
 */
public final class LoginParams {
    private static LoginParams sLoginParams;
    private String sign;
    private String key = "YOUR_SIGN_KEY";

    private String time;
    public static final String facility_type = "android";
    public static String sid = "2";
    public static String aid = "3";// 系统的应用ID
    public static String facility_id;
    /**
     * Runs during static initialization, so an address gained or changed later is not seen; the
     * fallback is used when the lookup returns "".
     */
    public static String ip = getWFIIpAddress() == "" ? "10.0.2.15" : getWFIIpAddress();

    private Context mContext;


    private LoginParams(Context appContext) {
        mContext = appContext;
        // facility_id is static but only assigned here, so it reflects the device ID read when the
        // single instance was first built.
        facility_id=getDeviceID();
    }

    public static LoginParams get(Context c) {
        if (sLoginParams == null) {
            // Only the application context is stored, so the singleton does not keep the caller's
            // Activity alive; later calls ignore their argument.
            sLoginParams = new LoginParams(c.getApplicationContext());
        }
        return sLoginParams;
    }

    // 返回md5加密
    private String getMD5StringByString(String src) {
        return MD5.MD5Encode(src);
    }

    // 获取用户请求验证的参数
    public String getSignString(String username, String pswd, String time) {
        // The joined order fixes the digest:
        // aid|facility_id|facility_type|ip|pswd|sid|time|username|key, e.g. with the defaults
        // "3|<id>|android|<ip>|<pswd>|2|<time>|<user>|<key>"; reordering or dropping a field
        // yields a different hash.
        sign = aid + "|" + facility_id + "|" + facility_type + "|" + ip + "|"
                + pswd + "|" + sid + "|" + time + "|" + username + "|" + key;
        sign = getMD5StringByString(sign);
        return sign;
    }
    //获取LocalIpAddress的方法 (wifi)
    private static String getWFIIpAddress()
    {
        try
        {
            // Visits every interface and each of its addresses and returns the first non-loopback
            // IPv4 text, so with several active interfaces the enumeration order decides which one
            // is used.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress
                            .getHostAddress()))
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        // Reached when no interface matches or the enumeration throws.
        return "";
    }
    /*
     * 忘记密码时由上步返回参数获取验证signkey的过程
     * trim: (口令验证中)
     * tokenkey: (口令验证中)
     * time: (服务器端与android手机本地的相对时间)
     *
     */
    public String getSignReString(String trim, String tokenkey, String time) {
        // Same fields as getSignString, but sid follows ip directly and trim and tokenkey take the
        // places of pswd and username at the end.
        sign = aid + "|" + facility_id + "|" + facility_type + "|" + ip + "|"
                + sid + "|" + time + "|" + trim + "|" + tokenkey + "|" + key;
        sign = getMD5StringByString(sign);
        return sign;
    }
    public String getSignAuthorString() {
        // Leaves out ip and time and reads ContextApplication.token and tokenkey at call time, so
        // the signature changes whenever those statics do.
        sign = aid + "|" + facility_id + "|" + facility_type + "|" + sid + "|"
                + ContextApplication.token + "|" + ContextApplication.tokenkey
                + "|" + key;
        sign = getMD5StringByString(sign);
        return sign;
    }
    /**
     * return deviceId if success<br>
     * return null if failed
     */
    private String getDeviceID() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE
        );

        // Returned as is; per the note above, the caller gets null when the ID cannot be read.
        return tm.getDeviceId();
    }
}
