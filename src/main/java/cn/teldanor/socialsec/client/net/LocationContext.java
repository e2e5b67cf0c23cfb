/*
 * Keeps one process-wide table from region names to server base URLs and another to host fragments
 * found in QR code text. It also stores the last used region in the default shared preferences.
 * The private constructor fills both tables through initLocatiionContext. The three lookups scan
 * or query the tables and return an empty string on a miss.
 */
package cn.teldanor.socialsec.client.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 存储地区的全局vairable
 *
 */
public class LocationContext {
    private static final String LAST_USED_LOCATION = "last_used_location";
    boolean initialzed = false;
    Map<String, String> locationUrlMap = new HashMap<String, String>();
    Map<String, String> qcodeUrlLocationMap = new HashMap<String, String>();
    private static LocationContext instance = null;

    private LocationContext() {
        initLocatiionContext();
    }

    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance; the maps
     * themselves are plain HashMaps.
     */
    public synchronized static LocationContext getInstance() {
        if (instance == null) {
            instance = new LocationContext();
        }
        return instance;
    }

    /**
     * 初始化地区和与其对应的URL的关系。 用于Qcode扫描时，将扫描结果中含有的字段作为识别地区的依据。
     */
    public void initLocatiionContext() {
        // Clearing first lets a repeated call rebuild both tables from scratch; the two maps use
        // the same six region keys.
        if (!locationUrlMap.isEmpty()) {
            locationUrlMap.clear();
            qcodeUrlLocationMap.clear();
        }

        // Q-Code和URL、地区名称的映射关系
        qcodeUrlLocationMap.put("上海", "sh.portal.example");
        qcodeUrlLocationMap.put("安徽", "ah.portal.example");
        qcodeUrlLocationMap.put("上海演示", "sh-pre.portal.example");
        qcodeUrlLocationMap.put("安徽演示", "ah-pre.portal.example");
        qcodeUrlLocationMap.put("上海测试", "sh-dev.portal.example");
        qcodeUrlLocationMap.put("安徽测试", "ah-dev.portal.example");

        // 地区和URL的映射关系
        locationUrlMap.put("上海", "https://sh.portal.example");
        locationUrlMap.put("安徽", "https://ah.portal.example");
        locationUrlMap.put("上海演示", "https://sh-pre.portal.example");
        locationUrlMap.put("安徽演示", "https://ah-pre.portal.example");
        locationUrlMap.put("上海测试", "https://sh-dev.portal.example");
        locationUrlMap.put("安徽测试", "https://ah-dev.portal.example");

        initialzed = true;
    }

    /**
     * 根据url，判断对应的地区名称 匹配原则：url与locationUrlMap中的value值相同（忽略大小写）时，
     * 返回该value值对应的key值，无匹配时返回空字符串""
     */
    public String getLocationbyUrl(String url) {
        for (Map.Entry<String, String> entry : locationUrlMap.entrySet()) {
            if (url.equalsIgnoreCase(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * 根据Qcode扫描结果判断地区名称 匹配原则：扫描结果中包含qcodeUrlLocationMap中的value值时，
     * 返回该value值对应的key值，无匹配时返回空字符串""
     */
    public String getLocationbyQcodeScan(String qcodeResult) {
        // A scan matches when it contains a host fragment. If it contains more than one, the key
        // returned depends on HashMap iteration order.
        for (Map.Entry<String, String> entry : qcodeUrlLocationMap.entrySet()) {
            if (qcodeResult.contains(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * 根据地区名称返回url 如果locationUrlMap中无相关数据，返回空字符串""
     */
    public String getUrlbyLocation(String location) {
        // A null or unknown location yields an empty string, because containsKey is false for
        // both.
        return locationUrlMap.containsKey(location) ? locationUrlMap.get(location) : "";
    }

    public boolean isInitialzed() {
        return initialzed;
    }

    /**
     * Only changes the flag; the maps keep their contents.
     */
    public void setInitialzed(boolean initialzed) {
        this.initialzed = initialzed;
    }

    public String getLastUsedLocation(Context context) {
        SharedPreferences preferenceMgr = PreferenceManager.getDefaultSharedPreferences(context);
        return preferenceMgr.getString(LAST_USED_LOCATION, "");
    }

    public void setLastUsedLocation(Context context, String location) {
        SharedPreferences preferenceMgr = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferenceMgr.edit();
        editor.putString(LAST_USED_LOCATION, location);
        // commit() writes synchronously, and its success result is ignored.
        editor.commit();
    }

}
