/*
 * Static flags read once, when the class loads, from JVM system properties; changing a property
 * afterwards does not update them. The probe switch is on when its property is unset and off for
 * any value other than true, ignoring case. The probe interval falls back to 10000 ms when its
 * property is unset or not a number.
 */
package cn.com.talvevo.new_vstk.utils;

/**
 * 运行参数，取自同名JVM系统属性.
 */
public class SystemProperties {

    /**
     * Boolean.getBoolean is true only when the property equals true, ignoring case; an absent
     * property means false.
     */
    public static boolean cmbc_p1_sign = Boolean.getBoolean("cmbc_p1_sign");
    public static boolean cmbc_p1_verify = Boolean.getBoolean("cmbc_p1_verify");
    public static boolean cmbc_p7_attach_sign = Boolean.getBoolean("cmbc_p7_attach_sign");
    public static boolean cmbc_p7_attach_verify = Boolean.getBoolean("cmbc_p7_attach_verify");
    public static boolean cmbc_p7_detach_sign = Boolean.getBoolean("cmbc_p7_detach_sign");
    public static boolean cmbc_p7_detach_verify = Boolean.getBoolean("cmbc_p7_detach_verify");
    public static boolean cmbc_envelop = Boolean.getBoolean("cmbc_envelop");

    /** 是否开启服务器健康探测 */
    public static boolean needConnectionProbe = Boolean.parseBoolean(System.getProperty("needConnectionProbe", "true"));

    /** 探测间隔，毫秒 */
    public static long probeIntervalTime = Long.getLong("probeIntervalTime", 10000L).longValue();
}
