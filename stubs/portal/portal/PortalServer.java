package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Stand-in certification portal on 127.0.0.1, answering from /portal/portal-data.json and its own state. */
public class PortalServer {
    private static final String ROOT = "/socialsec-cert-mobile/";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private File uploadDir;
    private Data data;

    // The data file; persons and news are changed in place by uploads until reload().
    static class Data {
        int minVersion;
        String message;
        List<Person> persons;
        Map<String, List<News>> news;
    }

    static class Person {
        String name, passportId, validationCode, qrCode, serviceUnit, department;
        long certFormId;
        String certStatus, certMessage, mobileNum, email, photo, photoColor;
        boolean firstTime;
        String socialSecId;
        List<Event> events;
    }

    static class Event {
        String name, description;
        long timeCreated;
    }

    static class News {
        String title, description, image, imageColor, url;
    }

    public static PortalServer start(int port) throws IOException {
        final PortalServer ps = new PortalServer();
        ps.reload();
        ps.uploadDir = Files.createTempDirectory("portal-uploads").toFile();
        ps.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ps.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    ps.dispatch(ex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    ps.send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(UTF8));
                } finally {
                    ex.close();
                }
            }
        });
        ps.server.start();
        return ps;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Reads the data file again, forgetting every change made since. */
    public synchronized void reload() {
        InputStream in = PortalServer.class.getResourceAsStream("/portal/portal-data.json");
        if (in == null) {
            throw new IllegalStateException("/portal/portal-data.json not on the class path");
        }
        try {
            Reader r = new InputStreamReader(in, UTF8);
            data = gson.fromJson(r, Data.class);
            r.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        File[] files = uploadDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        uploadDir.delete();
    }

    private synchronized void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        if (!path.startsWith(ROOT)) {
            notFound(ex);
            return;
        }
        String route = path.substring(ROOT.length());
        if ("POST".equals(method) && "foreign/upload-x".equals(route)) {
            upload(ex);
        } else if (!"GET".equals(method)) {
            notFound(ex);
        } else if ("foreign/v1".equals(route)) {
            Person person = null;
            for (Person each : data.persons) {
                if (each.qrCode.equals(q.get("code"))) {
                    person = each;
                }
            }
            sendJson(ex, person != null ? personJson(person) : failure("二维码无效，未找到对应的认证人员。"));
        } else if ("foreign/v2".equals(route)) {
            Person person = byIdcard(q.get("idcardNum"));
            if (person == null) {
                sendJson(ex, failure("未找到该证件号码的认证人员。"));
            } else if (!person.name.equals(q.get("name"))) {
                sendJson(ex, failure("姓名与证件号码不符。"));
            } else if (!person.validationCode.equals(q.get("validationCode"))) {
                sendJson(ex, failure("验证码错误。"));
            } else {
                sendJson(ex, personJson(person));
            }
        } else if ("foreign/v3".equals(route)) {
            Person person = byIdcard(q.get("n"));
            sendJson(ex, person != null ? personJson(person) : failure("未找到该证件号码的认证人员。"));
        } else if ("foreign/getStatus".equals(route)) {
            Person person = byForm(q);
            JsonArray list = new JsonArray();
            if (person != null) {
                JsonObject o = new JsonObject();
                o.addProperty("status", "true");
                o.addProperty("certStatus", person.certStatus);
                o.addProperty("certMessage", person.certMessage);
                list.add(o);
            }
            sendJson(ex, list);
        } else if ("foreign/getEvents".equals(route)) {
            Person person = byForm(q);
            sendJson(ex, gson.toJsonTree(person != null ? person.events : new ArrayList<Event>()));
        } else if ("foreign/precheck".equals(route)) {
            JsonObject o = new JsonObject();
            o.addProperty("supported", Integer.parseInt(q.get("version")) >= data.minVersion);
            o.addProperty("message", data.message);
            sendJson(ex, o);
        } else if ("news/list".equals(route)) {
            JsonArray list = new JsonArray();
            List<News> news = data.news.get(q.get("su"));
            if (news != null) {
                for (News n : news) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", n.title);
                    o.addProperty("description", n.description);
                    o.addProperty("image", n.image == null || n.image.isEmpty() ? "" : getBaseUrl() + ROOT + "res/" + n.image);
                    o.addProperty("url", n.url);
                    list.add(o);
                }
            }
            sendJson(ex, list);
        } else if (route.startsWith("res/")) {
            String color = colorOf(route.substring("res/".length()));
            if (color == null) {
                notFound(ex);
            } else {
                send(ex, 200, "image/jpeg", solidJpeg(color));
            }
        } else if ("eventsPage".equals(route)) {
            send(ex, 200, "text/html; charset=utf-8", eventsPage(byForm(q)).getBytes(UTF8));
        } else {
            notFound(ex);
        }
    }

    private Person byIdcard(String idcardNum) {
        for (Person each : data.persons) {
            if (each.passportId.equalsIgnoreCase(idcardNum)) {
                return each;
            }
        }
        return null;
    }

    // The person matching su, certFormId and validationCode, or null.
    private Person byForm(Map<String, String> q) {
        for (Person each : data.persons) {
            if (each.serviceUnit.equals(q.get("su")) && String.valueOf(each.certFormId).equals(q.get("certFormId"))
                    && each.validationCode.equals(q.get("validationCode"))) {
                return each;
            }
        }
        return null;
    }

    private JsonObject personJson(Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "true");
        o.addProperty("name", p.name);
        o.addProperty("passportId", p.passportId);
        o.addProperty("validationCode", p.validationCode);
        o.addProperty("serviceUnit", p.serviceUnit);
        o.addProperty("department", p.department);
        o.addProperty("certFormId", p.certFormId);
        o.addProperty("certStatus", p.certStatus);
        o.addProperty("certMessage", p.certMessage);
        o.addProperty("mobileNum", p.mobileNum);
        o.addProperty("email", p.email);
        o.addProperty("photo", p.photo);
        o.addProperty("firstTime", p.firstTime);
        o.addProperty("socialSecId", p.socialSecId);
        return o;
    }

    private JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "false");
        o.addProperty("message", message);
        return o;
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"),
                readAll(ex.getRequestBody()));
        byte[] file = parts.get("file");
        Person person = null;
        for (Person each : data.persons) {
            if (String.valueOf(each.certFormId).equals(text(parts, "certFormId")) && each.name.equals(text(parts, "name"))
                    && each.passportId.equalsIgnoreCase(text(parts, "idcardNum"))
                    && each.validationCode.equals(text(parts, "validationCode"))) {
                person = each;
            }
        }
        if (person == null) {
            sendJson(ex, failure("认证人员信息不符，请核对姓名、证件号码和验证码。"));
        } else if (file == null) {
            sendJson(ex, failure("未收到认证材料文件。"));
        } else if (!md5Hex(file).equals(text(parts, "md5Value"))) {
            sendJson(ex, failure("文件校验失败，请重新上传。"));
        } else {
            File saved = new File(uploadDir, person.certFormId + "-" + System.currentTimeMillis() + ".zip");
            FileOutputStream out = new FileOutputStream(saved);
            out.write(file);
            out.close();
            person.certStatus = "已提交";
            person.certMessage = "认证材料已提交，等待审核。";
            if (text(parts, "mobileNum") != null && !text(parts, "mobileNum").isEmpty()) {
                person.mobileNum = text(parts, "mobileNum");
            }
            if (text(parts, "email") != null && !text(parts, "email").isEmpty()) {
                person.email = text(parts, "email");
            }
            Event e = new Event();
            e.name = "提交认证材料";
            e.description = "已收到认证材料（" + file.length + " 字节）。";
            e.timeCreated = System.currentTimeMillis();
            person.events.add(e);
            JsonObject o = new JsonObject();
            o.addProperty("status", "true");
            o.addProperty("message", "上传成功，认证材料已提交。");
            sendJson(ex, o);
        }
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? null : new String(b, UTF8);
    }

    /**
     * Splits a multipart/form-data body into named parts. Text parts are decoded as UTF-8 (their
     * charset is US-ASCII or UTF-8); transfer encodings 8bit and binary leave the bytes as they are.
     */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) {
                    boundary = param.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delim = ("\r\n--" + boundary).getBytes(UTF8);
        // The first delimiter has no CRLF before it when the body starts with it.
        int pos = indexOf(body, ("--" + boundary).getBytes(UTF8), 0);
        while (pos >= 0) {
            pos += delim.length - 2;
            if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String name = null;
            for (String line : new String(body, pos, headEnd - pos, UTF8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    int i = line.indexOf("name=\"");
                    if (i >= 0) {
                        name = line.substring(i + 6, line.indexOf('"', i + 6));
                    }
                }
            }
            if (name != null) {
                byte[] value = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // The colour of a person's photo or a news image with this token, or null.
    private String colorOf(String token) {
        for (Person each : data.persons) {
            if (token.equals(each.photo)) {
                return each.photoColor;
            }
        }
        for (List<News> list : data.news.values()) {
            for (News n : list) {
                if (token.equals(n.image)) {
                    return n.imageColor;
                }
            }
        }
        return null;
    }

    private static byte[] solidJpeg(String color) throws IOException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String eventsPage(Person person) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>认证进度</title></head><body>\n");
        sb.append("<h3>认证进度</h3>\n");
        if (person == null || person.events.isEmpty()) {
            sb.append("<p>暂无认证记录。</p>\n");
        } else {
            sb.append("<ul>\n");
            for (Event e : person.events) {
                sb.append("<li><b>").append(html(e.name)).append("</b> ").append(fmt.format(new Date(e.timeCreated)))
                        .append("<br>").append(html(e.description)).append("</li>\n");
            }
            sb.append("</ul>\n");
        }
        sb.append("</body></html>\n");
        return sb.toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, Object json) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(UTF8));
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        PortalServer ps = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Portal stand-in running at " + ps.getBaseUrl());
        System.out.println("Start the app with -Dezid.server=" + ps.getBaseUrl());
    }
}
