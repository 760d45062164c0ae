/*
 * BackendStub: a small stand-in for the app's backend server, used by the tests and when the app is
 * started here. It is NOT the real server. It listens on 127.0.0.1:80 (stubs/hosts maps the app's
 * host names there through -Djdk.net.hosts.file) and answers every URL the app calls, in the JSON
 * shapes the app's parsing code reads, computed from stubs/backend-data.json (or -Dbackend.data)
 * plus in-memory state: play counts, posted comments, feedback. Media (PNG images, m3u8 playlists
 * with .ts segments, mp4 with Range) are made in code, deterministically: see mediaBytes(path).
 */
package com.brivolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests reach handle, which merges query-string fields and POST form fields into one map and
 * picks a response by the first path segment. POST bodies are decoded in the charset named by
 * Content-Type, or in UTF-8 if none is named. Most JSON answers are wrapped by ok as error_code 0
 * plus a result, and a RuntimeException or JSONException becomes a 500 carrying the exception
 * text. Play counts, comments and feedback are loaded from the data file when the instance is
 * built, then changed only in synchronized methods, since a cached thread pool serves requests
 * concurrently. ensureStarted must run before the app's first request: it probes the port, then
 * starts the server through the system class loader's copy of this class so that copy's static
 * running field is the one shared. Media bytes are rebuilt on each request from a seed hashed from
 * the address, so mediaBytes gives tests the same bytes the server sends, and mp4 and other media
 * answer byte ranges with 206 or 416.
 */
public final class BackendStub {
    static final String MEDIA = "http://download.example/media/";
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static BackendStub running; // the server started from this class loader, if any
    private static JSONObject data;     // the data file, read once per class loader

    private final Map<Integer, Integer> plays = new HashMap<>();
    private final Map<Integer, List<JSONObject>> comments = new HashMap<>(); // per article, newest first
    private final List<JSONObject> feedback = new ArrayList<>();

    /**
     * Starts the stand-in once per JVM unless something already answers on port 80. Robolectric runs
     * tests in several sandbox class loaders, so the server is started from this class as loaded by
     * the system class loader: one server and one state for the whole JVM.
     */
    public static synchronized void ensureStarted() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 300);
            return; // something answers already
        } catch (IOException e) {
            // nothing there: start it
        }
        try {
            Class<?> c = Class.forName(BackendStub.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (c != BackendStub.class) {
                c.getMethod("startInSystemLoader").invoke(null);
                return;
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("backend stand-in did not start", e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            // the system class loader cannot see this class: start it in this one
        }
        try {
            startInSystemLoader();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Starts the server from this class loader (ensureStarted calls it in the system one). */
    public static synchronized void startInSystemLoader() throws IOException, JSONException {
        if (running != null) return;
        BackendStub stub = new BackendStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 64);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        running = stub;
    }

    /** The parsed data file: -Dbackend.data, else stubs/backend-data.json in the working directory. */
    public static synchronized JSONObject data() {
        if (data == null) {
            String path = System.getProperty("backend.data", "stubs/backend-data.json");
            try {
                data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), UTF8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read backend data " + path, e);
            }
        }
        return data;
    }

    private BackendStub() throws JSONException {
        for (JSONObject v : videos().values()) plays.put(v.getInt("id"), v.getInt("play_count"));
        JSONObject c = data().getJSONObject("comments");
        for (String aid : keys(c)) comments.put(Integer.valueOf(aid), objects(c.getJSONArray(aid)));
        feedback.addAll(objects(data().getJSONArray("feedback")));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), UTF8);
            if (post) {
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
                Charset cs = type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=\"?([\\w-]+).*", "$1")) : UTF8;
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), cs), cs));
            }
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
            String last = seg[seg.length - 1];
            JSONObject d = data();
            switch (seg[0]) {
                case "season": json(ex, ok(seasons(q.get("cate")))); break;
                case "video": json(ex, ok(videoList(last))); break;
                case "getVideoInfo": json(ex, videoInfo(num(q.get("vid"), -1))); break;
                case "play": json(ex, play(num(q.get("vid"), -1))); break;
                case "search": json(ex, search(q.getOrDefault("key", "").trim())); break;
                case "version": json(ex, ok(new JSONObject().put("version", d.getString("version")))); break;
                case "notice": json(ex, new JSONObject().put("error_code", 0).put("noti", d.getJSONObject("notice"))); break;
                case "push": json(ex, ok(d.getJSONObject("push"))); break;
                case "recomm": json(ex, ok(d.getJSONArray("recomm"))); break;
                case "frontad": json(ex, ok(new JSONObject().put("ad_front", adFront()))); break;
                case "ad": json(ex, ok(adConfig())); break;
                case "cate": json(ex, ok(d.getJSONArray("news_cate"))); break;
                case "list": json(ex, newsList(q.get("cid"), num(q.get("page"), 1), num(q.get("num"), 10))); break;
                case "getArticleInfo":
                    JSONObject n = article(num(q.get("article_id"), -1));
                    send(ex, n == null ? 404 : 200, "text/html; charset=utf-8", page(n == null ? "没有这篇文章" : n.getString("title")));
                    break;
                case "comment": json(ex, ok(new JSONObject().put("list", comments(num(q.get("article_id"), -1), num(q.get("page"), 1))))); break;
                case "bin":
                    if (post && last.equals("get_xcode.php")) {
                        String code = xcodeFor(q.getOrDefault(q.getOrDefault("xcode_k", "content"), ""));
                        send(ex, 200, "text/plain; charset=utf-8", code.getBytes(UTF8));
                    } else if (post && last.equals("app_comment.php")) {
                        json(ex, postComment(q));
                    } else {
                        send(ex, 404, "text/plain", "not found".getBytes(UTF8));
                    }
                    break;
                case "question": json(ex, post ? addFeedback(q) : ok(feedbackList())); break;
                case "page": case "detail": // notice / ad jump pages, the update download page
                    send(ex, 200, "text/html; charset=utf-8", page(seg[0].equals("detail") ? "下载 " + last : last));
                    break;
                case "media": media(ex, path); break;
                default: send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("error_code", 0).put("result", result);
    }

    // ---------------------------------------------------------------- videos

    private static JSONArray seasons(String cate) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : objects(data().getJSONObject("seasons").optJSONArray(String.valueOf(cate).trim()))) {
            out.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")));
        }
        return out;
    }

    private static JSONArray videoList(String sid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : objects(data().getJSONObject("videos").optJSONArray(sid))) out.put(entry(v, null));
        return out;
    }

    /** A video as a season's list shows it; with its season it is a search result. */
    private static JSONObject entry(JSONObject v, JSONObject season) throws JSONException {
        JSONObject o = new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")).put("video_addr", url(v, ""));
        if (season != null) o.put("season_id", season.getInt("id")).put("season_name", season.getString("name"));
        return o.put("video_addr_high", url(v, "high")).put("video_addr_super", url(v, "super"));
    }

    /** The address of a video in a quality ("" standard, "high", "super"), "" if it is not offered. */
    private static String url(JSONObject v, String quality) throws JSONException {
        if (!quality.isEmpty() && !qualities(v).contains(quality)) return "";
        return MEDIA + v.getInt("id") + (quality.isEmpty() ? "" : "_" + quality) + "." + v.getJSONObject("media").getString("type");
    }

    private static List<String> qualities(JSONObject v) throws JSONException {
        JSONArray a = v.optJSONArray("qualities");
        if (a == null) return Arrays.asList("high", "super");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    /** Every video by id, in data order. */
    private static Map<Integer, JSONObject> videos() throws JSONException {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        JSONObject all = data().getJSONObject("videos");
        for (String sid : keys(all)) {
            for (JSONObject v : objects(all.getJSONArray(sid))) out.put(v.getInt("id"), v);
        }
        return out;
    }

    private synchronized JSONObject videoInfo(int vid) throws JSONException {
        JSONObject v = videos().get(vid);
        if (v == null) return new JSONObject().put("error_code", 1);
        return ok(new JSONObject().put("comment_count", v.getString("comment_count")).put("update_time", v.getString("update_time"))
                .put("score", v.getString("score")).put("play_count", String.valueOf(plays.get(vid))));
    }

    private synchronized JSONObject play(int vid) throws JSONException {
        if (!plays.containsKey(vid)) return new JSONObject().put("error_code", 1);
        plays.put(vid, plays.get(vid) + 1);
        return new JSONObject().put("error_code", 0);
    }

    private static JSONObject search(String key) throws JSONException {
        JSONArray out = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        JSONObject seasons = data().getJSONObject("seasons"), videos = data().getJSONObject("videos");
        for (String cate : keys(seasons)) {
            for (JSONObject s : objects(seasons.getJSONArray(cate))) {
                for (JSONObject v : objects(videos.optJSONArray(s.getString("id")))) {
                    if (!key.isEmpty() && v.getString("name").contains(key) && !seen.contains(v.getInt("id"))) {
                        seen.add(v.getInt("id"));
                        out.put(entry(v, s));
                    }
                }
            }
        }
        // a blank key is answered with success and an empty list, a key that finds nothing with error 1
        return new JSONObject().put("error_code", out.length() == 0 && !key.isEmpty() ? 1 : 0).put("result", out);
    }

    // ---------------------------------------------------------------- ads

    /** An image field of the data: a bare name stands for a PNG under /media/img/. */
    private static String img(String name) {
        return name.isEmpty() || name.contains("://") ? name : MEDIA + "img/" + name + ".png";
    }

    private static JSONArray adFront() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : objects(data().getJSONArray("ad_front"))) {
            out.put(new JSONObject().put("ban_img", img(a.getString("ban_img"))).put("pop_img", img(a.getString("pop_img")))
                    .put("jump_url", a.getString("jump_url")).put("btn_text", a.getString("btn_text")));
        }
        return out;
    }

    private static JSONObject adConfig() throws JSONException {
        JSONArray videos = new JSONArray();
        for (JSONObject a : objects(data().getJSONArray("ad_video"))) {
            String id = a.getString("id");
            videos.put(new JSONObject().put("id", id).put("video", a.getInt("video_bytes") > 0 ? MEDIA + "ad_" + id + ".mp4" : "")
                    .put("ban_img", img(a.getString("ban_img"))).put("jump_url", a.getString("jump_url"))
                    .put("itunes_id", a.getString("itunes_id")).put("end", a.getString("end")));
        }
        return new JSONObject().put("ad_times", data().getInt("ad_times")).put("ad_video_last", data().getInt("ad_video_last"))
                .put("ad_front", adFront()).put("ad_video", videos);
    }

    // ---------------------------------------------------------------- news and comments

    private synchronized JSONObject newsList(String cid, int page, int num) throws JSONException {
        List<JSONObject> all = objects(data().getJSONObject("news").optJSONArray(String.valueOf(cid)));
        int from = (page - 1) * num;
        if (page < 1 || num < 1 || from >= all.size()) return new JSONObject().put("error_code", "200").put("result", new JSONArray());
        JSONArray items = new JSONArray(), banners = new JSONArray();
        for (JSONObject n : all.subList(from, Math.min(all.size(), from + num))) {
            items.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                    .put("comment_count", commentCount(n.getInt("id"))).put("source", n.getString("source"))
                    .put("icon", img(n.getString("icon"))).put("short", n.getString("short")));
        }
        for (JSONObject b : objects(data().getJSONObject("news_recomm").optJSONArray(String.valueOf(cid)))) {
            banners.put(new JSONObject().put("article_id", b.getInt("article_id")).put("comment_count", commentCount(b.getInt("article_id")))
                    .put("ban_img", img(b.getString("ban_img"))).put("name", b.getString("name")));
        }
        return ok(items).put("recomm", banners);
    }

    private static JSONObject article(int id) throws JSONException {
        JSONObject news = data().getJSONObject("news");
        for (String cid : keys(news)) {
            for (JSONObject n : objects(news.getJSONArray(cid))) if (n.getInt("id") == id) return n;
        }
        return null;
    }

    private synchronized int commentCount(int aid) {
        return comments.getOrDefault(aid, new ArrayList<>()).size();
    }

    /** Page (from 1) of an article's comments, 20 a page, newest first. */
    private synchronized JSONArray comments(int aid, int page) throws JSONException {
        List<JSONObject> list = comments.getOrDefault(aid, new ArrayList<>());
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * 20); page >= 1 && i < Math.min(list.size(), page * 20); i++) {
            JSONObject c = list.get(i);
            out.put(new JSONObject().put("face", img(c.optString("face", "guest"))).put("nickname", c.getString("nickname"))
                    .put("time", c.getString("time")).put("comment", c.getString("comment")));
        }
        return out;
    }

    /** The code get_xcode.php gives for a comment text, which app_comment.php wants back. */
    public static String xcodeFor(String content) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("xcode:" + content).getBytes(UTF8));
            return String.format("%016x", new java.math.BigInteger(1, Arrays.copyOf(h, 8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject postComment(Map<String, String> q) throws JSONException {
        String content = q.getOrDefault("content", "");
        int aid = num(q.get("aid"), -1);
        boolean good = !content.trim().isEmpty() && content.trim().length() <= 500 && aid >= 0 && xcodeFor(content).equals(q.get("xcode"));
        if (good) {
            comments.computeIfAbsent(aid, k -> new ArrayList<>()).add(0, new JSONObject().put("nickname", "游客")
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).put("comment", content.trim()));
        }
        return new JSONObject().put("error_code", good ? 0 : 1);
    }

    private synchronized JSONObject addFeedback(Map<String, String> q) throws JSONException {
        JSONObject f = new JSONObject();
        for (String k : new String[] {"content", "contact", "device", "app_name"}) f.put(k, q.getOrDefault(k, ""));
        feedback.add(f);
        return new JSONObject().put("error_code", 0);
    }

    private synchronized JSONArray feedbackList() {
        return new JSONArray(feedback);
    }

    // ---------------------------------------------------------------- media

    private static void media(HttpExchange ex, String path) throws IOException, JSONException {
        byte[] body = mediaOrNull(path);
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String type = Map.of("png", "image/png", "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "mp4", "video/mp4")
                .getOrDefault(ext, "text/html; charset=utf-8");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) { // whole body
            send(ex, 200, type, body);
            return;
        }
        String[] ab = range.substring(6).split("-", -1);
        long len = body.length, a = Long.parseLong(ab[0]);
        long b = ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1])); // clamp past the end
        if (a > b) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", "range not satisfiable".getBytes(UTF8));
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
        send(ex, 206, type, Arrays.copyOfRange(body, (int) a, (int) b + 1));
    }

    /**
     * The bytes the server gives for a media address (a full http://download.example/media/... URL
     * or a path such as /media/10101.m3u8), or null if it has none. Deterministic, so tests can
     * compare downloaded files byte for byte.
     */
    public static byte[] mediaBytes(String address) {
        try {
            return mediaOrNull(address);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mediaOrNull(String address) throws JSONException {
        String p = address.replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("[?#].*$", "");
        if (!p.startsWith("/media/")) return null;
        String[] seg = p.substring(7).split("/");
        if (seg.length == 2 && seg[0].equals("img") && seg[1].matches(".+\\.png")) return png(seg[1]);
        if (seg.length == 2 && seg[1].matches("\\d+\\.ts")) { // <key>/<i>.ts
            JSONObject m = mediaOf(seg[0]);
            int i = num(seg[1].replace(".ts", ""), -1);
            return m != null && m.getString("type").equals("m3u8") && i < m.getInt("segments") ? ts(seg[0], i) : null;
        }
        int dot = seg[0].lastIndexOf('.');
        if (seg.length != 1 || dot < 1) return null;
        String key = seg[0].substring(0, dot), ext = seg[0].substring(dot + 1);
        JSONObject m = mediaOf(key);
        if (m == null || !m.getString("type").equals(ext)) return null;
        switch (ext) {
            case "m3u8": return playlist(key, m.getInt("segments"));
            case "mp4": return noise(key, m.getInt("bytes"));
            case "htm": return page(m.getString("title"));
            default: return null;
        }
    }

    /** The media of a key: "<vid>", "<vid>_high", "<vid>_super" or "ad_<id>" (ad videos). */
    private static JSONObject mediaOf(String key) throws JSONException {
        if (key.startsWith("ad_")) {
            for (JSONObject a : objects(data().getJSONArray("ad_video"))) {
                if (a.getString("id").equals(key.substring(3)) && a.getInt("video_bytes") > 0) {
                    return new JSONObject().put("type", "mp4").put("bytes", a.getInt("video_bytes"));
                }
            }
            return null;
        }
        String[] parts = key.split("_", 2);
        JSONObject v = videos().get(num(parts[0], -1));
        if (v == null || parts.length == 2 && !qualities(v).contains(parts[1])) return null;
        return new JSONObject(v.getJSONObject("media").toString()).put("title", v.getString("name"));
    }

    /** Segment lines alternate absolute and "./" ones; "./" resolves against /media/. */
    private static byte[] playlist(String key, int segments) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < segments; i++) {
            sb.append("#EXTINF:10.0,\n").append(i % 2 == 0 ? MEDIA : "./").append(key).append('/').append(i).append(".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF8);
    }

    private static byte[] ts(String key, int i) {
        byte[] b = noise(key + "/" + i, 2048 + new Random(seed(key + "#" + i)).nextInt(2048));
        for (int k = 0; k < b.length; k += 188) b[k] = 0x47; // MPEG-TS sync bytes
        return b;
    }

    /** n bytes fixed by the name (java.util.Random's sequence is fixed by its specification). */
    private static byte[] noise(String name, int n) {
        byte[] b = new byte[n];
        new Random(seed(name)).nextBytes(b);
        return b;
    }

    private static long seed(String s) {
        long h = 1125899906842597L;
        for (char c : s.toCharArray()) h = 31 * h + c;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL; // spread close names apart
        return h ^ (h >>> 33);
    }

    /** An 8x8 PNG of one colour, taken from the name. */
    private static byte[] png(String name) {
        long rgb = seed(name);
        byte[] raw = new byte[8 * 25]; // 8 rows: filter byte 0, then 8 RGB pixels
        for (int i = 0; i < raw.length; i++) raw[i] = i % 25 == 0 ? 0 : (byte) (rgb >> (8 * ((i % 25 - 1) % 3)));
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[512];
        int zl = d.deflate(z);
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(z, zl));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF8));
        crc.update(body);
        out.writeBytes(int4(body.length));
        out.writeBytes(type.getBytes(UTF8));
        out.writeBytes(body);
        out.writeBytes(int4(crc.getValue()));
    }

    private static byte[] int4(long v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] page(String title) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
                + "</h1></body></html>").getBytes(UTF8);
    }

    // ---------------------------------------------------------------- plumbing

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) { // headers only, with the length a GET would have
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        } catch (IOException e) {
            // the client left before reading it all (the app's mp4 size probe does): fine
        }
    }

    private static Map<String, String> form(String raw, Charset cs) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) out.put(URLDecoder.decode(kv[0], cs), kv.length < 2 ? "" : URLDecoder.decode(kv[1], cs));
        }
        return out;
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }
}
