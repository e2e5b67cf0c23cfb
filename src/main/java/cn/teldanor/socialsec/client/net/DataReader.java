/*
 * Fetches records from the certification server with HTTP GET, turns the JSON replies into
 * entities with Gson, and builds page and image URLs on the same server. Each fetch method formats
 * a path, prefixes SERVER_ADDR, and passes the result to getJSON. When getJSON returns null, the
 * method returns null; otherwise it returns the parsed object or list. The event, status and
 * pre-check requests allow cached responses, which only matter once a response cache is installed,
 * for example by enableHttpResponseCache.
 */
package cn.teldanor.socialsec.client.net;

import android.app.Activity;
import android.content.pm.PackageManager;

import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class DataReader {
    /**
     * The ezid.server system property overrides the built-in default. The value is read once when
     * the class loads, and the absolute URL constants below are built from it then, so changing
     * the property later has no effect.
     */
    public static final String SERVER_ADDR = System.getProperty("ezid.server", "https://api.portal.example");
    private static final String USER_INFO_BY_QCODE = "/socialsec-cert-mobile/foreign/v1?code=";
    private static final String USER_INFO_BY_MANUAL = "/socialsec-cert-mobile/foreign/v2?";
    private static final String USER_INFO_BY_IDCARD = "/socialsec-cert-mobile/foreign/v3?n=";
    /**
     * The pattern takes service unit, numeric form id and validation code, in that order; for
     * example su A, id 7 and code x give getEvents?su=A&certFormId=7&validationCode=x.
     */
    private static final String GET_CERT_EVENT = "/socialsec-cert-mobile/foreign/getEvents?su=%s&certFormId=%d&validationCode=%s";
    private static final String GET_CERT_STATUS = "/socialsec-cert-mobile/foreign/getStatus?su=%s&certFormId=%d&validationCode=%s";
    private static final String CERT_DETAIL_URL = SERVER_ADDR + "/socialsec-cert-mobile/eventsPage?su=%s&certFormId=%d&validationCode=%s";
    private static final String PRE_CHECK = "/socialsec-cert-mobile/foreign/precheck?version=%d&source=1";
    private static final String NEWS_URL = SERVER_ADDR + "/socialsec-cert-mobile/news/list?su=%s&department=%s&idcardNum=%s";
    private static final String IMAGE_URL = SERVER_ADDR + "/socialsec-cert-mobile/res/";
    public static final String AGREEMENT_URL = SERVER_ADDR + "/socialsec-cert-mobile/agreement.html";

    private static final int TIMEOUT_15_SECONDS = 15 * 1000;

    public EzidEntity getUserInfoByQcode(String qrCode) {

        String jsonStr = getJSON(SERVER_ADDR + USER_INFO_BY_QCODE + qrCode, false);

        if (jsonStr == null) {
            return null;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<EzidEntity>() {
        }.getType();
        // Gson throws an unchecked JsonSyntaxException on a body that is not valid JSON; no
        // parsing method here catches it, so it reaches the caller.
        return gson.fromJson(jsonStr, type);
    }

    /**
     * @param name 姓名
     * @param idcardNum 证件号码
     * @param code 验证码
     */
    public EzidEntity getUserInfoByManual(String name, String idcardNum, String code) {
        EzidEntity retVal = null;
        // The query is built as name, validationCode, idcardNum. Only the name is URL-encoded as
        // UTF-8; the code and ID number are appended as given.
        StringBuilder sb = new StringBuilder(USER_INFO_BY_MANUAL);

        String tmpName;
        try {
            tmpName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this early null return is
            // not expected in practice.
            return retVal;
        }
        sb.append("name=").append(tmpName);
        sb.append("&validationCode=").append(code);
        sb.append("&idcardNum=").append(idcardNum);

        String jsonStr = getJSON(SERVER_ADDR + sb.toString(), false);
        if (jsonStr != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<EzidEntity>() {
            }.getType();
            retVal = gson.fromJson(jsonStr, type);
        }

        return retVal;
    }

    public EzidEntity getUserInfoByIdcard(String idcardNum) {
        String jsonStr = getJSON(SERVER_ADDR + USER_INFO_BY_IDCARD + idcardNum, false);

        if (jsonStr == null) {
            return null;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<EzidEntity>() {
        }.getType();

        return gson.fromJson(jsonStr, type);
    }

    /**
     * The reply is a JSON array, so the TypeToken keeps the List<CertEventEntity> element type
     * that a plain class literal would lose to erasure.
     */
    public List<CertEventEntity> getCertEvent(String serviceUnit, int certFormId, String validateCode) {
        String param = String.format(GET_CERT_EVENT, serviceUnit, certFormId, validateCode);
        String jsonStr = getJSON(SERVER_ADDR + param, true);
        if (jsonStr == null) {
            return null;
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<List<CertEventEntity>>() {
            }.getType();
            return gson.fromJson(jsonStr, type);
        }
    }

    /**
     * The server answers with a JSON array, and only its first element is returned; a null or
     * empty array yields null, the same as a failed request.
     */
    public EzidEntity getCertStatus(String serviceUnit, int certFormId, String validateCode) {
        EzidEntity ret = null;
        String param = String.format(GET_CERT_STATUS, serviceUnit, certFormId, validateCode);
        String jsonStr = getJSON(SERVER_ADDR + param, true);
        if (jsonStr != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<EzidEntity>>() {
            }.getType();
            List<EzidEntity> tmp = gson.fromJson(jsonStr, type);
            if (tmp != null && tmp.size() != 0) {
                ret = tmp.get(0);
            }
        }
        return ret;
    }

    /**
     * Reads the app's own version code and sends it in the query, e.g. version 12 gives
     * precheck?version=12&source=1. If the package is not found, the exception is printed and null
     * is returned.
     */
    public CertPreCheckBean preCheck(Activity activity) {
        String packageName = activity.getPackageName();
        int versionCode;
        CertPreCheckBean ret = null;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            String param = String.format(PRE_CHECK, versionCode);
            String jsonStr = getJSON(SERVER_ADDR + param, true);
            if (jsonStr == null) {
                return null;
            } else {
                Gson gson = new Gson();
                Type type = new TypeToken<CertPreCheckBean>() {
                }.getType();
                ret = gson.fromJson(jsonStr, type);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The department is URL-encoded and falls back to the raw value if encoding throws; su and
     * idCard go in unchanged. NEWS_URL already contains SERVER_ADDR.
     */
    public List<NewsBean> getNews(String su, String department, String idCard) {
        String departmentEn = null;
        try {
            departmentEn = URLEncoder.encode(department, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            departmentEn = department;
            e.printStackTrace();
        }
        String url = String.format(NEWS_URL, su, departmentEn, idCard);
        String jsonStr = getJSON(url, false);
        if (jsonStr == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<NewsBean>>() {
        }.getType();
        return gson.fromJson(jsonStr, type);
    }

    /**
     * Blocks for up to the 15-second connect and read timeouts, so it must run off the Android
     * main thread, which rejects network calls. useCaches lets an installed response cache serve
     * the reply.
     */
    public String getJSON(String url, boolean useCaches) {
        String result = null;

        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(useCaches);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(TIMEOUT_15_SECONDS);
            c.setReadTimeout(TIMEOUT_15_SECONDS);
            c.connect();
            int status = c.getResponseCode();

            // Only 200 and 201 reach the reading branch; any other status leaves result null, so
            // callers see an error status and a network failure the same way.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // The body is decoded with the platform default charset, and every line,
                    // including the last, gets a trailing newline.
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    br.close();
                    result = sb.toString();
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * 提供应用程序缓存http response功能
     **/
    public void enableHttpResponseCache() {
        // 10 * 1024 * 1024 is 10,485,760 bytes, the cache size limit; the long literal keeps the
        // arithmetic in long.
        long httpCacheSize = 10L * 1024 * 1024;
        try {
            // HttpResponseCache is found by reflection and its static install(File, long) is
            // invoked with a null receiver, so this runs even where the class is absent; any
            // failure is only printed and no cache is installed.
            File httpCacheDir = new File(Utils.getCacheDir(), "https");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            httpResponseCacheNotAvailable.printStackTrace();
        }
    }

    /**
     * 获得照片的URL地址
     *
     * @param token
     *            照片的标识
     * @return 返回照片的URL地址
     */
    public static String getImageURL(String token) {

        return IMAGE_URL + token;
    }

    /**
     * 获得认证详情的URL地址
     *
     * @param validateCode
     *            校验码
     * @return 返回认证详情的URL地址
     */
    public static String getCertDetailUrl(String serviceUnit, int certFormId, String validateCode) {
        // Uses the same su, form id and validation code order as the event and status queries; the
        // page URL is returned but not fetched.
        return String.format(CERT_DETAIL_URL, serviceUnit, certFormId, validateCode);
    }

}
