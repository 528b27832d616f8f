/*
 * Static helpers for the login flow: a check that opens UserLoginActivity when no token is saved,
 * regular-expression tests for account input, and a lookup of the first non-loopback IPv4 address.
 * Nothing is kept between calls; each regex helper compiles its pattern on every call.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.welrefen.login.lib.activity.UserLoginActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 判断某EditText中的字符串是否是邮箱类型等
 */
public class LoginUtil {
    // 未保存token时跳转到登录页，返回是否跳转
    public static boolean gotoLogin(Context mContext) {
        boolean result = false;
        // The token is read twice with "" as the default; a null, empty or whitespace-only value
        // counts as missing and triggers the jump.
        if (null == PreferenceUtils.getPrefString(mContext, "token", "")
                || PreferenceUtils.getPrefString(mContext, "token", "").trim()
                .length() == 0) {
            result = true;
            Intent it = new Intent();
            it.setClass(mContext, UserLoginActivity.class);
            mContext.startActivity(it);

        }
        // true only when the login screen was started, so callers can stop their own flow.
        return result;
    }

    // 判断字符串是否是邮箱类型
    public static boolean isEmail(String string, String reg) {
        // matches() needs the whole string to fit, not just a part: with reg "\\d+", "123" gives
        // true and "12a" gives false.
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(string);
        return m.matches();
    }

    // 判断字符串是否为手机号格式
    public static boolean isPhone(String string, String reg) {
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(string);
        return m.matches();
    }

    /**
     * @param mStr 账号
     * @return 是否符合 reg 给出的账号开头规则
     */
    public static boolean startAccount(String mStr, String reg) {
        // Same whole-string rule, so a rule for the start of an account must cover the rest too,
        // e.g. "abc.*" rather than "abc".
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(mStr);
        return m.matches();
    }

    /**
     * @param mStr 账号
     * @return 是否符合 reg 给出的账号结尾规则
     */
    public static boolean endAccount(String mStr, String reg) {
        // Likewise an end rule needs a leading wildcard, e.g. ".*@x" to accept "user@x".
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(mStr);
        return m.matches();
    }

    // 获取LocalIpAddress
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    // Same search as in LoginParams: the first non-loopback address whose text is
                    // IPv4 wins, in interface enumeration order.
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress
                            .getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        // "" means no IPv4 address was found or the interface listing failed.
        return "";
    }
}
